/*
 * Defines the shared base for a billing store backend: subclasses supply connection, availability
 * checks, product lookup, restore, cancel and sync, while this class keeps the common state.
 * Purchase progress goes through updateState, which reports errors, publishes the state on a flow,
 * tells the purchase listener and disconnects after a completed purchase. The base purchase call
 * records the plan and product in currentPurchase, and purchasedFromStore later saves the pending
 * content id against the bought product.
 */
package io.fenteno.billing

import android.app.Activity

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYSubscriptionOffer
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYContentIdManager
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceipt

import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

abstract class Store : PLYCoroutineScope {
    /**
     * A SupervisorJob lets one failed child coroutine fail without cancelling its siblings.
     */
    override val job = SupervisorJob()

    abstract var type: StoreType

    open var isAvailable = true

    /**
     * Built around this store; only subclasses can replace it.
     */
    var validator: ReceiptValidationManager = ReceiptValidationManager(this)
        protected set

    private val _state = MutableStateFlow<State>(State.Empty)
    val state = _state.asStateFlow()

    var currentPurchase: Purchase? = null

    abstract val promoCodeUrl: String?

    abstract val versionCode: String

    var isSandbox: Boolean = false

    // Only non-null values replace the stored content id
    internal var contentId: String? = null
        set(value) {
            value?.let {
                field = value
            }
        }

    data class Purchase(
        val plan: PLYPlan,
        val product: PLYProduct,
    ) {
        /**
         * Declared in the body, so these two are left out of the data class's equals, hashCode and
         * copy.
         */
        var basePlanId: String? = null
        var offer: PLYPromoOffer? = null
    }

    fun newEvent(event: PLYEvent) {
        PLYEventManager.newEvent(event)
    }

    /**
     * Runs asynchronously and returns the launched Job, in this order: error handling, flow
     * emission, listener callback, then disconnect.
     */
    fun updateState(state: State) = launch {

        PLYLogger.d("Current state : $state")

        // Any state carrying an error goes to the purchase error handler and resets the event
        // content id.
        state.error?.let { error ->
            PLYStoreManager.purchaseErrorHandler?.invoke(error)
            PLYEvent.contentId = null
        }

        // An empty restore is reported to the error handler as NoProductsToRestore, even if the
        // state holds no error.
        if (state is State.RestorationNoProducts) {
            PLYStoreManager.purchaseErrorHandler?.invoke(PLYError.NoProductsToRestore)
            PLYEvent.contentId = null
        }

        _state.emit(state)

        Fenteno.purchaseListener?.onPurchaseStateChanged(state)

        // Disconnects only after the completed state has been emitted and the listener told.
        if (state is State.PurchaseComplete) {
            // Disconnect store
            disconnect()
        }
    }

    abstract fun connect(
        onCompletion: ((Boolean, PLYError?) -> Unit)? = null
    )
    abstract suspend fun checkAvailability(): Boolean
    abstract suspend fun getProducts(type: DistributionType, plans: List<PLYPlan>): Collection<StoreProduct>
    abstract fun restorePurchases(triedToPurchaseProductId: String? = null, isSilent: Boolean = false)
    open fun purchase(
        activity: Activity,
        plan: PLYPlan,
        product: PLYProduct,
        offer: PLYPromoOffer? = null
    ) {
        // The offer is not stored here, so subclasses must set Purchase.offer themselves.
        currentPurchase = Purchase(plan, product)
    }
    abstract fun cancel(activity: Activity, plan: PLYPlan?)
    abstract fun synchronizePurchases(auto: Boolean = false, callback: ((PLYError) -> Unit)?)
    abstract fun disconnect()
    abstract fun getSubscriptionOffer(plan: PLYPlan, storeOfferId: String?): PLYSubscriptionOffer?
    abstract fun isReady(): Boolean
    abstract suspend fun handlePendingPurchases()
    abstract suspend fun consume(purchase: PLYPurchaseReceipt): Boolean
    abstract suspend fun getSubscriptionsPurchasesToken(): Collection<String>
    abstract suspend fun getNonConsumablesPurchasesToken(): Collection<String>
    abstract fun storeCountry(): String?
    abstract suspend fun getHistory(type: DistributionType): Collection<PLYPlan>

    /**
     * Saves nothing when the content id is null or blank; otherwise stores it under the product id
     * and, if a token is given, under the token as well.
     */
    fun purchasedFromStore(storeProductId: String, purchasePlayToken: String? = null) {
        contentId
            ?.takeIf { it.isNotBlank() }
            ?.let {
                PLYContentIdManager.saveForStoreProductId(storeProductId, it)
                if (purchasePlayToken != null) {
                    PLYContentIdManager.saveForPurchaseToken(purchasePlayToken, it)
                }
            }
        contentId = null
    }
}
