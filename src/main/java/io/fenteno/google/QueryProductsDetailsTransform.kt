/*
 * Maps a ProductDetails to its productId string.
 */
package io.fenteno.google

import com.android.billingclient.api.ProductDetails

internal val QueryProductsDetailsTransform = { productDetails: ProductDetails ->
    productDetails.productId
}
