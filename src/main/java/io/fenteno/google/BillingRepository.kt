/*
 * Wraps the Google Play Billing client for the SDK. It connects to the store, queries product
 * details, purchases and history, launches purchase flows and consumes tokens. Outcomes are
 * published as State values on one MutableStateFlow, which collectors read through getState, while
 * setup and disconnection also reach an optional BillingListener. connect must run before any
 * query, because each query calls the lateinit client directly. Purchase results arrive through
 * onPurchasesUpdated and become ValidatePurchase states; restore and synchronizePurchases fetch
 * owned purchases on IO and hand them back on Main, and RetryPolicies holds a process-wide retry
 * counter and delayed-launch logic.
 */
package io.fenteno.google

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResult
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResult
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.queryPurchasesAsync
import com.android.billingclient.api.querySkuDetails

import io.fenteno.R
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.plyString
import io.fenteno.common.sha256
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPurchaseState
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlanUpdatePolicy
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PricingInfo

import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Acts as both the purchase listener and the connection listener of the client it builds, so every
 * callback from Play for that client lands in this class.
 */
class BillingRepository(private val context: Context): PurchasesUpdatedListener, BillingClientStateListener, PLYCoroutineScope {

    /**
     * Created in connect. Any query or flow started before connect throws
     * UninitializedPropertyAccessException, which is why isReady and disconnect check
     * isInitialized first.
     */
    internal lateinit var billingclient: BillingClient

    /**
     * Cleared by disconnect, removeListener and onBillingServiceDisconnected, so after a
     * disconnection a caller must pass a listener to connect again to keep getting callbacks.
     */
    private var listener: BillingListener? = null

    /**
     * The job PLYCoroutineScope requires; as a SupervisorJob, the failure of one child it parents
     * does not cancel its siblings.
     */
    override val job: Job = SupervisorJob()

    /**
     * Single place where billing outcomes are published. As a StateFlow it keeps only the latest
     * value and does not re-emit a value equal to the current one.
     */
    internal val state = MutableStateFlow<State>(State.Disconnected)


    /**
     * Connection lifecycle callbacks; only onBillingSetupFinished and onBillingServiceDisconnected
     * invoke them.
     */
    interface BillingListener {
        fun onSetup()
        fun onDisconnected()
        fun onBillingNotAvailable(e: PLYError?)
    }

    /**
     * Inputs for launchBillingFlow. A plan replacement is requested only when both
     * previousPurchase and previousPurchaseToken are set, and a null prorationMode then means
     * IMMEDIATE_WITH_TIME_PRORATION.
     */
    data class PurchaseParameters(
        val activity: Activity,
        val offer: ProductDetails.SubscriptionOfferDetails? = null,
        val productDetails: ProductDetails,
        val previousPurchase: Purchase? = null,
        val previousPurchaseToken: String? = null,
        val prorationMode: PLYPlanUpdatePolicy? = null
    )


    /**
     * A null listener keeps the one already stored rather than clearing it. A new client is built
     * only when none exists or the current one is not ready, so calling connect while connected
     * does nothing; the outcome arrives later in onBillingSetupFinished.
     */
    fun connect(listener: BillingListener? = null) {

        listener?.let {
            this.listener = it
        }

        if (!isReady()) {
            billingclient = instantiateBillingClient()
            billingclient.startConnection(this)
        }
    }

    /**
     * Read-only view, so collectors cannot write; writes go through updateState or this class.
     */
    fun getState(): StateFlow<State> = state.asStateFlow()

    /**
     * enablePendingPurchases lets PENDING purchases reach onPurchasesUpdated, where
     * processPurchases maps them to PLYPurchaseState.PENDING.
     */
    private fun instantiateBillingClient(): BillingClient {
        return BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build()
    }

    /**
     * Returns false before the first connect instead of throwing, because the isInitialized check
     * short-circuits.
     */
    fun isReady() = ::billingclient.isInitialized && billingclient.isReady

    /**
     * The listener is cleared before endConnection, so a later onBillingServiceDisconnected for
     * this client no longer reaches it.
     */
    fun disconnect() {
        PLYLogger.d("[GooglePlay] Store is disconnected")
        listener = null
        state.value = State.Disconnected

        if (::billingclient.isInitialized) {
            billingclient.endConnection()
        }
    }

    /**
     * The listener is notified once and then dropped; nothing here starts a reconnection.
     */
    override fun onBillingServiceDisconnected() {
        state.value = State.Disconnected
        listener?.onDisconnected()
        listener = null
        PLYLogger.d("[GooglePlay] Store is disconnected")
    }

    /**
     * Only OK and BILLING_UNAVAILABLE change state. The failure codes in the last branch, and any
     * code not listed, leave state as it was and only log.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                PLYLogger.d("[GooglePlay] Store is connected")
                state.value = State.Setup
                listener?.onSetup()

                // Successful setup restarts the backoff, so the next connectionRetryPolicy run
                // waits 2000 ms again instead of continuing from the last delay.
                RetryPolicies.resetConnectionRetryPolicyCounter()
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                PLYLogger.e(
                    "[GooglePlay] Billing is not available on this device. " +
                    billingResult.debugMessage
                )
                state.value = State.NotAvailable
                PLYEventManager.newEvent(PLYEvent.InAppNotAvailable(IllegalStateException(billingResult.debugMessage)))
                // The listener receives InvalidStoreVersion while the event carries an
                // IllegalStateException, both built from the same debug message.
                listener?.onBillingNotAvailable(PLYError.InvalidStoreVersion(billingResult.debugMessage))
            }

            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.USER_CANCELED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
            BillingClient.BillingResponseCode.DEVELOPER_ERROR,
            BillingClient.BillingResponseCode.ERROR,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                PLYLogger.e("[GooglePlay] Billing setup has failed with code: ${billingResult.responseCode} with message ${billingResult.debugMessage}")
            }
        }
    }

    /**
     * Besides answering, this writes State.Error with the response code when subscriptions are
     * unsupported, so every caller, silent restores included, can change the published state.
     */
    private fun isSubscriptionSupported(): Boolean {
        val result: BillingResult =
            billingclient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            PLYLogger.w("[GooglePlay] Subscription is not supported by user : ${result.responseCode}")
            state.value = State.Error(result.responseCode)
        }
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }


    /**
     * When the running mode cannot validate transactions, the result is dropped before any state
     * change, so collectors never see it.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val runningMode = Fenteno.runningMode
        if (!runningMode.checkCanValidateTransaction()) {
            PLYLogger.d("Purchase ignored from Google Play Store because Fenteno cannot validate transaction")
            return
        }
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result without purchases is published as a deferred purchase, not as an
                // error.
                if (purchases.isNullOrEmpty()) {
                    state.value = State.PurchaseDeferred()
                } else {
                    processPurchases(purchases)
                }
            }
            // All these codes, USER_CANCELED included, become State.Error carrying the code and
            // the client's debug message.
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.USER_CANCELED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
            BillingClient.BillingResponseCode.ERROR -> {
                PLYLogger.e("[GooglePlay] Purchase error : ${billingResult.responseCode} ${billingResult.debugMessage}")
                state.value = State.Error(billingResult.responseCode, billingResult.debugMessage)
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                state.value = State.AlreadyPurchased
                PLYLogger.d("[GooglePlay] Product already bought")
            }
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                state.value = State.ItemNotOwned
                PLYLogger.d("[GooglePlay] Product not owned, restoration in progress")
            }

            /**
             * Returned when the app's configuration is incorrect, for example when the APK
             * is not signed with the release key, the SKU productId does not match, or
             * subscriptions cannot change while waiting for a plan migration.
             */
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                PLYLogger.e("[GooglePlay] Purchase error : ${billingResult.responseCode} ${billingResult.debugMessage}")
                PLYLogger.e(String.format("[GooglePlay] %s %s %s",
                        "Your app's configuration may be incorrect. Review in the Google PlayConsole. ",
                        "Possible causes of this error include: APK is not signed with ",
                        "release key; SKU productId mismatch or users subscriptions not able to change due to waiting plan migration."))
                // Unlike the other error branches, the published message is the localized
                // ply_in_app_client_invalid_error string rather than the client's debug message.
                state.value = State.Error(billingResult.responseCode, context.plyString(R.string.ply_in_app_client_invalid_error))
            }
        }
    }

    /**
     * Emits one ValidatePurchase state per purchase, in list order; purchase states other than
     * PURCHASED and PENDING become UNKNOWN. Purchases from onPurchasesUpdated use the default
     * isAuto of false.
     */
    private fun processPurchases(purchases: List<Purchase>, isAuto: Boolean = false) {
        purchases.forEach {
            val state = when(it.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> PLYPurchaseState.PURCHASED
                Purchase.PurchaseState.PENDING -> PLYPurchaseState.PENDING
                else -> PLYPurchaseState.UNKNOWN
            }

            // Only the first product id of each purchase is kept, and first() throws on an empty
            // product list; the price is always 0.0 with the purchase's quantity.
            val plyPurchaseReceipt = PLYPurchaseReceipt(
                productId = it.products.first(),
                purchaseToken = it.purchaseToken,
                purchaseState = state,
                pricingInfo = PricingInfo(
                    0.0,
                    quantity = it.quantity
                )
            )

            // this.state is needed because the local val named state shadows the flow inside the
            // loop.
            this.state.value = State.ValidatePurchase(plyPurchaseReceipt, isAuto)
        }
    }

    fun launchBillingFlow(purchaseParams: PurchaseParameters) {

        val subscriptions =
            purchaseParams.productDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()

        // One ProductDetailsParams for the chosen product; the offer token is set only when an
        // offer is given.
        val subscriptionParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(purchaseParams.productDetails)

        purchaseParams.offer?.let {
            subscriptionParams.setOfferToken(it.offerToken)
        }

        val subscriptionParamsList = listOf(subscriptionParams.build())

        /* Now set those formatted product details onto a BillingFlowParams object. */
        val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(subscriptionParamsList)
            .setObfuscatedAccountId(Fenteno.anonymousUserId.sha256())

        // The account id and the profile id are passed only as SHA-256 hashes; a null or empty
        // vendorUserId sets no profile id.
        PLYManager.storage.vendorUserId?.let {
            if (it.isNotEmpty()) billingFlowParamsBuilder.setObfuscatedProfileId(it.sha256())
        }


        // Both fields must be non-null; with only one of them set, the flow launches as a plain
        // purchase with no replacement.
        if (purchaseParams.previousPurchase != null && purchaseParams.previousPurchaseToken!=null) {

            val updateParamsBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(purchaseParams.previousPurchaseToken)

            // Maps each PLYPlanUpdatePolicy one to one onto the client's ProrationMode, treating
            // null like IMMEDIATE_WITH_TIME_PRORATION.
            val mode = when(purchaseParams.prorationMode) {
                null, PLYPlanUpdatePolicy.IMMEDIATE_WITH_TIME_PRORATION -> BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION
                PLYPlanUpdatePolicy.IMMEDIATE_AND_CHARGE_PRORATED_PRICE -> BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE
                PLYPlanUpdatePolicy.IMMEDIATE_WITHOUT_PRORATION -> BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION
                PLYPlanUpdatePolicy.DEFERRED -> BillingFlowParams.ProrationMode.DEFERRED
                PLYPlanUpdatePolicy.IMMEDIATE_AND_CHARGE_FULL_PRICE -> BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_FULL_PRICE
            }

            billingFlowParamsBuilder.setSubscriptionUpdateParams(updateParamsBuilder.setReplacementProrationMode(mode).build())
        }


        /* Launch the billing flow. */
        RetryPolicies.taskExecutionRetryPolicy(billingclient, this, this) {
            // The flow params are built inside the task, at the moment it runs. If the client was
            // not ready, that happens 2000 ms later on the main thread whether or not the
            // connection has finished by then.
            billingclient.launchBillingFlow(purchaseParams.activity, billingFlowParamsBuilder.build())
        }
    }

    /**
     * Returns the SKU list, or an empty list when the result is OK with a null list. Any other
     * code, or a null result, throws IllegalAccessException with "code - message", which reads
     * "null - null" when the result is null.
     */
    @Throws(IllegalAccessException::class)
    private suspend fun querySkuDetails(productType: String, skuList: List<String>): List<SkuDetails> {

        val skuDetailsResult: SkuDetailsResult? = withContext(Dispatchers.IO) {
            billingclient.querySkuDetails(
                SkuDetailsParams.newBuilder().setSkusList(skuList).setType(productType).build()
            )
        }
        skuDetailsResult?.billingResult?.let {
            val response = it.responseCode
            if (response == BillingClient.BillingResponseCode.OK) {
                PLYLogger.d("[GooglePlay] $productType found: ${skuDetailsResult.skuDetailsList?.joinToString(",") { details -> "${details.sku}" }}")
                return skuDetailsResult.skuDetailsList ?: emptyList()
            }
        }

        val debugMessage = skuDetailsResult?.billingResult?.debugMessage
        val responseCode = skuDetailsResult?.billingResult?.responseCode
        PLYLogger.d("[GooglePlay] Fetch products failed with response: $responseCode")
        throw  IllegalAccessException("$responseCode - $debugMessage")
    }

    /**
     * Throws InvalidStoreVersion before any query when the installed Play client reports product
     * details as unsupported.
     */
    @Throws(PLYError.InvalidStoreVersion::class, IllegalAccessException::class)
    suspend fun queryProductsDetails(productType: String, skuList: List<String>): List<ProductDetails> {

        if (billingclient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).responseCode != BillingClient.BillingResponseCode.OK) {
            throw PLYError.InvalidStoreVersion("Product details are not supported")
        }

        // Every id gets the same productType, so subscription ids and in-app ids need separate
        // calls.
        val productList = skuList.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(productType)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()

        // A thrown exception is logged and turned into null, which then falls through to the
        // IllegalAccessException below with "null - null".
        val productDetailsResult: ProductDetailsResult? = withContext(Dispatchers.IO) {
            try {
                billingclient.queryProductDetails(params)
            } catch (e: Exception) {
                PLYLogger.e("[GooglePlay] Unable to fetch products details", e)
                null
            }
        }
        productDetailsResult?.billingResult?.let {
            if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                PLYLogger.d("[GooglePlay] $productType found: ${productDetailsResult.productDetailsList?.joinToString(",") { details -> "${details.productId}:${details.productType}" }}")
                return productDetailsResult.productDetailsList ?: emptyList()
            }
        }

        val responseCode = productDetailsResult?.billingResult?.responseCode
        PLYLogger.d("[GooglePlay] Fetch products failed with response: $responseCode")
        val debugMessage = productDetailsResult?.billingResult?.debugMessage
        throw IllegalAccessException("$responseCode - $debugMessage")
    }

    /**
     * Returns true when the consume result is OK, false for any other code, and null when no
     * answer comes within 5000 ms.
     */
    suspend fun consume(purchaseToken: String): Boolean? {
        return withTimeoutOrNull(5000L) {
            suspendCancellableCoroutine { continuation ->
                billingclient.consumeAsync(
                    ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
                ) { billingResult, _ ->
                    continuation.resume(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                }
            }
        }
    }

    /**
     * Runs on IO, but every write to `state` is switched to Main. isSilent suppresses the error
     * states and is passed on with the restored receipts.
     */
    fun restore(triedToPurchaseProductId: String?, isSilent: Boolean) = launch(Dispatchers.IO) {
        PLYLogger.d("Restoring purchases")
        // A failed query publishes ERROR only when not silent, but RestoreFailed is always sent.
        // products then becomes null and takes the else branch, so a non-silent failure publishes
        // Error(ERROR) and then Error(ITEM_NOT_OWNED).
        val products = try {
            queryPurchasesAsync()
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                if (!isSilent) state.value = State.Error(BillingClient.BillingResponseCode.ERROR)
            }

            PLYEventManager.newEvent(PLYEvent.RestoreFailed(PLYError.RestorationFailedWithError(e), null))

            null
        }

        if (!products.isNullOrEmpty()) {
            PLYLogger.d("[GooglePlay] Products purchased found: ${products.joinToString(",") { it.products.toString() }}")

            // Receipts are handed over on Main together with isSilent and the product id the user
            // tried to buy.
            withContext(Dispatchers.Main) {
                handleRestoredPurchases(products, isSilent, triedToPurchaseProductId)
            }
        } else {
            withContext(Dispatchers.Main) {
                // An empty result means nothing is owned; only non-silent callers see
                // Error(ITEM_NOT_OWNED).
                if (!isSilent) state.value = State.Error(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
            }
        }
    }

    /**
     * The callback is invoked only on failure, and on the IO thread rather than Main. An empty
     * result does nothing; a non-empty one goes to the two-argument synchronizePurchases overload
     * on Main.
     */
    fun synchronizePurchases(auto: Boolean, callback: ((PLYError) -> Unit)?) =
        launch(Dispatchers.IO) {
            PLYLogger.d("Synchronize purchases")
            val products = try {
                queryPurchasesAsync()
            } catch (e: Throwable) {
                callback?.let { it(PLYError.RestorationFailedWithError(e)) }

                null
            }

            if (!products.isNullOrEmpty()) {
                PLYLogger.d("[GooglePlay] Products purchased found: ${products.joinToString(",") { it.products.toString() }}")

                withContext(Dispatchers.Main) {
                    synchronizePurchases(products, auto)
                }
            }
        }

    /**
     * OK returns the records, or an empty list when the list is null. Any other code, a null
     * result or a thrown exception ends in IllegalStateException with "code - message".
     */
    suspend fun getHistory(productType: String): List<PurchaseHistoryRecord> {

        val historyResult: PurchaseHistoryResult? = withContext(Dispatchers.IO) {
            try {
                billingclient.queryPurchaseHistory(
                    QueryPurchaseHistoryParams.newBuilder().setProductType(productType).build()
                )
            } catch (e: Throwable) {
                PLYLogger.e("[GooglePlay] Unable to fetch purchase history", e)
                null
            }
        }
        historyResult?.billingResult?.let { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                return historyResult.purchaseHistoryRecordList ?: emptyList()
            }
        }

        val responseCode = historyResult?.billingResult?.responseCode
        val debugMessage = historyResult?.billingResult?.debugMessage
        throw IllegalStateException("$responseCode - $debugMessage")
    }

    /**
     * Subscriptions come first in the returned list, then in-app purchases. When subscriptions are
     * unsupported, only in-app purchases are queried and isSubscriptionSupported also publishes an
     * Error state. Any throwable is logged and yields an empty list, so callers cannot tell a
     * failure from owning nothing.
     */
    suspend fun queryPurchasesAsync(): List<Purchase> {

        try {

            var purchasesResult: PurchasesResult? = null

            if (isSubscriptionSupported()) {
                purchasesResult = billingclient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
                )
            }

            val purchasesResult2: PurchasesResult = billingclient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            )

            val sub = purchasesResult?.purchasesList?.toMutableList() ?: mutableListOf()

            if (purchasesResult2.purchasesList.isNotEmpty()) {
                sub.addAll(purchasesResult2.purchasesList)
            }

            return sub
        } catch (e: Throwable) {
            PLYLogger.e("[GooglePlay] Unable to fetch purchases", e)
        }

        return emptyList()
    }

    /**
     * Returns an empty list when subscriptions are unsupported or the query throws an Exception,
     * and the same Error state side effect as queryPurchasesAsync applies.
     */
    suspend fun getSubscriptionsAsync(): List<Purchase> {
        try {
            if (!isSubscriptionSupported()) return mutableListOf()
            val purchasesResult: PurchasesResult = billingclient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            )
            return purchasesResult.purchasesList?.toMutableList() ?: mutableListOf()
        } catch (e: Exception) {
            PLYLogger.e("[GooglePlay] Unable to fetch subscriptions", e)
        }

        return emptyList()
    }

    /**
     * Queries INAPP only; a thrown Exception is logged and yields an empty list.
     */
    suspend fun getInAppPurchasesAsync(): List<Purchase> {
        try {
            val purchasesResult: PurchasesResult = billingclient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            )
            return purchasesResult.purchasesList?.toMutableList() ?: mutableListOf()
        } catch (e: Exception) {
            PLYLogger.e("[GooglePlay] Unable to fetch in app purchases", e)
        }

        return emptyList()
    }

    /**
     * Unlike disconnect, leaves the connection and the published state untouched.
     */
    fun removeListener() {
        listener = null
    }

    /**
     * Lets code outside this class publish a state on the same flow collectors read through
     * getState.
     */
    fun updateState(newState: State) {
        state.value = newState
    }

    /**
     * A singleton, so retryCounter and its backoff are shared by every BillingRepository in the
     * process.
     */
    object RetryPolicies {

        internal const val maxRetry = 5
        internal const val baseDelayMillis = 500
        private const val taskDelay = 2000L

        /**
         * Starts at 1 and is reset to 1 on successful setup. connectionRetryPolicy checks it
         * before incrementing, so each counter value from 1 to 5 allows one more attempt.
         */
        internal var retryCounter: AtomicInteger = AtomicInteger(1)

        /**
         * Trace from a reset counter: 1 passes and becomes 2, giving a delay of 500 × 2^2 = 2000
         * ms. Later calls wait 4000, 8000, 16000 and 32000 ms, and the sixth call sees 6 > 5 and
         * does nothing until a reset. The block runs on Main after the delay.
         */
        fun connectionRetryPolicy(
            block: () -> Unit
        ) {
            CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
                if (retryCounter.toInt() > maxRetry) {
                    return@launch
                } else {
                    retryCounter.addAndGet(1)
                }

                // Exponential backoff based on the number of attempts
                val delayTime = baseDelayMillis.times(2.0.pow(retryCounter.toInt())).toLong()
                PLYLogger.d("Attempting to reconnect in $delayTime milliseconds")

                // The wait runs on Default in a fresh scope that no job owns, and nothing keeps a
                // handle to it, so the block still runs after a disconnect.
                CoroutineScope(Dispatchers.Default).launch {
                    delay(delayTime)
                    withContext(Dispatchers.Main) {
                        block()
                    }
                }
            }
        }

        fun resetConnectionRetryPolicyCounter() {
            retryCounter.set(1)
        }

        /**
         * When the client is not ready, this starts a connection with the repository as listener
         * and runs the task after 2000 ms on the main looper without checking the connection
         * result. When the client is ready, the task runs at once on the caller's thread.
         */
        fun taskExecutionRetryPolicy(
            billingClient: BillingClient,
            listener: BillingRepository,
            scope: CoroutineScope,
            task: () -> Unit
        ) {
            if (!billingClient.isReady) {
                billingClient.startConnection(listener)

                Handler(Looper.getMainLooper()).postDelayed({
                    task()
                }, taskDelay)

            } else {
                task()
            }
        }
    }
}
