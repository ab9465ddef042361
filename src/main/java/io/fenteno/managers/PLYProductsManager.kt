/*
 * Refreshes the product catalog kept in shared storage with data from the store, then runs the
 * steps that depend on it. fetchProducts runs a single IO job at a time. That job may reinitialize
 * the SDK, sorts plans by distribution type, queries the store, attaches the matching store
 * products to plans and writes copied products back to storage. It then loads purchase history,
 * launches pending-purchase handling, loads cached active subscriptions, optionally refreshes user
 * subscriptions and finally launches auto import, which records its retry count and date in
 * storage and drives the store manager's synchronize handlers.
 */
package io.fenteno.managers

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYManager.storage
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.storage.PLYActiveSubscriptionsStorage
import io.fenteno.storage.PLYPurchasesStorage
import io.fenteno.views.getCurrentDate
import io.fenteno.views.intervalInSecondsSinceNow
import io.fenteno.views.toEpoch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Receiver-less launch calls here, such as in autoImportIfNeeded and handlePendingPurchases, start
 * coroutines in this object's own scope rather than in fentenoScope.
 */
internal object PLYProductsManager : PLYCoroutineScope {
    override val job: CompletableJob = Job()

    /**
     * Holds the latest fetch job; fetchProducts reads and replaces it under a lock, so a
     * concurrent caller joins the running job instead of starting a second one.
     */
    var fetchProductsJob: Job? = null

    /**
     * Detaches both handlers so a later synchronize does not reuse them; autoImportDone stays
     * false, so a later fetch can try again.
     */
    private fun autoImportError(it: PLYError?) {
        PLYLogger.i(
            "Unable to auto import purchases during ${storage.autoImportRetryCount} try",
            it
        )
        PLYStoreManager.synchronizeResultHandler = null
        PLYStoreManager.synchronizeErrorHandler = null
    }

    private fun autoImportIfNeeded() = launch(context = Dispatchers.IO) {
        storage.apply {

            if (!configuration.autoImport || autoImportDone) return@launch

            // The check is strict, so a stored count equal to the configured limit still gets one
            // more attempt: with a limit of 3, a count of 3 proceeds and becomes 4, and only then
            // do attempts stop.
            if (autoImportRetryCount > configuration.autoImportRetryCount) return@launch

            // Skip the retry while the configured time threshold since the last attempt has not elapsed
            val lastRetryDate = autoImportRetryDate
            // This is null when there was no earlier attempt or its date cannot be converted, and
            // then no waiting applies. With a threshold of 3600 and a last attempt 600 seconds
            // ago, the attempt is skipped.
            val durationSinceLastRetry: Long? = if (lastRetryDate != null) {
                lastRetryDate.toEpoch()?.let {
                    it.intervalInSecondsSinceNow()
                }
            } else null

            if (durationSinceLastRetry != null &&
                durationSinceLastRetry < configuration.autoImportRetryTimeThreshold
            )
                return@launch

            val subscriptionPurchasesTokens = PLYStoreManager.getSubscriptionsPurchasesToken()
            val nonConsumablePurchasesTokens = PLYStoreManager.getNonConsumablesPurchasesToken()

            val purchaseTokens = subscriptionPurchasesTokens + nonConsumablePurchasesTokens
            // Having no tokens marks auto import as done permanently, and this does not count as a
            // retry.
            if (purchaseTokens.isEmpty()) {
                PLYLogger.d("Auto import cancel since user is not a subscriber")
                autoImportDone = true
                return@launch
            }

            // The count and date are recorded before synchronizing, so throttling also applies
            // when the synchronize fails.
            autoImportRetryCount += 1

            autoImportRetryDate = getCurrentDate()

            // The handlers are installed before synchronizePurchases is called, so they are in
            // place for its outcome.
            PLYStoreManager.synchronizeResultHandler = {
                autoImportDone = true
                PLYStoreManager.synchronizeResultHandler = null
                PLYStoreManager.synchronizeErrorHandler = null
            }

            PLYStoreManager.synchronizeErrorHandler = {
                autoImportError(it)
            }

            PLYLogger.d("Start auto import of user subscriptions")

            // An exception passed to this callback goes through the same failure path as the error
            // handler.
            PLYStoreManager.synchronizePurchases(true) { exception ->
                if (exception != null) {
                    autoImportError(exception)
                }
            }
        }
    }

    private fun fetchPurchases() = launch(context = Dispatchers.IO) {
    }

    /**
     * Queries only the non-empty categories, merges the results in order and attaches them to
     * plans. Any failure is logged and cancels this scope with a cause. That aborts the enclosing
     * fetch job, so history, pending purchases, subscriptions and auto import are not run.
     */
    private suspend fun getProductsFromStore(
        subscriptions: List<PLYPlan>,
        nonConsumables: List<PLYPlan>,
        consumables: List<PLYPlan>,
    ) = coroutineScope {
        val products = mutableListOf<StoreProduct>()
        try {
            if (subscriptions.isNotEmpty()) {
                products.addAll(PLYStoreManager.getSubscriptions(subscriptions))
            }

            if (nonConsumables.isNotEmpty()) {
                products.addAll(PLYStoreManager.getNonConsumables(nonConsumables))
            }

            if (consumables.isNotEmpty()) {
                products.addAll(PLYStoreManager.getConsumables(consumables))
            }

            PLYLogger.d("Found in store : ${products.map { product -> "\n${product.productId()}${product.basePlanId()?.let { "($it)" } ?: ""}"}}")

            updateProducts(products)
        } catch (e: Throwable) {
            PLYLogger.e("Unable to retrieve products from store : ${e.message}", e)
            cancel(cause = CancellationException("Unable to connect to store", e))
        }
    }

    private fun handlePendingPurchases() = launch(context = Dispatchers.IO) {
        PLYStoreManager.handlePendingPurchases()
    }

    /**
     * Each stored plan takes the first store product with the same product id. On Google Play, a
     * plan with a basePlanId must also match the base plan, so plan "pro"/"monthly" skips
     * "pro"/"yearly". A plan with no match gets null, which clears any earlier store product.
     * Plans are changed in place, while products are copied.
     */
    private fun updateProducts(productList: List<StoreProduct>) {
        val updatedProductList = mutableListOf<PLYProduct>()
        storage.products.forEach { product ->
            val updatedPlanList = mutableListOf<PLYPlan>()
            product.plans.forEach { plan ->
                val storeProduct = productList.firstOrNull { storeProduct ->
                    if (PLYStoreManager.getStoreType() == StoreType.GOOGLE_PLAY_STORE && plan.basePlanId != null)
                        storeProduct.productId() == plan.store_product_id && storeProduct.basePlanId() == plan.basePlanId
                    else
                        storeProduct.productId() == plan.store_product_id
                }
                plan.storeProduct = storeProduct
                updatedPlanList.add(plan)
            }
            updatedProductList.add(product.copy(plans = updatedPlanList))
        }
        storage.products = updatedProductList

        if (hasStoreProducts()) {
            PLYLogger.d("Products available to purchase")
        } else {
            PLYLogger.d("Products setup from ${PLYStoreManager.getStoreType()} failed")
        }
    }

    /**
     * The lock covers only the check and the launch. The join below runs outside it, so every
     * caller suspends until the current job ends without blocking the others.
     */
    suspend fun fetchProducts() {
        synchronized(this) {
        if (fetchProductsJob?.isActive == true) {
            return@synchronized
        }

        fetchProductsJob?.cancel()

        fetchProductsJob = fentenoScope.launch(context = Dispatchers.IO) {
            // When the store is unavailable the job ends at once and storage is left unchanged.
            if (!PLYStoreManager.isStoreAvailable()) return@launch

            // Errors from reinitializing are logged, not rethrown, and the fetch goes on with
            // whatever storage holds by then.
            if (storage.products.isEmpty()) {
                PLYLogger.i("No products found, restarting sdk")
                try {
                    PLYManager.init(null)
                } catch (error: Throwable) {
                    PLYLogger.e("Unable to restart sdk", error)
                }
            }
            PLYLogger.d("Fetching products from Store ${PLYStoreManager.getStoreType()}")

            val plans = storage.products.flatMap { data -> data.plans }

            val subscriptions = plans.filter { plan ->
                plan.type == DistributionType.RENEWING_SUBSCRIPTION ||
                        plan.type == DistributionType.NON_RENEWING_SUBSCRIPTION
            }

            // Plans without a store product id are left out of the store query, and they end up
            // with no store product.
            val subscriptionsId = subscriptions.filter { it.store_product_id != null }

            val nonConsumables = plans.filter { plan ->
                plan.type == DistributionType.NON_CONSUMABLE
            }

            val nonConsumablesId = nonConsumables.filter { it.store_product_id != null }

            val consumables = plans.filter { plan ->
                plan.type == DistributionType.CONSUMABLE
            }

            val consumablesId = consumables.filter { it.store_product_id != null }

            // Stops before the store calls if the job was cancelled while plans were being
            // prepared.
            if (!isActive) return@launch

            PLYLogger.d("Fetching products from store")
            getProductsFromStore(subscriptionsId, nonConsumablesId, consumablesId)

            PLYLogger.d("Fetching user purchase history")
            fetchHistory()

            PLYLogger.d("Handling pending purchases")
            // This is launched without waiting, as is autoImportIfNeeded, so "Initialization done"
            // can be logged before either one finishes.
            handlePendingPurchases()

            PLYLogger.d("Loading active subscriptions from cache")
            PLYActiveSubscriptionsStorage.load()

            fetchUserSubscriptionsIfNeeded()

            PLYLogger.d("Initialization done")

            autoImportIfNeeded()
        }
        }

        fetchProductsJob?.join()
    }

    /**
     * Compares the saved tokens with the store's current subscription tokens and saves the current
     * ones. Subscriptions are requested when either list is non-empty. The cache is invalidated
     * when the sizes differ or a saved token is missing: saved [a,b] against current [b,a] keeps
     * the cache, while [a] against [a,c] invalidates it.
     */
    internal suspend fun fetchUserSubscriptionsIfNeeded() {
        if (storage.configuration.userSubscriptionAutoFetchActivated) {
            PLYLogger.d("Auto fetch user subscriptions")
            val tokens = storage.getActiveTokens()
            val activeTokens = PLYStoreManager.getSubscriptionsPurchasesToken().toList()
            storage.saveActivePurchasesToken(tokens = activeTokens)

            if (tokens.isNotEmpty() || activeTokens.isNotEmpty()) {
                val invalidateCache = !(tokens.size == activeTokens.size && tokens.all { activeTokens.contains(it) })
                PLYLogger.d("User is or was a subscriber, calling user subscriptions with invalidateCache = $invalidateCache")
                Fenteno.userSubscriptions(invalidateCache)
            }
        }
    }

    private suspend fun fetchHistory() {
        // Replaces the stored history with the store's history rather than merging the two.
        PLYPurchasesStorage.set(PLYStoreManager.getHistory().toList())
        PLYLogger.d("User purchase history fetched with ${PLYPurchasesStorage.purchases.size} items found")
    }

    /**
     * Returns the first plan across all products with this id. When several base plans share an
     * id, only the first one is found.
     */
    fun getPlanFromStoreProductId(id: String): PLYPlan? {
        return storage.products.flatMap { product -> product.plans }.find { plan -> plan.store_product_id == id }
    }

    fun hasStoreProducts(): Boolean {
        val plans = storage.products.flatMap { product -> product.plans }

        // True once at least one plan has a store product; an empty catalog gives false.
        return if (plans.isNotEmpty()) plans.any { plan -> plan.storeProduct != null } else false
    }
}
