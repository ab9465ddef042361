package com.library.misano.paywall

import java.math.BigDecimal

/**
 * Data class representing a one-time (in-app purchase) product
 */
data class InAppPurchaseProduct(
    val id: String,
    val title: String,
    val description: String,
    val price: BigDecimal,
    val localizedPriceString: String,
    val currencyCode: String?,
    val type: InAppPurchaseType
)
