/*
 * Maps a SkuDetails to its sku string.
 */
package io.fenteno.google

import com.android.billingclient.api.SkuDetails

internal val SkuDetailsSkuTransform = { skuDetails: SkuDetails ->
    skuDetails.sku
}
