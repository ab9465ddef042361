package com.library.misano.paywall

import android.app.Activity

/**
 * Interface for paywall/purchase providers.
 *
 * Standalone implementations handle presentation and purchases independently.
 *
 * Custom mode implementations optionally provide purchase operations.
 */
interface PaywallProvider {

    // MARK: - System Integration

    /**
     * Set the current Android activity.
     *
     * Optional — override for providers that need activity context.
     */
    fun setActivity(activity: Activity) {}

    // MARK: - Lifecycle

    /**
     * Configure the paywall provider.
     */
    fun configure()

    /**
     * Pre-fetch offers for a list of placement ids.
     */
    fun preloadOffers(placementIds: List<String>)

    /**
     * Set the user ID for paywall provider identification.
     */
    fun setUserId(uid: String)

    /**
     * Get the paywall provider's own app user ID.
     *
     * Implementations with no separate app user identifier return null.
     */
    fun getAppUserId(): String? = null

    // MARK: - Standalone Mode Methods

    /**
     * Present a paywall for the given placement.
     */
    fun showOffer(
        placementId: String,
        onEvent: (PaywallEvent, Map<String, Any?>) -> Unit,
        completion: (Result<Unit>) -> Unit
    ) = showOffer(placementId, emptyMap(), onEvent, completion)

    /**
     * Present a paywall for the given placement with optional context.
     *
     * @param placementId Placement identifier
     * @param context Optional additional context to pass to the paywall provider
     * @param onEvent Callback for paywall events
     * @param completion Completion callback with success/failure
     */
    fun showOffer(
        placementId: String,
        context: Map<String, Any?>,
        onEvent: (PaywallEvent, Map<String, Any?>) -> Unit,
        completion: (Result<Unit>) -> Unit
    )

    /**
     * Clear the current user ID.
     */
    fun logout() {}

    // MARK: - Purchase Methods (for Custom mode)

    /**
     * Restore previous purchases.
     *
     * @param completion Completion callback with list of purchases or error
     */
    fun restorePurchases(
        completion: (Result<List<PurchasedProduct>>) -> Unit
    ) {
        // The default reports failure through the completion instead of throwing, so callers
        // always get their callback. Providers without restore support can leave this as is,
        // whereas getPurchases has no default and every provider must implement it.
        completion(Result.failure(UnsupportedOperationException(
            "restorePurchases not supported by this provider"
        )))
    }

    /**
     * Get all purchased products.
     *
     * @param completion Completion callback with list of purchases or error
     */
    fun getPurchases(
        completion: (Result<List<PurchasedProduct>>) -> Unit
    )

    /**
     * Get all available products.
     *
     * @param completion Completion callback with list of products or error
     */
    fun getProducts(
        completion: (Result<List<PaywallProduct>>) -> Unit
    ) {
        // The same pattern applies here: an unsupporting provider delivers an
        // UnsupportedOperationException as a failed Result, so callers can handle it the same way
        // as a runtime error.
        completion(Result.failure(UnsupportedOperationException(
            "getProducts not supported by this provider"
        )))
    }

    /**
     * Purchase a specific product.
     *
     * @param product The product to purchase
     * @param completion Completion callback with purchase result or error
     */
    fun purchase(
        product: PaywallProduct,
        completion: (Result<PaywallPurchaseResult>) -> Unit
    ) {
        // Purchase support is opt-in. If a provider doesn't override this, the callback still
        // runs, with a failed Result instead of a crash.
        completion(Result.failure(UnsupportedOperationException(
            "purchase not supported by this provider"
        )))
    }
}
