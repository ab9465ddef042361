/*
 * Maps a purchase to its product IDs joined by commas, with no spaces.
 */
package io.fenteno.google

import com.android.billingclient.api.Purchase

internal val SynchronizePurchasesTransform = { purchase: Purchase ->
    purchase.products.joinToString(",")
}
