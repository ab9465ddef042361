/*
 * Holds the one active billing store and routes every purchase, restore, product, history and
 * receipt call to it. checkAvailabilityOfInAppPurchase picks that store from availableStores, so
 * it must run before the delegating calls do anything. While no store is set, most methods return
 * empty results, defaults or no-ops. connect, restorePurchases and synchronizePurchases instead
 * report a "No store found" error through purchaseErrorHandler and clear PLYEvent.contentId.
 * fillPurchaseReceipt adds plan pricing, content id and presentation data to a store receipt, and
 * verifyPurchase and syncPurchase send receipts to the backend endpoint that matches the store
 * type.
 */
package io.fenteno.managers

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import io.fenteno.billing.Store
import io.fenteno.ext.DistributionType
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYSubscriptionOffer
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PLYPurchaseReceiptBody
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PricingInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

internal object PLYStoreManager {

    /**
     * The selected store; set during the availability check and cleared by close.
     */
    private var store: Store? = null
    /**
     * Candidates in the order they are tried; the first that reports itself available is selected
     * and connected.
     */
    internal val availableStores: MutableList<Store> = mutableListOf()

    /**
     * Of these callbacks, this object invokes only purchaseErrorHandler, and only when a call
     * finds no store.
     */
    internal var purchaseErrorHandler: ((PLYError) -> Unit)? = null
    internal var purchaseResultHandler: ((PLYPlan?) -> Unit)? = null
    internal var synchronizeErrorHandler: ((PLYError?) -> Unit)? = null
    internal var synchronizeResultHandler: ((PLYPlan?) -> Unit)? = null


    /**
     * Returns at once if the current store is already ready. Otherwise each candidate is assigned
     * to store before it is checked, so if none reports available, store stays at the last
     * candidate tried and is not connected. A versionCode that does not parse counts as 0. A
     * candidate whose version is below the expected value throws InvalidStoreVersion, which ends
     * the search. If the expected string failed to parse, it would equal the current version and
     * never throw.
     */
    @Throws(PLYError.InvalidStoreVersion::class)
    internal suspend fun checkAvailabilityOfInAppPurchase() {
        if (store?.isReady() == true) return

        PLYLogger.internalLog("Checking Store availability", level = LogLevel.INFO)
        // The first store that reports itself available is selected and connected
        for (billing in availableStores) {
            store = billing
            val currentVersion = billing.versionCode.toIntOrNull() ?: 0
            val expectedVersion = "43300".toIntOrNull() ?: currentVersion
            if (currentVersion < expectedVersion) {
                val errorMessage = "Your dependency for ${billing.type} is not up to date, your current version is $currentVersion, please update to version 4.3.3"
                PLYLogger.w(
                    errorMessage
                )
                throw PLYError.InvalidStoreVersion(errorMessage)
            }

            PLYLogger.d("Checking availability of ${store?.type}")

            val isAvailable = store?.checkAvailability() ?: false
            if (isAvailable) {
                PLYLogger.d("Store is ${store?.type}")
                store?.connect()
                return
            }
        }
    }

    /**
     * Disconnects first, while store is still set, then clears it so hasStore returns false.
     */
    fun close() {
        disconnect()
        store = null
    }

    suspend fun connect(): Boolean {
        PLYLogger.d("Start connection to ${store?.type}")
        // Waits up to 10 seconds for the store's connect callback and resumes with true whenever
        // that callback arrives, whatever its error argument. The isActive check keeps a second
        // callback from resuming twice. With no store nothing resumes, so the timeout throws after
        // the error handler has been told.
        return withTimeout(10 * 1000L) {
            suspendCancellableCoroutine { continuation ->

                store?.connect { _, error ->
                    if(continuation.isActive)
                        continuation.resume(true)
                } ?: run {
                    purchaseErrorHandler?.invoke(PLYError.Unknown(IllegalStateException("No store found")))
                    PLYEvent.contentId = null
                }
            }
        }
    }

    fun disconnect() {
        PLYLogger.d("Disconnect from ${store?.type}")
        store?.disconnect()
    }

    /**
     * Matches the plan by store product id and by base plan; with no match, pricingInfo becomes
     * null. Amount, trial and intro values are read for the receipt's storeOfferId, while the
     * recurring period and duration come from the plan itself.
     */
    fun fillPurchaseReceipt(product: PLYProduct?, receipt: PLYPurchaseReceipt): PLYPurchaseReceipt {
        val plan = product?.plans?.firstOrNull { plan ->
            plan.store_product_id == receipt.productId && plan.sameBasePlan(receipt.basePlanId)
        }
        val receiptPricingInfo = plan?.let {
            val introAmountValue = plan.introductoryAmount(receipt.storeOfferId)
            val introAmount = introAmountValue
            val amount = plan.amount(receipt.storeOfferId)
            val currencyCode = plan.currencyCode()
            val freeTrialPeriodUnit = plan.freeTrialPeriod(receipt.storeOfferId)?.unit?.value
            val freeTrialPeriodDuration = plan.freeTrialDuration(receipt.storeOfferId)

            val initialRecurringPeriodUnit = plan.period()?.unit?.value
            val initialRecurringPeriodDuration = plan.duration()

            val pricingInfo = PricingInfo(amount = amount,
                currency = currencyCode,
                period = initialRecurringPeriodUnit,
                duration = initialRecurringPeriodDuration,
                freeTrialPeriod = freeTrialPeriodUnit,
                freeTrialDuration = freeTrialPeriodDuration,
                // Keep quantity from receipt
                quantity = receipt.pricingInfo?.quantity)
            
            // Intro fields are added only when the intro amount is positive; for example, an intro
            // amount of 0 returns the pricing info built above unchanged.
            if(introAmountValue > 0) {
                val introductoryPeriodDurationValue = plan.introductoryDuration(receipt.storeOfferId)
                val introductoryPeriodCycleCountValue = plan.introductoryCycles(receipt.storeOfferId)
                val introductoryPeriodUnitValue = plan.introductoryPeriod(receipt.storeOfferId)?.unit?.value

                pricingInfo.copy(introAmount = introAmount, 
                                  introPeriod = introductoryPeriodUnitValue, 
                                  introDuration = introductoryPeriodDurationValue, 
                                  introCycles = introductoryPeriodCycleCountValue)
            } else pricingInfo
        }
        
        // The mapping by purchase token comes first; the mapping by product id, which purchase
        // saves, is the fallback.
        val contentId = PLYContentIdManager.getForPurchaseToken(receipt.purchaseToken)
            ?: PLYContentIdManager.getForStoreProductId(receipt.productId)
        // Attribution comes from whatever presentation the session holds when this runs.
        val presentation = PLYSessionManager.presentation
        // Every receipt returned here is marked valid, whether or not a plan matched.
        return receipt.copy(
            isValid = true,
            pricingInfo = receiptPricingInfo,
            contentId = contentId,
            presentationId = presentation?.internalId,
            placementId = presentation?.internalPlacementId,
            audienceId = presentation?.internalAudienceId,
            abTestId = presentation?.internalAbTestId,
            abTestVariantId = presentation?.internalAbTestVariantId,
        )
    }

    suspend fun getConsumables(consumables: List<PLYPlan>): Collection<StoreProduct> {
        return store?.getProducts(DistributionType.CONSUMABLE, consumables) ?: emptyList()
    }

    fun getContentId() = store?.contentId

    suspend fun getHistory(): Collection<PLYPlan> {
        return store?.getHistory(DistributionType.RENEWING_SUBSCRIPTION) ?: emptyList()
    }

    suspend fun getNonConsumables(nonConsumables: List<PLYPlan>): Collection<StoreProduct> {
        return store?.getProducts(DistributionType.NON_CONSUMABLE, nonConsumables) ?: emptyList()
    }

    suspend fun getNonConsumablesPurchasesToken(): Collection<String> {
        return store?.getNonConsumablesPurchasesToken() ?: emptyList()
    }

    fun getPromoCodeUrl(): String? {
        return store?.promoCodeUrl
    }

    /**
     * Without a store, each call returns a new flow fixed at Empty that no later updateState
     * reaches.
     */
    fun getPurchaseState(): StateFlow<State> {
        return store?.state ?: MutableStateFlow(State.Empty)
    }

    /**
     * Without a store, the LiveData has no value and never emits.
     */
    fun getPurchaseStateLiveData(): LiveData<State> {
        return store?.state?.asLiveData() ?: MutableLiveData()
    }

    fun getStoreCountry(): String? = store?.storeCountry()

    fun getStoreType() = store?.type

    fun getSubscriptionOffer(
        plan: PLYPlan,
        storeOfferId: String?
    ): PLYSubscriptionOffer? {
        return store?.getSubscriptionOffer(plan, storeOfferId)
    }

    suspend fun getSubscriptions(subscriptions: List<PLYPlan>): Collection<StoreProduct> {
        return store?.getProducts(DistributionType.RENEWING_SUBSCRIPTION, subscriptions)
            ?: emptyList()
    }

    suspend fun getSubscriptionsPurchasesToken(): Collection<String> {
        return store?.getSubscriptionsPurchasesToken() ?: emptyList()
    }

    suspend fun handlePendingPurchases() {
        store?.handlePendingPurchases()
    }

    fun hasStore(): Boolean {
        return store != null
    }

    /**
     * Needs both the availability flag and the ready check, so a selected store that is not ready
     * reports false.
     */
    fun isStoreAvailable(): Boolean {
        return (store?.isAvailable == true && store?.isReady() == true)
    }

    fun openCancellationPage(
        activity: Activity,
        plan: PLYPlan?
    ) {
        store?.cancel(activity, plan)
    }

    fun purchase(
        activity: Activity,
        plan: PLYPlan,
        product: PLYProduct,
        offer: PLYPromoOffer?
    ) {
        // Connects before each purchase; if there is no store, nothing happens and no state is
        // emitted.
        store?.connect { isConnected, error ->
            if (isConnected) {
                val contentId = store?.contentId
                if (contentId != null && plan.store_product_id != null) {
                    // Saves the current content id under the product id so fillPurchaseReceipt can
                    // find it when no token mapping exists.
                    PLYContentIdManager.saveForStoreProductId(plan.store_product_id, contentId)
                }
                store?.purchase(
                    activity = activity,
                    plan = plan,
                    product = product,
                    offer = offer
                )
            } else {
                // On connection failure, emits Error(-1) carrying the store's error or, when that
                // is null, a network connection failure.
                val state = State.Error(-1)
                state.error = error ?: PLYError.CloudServiceNetworkConnectionFailed
                updateState(state)
            }
        }
    }

    /**
     * Emits Setup only when the store is ready; otherwise Empty, which includes the case with no
     * store.
     */
    fun readyToPurchase() {
        if (store?.isReady() == true)
            updateState(State.Setup)
        else
            updateState(State.Empty)
    }

    fun restorePurchases(restore: Boolean) {
        // The restore flag is passed to the store as isSilent.
        updateState(State.RestoreStarted)
        store?.let {
            it.restorePurchases(isSilent = restore)
        } ?: run {
            updateState(State.RestorationFailed(isSilent = restore))
            purchaseErrorHandler?.invoke(PLYError.Unknown(IllegalStateException("No store found")))
            PLYEvent.contentId = null
        }
    }

    fun setContentId(contentId: String?) {
        store?.contentId = contentId
    }

    suspend fun syncPurchase(
        receipt: PLYPurchaseReceipt,
        auto: Boolean
    ): Response<PLYReceiptResponse> {
        // Only Huawei App Gallery has its own sync endpoint; every other store type, including no
        // store, uses the general one.
        return PLYManager.network {
            val body = PLYPurchaseReceiptBody(receipt)
            if (getStoreType() == StoreType.HUAWEI_APP_GALLERY) {
                PLYManager.apiService.syncPurchaseHuawei(body, auto)
            } else {
                PLYManager.apiService.syncPurchase(body, auto)
            }
        }
    }

    fun synchronizePurchases(restore: Boolean = false, completion: ((PLYError?) -> Unit)?) {
        store?.let {
            it.synchronizePurchases(restore, completion)
        } ?: run {
            purchaseErrorHandler?.invoke(PLYError.Unknown(IllegalStateException("No store found")))
            PLYEvent.contentId = null
        }
    }

    /**
     * Routes the state through the store's own flow, so the state is dropped when no store is set.
     */
    fun updateState(state: State) {
        store?.updateState(state)
    }

    suspend fun verifyPurchase(
        receipt: PLYPurchaseReceipt,
        restore: Boolean = false,
    ): Response<PLYReceiptResponse> {
        return PLYManager.network {
            // With no store, returns an error response with status 599 and makes no backend call.
            val type = store?.type ?: return@network Response.error(599, "no store".toResponseBody())
            val body = PLYPurchaseReceiptBody(receipt)
            when(type) {
                // Only Google Play separates a restore from a new verification; Amazon and Huawei
                // each use one endpoint, and any other type gets the same 599 error response.
                StoreType.GOOGLE_PLAY_STORE -> if(restore) PLYManager.apiService.restorePurchase(body) else PLYManager.apiService.verifyPurchase(body)
                StoreType.AMAZON_APP_STORE -> PLYManager.apiService.verifyPurchaseAmazon(body)
                StoreType.HUAWEI_APP_GALLERY -> PLYManager.apiService.verifyPurchaseHuawei(body)
                else -> Response.error(599, "Unknown store $type".toResponseBody())
            }
        }
    }
}
