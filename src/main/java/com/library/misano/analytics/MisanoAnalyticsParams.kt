package com.library.misano.analytics

/** Helper data holder to pass commonly used analytics params */
data class MisanoAnalyticsParams(
    val variantId: String,
    val experimentId: String,
    val source: String
)
