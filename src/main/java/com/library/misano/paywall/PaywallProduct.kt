package com.library.misano.paywall

import java.math.BigDecimal

/**
 * Represents a purchasable product (subscription or in-app purchase)
 */
sealed class PaywallProduct {
    /**
     * A subscription product
     */
    data class Subscription(val product: SubscriptionProduct) : PaywallProduct()

    /**
     * A one-time in-app purchase
     */
    data class InAppPurchase(val product: InAppPurchaseProduct) : PaywallProduct()

    /** Product identifier (e.g., "premium_monthly" or "remove_ads") */
    val id: String get() = when (this) {
        is Subscription -> product.id
        is InAppPurchase -> product.id
    }

    /** Product title (e.g., "Premium Monthly" or "Remove Ads") */
    val title: String get() = when (this) {
        is Subscription -> product.title
        is InAppPurchase -> product.title
    }

    /** Product description */
    val description: String get() = when (this) {
        is Subscription -> product.description
        is InAppPurchase -> product.description
    }

    /** Product price as decimal */
    val price: BigDecimal get() = when (this) {
        is Subscription -> product.price
        is InAppPurchase -> product.price
    }

    /** Product price formatted with currency */
    val localizedPriceString: String get() = when (this) {
        is Subscription -> product.localizedPriceString
        is InAppPurchase -> product.localizedPriceString
    }

    /** Currency code */
    val currencyCode: String? get() = when (this) {
        is Subscription -> product.currencyCode
        is InAppPurchase -> product.currencyCode
    }
}
