/*
 * Pairs an optional product id with an optional price string, both read from snake_case keys.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductCatalog(
    @SerialName("product_id")
    val productId: String? = null,

    @SerialName("raw_price")
    val rawPrice: String? = null
)
