/*
 * Maps a purchase to its product IDs joined by commas, for example "a,b".
 */
package io.fenteno.google

import com.android.billingclient.api.Purchase

internal val PurchaseProductsTransform = { purchase: Purchase ->
    purchase.products.joinToString(",")
}
