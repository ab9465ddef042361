/*
 * Pairs a plan string with extra parameters, which default to an empty map.
 */
package com.library.misano.engine

data class ProductPurchase(
    val plan: String,
    val params: Map<String, Any> = emptyMap()
)
