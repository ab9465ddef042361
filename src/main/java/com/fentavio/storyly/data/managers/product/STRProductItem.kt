package com.fentavio.storyly.data.managers.product

/**
 * One product of the host's feed, with what the product placeholders of a story are filled from.
 * salesPrice is null when the product is not on sale.
 */
data class STRProductItem(
    val productId: String,
    val productGroupId: String,
    val title: String,
    val desc: String? = null,
    val price: Float,
    val salesPrice: Float? = null,
    val currency: String,
    val imageUrls: List<String> = emptyList(),
    val url: String? = null,
    val ctaText: String? = null
)
