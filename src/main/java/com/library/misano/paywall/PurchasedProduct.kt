package com.library.misano.paywall

import java.util.Date

/**
 * Represents a purchased product (subscription or in-app purchase)
 */
sealed class PurchasedProduct {
    /**
     * This is declared on the base class so callers can read it without a when. Each subclass
     * stores it separately from product, so nothing here guarantees it equals product.id.
     */
    abstract val productId: String

    /**
     * An active subscription
     */
    data class Subscription(
        override val productId: String,
        val product: SubscriptionProduct,
        val expirationDate: Date?
    ) : PurchasedProduct()

    /**
     * A one-time non-consumable purchase (e.g., "Remove Ads", "Unlock Premium")
     */
    data class NonConsumable(
        override val productId: String,
        val product: InAppPurchaseProduct
    ) : PurchasedProduct()

    /**
     * A consumable purchase (can be bought multiple times)
     */
    data class Consumable(
        override val productId: String,
        val product: InAppPurchaseProduct,
        val purchaseDate: Date
    ) : PurchasedProduct()

    /**
     * Convert to unified PaywallProduct
     */
    @get:JvmName("getProduct")
    val paywallProduct: PaywallProduct get() = when (this) {
        is Subscription -> PaywallProduct.Subscription(product)
        is NonConsumable -> PaywallProduct.InAppPurchase(product)
        is Consumable -> PaywallProduct.InAppPurchase(product)
    }
}
