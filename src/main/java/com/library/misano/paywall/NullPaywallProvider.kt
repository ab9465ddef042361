/*
 * Implements the provider contract with no backing SDK: setup calls drop their input, and each
 * call that takes a completion invokes it at once, on the caller's thread, with a failure.
 */
package com.library.misano.paywall

/**
 * Paywall provider used when none is configured. Every operation reports
 * [PaywallProviderNotConfiguredException] through its completion.
 */
class NullPaywallProvider : PaywallProvider {

    /**
     * configure, preloadOffers and setUserId have no completion, so they cannot signal the missing
     * provider and simply do nothing.
     */
    override fun configure() {}

    override fun preloadOffers(placementIds: List<String>) {}

    override fun setUserId(uid: String) {}

    override fun showOffer(
        placementId: String,
        context: Map<String, Any?>,
        onEvent: (PaywallEvent, Map<String, Any?>) -> Unit,
        completion: (Result<Unit>) -> Unit
    ) {
        // onEvent is never invoked, and completion runs before showOffer returns, so callers must
        // not expect it later on another thread.
        completion(Result.failure(PaywallProviderNotConfiguredException()))
    }

    override fun restorePurchases(completion: (Result<List<PurchasedProduct>>) -> Unit) {
        completion(Result.failure(PaywallProviderNotConfiguredException()))
    }

    override fun getPurchases(completion: (Result<List<PurchasedProduct>>) -> Unit) {
        completion(Result.failure(PaywallProviderNotConfiguredException()))
    }

    override fun getProducts(completion: (Result<List<PaywallProduct>>) -> Unit) {
        completion(Result.failure(PaywallProviderNotConfiguredException()))
    }

    override fun purchase(
        product: PaywallProduct,
        completion: (Result<PaywallPurchaseResult>) -> Unit
    ) {
        completion(Result.failure(PaywallProviderNotConfiguredException()))
    }
}
