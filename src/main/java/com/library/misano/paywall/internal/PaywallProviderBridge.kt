package com.library.misano.paywall.internal

import android.app.Activity
import android.content.Context
import com.library.misano.ads.PaywallProvider
import com.library.misano.analytics.AnalyticsService
import com.library.misano.analytics.PaywallEventEmitter
import com.library.misano.paywall.PaywallEvent
import com.library.misano.paywall.PurchasedProduct
import com.library.misano.utils.SdkLogger

/**
 * Bridge that wraps the customer's PaywallProvider implementation
 * and forwards events to the SDK's event handler.
 */
class PaywallProviderBridge(
    private val delegate: com.library.misano.paywall.PaywallProvider,
    private val context: Context,
    private val analytics: AnalyticsService,
    private val eventEmitter: PaywallEventEmitter,
    private val onProviderEvent: (PaywallEvent, Map<String, Any>?) -> Unit
) : PaywallProvider {
    
    /**
     * Only one callback of each kind is kept, and each setter replaces the last one; both stay
     * null until set.
     */
    private var onFailureCallback: ((placementId: String, error: String) -> Unit)? = null
    private var onPaywallClosedCallback: (() -> Unit)? = null
    
    /**
     * This does nothing; offers are preloaded through preloadOffers instead.
     */
    override fun loadPaywall() {
        SdkLogger.d("MISANO", "PaywallProviderBridge: loadPaywall called (no-op)")
    }
    
    /**
     * Here context is the presentation map passed to the delegate, which shadows the Android
     * Context held by the bridge.
     */
    override fun showPaywall(id: String, context: Map<String, Any>) {
        SdkLogger.i("MISANO", "PaywallProviderBridge: showPaywall called - PlacementId: $id")
        // Delegate to customer's showOffer implementation
        // We wrap the callback to forward events to SDK
        delegate.showOffer(
            placementId = id,
            context = context,
            onEvent = { event, params ->
                SdkLogger.d("MISANO", "PaywallProviderBridge: Event received - $event, params: $params")
                // Forward event to SDK
                forwardEvent(event, params)
                
                // Handle restore analytics
                emitRestoreAnalyticsForEvent(event, params)
                
                // Handle paywall closed
                if (event == PaywallEvent.PRESENTATION_CLOSED && onPaywallClosedCallback != null) {
                    // showPaywallDirect never uses this callback; its caller gets events through
                    // its own onEvent.
                    onPaywallClosedCallback?.invoke()
                }
            },
            completion = { result ->
                // Handle failure callback
                result.onFailure { error ->
                    val errorMsg = error.message ?: "Unknown error"
                    SdkLogger.e("MISANO", "PaywallProviderBridge: Failed to show paywall - PlacementId: $id, Error: $errorMsg")
                    emitPaywallRequestFailed(id, errorMsg)
                    // On failure the order is analytics, then the failure callback, then the close
                    // callback, so a failed show also dismisses the SDK modal as if the paywall
                    // had closed.
                    onFailureCallback?.invoke(id, errorMsg)
                    // On failure, call close callback to dismiss SDK modal
                    onPaywallClosedCallback?.invoke()
                }
                
                // Handle success callback
                result.onSuccess {
                    // Success only means display was started; closing is reported later through
                    // PRESENTATION_CLOSED.
                    emitPaywallRequestSucceeded(id)
                    SdkLogger.d("MISANO", "PaywallProviderBridge: Paywall display initiated successfully for: $id")
                }
            }
        )
    }
    
    override fun setOnFailureCallback(callback: (placementId: String, error: String) -> Unit) {
        onFailureCallback = callback
    }
    
    override fun setOnPaywallClosedCallback(callback: () -> Unit) {
        onPaywallClosedCallback = callback
    }
    
    override fun setActivity(activity: Activity) {
        SdkLogger.d("MISANO", "PaywallProviderBridge: Setting activity")
        delegate.setActivity(activity)
    }
    
    /**
     * Forward events to SDK's main event handler
     */
    private fun forwardEvent(event: PaywallEvent, params: Map<String, Any?>?) {
        // Null values are dropped here; the SDK's handlers take non-null values.
        val eventParams = params?.mapNotNull { (key, value) -> value?.let { key to it } }?.toMap()
        // Forward to onProviderEvent callback
        onProviderEvent(event, eventParams)
        
        // Also forward to eventEmitter
        eventEmitter.emit(event, eventParams)
    }
    
    // ========== Subscription Management Methods ==========
    
    /** Delegate to customer's configure implementation. */
    fun configure() {
        SdkLogger.d("MISANO", "PaywallProviderBridge: Configuring paywall provider")
        delegate.configure()
    }
    
    /** Delegate to customer's preloadOffers implementation. */
    fun preloadOffers(placementIds: List<String>) {
        SdkLogger.d("MISANO", "PaywallProviderBridge: Preloading ${placementIds.size} offers")
        delegate.preloadOffers(placementIds)
    }
    
    /** Delegate to customer's setUserId implementation. */
    fun setUserId(uid: String) {
        SdkLogger.d("MISANO", "PaywallProviderBridge: Setting user ID")
        delegate.setUserId(uid)
    }
    
    /** Delegate to customer's getPurchases implementation. */
    fun getPurchases(completion: (Result<List<PurchasedProduct>>) -> Unit) {
        delegate.getPurchases(completion)
    }
    
    /** Load purchased product IDs (excludes consumables) and return to completion. */
    fun loadPurchasedProductIds(completion: (Set<String>) -> Unit) {
        // A failed lookup gives an empty set, so the caller cannot tell an error from having no
        // purchases. Consumables are dropped and repeated product IDs collapse to one.
        delegate.getPurchases { result ->
            val productIds = result.getOrNull()
                ?.filterNot { it is PurchasedProduct.Consumable }
                ?.map { it.productId }
                ?.toSet() ?: emptySet()
            completion(productIds)
        }
    }
    
    /** Delegate to customer's logout implementation. */
    fun logout() {
        SdkLogger.d("MISANO", "PaywallProviderBridge: Logging out user from paywall provider")
        delegate.logout()
    }
    
    // ========== Restore Purchases Methods ==========
    
    /** Delegate to customer's restorePurchases implementation. */
    fun restorePurchases(completion: (Result<List<PurchasedProduct>>) -> Unit) {
        SdkLogger.d("MISANO", "PaywallProviderBridge: Restoring purchases via paywall provider")
        // Analytics are logged before completion runs. An empty restore still logs success, with
        // product_ids as an empty string. Two products give "a,b".
        delegate.restorePurchases { result ->
            result.onSuccess { purchases ->
                analytics.logEvent("rvn_restore_request_succeeded", mapOf(
                    "product_ids" to purchases.map { it.productId }.joinToString(",")
                ))
            }
            result.onFailure { error ->
                analytics.logEvent("rvn_restore_request_failed", mapOf(
                    "error" to (error.message ?: "Unknown error")
                ))
            }
            completion(result)
        }
    }
    
    /**
     * Show paywall directly with provided callbacks (bypasses bridge's setOnPaywallClosedCallback)
     */
    fun showPaywallDirect(
        placementId: String,
        context: Map<String, Any?>,
        onEvent: (PaywallEvent, Map<String, Any>?) -> Unit,
        completion: (Result<Unit>) -> Unit
    ) {
        // Unlike showPaywall, this path never calls onFailureCallback or onPaywallClosedCallback.
        // Failure and close reach the caller only through completion and onEvent.
        SdkLogger.i("MISANO", "PaywallProviderBridge: showPaywallDirect called - PlacementId: $placementId")
        // Delegate directly to customer's showOffer implementation
        delegate.showOffer(
            placementId = placementId,
            context = context,
            onEvent = { event, params ->
                SdkLogger.d("MISANO", "PaywallProviderBridge: Direct event received - $event, params: $params")
                // Forward event to SDK
                forwardEvent(event, params)
                
                // Handle restore analytics
                emitRestoreAnalyticsForEvent(event, params)
                
                // Direct callback invocation (no bridge callback chain)
                onEvent(event, params?.mapNotNull { (key, value) -> value?.let { key to it } }?.toMap())
            },
            completion = { result ->
                // Handle analytics
                result.onFailure { error ->
                    emitPaywallRequestFailed(placementId, error.message ?: "Unknown error")
                }
                result.onSuccess {
                    // The caller's completion runs after these analytics are logged, whether the
                    // result is a success or a failure.
                    emitPaywallRequestSucceeded(placementId)
                }
                
                // Forward completion to caller
                completion(result)
            }
        )
    }
    
    // ========== Analytics Methods ==========
    
    /** Emit Misano analytics event for paywall request failure. */
    private fun emitPaywallRequestFailed(placementId: String, errorMessage: String) {
        analytics.logEvent("rvn_paywall_request_failed", mapOf(
            "placement_id" to placementId,
            "error" to errorMessage
        ))
    }
    
    /** Emit Misano analytics event for paywall request success. */
    private fun emitPaywallRequestSucceeded(placementId: String) {
        // The success event is named rvn_show_paywall_request, not a "succeeded" name like the
        // failure event.
        analytics.logEvent("rvn_show_paywall_request", mapOf(
            "placement_id" to placementId
        ))
    }
    
    /** Emit Misano analytics events for restore-related paywall provider events. */
    private fun emitRestoreAnalyticsForEvent(event: PaywallEvent, params: Map<String, Any?>?) {
        when (event) {
            PaywallEvent.RESTORED -> {
                // restorePurchases uses the same event names, but this path logs success with no
                // product IDs.
                analytics.logEvent("rvn_restore_request_succeeded", emptyMap())
            }
            PaywallEvent.RESTORE_ERROR -> {
                // A missing or null "error" param is logged as "Unknown error". Any other value is
                // logged through toString().
                val errorMsg = params?.get("error")?.toString() ?: "Unknown error"
                analytics.logEvent("rvn_restore_request_failed", mapOf(
                    "error" to errorMsg
                ))
            }
            else -> {
                // Other events don't need restore analytics
            }
        }
    }
}
