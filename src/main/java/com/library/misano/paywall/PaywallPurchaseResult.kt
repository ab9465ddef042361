package com.library.misano.paywall

import java.util.Date

/**
 * Result of a purchase operation.
 */
data class PaywallPurchaseResult(
    /** The product identifier that was purchased */
    val productIdentifier: String,
    /** The date/time when the purchase completed */
    val purchaseDate: Date?,
    /** List of all purchases after this transaction */
    val purchases: List<PurchasedProduct>
)
