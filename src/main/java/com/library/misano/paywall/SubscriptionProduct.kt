package com.library.misano.paywall

import java.math.BigDecimal

/**
 * Data class representing a subscription product
 */
data class SubscriptionProduct(
    val id: String,
    val title: String,
    val description: String,
    val price: BigDecimal,
    val localizedPriceString: String,
    val currencyCode: String?,
    val period: SubscriptionPeriod
)
