/*
 * Acts as the single entry point that holds the Android context and lazily builds storage,
 * interceptors, network services, repositories and an image loader from it, then runs SDK
 * configuration, purchase forwarding and subscription lookups. The context must be assigned first:
 * isInitialized checks it, and every lazy member reads it on first access. configure launches a
 * lazy coroutine that runs init, fetches products and reports through the callback on the main
 * thread. Every request goes through network, which turns exceptions into error Responses whose
 * codes init and transformToSubscriptionsData inspect. Subscription lists are cached in
 * PLYActiveSubscriptionsStorage and returned when the SDK is uninitialized, throttled or called
 * again within 60 seconds.
 */
package io.fenteno.managers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.models.toSubscriptionData
import io.fenteno.network.AnalyticsInterceptor
import io.fenteno.network.NetworkInterceptor
import io.fenteno.network.NetworkService
import io.fenteno.network.PLYApiRepository
import io.fenteno.network.PLYPaywallRepository
import io.fenteno.network.PaywallService
import io.fenteno.network.TooManyRequestException
import io.fenteno.storage.PLYActiveSubscriptionsStorage
import io.fenteno.storage.PLYStorage
import io.fenteno.views.intervalInSecondsSinceNow
import io.fenteno.views.toEpoch
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.HttpException
import retrofit2.Response
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

@SuppressLint("StaticFieldLeak")
object PLYManager: PLYCoroutineScope {
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    override val job: CompletableJob = SupervisorJob()

    lateinit var context: Context
    internal var locale: Locale = Locale.getDefault()

    /**
     * Set when configure leaves its lazy job unstarted because the application is not visible;
     * nothing in this object clears it.
     */
    internal var waitingToConfigure = false
    /**
     * Reading any lazy member below before context is assigned throws
     * UninitializedPropertyAccessException, so guard with this.
     */
    val isInitialized: Boolean
        get() = ::context.isInitialized
    val safeContext: Context?
        get() = if (isInitialized) context else null

    /**
     * Holds the latest configuration job; configure waits on an active one instead of starting a
     * second, and close cancels it.
     */
    var configureJob: Job? = null

    val storage by lazy { PLYStorage(context) }
    /**
     * Both services are built from the same two interceptors, which share the one storage
     * instance.
     */
    internal val networkInterceptor by lazy { NetworkInterceptor(context, storage) }
    internal val analyticsInterceptor by lazy { AnalyticsInterceptor(storage) }
    internal val networkService by lazy { NetworkService(networkInterceptor, analyticsInterceptor) }
    internal val paywallService by lazy { PaywallService(networkInterceptor, analyticsInterceptor) }
    internal val apiService by lazy { PLYApiRepository(networkService) }
    internal val paywallRepository by lazy { PLYPaywallRepository(paywallService) }
    internal val coilImageLoader: ImageLoader by lazy {

        ImageLoader.Builder(context)
            .components {
                // ImageDecoderDecoder needs API 28; older devices fall back to GifDecoder.
                // Disabling the minimum frame delay keeps frame timings as encoded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory(enforceMinimumFrameDelay = false))
                } else {
                    add(GifDecoder.Factory(enforceMinimumFrameDelay = false))
                }
            }
            .memoryCache {
                MemoryCache.Builder(context)
                    .maxSizePercent(0.25) //ratio of ram used for cache
                    .build()
            }
            .diskCache {
                // Images go to a subfolder of the app cache directory, capped at 2 percent of disk
                // space.
                DiskCache.Builder()
                    .directory(context.cacheDir
                        .resolve("fenteno_image_cache"))
                    .maxSizePercent(0.02)
                    .build()
            }
            .build()
    }

    /**
     * Returns false when the context is not set yet.
     */
    internal fun isLandscapeMode(): Boolean {
        return safeContext?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Runs the call on the IO dispatcher and reports its duration in milliseconds, only on
     * success; 1,999,999 ns truncates to 1 ms. Failures never throw: they come back as error
     * Responses, 499 for cancellation, the HTTP code or 520, 521 for throttling and 404 for
     * anything else, so callers check isSuccessful and code().
     */
    internal suspend fun <T : Any> network(
        duration: ((Long) -> Unit)? = null,
        call: suspend CoroutineScope.() -> Response<T>
    ): Response<T> = withContext(Dispatchers.IO) {
        try {
            val startTime = System.nanoTime()
            val result = call()
            val endTime = System.nanoTime()
            val durationInNanos = endTime - startTime
            duration?.invoke(TimeUnit.NANOSECONDS.toMillis(durationInNanos))
            result
        } catch (e: CancellationException) {
            Response.error(499, "Network call cancelled".toResponseBody())
        } catch (e: HttpException) {
            val errorBody = e.response()?.errorBody()?.string()
            PLYLogger.e("HTTP Exception : $errorBody", e)
            when (e.code()) {
                401 -> {
                    PLYLogger.e( "Access unauthorized, check your API key")
                }
            }
            Response.error(
                e.response()?.code() ?: 520,
                e.response()?.errorBody() ?: "unknown error".toResponseBody()
            )
        } catch (e: TooManyRequestException) {
            PLYLogger.e( "Network call attempted with same request less than 1 second ago. This is not authorized.")
            Response.error(521, "too many requests".toResponseBody())
        } catch (e: Throwable) {
            // Drops everything up to and including the first period, then removes double quotes:
            // "Timeout. Try again" becomes " Try again"; a message without a period is kept whole.
            val errorMessage = (e.message ?: "unknown error").replace("^[^.]*\\.".toRegex(),"").replace("\"","")
            PLYLogger.e("Network Error: $errorMessage", e)
            Response.error(404, errorMessage.toResponseBody())
        }
    }

    /**
     * Matches on store_product_id across every plan of every stored product; null when products
     * are empty or none match.
     */
    internal fun productForPlan(plan: PLYPlan) : PLYProduct? {
        return storage.products.firstOrNull {
            it.plans.any { it.store_product_id ==  plan.store_product_id}
        }
    }

    /**
     * When no stored product contains the plan, the failure is reported as an event and a store
     * state instead of reaching the store.
     */
    fun purchase(activity: Activity, plan: PLYPlan, promotionalOffer: PLYPromoOffer? = null) {
        val productId = plan.vendorId
        val offerId = promotionalOffer?.vendorId
        val product = productForPlan(plan)
        if(product == null){
            val error = PLYError.ProductNotFound
            PLYEventManager.newEvent(PLYEvent.InAppPurchaseFailed(error, productId,offerId))
            // apply sets error on the shared PurchaseFailed state object itself before it is
            // passed on.
            PLYStoreManager.updateState(State.PurchaseFailed.apply {
                this.error = error
            })
            return
        }
        PLYStoreManager.purchase(activity, plan, product, promotionalOffer)
    }

    fun restorePurchases(forceRefresh: Boolean) {
        PLYStoreManager.restorePurchases(forceRefresh)
    }

    fun synchronizePurchases() {
        PLYStoreManager.synchronizePurchases(false, null)
    }

    internal fun resetNetwork() {
        networkService.reset()
        PLYEventManager.reset()
    }

    fun close() {
        PLYStoreManager.close()
        PLYUserManager.close()
        PLYUserAttributeManager.close()
        PLYLogger.loggers.clear()
        // Emptying products makes the next init fetch the configuration again and makes
        // isConfigured report false.
        storage.products = emptyList()
        configureJob?.cancel()
    }

    /**
     * A missing or unparsable last-call time becomes Long.MAX_VALUE, so it never counts as recent;
     * an interval of 30 counts, 90 does not.
     */
    private fun subscriptionCalledRecently (): Boolean {
        val timeDifference = storage.lastCallSubscription?.let { it.toEpoch()?.let {
            it.intervalInSecondsSinceNow()
        } } ?: Long.MAX_VALUE
        return timeDifference < 60
    }
    /**
     * Once initialized this always queries the server, and clearing the last-call time keeps
     * subscriptionCalledRecently from answering true afterwards.
     */
    suspend fun getUserSubscriptions(): List<PLYSubscriptionData> {
        return if (!isInitialized) {
            PLYActiveSubscriptionsStorage.subscriptions() ?: emptyList()
        } else {
            PLYLogger.d("[userSubscriptions] returned from network")
            storage.lastCallSubscription = null
            transformToSubscriptionsData(network { apiService.getPurchases() })
        }
    }

    /**
     * Unlike getUserSubscriptions, this returns an empty list before initialization and serves the
     * cached list within 60 seconds of the last call.
     */
    suspend fun getInternalUserSubscriptions(): List<PLYSubscriptionData> {
        if (!isInitialized) return emptyList()
        return if (subscriptionCalledRecently()) {
            PLYActiveSubscriptionsStorage.subscriptions() ?: emptyList()
        } else transformToSubscriptionsData(network { apiService.getInternalPurchases() })
    }

    /**
     * Code 521 comes from network's throttle mapping and yields the cached list; other failures
     * throw PLYError.Network. A null body is read as an empty PLYPurchaseResponse, and successful
     * results replace the cache.
     */
    private suspend fun transformToSubscriptionsData(response: Response<PLYPurchaseResponse>): List<PLYSubscriptionData> {
        return if(!response.isSuccessful) {
            // Too many requests
            if (response.code() == 521) {
                PLYLogger.i( "You are calling userSubscriptions() too many times, response was cached")
                PLYActiveSubscriptionsStorage.subscriptions() ?: emptyList()
            } else {
                val errorBody = response.errorBody()?.string()
                PLYLogger.e( "Error fetching subscriptions from server : ${response.code()} $errorBody")
                throw PLYError.Network(response.code(),errorBody, null)
            }
        } else {
            val subscriptions = (response.body() ?: PLYPurchaseResponse()).toSubscriptionData()
            PLYActiveSubscriptionsStorage.set(subscriptions)
            subscriptions
        }
    }

    suspend fun checkReceipt(receiptId: String): Response<PLYReceiptResponse> {
        return network { apiService.checkReceipt(receiptId) }
    }

    /**
     * Returns without invoking the callback when the context is unset.
     */
    suspend fun configure(initialized: ((Boolean, PLYError?) -> Unit)? = null) {
        if (!isInitialized) {
            return
        }
        // A second caller waits for the running job and returns, so its own callback is never
        // invoked. A lazy job that was never started is not active, so it falls through and is
        // replaced.
        if (configureJob?.isActive == true) {
            configureJob?.join()
            return
        }
        configureJob?.cancel()
        // CoroutineStart.LAZY means the job runs only once joined or started; below it is joined
        // at once if the application is visible, otherwise left pending.
        configureJob = fentenoScope.launch(Dispatchers.Default, CoroutineStart.LAZY) {
            try {
                init(initialized)
                PLYProductsManager.fetchProducts()
                // Session flags and the callback run on the main thread, after products are
                // fetched.
                withContext(Dispatchers.Main) {
                    PLYSessionManager.hasExpiredSubscription = Fenteno.isPastSubscriber()
                    PLYSessionManager.hasNonConsumable = Fenteno.purchaseHistory()
                        .any { it.type == DistributionType.NON_CONSUMABLE }
                    PLYEventManager.newEvent(PLYEvent.AppConfigured())
                    initialized?.invoke(true, null)
                }
            } catch (ex: CancellationException) {
                PLYLogger.d("SDK configuration was cancelled")
            } catch (ex: PLYError) {
                withContext(Dispatchers.Main) {
                    initialized?.invoke(false, ex)
                }
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    initialized?.invoke(false, PLYError.Unknown(ex))
                }
                PLYLogger.e("Error to start sdk", ex)
            }
        }
        if(PLYSessionManager.isApplicationVisible()) {
            configureJob?.join()
        } else {
            PLYLogger.d("Waiting for application to be visible to start SDK")
            waitingToConfigure  = true
        }
    }

    /**
     * Checks store availability and the API key, fetches configuration if no products are stored,
     * then starts a session and emits install or update events.
     */
    internal suspend fun init(initialized: ((Boolean, PLYError?) -> Unit)?) {
        PLYLogger.d("Init SDK...")
        try {
            PLYStoreManager.checkAvailabilityOfInAppPurchase()
        } catch (ex: PLYError) {
            withContext(Dispatchers.Main) {
                initialized?.invoke(false, ex)
            }
        }

        if (Fenteno.apiKey.isNullOrBlank()) {
            PLYLogger.e("Fenteno was not initialized. You must set an `apiKey` with `Fenteno.Builder()`")
            // Configuration is a shared error object; apply overwrites its message for every later
            // thrower.
            throw PLYError.Configuration.apply {
                this@apply.message = "API key not set"
            }
        }

        // Needed because network converts cancellation into a response, so a cancelled job would
        // otherwise go on to the request.
        if (!currentCoroutineContext().isActive) {
            return
        }
        // Not configured yet?
        if (storage.products.isEmpty()) {
            PLYLogger.d("Fetching configuration")
            val configResponse = network { apiService.getConfiguration() }
            if (!configResponse.isSuccessful) {
                // 521 throws the Configuration error; 403 clears all storage before throwing, so
                // the next attempt starts from nothing; other codes throw PLYError.Network.
                when(configResponse.code()) {
                    // Too many requests
                    521 -> {
                            PLYError.Configuration.message = "Too many calls to start SDK"
                            throw PLYError.Configuration
                        }
                    403 -> {
                        PLYLogger.e("Access forbidden, check your API key")
                        storage.clear()
                        throw PLYError.Network(configResponse.code(),configResponse.errorBody()?.string())
                    }
                    else -> throw PLYError.Network(configResponse.code(),configResponse.errorBody()?.string())
                }
            }
        }
        // Configuration load success
        PLYLogger.d("Configuration and products loaded")
        storage.saveTrackedEvents(storage.configuration.trackedEvents)

        // longVersionCode exists from API 28; older devices widen the int versionCode.
        val packageVersion = context.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                it.packageManager.getPackageInfo(it.packageName, 0).longVersionCode
            } else {
                @Suppress("DEPRECATION")
                it.packageManager.getPackageInfo(it.packageName, 0).versionCode.toLong()
            }
        }
        PLYUserAttributeManager.retrieveAttributes()

        // retrieve content id
        PLYContentIdManager.retrieve()

        withContext(Dispatchers.Main) {
            PLYSessionManager.startNewSession()
        }
        // A stored code of 0 means no version was saved, treated as a fresh install. With stored 0
        // and package 42, install time is saved, AppInstalled is sent and 42 stored; stored 41
        // sends AppUpdated; stored 42 or higher sends nothing.
        if (storage.getClientVersionCode() == 0L) storage.saveAppInstalledAt()
        if (storage.getClientVersionCode() < packageVersion) {
            PLYEventManager.newEvent(if (storage.getClientVersionCode() == 0L) PLYEvent.AppInstalled() else PLYEvent.AppUpdated())
            storage.setClientVersionCode(packageVersion)
        }
        PLYLogger.d("SDK ready")
    }

    /**
     * The string names the first missing piece, checking store then products; it reads
     * "configuration" both when only initialization is missing and when everything is ready.
     */
    fun isConfigured(): Pair<Boolean, String> {
        val isConfigured = PLYStoreManager.hasStore() && storage.products.isNotEmpty() && isInitialized
        return Pair(isConfigured, if (!PLYStoreManager.hasStore()) "store" else if (storage.products.isEmpty()) "products" else "configuration")
    }
}
