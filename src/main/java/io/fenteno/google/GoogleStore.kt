/*
 * Bridges the Store abstraction to Google Play Billing through BillingRepository. It opens the
 * billing connection, queries product details, picks subscription offers, launches new and
 * replacement purchase flows, and restores, synchronizes and replays pending or unacknowledged
 * purchases. Billing results come back as State values on billingRepository.state. A coroutine
 * started by the first connect(callback) after PLYManager is initialized collects them and routes
 * each one through onStateChanged. That method maps errors to PLYError, triggers restores, hands
 * receipts to validator and then publishes the state with updateState. currentPurchase is the
 * shared state: purchase fills in its offer and base plan, and later states read them.
 */
package io.fenteno.google

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import io.fenteno.R
import io.fenteno.billing.Store
import io.fenteno.common.plyString
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPurchaseState
import io.fenteno.ext.PLYSubscriptionOffer
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPlanUpdatePolicy
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PricingInfo
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume

class GoogleStore: Store() {

    /**
     * Guards the state collector so only one coroutine collects billingRepository.state. It is set
     * before the launch, so later connect calls never start a second collector.
     */
    private var collectBillingState: Boolean = false
    /**
     * Built on first access from PLYManager.context, so constructing GoogleStore does not create
     * the repository.
     */
    internal val billingRepository: BillingRepository by lazy { BillingRepository(PLYManager.context) }
    override var type: StoreType = StoreType.GOOGLE_PLAY_STORE
    /**
     * Base redeem URL that ends in the query key, so a promo code is expected to be appended
     * directly after it.
     */
    override val promoCodeUrl: String = "https://play.google.com/redeem?code="
    override val versionCode: String = "43300"

    /**
     * Runs in the Store's own coroutine scope. collect handles one State at a time and waits for
     * each onStateChanged call to finish before taking the next, so states are processed in
     * emission order.
     */
    private fun collectBillingState() = launch {
        billingRepository.state.collect {
            onStateChanged(it)
        }
    }

    /**
     * Wraps the optional caller callback in a GoogleStoreBillingListener, which is handed to
     * billingRepository.connect when the client is not yet ready.
     */
    internal fun billingListener(
        callback: ((Boolean, PLYError?) -> Unit)?
    ): BillingRepository.BillingListener = GoogleStoreBillingListener(callback, this)

    /**
     * Several branches write back into the incoming state (error, vendor ids, receipt) before the
     * final updateState publishes it, so subscribers see the enriched values. The PurchaseDeferred
     * branch can return early and then publishes nothing.
     */
    internal suspend fun onStateChanged(state: State) {

        when (state) {
            is State.Error -> {
                // Several billing codes collapse into one PLYError. For example, SERVICE_TIMEOUT,
                // SERVICE_DISCONNECTED and SERVICE_UNAVAILABLE all become
                // CloudServiceNetworkConnectionFailed. Any code not listed falls to Unknown, which
                // carries a formatted message.
                val purchasedError = when (state.errorCode) {
                    BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> PLYError.CloudServiceNetworkConnectionFailed
                    BillingClient.BillingResponseCode.USER_CANCELED -> PLYError.PaymentCancelled
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> PLYError.PaymentInvalid
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> PLYError.StoreProductNotAvailable
                    else -> PLYError.Unknown().apply {
                            // Uses the localized fallback text when the billing message is null or
                            // empty. With a message "Bad" and code 5, the result is "Bad with code
                            // 5". If safeContext is null, %s formats the null as the text "null".
                            val errorMessage = if (state.message.isNullOrEmpty()) {
                                PLYManager.safeContext?.plyString(R.string.ply_in_app_unknown_error)
                            } else {
                                state.message
                            }
                            message = String.format("%s with code %d", errorMessage, state.errorCode)
                        }
                }

                // Reports the failure against the plan and offer of the purchase in progress. Both
                // ids are null when currentPurchase is not set.
                PLYEventManager.newEvent(
                    PLYEvent.InAppPurchaseFailed(purchasedError, this.currentPurchase?.plan?.vendorId, currentPurchase?.offer?.vendorId)
                )
                // Stores the mapped error on the state so listeners of updateState receive the
                // PLYError rather than the raw billing code.
                state.error = purchasedError
            }
            is State.ConsumedError -> {
                PLYLogger.w("[GooglePlay] Validation failed ${state.message}")
            }
            is State.AlreadyPurchased -> {
                // Runs a visible (non-silent) restore and passes the store product id of the
                // attempted plan, which is null when no purchase is in progress.
                val productId = this.currentPurchase?.product?.vendorId
                PLYLogger.i("[GooglePlay] Error : Product already purchased $productId")
                restorePurchases(
                    triedToPurchaseProductId = this.currentPurchase?.plan?.store_product_id,
                    isSilent = false
                )
            }
            is State.ItemNotOwned -> {
                // Handled exactly like AlreadyPurchased: log, then a non-silent restore tied to
                // the attempted store product id.
                val productId = this.currentPurchase?.product?.vendorId
                PLYLogger.i("[GooglePlay] Error : $productId not owned, restoring purchases in progress")
                restorePurchases(
                    triedToPurchaseProductId = this.currentPurchase?.plan?.store_product_id,
                    isSilent = false
                )
            }
            is State.RestorationFailed -> {
                PLYLogger.w("[GooglePlay] Restoration failed with error ${state.error?.message}", state.error)
            }
            is State.PurchaseDeferred -> {
                // Without a plan store id there is nothing to attribute the deferral to. That
                // branch restores and returns before updateState, so the deferred state itself is
                // never published.
                val purchasedProduct = currentPurchase?.plan?.store_product_id

                // If a promo code was used, the purchase is sometimes deferred
                if(purchasedProduct == null){
                    PLYLogger.d("Purchase deferred without purchases list, probably a promo code, start restore")
                    restorePurchases()
                    return
                }


                // Emits the deferred event before the state is annotated and published, using the
                // same plan and offer vendor ids that are copied onto the state below.
                PLYEventManager.newEvent(
                    PLYEvent.InAppDeferred(
                        currentPurchase?.plan?.vendorId,
                        this.currentPurchase?.offer?.vendorId
                    )
                )
                state.planVendorId = currentPurchase?.plan?.vendorId
                state.offerVendorId = this.currentPurchase?.offer?.vendorId

                // Called with only the product id, since a deferred state carries no purchase
                // token here.
                purchasedFromStore(purchasedProduct)
            }
            is State.RestorationNoProducts -> {
                PLYLogger.w("[GooglePlay] No products to restore")
                billingRepository.updateState(State.Empty)
            }
            is State.ValidatePurchase -> {
                // The store is notified with the receipt's product id and token before the receipt
                // is enriched and validated.
                purchasedFromStore(state.receipt.productId, state.receipt.purchaseToken)

                // Picks the first catalog plan with the receipt's store product id whose base plan
                // matches the one recorded on currentPurchase. sameBasePlan decides how that match
                // is judged when several plans share one store product id.
                val plan = Fenteno.allProducts()
                    .flatMap { it.plans }
                    .firstOrNull {
                        it.store_product_id == state.receipt.productId &&
                                it.sameBasePlan(this.currentPurchase?.basePlanId)
                    }
                if (plan != null) {
                    // The base plan is taken from currentPurchase.basePlanId, then from
                    // currentPurchase's plan, then from the matched plan. shouldConsume is true
                    // only for CONSUMABLE plans. If no plan matched, the receipt is validated
                    // unchanged.
                    state.receipt = state.receipt.copy(
                        basePlanId = this.currentPurchase?.basePlanId ?: this.currentPurchase?.plan?.basePlanId ?: plan.basePlanId,
                        storeOfferId = this.currentPurchase?.offer?.storeOfferId,
                        shouldConsume = plan.type == DistributionType.CONSUMABLE
                    )
                }

                // Pending tokens are saved so handlePendingPurchases can later recognise this
                // purchase once its state changes.
                if(state.receipt.purchaseState == PLYPurchaseState.PENDING) {
                    PLYManager.storage.savePendingToken(state.receipt.purchaseToken)
                }

                // The receipt is validated with the state's own isRestoration flag, so restored
                // purchases and fresh purchases share this path.
                validator.validate(state.receipt, state.isRestoration)
            }
            is State.RestorePurchases -> {
                // The restore runs in its own coroutine, so onStateChanged returns without waiting
                // and the collector can keep receiving states while the restore emits new ones.
                launch {
                    restorePurchases(state)
                }
            }
            is State.SynchronizePurchases -> {
                // Launched separately for the same reason as RestorePurchases: the collector is
                // not blocked while synchronization produces further states.
                launch {
                    synchronizePurchases(state)
                }
            }
            is State.NotAvailable,
            State.Empty,
            State.Disconnected,
            State.PurchaseFailed -> {
                //nothing to do
            }
            is State.PurchaseComplete, // end of process
            is State.RestorationComplete -> {
                //nothing to do
            }
            else -> {}
        }

        // Empty is never forwarded. The Empty pushed into the repository by RestorationNoProducts
        // comes back through this method and is dropped here, while RestorationNoProducts itself
        // is published.
        if(state !is State.Empty) {
            updateState(state)
        }
    }

    /**
     * UNKNOWN is queried as a subscription. The when has no else, so adding a DistributionType
     * value makes this fail to compile until the new value is mapped.
     */
    private fun productType(type: DistributionType): String {
        return when(type) {
            DistributionType.RENEWING_SUBSCRIPTION,
            DistributionType.NON_RENEWING_SUBSCRIPTION,
            DistributionType.UNKNOWN -> BillingClient.ProductType.SUBS
            DistributionType.CONSUMABLE,
            DistributionType.NON_CONSUMABLE -> BillingClient.ProductType.INAPP
        }
    }

    /**
     * The plan is not used; the user is sent to the general subscriptions page. If no app handles
     * the intent, the exception is swallowed and the caller gets no signal.
     */
    override fun cancel(activity: Activity, plan: PLYPlan?) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")))
        } catch (e: ActivityNotFoundException) {
            // no app can open the subscriptions page
        }
    }

    /**
     * Requires PLYManager to be initialized. Otherwise the callback gets Configuration, and
     * neither the collector nor a connection is started.
     */
    override fun connect(callback: ((Boolean, PLYError?) -> Unit)?) {

        if (!PLYManager.isInitialized) {
            callback?.invoke(false,  PLYError.Configuration)
            return
        }

        if (!collectBillingState) {
            collectBillingState = true
            collectBillingState()
        }
        // A ready client answers true synchronously. Otherwise the answer arrives later through
        // the listener built from the same callback.
        if (billingRepository.isReady()) {
            callback?.invoke(true, null)
        } else {
            billingRepository.connect(billingListener(callback))
        }
    }

    /**
     * The suspending connect result is ignored. Its 5000 ms timeout can still throw out of
     * consume. Only an explicit true from the repository counts as consumed; false or null return
     * false.
     */
    override suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean {
        connect()
        return billingRepository.consume(purchaseReceipt.purchaseToken) == true
    }

    override fun disconnect() {
        billingRepository.disconnect()
    }

    /**
     * Every Throwable, cancellation included, turns into false. There is no timeout here, so this
     * waits as long as the listener takes to resume.
     */
    override suspend fun checkAvailability(): Boolean {
        if (!PLYManager.isInitialized) {
            return false
        }
        return try {
            waitForGoogleBillingToConnect()
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Connects directly through the repository, skipping the initialization check and the
     * collector start done by connect(callback). It completes only when WaitingBillingListener
     * resumes the continuation.
     */
    internal suspend fun waitForGoogleBillingToConnect() = suspendCancellableCoroutine<Boolean> { completion ->
        billingRepository.connect(waitingBillingListener(completion))
    }

    internal fun waitingBillingListener(
        completion: CancellableContinuation<Boolean>
    ): BillingRepository.BillingListener = WaitingBillingListener(completion, this)

    /**
     * Returns plans for history records whose tokens are not among the current subscription
     * tokens. For example, with history tokens A and B and subscription token A, only B's plan is
     * returned. For non-subscription types nothing is excluded.
     */
    override suspend fun getHistory(type: DistributionType): Collection<PLYPlan> {

        if (!isAvailable) {
            return emptyList()
        }

        // A failed or cancelled history query is logged and yields an empty list rather than
        // propagating.
        val history = (buildList {
            try {
                val billingHistory = billingRepository.getHistory(productType(type))
                addAll(billingHistory)
            } catch (e: CancellationException) {
                PLYLogger.d("getHistory was cancelled")
            } catch (e: Throwable) {
                PLYLogger.e("[GooglePlay] Error fetching history for $type", e)
            }
        }).filter { it ->
            val productId = it.products.firstOrNull()
            productId != null
        }

        val validatedProducts = when(type) {
            DistributionType.RENEWING_SUBSCRIPTION,
            DistributionType.NON_RENEWING_SUBSCRIPTION -> getSubscriptionsPurchasesToken()
            else -> setOf()
        }

       val history2 =  history.filter { it ->
            !validatedProducts.contains(it.purchaseToken)
        }

        // Products with no known plan are dropped. distinct collapses several purchases of the
        // same plan into one entry.
        return history2.mapNotNull { it ->
            PLYProductsManager.getPlanFromStoreProductId(it.products.first())
        }.distinct()
    }

    /**
     * Keeps only purchases whose first product maps to a NON_CONSUMABLE plan. Unknown product ids
     * have a null plan and are excluded.
     */
    override suspend fun getNonConsumablesPurchasesToken(): Collection<String> {
        val purchases = try {
            billingRepository.getInAppPurchasesAsync()
        } catch (e: CancellationException) {
            PLYLogger.d("getPurchases was cancelled")
            emptyList()
        } catch (e: Throwable) {
            PLYLogger.e("[GooglePlay] Error fetching purchases", e)
            emptyList()
        }.filter {
            val productId = it.products.firstOrNull()
            productId != null
        }.filter {
            val productId = it.products.first()
            val plan = PLYProductsManager.getPlanFromStoreProductId(productId)
            (plan?.type == DistributionType.NON_CONSUMABLE)
        }
        return purchases.mapNotNull {
                it.purchaseToken
        }.distinct()
    }

    /**
     * Returns store products for the given plans in the same order as plans. Plans with no
     * matching details are skipped.
     */
    override suspend fun getProducts(type: DistributionType, plans: List<PLYPlan>): Collection<StoreProduct> {

        if (!isAvailable) {
            return emptyList()
        }

        // We need to connect to Google before fetching the products
        val connected = connect()

        if (!connected) {
            PLYLogger.e("[GooglePlay] Connection to Google failed")
            updateState(State.Disconnected)
            return emptyList()
        }

        // Plans without a store product id are left out of the query, and duplicate ids are sent
        // once.
        val productsIds = plans.mapNotNull { it.store_product_id }.distinct()

        // Any query failure, including an unsupported store version, is logged and leaves products
        // empty, so the method returns an empty list.
        val products = buildList {
            try {
                PLYLogger.d("[GooglePlay] Fetching ${type.name}: $productsIds")
                val productDetails = billingRepository.queryProductsDetails(productType(type), productsIds)
                addAll(productDetails)
            } catch (e: CancellationException) {
                PLYLogger.d("getProducts was cancelled")
            } catch (e: PLYError.InvalidStoreVersion) {
                PLYLogger.e("[GooglePlay] Error fetching store products, v5 not supported by device: $productsIds", e)
            } catch (e: Throwable) {
                PLYLogger.e("[GooglePlay] Error fetching store products: $productsIds", e)
            }
        }

        // Prefers details whose subscription offers include the plan's base plan, then falls back
        // to any details with the same product id, such as in-app products without offers. For
        // example, plans premium/monthly and premium/yearly both map to one premium
        // ProductDetails, each built with its own basePlanId.
        return plans.mapNotNull { plan ->
            val productDetail = products.find { details ->
                details.subscriptionOfferDetails?.firstOrNull { offer ->
                    offer.basePlanId == plan.basePlanId && details.productId == plan.store_product_id
                } != null
            } ?: products.find { it.productId == plan.store_product_id }

            productDetail?.let { GoogleProduct.fromProductDetails(it, plan.basePlanId) }
        }
    }

    /**
     * Returns null when the plan has no Google ProductDetails behind it.
     */
    override fun getSubscriptionOffer(plan: PLYPlan, storeOfferId: String?): PLYSubscriptionOffer? {

        val productDetail = plan.storeProduct?.original as? ProductDetails ?: return null
        val offerDetails = productDetail.subscriptionOfferDetails?.filter { offer ->
            plan.sameBasePlan(offer.basePlanId)
        }

        // An exact storeOfferId match wins. Otherwise the first offer for the base plan not tagged
        // "ignore-offer" is taken. For example, a requested "promo" that is not listed falls back
        // to that first untagged offer instead of failing.
        val selectedOffer =
            offerDetails?.firstOrNull {
                storeOfferId != null && it.offerId == storeOfferId
            }
                ?: offerDetails
                    ?.firstOrNull {
                        !it.offerTags.contains("ignore-offer") }

        // Only subscriptions require an offer. For in-app products the result carries the product
        // id with null base plan, token and offer id, and purchase proceeds.
        if(selectedOffer == null && (plan.type == DistributionType.RENEWING_SUBSCRIPTION || plan.type == DistributionType.NON_RENEWING_SUBSCRIPTION)) {
            PLYLogger.e("[GooglePlay] Offer $storeOfferId for ${plan.name} with base plan ${plan.basePlanId} not found")
            return null
        }

        return PLYSubscriptionOffer(
            productDetail.productId,
            selectedOffer?.basePlanId,
            selectedOffer?.offerToken,
            selectedOffer?.offerId
        )
    }

    /**
     * Only Exception is caught here, so Errors still propagate. Failures and cancellation yield no
     * tokens.
     */
    override suspend fun getSubscriptionsPurchasesToken(): Collection<String> {
        val purchases = try {
            billingRepository.getSubscriptionsAsync()
        } catch (e: CancellationException) {
            PLYLogger.d("getSubscriptionsPurchasesToken was cancelled")
            emptyList()
        } catch (e: Exception) {
            PLYLogger.e("[GooglePlay] Error fetching purchases", e)
            emptyList()
        }

        return purchases.map { it.purchaseToken }.distinct()
    }

    /**
     * Makes two passes over the same purchase query. The first replays purchases whose token was
     * saved as pending and whose state now matches; the second validates every unacknowledged
     * purchase. Both validate as restorations.
     */
    override suspend fun handlePendingPurchases() {
        val allPurchases = try {
            billingRepository.queryPurchasesAsync()
        } catch (e: CancellationException) {
            PLYLogger.d("handlePendingPurchases was cancelled")
            emptyList()
        } catch (e: Throwable) {
            PLYLogger.e("[GooglePlay] Error fetching purchases", e)
            emptyList()
        } ?: emptyList()

        allPurchases.filter {
            val productId = it.products.firstOrNull()
            productId != null
        }
            .filter {
                // Only tokens saved by the ValidatePurchase branch for PENDING receipts are
                // considered in this pass.
                PLYManager.storage.getPendingTokens().find { pendingToken -> it.purchaseToken == pendingToken } != null
            }
            .map {
                PLYLogger.d("[GooglePlay] Found ${it.products.firstOrNull()} as pending purchase")
                it
            }
            .filter { it.purchaseState == 1 }
            .forEach { purchase ->
                PLYLogger.d("[GooglePlay] Found ${purchase.products.firstOrNull()} has changed to purchased" )

                val plan = PLYProductsManager.getPlanFromStoreProductId(purchase.products.first())

                // Price is sent as 0.0 and only the quantity comes from the purchase. The second
                // argument is the same flag onStateChanged passes as state.isRestoration.
                validator.validate(
                    PLYPurchaseReceipt(
                        productId = purchase.products.first(),
                        purchaseToken = purchase.purchaseToken,
                        pricingInfo = PricingInfo(0.0, quantity = purchase.quantity),
                        shouldConsume = plan?.type == DistributionType.CONSUMABLE
                    ),
                    true
                )
            }


        // This pass does not look at the pending-token list; any unacknowledged purchase with a
        // product is validated.
        allPurchases.filter {
            val productId = it.products.firstOrNull()
            productId != null
        }
            .filter { !it.isAcknowledged  }
            .map {
                PLYLogger.d( "[GooglePlay] Found ${it.products.firstOrNull()} as non acknowledge purchase")
                it
            }
            .forEach { purchase ->
                PLYLogger.d("[GooglePlay] Found ${purchase.products.firstOrNull()} to acknowledge")

                val plan = PLYProductsManager.getPlanFromStoreProductId(purchase.products.first())

                validator.validate(
                    PLYPurchaseReceipt(
                        productId = purchase.products.first(),
                        purchaseToken = purchase.purchaseToken,
                        pricingInfo = PricingInfo(0.0, quantity = purchase.quantity),
                        shouldConsume = plan?.type == DistributionType.CONSUMABLE
                    ),
                    true
                )
            }
    }

    override fun isReady(): Boolean = billingRepository.isReady()

    /**
     * The base Store purchase runs first. Only plans backed by Google ProductDetails continue;
     * others fail synchronously with StoreProductNotAvailable.
     */
    override fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct, offer: PLYPromoOffer?) {
        super.purchase(activity, plan, product, offer)

        (plan.storeProduct ?.original as? ProductDetails)?.let { productDetail ->
            launch {
                // PurchaseFailed is used as a single object, so this error is written onto it each
                // time. Empty follows to reset the published state.
                if (!isAvailable) {
                    updateState(
                        State.PurchaseFailed.apply {
                            error = PLYError.CloudServiceNetworkConnectionFailed
                        }
                    )
                    updateState(State.Empty)
                    return@launch
                }

                if (!connect()) {
                    PLYLogger.e("[GooglePlay] Connection to Google failed")
                    updateState(State.Disconnected)
                    return@launch
                }

                // A failed query yields null, which makes the subscriptions list empty below and
                // so always skips the replacement flow.
                val purchases = try {
                    billingRepository.queryPurchasesAsync()
                } catch (e: Throwable) {
                    null
                }

                // Subscriptions of the user that are still present in the store purchases
                val subscriptions = try {
                    // Keeps the user's subscriptions whose store product id is the first product
                    // of some store purchase. Any error yields no subscriptions.
                    PLYManager.getInternalUserSubscriptions().filter { subscription ->
                        purchases?.map { it.products.first() }?.contains(subscription.plan.store_product_id) ?: false
                    }
                } catch (e: Throwable) {
                    emptyList()
                }

                // A missing offer emits InAppNotAvailable and fails with ProductNotFound before
                // any billing flow starts.
                val subscriptionOffer = getSubscriptionOffer(plan, offer?.storeOfferId)
                if (subscriptionOffer == null) {
                    PLYEventManager.newEvent(
                        PLYEvent.InAppNotAvailable(
                            IllegalStateException("offer ${offer?.storeOfferId} for ${plan.name} with base plan ${plan.basePlanId} not found")
                        )
                    )
                    updateState(
                        State.PurchaseFailed.apply {
                            error = PLYError.ProductNotFound
                        }
                    )
                    return@launch
                }

                // Without a promo offer, one is built from the selected store offer id, so later
                // states can report it. The base plan falls back to the plan's own.
                currentPurchase?.offer = offer ?: PLYPromoOffer(null, subscriptionOffer.offerId)
                currentPurchase?.basePlanId = subscriptionOffer.basePlanId ?: plan.basePlanId

                // Null for in-app products, which have no subscription offers; it is passed to the
                // flow as-is.
                val offerDetails = productDetail.subscriptionOfferDetails
                    ?.filter { plan.sameBasePlan(it.basePlanId) }
                    ?.firstOrNull { it.offerId == subscriptionOffer.offerId }

                val level = plan.level
                // Only plans of the same PLYProduct are searched, so owning a plan of another
                // product never triggers the replacement flow.
                val currentPlan = product.plans.firstOrNull { candidate ->
                    subscriptions.map { it.plan.store_product_id }.contains(candidate.store_product_id)
                }
                val currentSubscription = subscriptions.firstOrNull {
                    it.plan.store_product_id == currentPlan?.store_product_id &&
                            it.plan.sameBasePlan(currentPlan?.basePlanId)
                }
                val currentLevel = currentSubscription?.plan?.level

                // Replacement applies only when buying a renewing subscription, the owned one came
                // from Google Play, and the store product id differs.
                if (plan.type == DistributionType.RENEWING_SUBSCRIPTION
                    && currentSubscription != null
                    && currentSubscription.data?.storeType == StoreType.GOOGLE_PLAY_STORE
                    && currentPlan != null
                    && currentPlan.store_product_id != plan.store_product_id) {
                    val configuration = PLYManager.storage.configuration
                    // Levels choose the policy. For example, level 3 over current 2 uses
                    // policyUpgrade, 1 under 2 uses policyDowngrade, and equal or missing levels
                    // use policyEqgrade.
                    val policy: PLYPlanUpdatePolicy = if (level != null && currentLevel != null) {
                        when {
                            level > currentLevel -> configuration.policyUpgrade
                            level < currentLevel -> configuration.policyDowngrade
                            else -> configuration.policyEqgrade
                        }
                    } else {
                        configuration.policyEqgrade
                    }

                    PLYEventManager.newEvent(PLYEvent.InAppPurchasing(plan.vendorId, offer?.vendorId))

                    // The old purchase may be null when no store purchase matches. The
                    // subscription's own purchase token is passed separately.
                    val oldPurchase = purchases?.firstOrNull {
                        it.products.firstOrNull() == currentSubscription.plan.store_product_id
                    }
                    billingRepository.launchBillingFlow(
                        BillingRepository.PurchaseParameters(
                            activity,
                            offerDetails,
                            productDetail,
                            oldPurchase,
                            currentSubscription.data.purchaseToken,
                            policy
                        )
                    )
                    return@launch
                }

                // Plain flow without an old purchase or replacement policy.
                PLYEventManager.newEvent(PLYEvent.InAppPurchasing(plan.vendorId, offer?.vendorId))
                billingRepository.launchBillingFlow(
                    BillingRepository.PurchaseParameters(activity, offerDetails, productDetail)
                )
            }
            return
        }
        updateState(
            State.PurchaseFailed.apply {
                error = PLYError.StoreProductNotAvailable
            }
        )
    }

    override fun restorePurchases(triedToPurchaseProductId: String?, isSilent: Boolean) {

        // Reports failure with isSilent false and then Empty to reset the published state.
        if (!isAvailable) {
            updateState(State.RestorationFailed(false))
            updateState(State.Empty)
            return
        }

        // Result and error are checked independently. A true result starts the restore; a non-null
        // error publishes RestorationFailed with the caller's silence flag. False with no error
        // does nothing.
        connect { result, error->

            if (result) {
                billingRepository.restore(triedToPurchaseProductId, isSilent)
            }

            if (error != null) {
                updateState(
                    State.RestorationFailed(isSilent).apply {
                        this.error = error
                    }
                )
            }
        }
    }

    /**
     * Declared as Nothing?, so the only possible value is null.
     */
    override fun storeCountry(): Nothing? {
        return null
    }

    override fun synchronizePurchases(
        auto: Boolean,
        callback: ((PLYError) -> Unit)?,
    ) {
        // Returns without invoking the callback when the store is unavailable.
        if (!isAvailable) {
            return
        }

        connect { result, error->

            if (result) {
                billingRepository.synchronizePurchases(auto, callback)
            }

            if (error != null) {
                // Listener errors are wrapped in RestorationFailedWithError before reaching the
                // caller.
                callback?.invoke(PLYError.RestorationFailedWithError(error))
            }
        }
    }

    /**
     * A ready client answers true at once, as connect(callback) does (a ready client is reused and
     * gets no new setup callback). Otherwise waits at most 5000 ms for the billing connection. A
     * timeout throws TimeoutCancellationException from withTimeout rather than returning false; a
     * listener error returns false.
     */
    private suspend fun connect(): Boolean = withTimeout(5000L) {
        billingRepository.isReady() || waitForGoogleBillingToConnect()
    }
}
