package io.fenteno.ext

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.annotation.StyleRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.fenteno.R
import io.fenteno.billing.Store
import io.fenteno.common.isTV
import io.fenteno.common.plyString
import io.fenteno.common.fentenoScope
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYIntegrationManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.managers.PLYUserAttributeManager
import io.fenteno.managers.PLYUserManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.PLYActiveSubscriptionsStorage
import io.fenteno.storage.PLYPurchasesStorage
import io.fenteno.views.PLYPurchaseFragment
import io.fenteno.views.intervalInSecondsSinceNow
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PLYThemeMode
import io.fenteno.views.subscriptions.PLYSubscriptionsFragment
import io.fenteno.views.subscriptions.tv.PLYSubscriptionsTvFragment
import io.fenteno.views.toEpoch
import java.time.Instant
import java.util.Date
import java.util.EnumMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

@SuppressLint("StaticFieldLeak")
object Fenteno {

    /**
     * Stays null until Builder.build() assigns it.
     */
    internal var apiKey: String? = null

    /**
     * # **CONTROL LOGS LEVEL**
     *
     * Set the log level of the SDK
     */
    @JvmStatic
    var logLevel: LogLevel = LogLevel.ERROR

    /**
     * # **IS READY TO OPEN DEEPLINKS**
     *
     * Indicate if your app is ready for Fenteno to open deeplinks.
     *
     * When set and the SDK is initialized, pending deeplinks are opened
     */
    @JvmStatic
    var readyToOpenDeeplink: Boolean = false
        set(value) {
            // The field is stored before opening so the deeplink manager sees the new value.
            // Before the SDK is initialized the value is only stored and nothing is opened here.
            field = value
            if(PLYManager.isInitialized) {
                PLYDeeplinkManager.openDeepLinks()
            }
        }

    @JvmStatic
    var eventListener: EventListener? = null
    @JvmStatic
    var uiListener: UIListener? = null
    @JvmStatic
    var purchaseListener: PurchaseListener? = null
    @JvmStatic
    var lottieView: (() -> ImageView)? = null

    @JvmStatic
    internal var environment: PLYAPIEnvironment = PLYAPIEnvironment.Production
        set(value) {
            // Before initialization the environment is only recorded; once initialized, every
            // change resets the network layer.
            field = value
            if(PLYManager.isInitialized) {
                PLYManager.resetNetwork()
            }
        }

    /**
     * # **GET ANONYMOUS USER ID**
     *
     * Retrieve the anonymous user id associated with the current user
     */
    @JvmStatic
    val anonymousUserId: String by lazy { PLYManager.storage.getAnonymousUserId() }

    @JvmStatic
    var sdkBridgeVersion: String? = null

    /**
     * # **USE DEBUG MODE**
     *
     * Set to true if you want to record SDK logs
     *
     * Default: false
     */
    @JvmStatic
    var recordLogs = false

    /**
     * # **PLAYER VIEW INSTANCE**
     *
     * Define the player view to use to play videos outside of a paywall
     */
    @JvmStatic
    var playerView: Any? = null

    /**
     * # **APP TECHNOLOGY USED**
     *
     * Define which technology you app is using
     *
     * Default: Native
     */
    @JvmStatic
    var appTechnology: PLYAppTechnology = PLYAppTechnology.NATIVE

    /**
     * # **clientPresentationClosed**
     *
     * Call this method when you close your own paywall so Fenteno can follow it
     */
    @JvmStatic
    fun clientPresentationClosed(presentation: PLYPresentation) {
        PLYPresentationManager.presentationClosed(presentation)
    }

    /**
     * # **clientPresentationDisplayed**
     *
     * Call this method when you display your own paywall so Fenteno can track when
     * it's used
     */
    @JvmStatic
    fun clientPresentationDisplayed(presentation: PLYPresentation) {
        // Only CLIENT presentations are recorded. A Fenteno presentation is logged as an error
        // and ignored.
        if(presentation.type != PLYPresentationType.CLIENT) {
            PLYLogger.e("The method clientPresentationDisplayed() is used to notify Fenteno that you are displaying one of " +
                    "your own paywall but the presentation you passed in your parameters is a Fenteno presentation.")
            return
        }
        PLYPresentationManager.presentationDisplayed(presentation)
    }

    /**
     * # **CLOSE**
     *
     * Removes the listeners and the player view and closes the SDK.
     * The Fenteno.start method must be called again after that
     */
    @JvmStatic
    fun close() {
        // The listeners and the player view are dropped before the manager closes; start must be
        // called again afterwards.
        eventListener = null
        uiListener = null
        purchaseListener = null
        playerView = null

        PLYManager.close()
    }

    /**
     * # **SET LOG LEVELS LISTENER**
     *
     * Set a logger listener of the SDK
     */
    @JvmStatic
    fun addLogger(logging: PLYLogging) {
        PLYLogger.loggers.add(logging)
    }

    /**
     * # **INCREMENT USER ATTRIBUTE**
     * Increment an attribute for this user
     *
     * @param key: key of the attribute you want to increment
     * @param value: value by which you want to increment (positive number to increase, negative to decrease)
     *
     * Log an error if key exists and is not an integer
     * Automatically create a new attribute assign to 0 and increment by the value if the key has never been set
     */
    @JvmStatic
    @JvmOverloads
    fun incrementUserAttribute(key: String, value: Int = 1) {
        val attribute = userAttribute(key)
        // A missing key counts as 0, so an unset key incremented by 3 becomes 3, and 5 incremented
        // by -2 becomes 3. A non-Int value (Float, String…) is left unchanged and only logged. Int
        // addition wraps, so Int.MAX_VALUE + 1 is stored as Int.MIN_VALUE.
        if (attribute == null || (attribute is Int)) {
            val currentValue = attribute as? Int ?: 0
            setUserAttribute(key, currentValue + value)
        } else {
            PLYLogger.e("The user attribute $key is not an integer")
        }
    }

    /**
     * # **DECREMENT USER ATTRIBUTE**
     * Decrement an attribute for this user
     *
     * @param key: key of the attribute you want to decrement
     * @param value: value by which you want to decrement (positive number to decrease, negative to increase)
     *
     * Log an error if key exists and is not an integer
     * Automatically create a new attribute assign to 0 and decrement by the value if the key has never been set
     */
    @JvmStatic
    @JvmOverloads
    fun decrementUserAttribute(key: String, value: Int = 1) {
        val attribute = userAttribute(key)
        // Same rules as incrementUserAttribute: an unset key decremented with the default value 1
        // becomes -1, and a non-Int value is left unchanged.
        if (attribute == null || (attribute is Int)) {
            val currentValue = attribute as? Int ?: 0
            setUserAttribute(key, currentValue - value)
        } else {
            PLYLogger.e("The user attribute $key is not an integer")
        }
    }

    /**
     * # **SET USER ATTRIBUTE**
     * Set an attribute for this user
     *
     * @param key: key of the attribute you want to create
     * @param value: the value you want to assign to the attribute
     *
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: String) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * # **SET USER ATTRIBUTE**
     * Set an attribute for this user
     *
     * @param key: key of the attribute you want to create
     * @param value: the value you want to assign to the attribute
     *
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Int) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * # **SET USER ATTRIBUTE**
     * Set an attribute for this user
     *
     * @param key: key of the attribute you want to create
     * @param value: the value you want to assign to the attribute
     *
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Float) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * # **SET USER ATTRIBUTE**
     * Set an attribute for this user
     *
     * @param key: key of the attribute you want to create
     * @param value: the value you want to assign to the attribute
     *
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Boolean) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * # **SET USER ATTRIBUTE**
     * Set an attribute for this user
     *
     * @param key: key of the attribute you want to create
     * @param value: the value you want to assign to the attribute
     *
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Date) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * # **SET USER ATTRIBUTE**
     * Set an attribute for this user
     *
     * @param key: key of the attribute you want to create
     * @param value: the value you want to assign to the attribute
     *
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @JvmStatic
    fun setUserAttribute(key: String, value: Instant) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * # **SET USER ATTRIBUTE**
     * Set an attribute for this user
     *
     * @param key: key of the attribute you want to create
     * @param value: the value you want to assign to the attribute
     *
     * Only objects of type String, Integer, Float, Boolean, Date and Instant will be set
     */
    @JvmStatic
    fun setUserAttributes(map: Map<String, Any?>) {
        for (entry in map.entries) {
            val value = entry.value
            // Each value is dispatched by its runtime type. null, Long, Double and any other type
            // are logged and skipped while the remaining entries are still set. A Kotlin literal
            // like 1.5 is a Double, so it is skipped; only 1.5f is stored.
            if (value is String) {
                setUserAttribute(entry.key, value)
            } else if (value is Int) {
                setUserAttribute(entry.key, value)
            } else if (value is Float) {
                setUserAttribute(entry.key, value)
            } else if (value is Boolean) {
                setUserAttribute(entry.key, value)
            } else if (value is Date) {
                setUserAttribute(entry.key, value)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && value is Instant) {
                setUserAttribute(entry.key, value)
            } else {
                PLYLogger.log("Only the following object types are supported: String, Int, Float, Boolean and Date", null, LogLevel.WARN)
            }
        }
    }

    /**
     * # **CLEAR USER ATTRIBUTE**
     * Remove the attribute from the user
     *
     * @param key: key of the attribute you want to remove
     *
     */
    @JvmStatic
    fun clearUserAttribute(key: String) {
        PLYUserAttributeManager.clear(key)
    }

    /**
     * # **CLEAR USER ATTRIBUTES**
     * Remove all the attributes from the user
     *
     */
    @JvmStatic
    fun clearUserAttributes() {
        PLYUserAttributeManager.clearAll()
    }

    /**
     * # **USER ATTRIBUTE**
     * Retrieve one specific user attributes
     *
     */
    @JvmStatic
    fun userAttribute(key: String): Any? {
        return PLYUserAttributeManager.get(key)
    }

    /**
     * # **USER ATTRIBUTES**
     * Retrieve all user attributes
     *
     */
    @JvmStatic
    fun userAttributes(): Map<String, Any> {
        return PLYUserAttributeManager.all()
    }

    /**
     * Captured once from Locale.getDefault() when the object is first used; later changes to the
     * system locale are not picked up.
     */
    @JvmStatic
    var language: Locale = Locale.getDefault()

    /**
     * # **RUNNING MODE**
     *
     * The running mode to use. The value can be:
     *  - PLYRunningMode.Full : historical one. Ensure you return a valid receipt when purchasing or
     * restoring transactions
     *  - PLYRunningMode.PaywallObserver : In that case, Fenteno display your paywall when calling Fenteno.presentationView and let you handle the purchase and restore actions.
     * Don't forget to call Fenteno.synchronize() when you receive a new and valid transactionId
     */
    @JvmStatic
    var runningMode: PLYRunningMode = PLYRunningMode.Full

    @JvmStatic
    val sdkVersion = "4.3.3"

    /**
     * # **START**
     *
     * Configures the SDK asynchronously; initialized receives false and the error if it fails
     */
    @JvmStatic
    @JvmOverloads
    fun start(initialized: ((isConfigured: Boolean, error: PLYError?) -> Unit)? = null) {
        // Returns immediately while configuration runs in the SDK scope. An Exception thrown by
        // configure is logged and reported as (false, PLYError.Unknown).
        fentenoScope.launch {
            try {
                PLYManager.configure(initialized)
            } catch (e: Exception) {
                PLYLogger.e("Unable to configure Fenteno ${e.message}", e)
                initialized?.invoke(false, PLYError.Unknown(e))
            }
        }
    }

    /**
     * # **ALL PRODUCTS**
     *
     * Retrieve all your Fenteno's products.
     */
    suspend fun allProducts(): List<PLYProduct> {
        // Once store products are loaded they are returned directly without configuring again.
        if(PLYProductsManager.hasStoreProducts()) {
            return PLYManager.storage.products
        }
        return try {
            // Configuration runs in the SDK scope's context. A failure is logged and rethrown, so
            // the callback variants report it through onError.
            withContext(fentenoScope.coroutineContext) {
                PLYManager.configure()
                PLYManager.storage.products
            }
        } catch (e: Throwable) {
            PLYLogger.e("No products found", e)
            throw e
        }
    }

    @JvmStatic
    @JvmOverloads
    fun allProducts(onSuccess: (List<PLYProduct>) -> Unit, onError: (Throwable) -> Unit) {
        // Callbacks run on the main dispatcher; a failure in allProducts() or in onSuccess itself
        // goes to onError.
        fentenoScope.launch(Dispatchers.Main) {
            try {
                onSuccess(allProducts())
            } catch (e: Throwable) {
                onError(e)
            }
        }
    }

    /**
     * # **PRODUCT**
     *
     * Retrieve a Fenteno product by its vendor id.
     */
    suspend fun product(vendorId: String): PLYProduct? {
        // First product with a matching vendorId, or null when none matches.
        return allProducts().firstOrNull {
            it.vendorId == vendorId
        }
    }

    @JvmStatic
    @JvmOverloads
    fun product(vendorId: String, onSuccess: (PLYProduct?) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                onSuccess(product(vendorId))
            } catch (e: Throwable) {
                onError(e)
            }
        }
    }

    /**
     * # **PLAN**
     *
     * Retrieve a Fenteno plan by its vendor id.
     */
    suspend fun plan(vendorId: String?): PLYPlan? {
        val products: MutableList<PLYPlan> = mutableListOf()
        // Plans of all products are flattened in product order, and the first plan whose vendorId
        // equals vendorId wins. If none match, the result is null.
        allProducts().forEach { product ->
            val eligiblePlans = product.plans.toMutableList()

            eligiblePlans.forEach {
                products.add(it)
            }
        }
        return products.firstOrNull {
            it.vendorId == vendorId
        }
    }

    @JvmStatic
    @JvmOverloads
    fun plan(vendorId: String?, onSuccess: (PLYPlan?) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                onSuccess(plan(vendorId))
            } catch (e: Throwable) {
                onError(e)
            }
        }
    }

    // get all past purchases on Play Store + past lost purchases inserted in Fenteno SDK before
    fun purchaseHistory(): List<PLYPlan> {
        // Never throws: any storage failure is logged and reported as an empty history.
        return try {
            PLYPurchasesStorage.purchases()
        } catch (e: Throwable) {
            PLYLogger.e("Unable to retrieve purchase history due to ${e.message}", e)
            listOf()
        }
    }

    // get all past purchases on Play Store + past lost purchases inserted in Fenteno SDK before
    @JvmStatic
    fun purchaseHistory(onSuccess: (List<PLYPlan>) -> Unit, onError: (Throwable) -> Unit) {
        // purchaseHistory() already catches every error and returns an empty list, so this catch
        // only sees exceptions thrown by onSuccess itself. Both callbacks run synchronously on the
        // caller's thread.
        try {
            onSuccess(purchaseHistory())
        } catch (e: Throwable) {
            onError(e)
        }
    }

    // get the user's subscriptions, from the cache while it is younger than the configured TTL
    @JvmName("userSubscriptions")
    suspend fun userSubscriptions(invalidateCache: Boolean = false): List<PLYSubscriptionData> {
        // The cache is used only when invalidateCache is false and the last call is younger than
        // userSubscriptionsCacheTTL. With a TTL of 60, a call 45 s ago reads the cache and one 60
        // s ago goes to the network. A missing timestamp means no previous call, so it also goes
        // to the network.
        return try {
            val lastTimeCalled = PLYManager.storage.lastCallSubscription?.toEpoch()?.intervalInSecondsSinceNow()
            val subscriptions = if(invalidateCache) {
                PLYManager.getUserSubscriptions()
            } else if (lastTimeCalled == null || lastTimeCalled >= PLYManager.storage.configuration.userSubscriptionsCacheTTL) {
                PLYManager.getUserSubscriptions()
            } else {
                val subscriptionsFromCache = PLYActiveSubscriptionsStorage.subscriptions()
                PLYLogger.d("[userSubscriptions] returned from cache")
                subscriptionsFromCache
                    ?: run {
                        PLYLogger.d("[userSubscriptions] not in cache, fetching from network")
                        PLYManager.getUserSubscriptions()
                    }
            }
            subscriptions
        } catch (e: Throwable) {
            // On any failure the stored subscriptions are returned, or an empty list if none are
            // stored, so this suspend function never throws to its caller.
            PLYLogger.e("Unable to retrieve subscriptions due to ${e.message}", e)
            PLYLogger.d("[userSubscriptions] returned from cache")
            PLYActiveSubscriptionsStorage.subscriptions() ?: listOf()
        }
    }

    @JvmStatic
    @JvmName("userSubscriptions")
    fun userSubscriptions(invalidateCache: Boolean = false, callback: SubscriptionsListener) {
        // Adapts the Java SubscriptionsListener to the lambda version.
        userSubscriptions(
            invalidateCache,
            onSuccess = { callback.onSuccess(it) },
            onError = { callback.onFailure(it) }
        )
    }

    @JvmStatic
    @JvmName("userSubscriptions")
    fun userSubscriptions(invalidateCache: Boolean = false, onSuccess: (List<PLYSubscriptionData>) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                onSuccess(userSubscriptions(invalidateCache))
            } catch (e: Throwable) {
                onError(e)
            }
        }
    }

    /**
     * # **DISPLAY SUBSCRIPTION CANCELLATION INSTRUCTION**
     *
     * Display an alert dialog modal to inform the user about how to cancel its subscription
     */
    @JvmStatic
    fun displaySubscriptionCancellationInstruction(activity: Activity, @StyleRes theme: Int = 0) {
        val message = SpannableString(activity.plyString(R.string.ply_unsubscribe_google_content))
        // Linkify turns URLs and other patterns in the text into spans. They only react to taps
        // once LinkMovementMethod is installed below.
        Linkify.addLinks(message, Linkify.ALL)
        val alertDialog = AlertDialog.Builder(activity, theme)
                .setTitle(activity.plyString(R.string.ply_unsubscribe_google_title))
                .setMessage(message)
                .setPositiveButton(activity.plyString(R.string.ply_unsubscribe_google_button)) { dialog, _ -> dialog.dismiss() }
                .create()
        // show() runs first because the dialog only builds its content views then. Calling
        // findViewById before it would return null and the links would stay unclickable.
        alertDialog.show()

        val messageTextView = alertDialog.findViewById<TextView>(android.R.id.message)
        messageTextView?.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * # **SYNCHRONIZE**
     *
     * Triggers a synchronization of user's purchases with Fenteno.
     * This method should be called when your user comes to your subscription management page
     * for instance.
     */
    @JvmStatic
    fun synchronize() {
        // No-op when the running mode cannot observe transactions.
        if(runningMode.checkCanObserveTransaction()) {
            PLYManager.synchronizePurchases()
        }
    }

    /**
     * # **RESTORE ALL PRODUCTS**
     *
     * Call this method when the user taps on “Restore my purchases” of your restore page.
     *
     * Restores the user's purchases and reports the result to onSuccess or onError
     */
    @JvmStatic
    fun restoreAllProducts(onSuccess: ((plan: PLYPlan?) -> Unit)? = null, onError: ((error: PLYError) -> Unit)? = null) {
        // Handlers are installed before the restore starts so its result reaches them. When the
        // running mode cannot validate transactions, onError gets PLYError.Configuration and
        // nothing is restored.
        if(runningMode.checkCanValidateTransaction()) {
            PLYStoreManager.purchaseResultHandler = onSuccess
            PLYStoreManager.purchaseErrorHandler = onError
            // false makes this the non-silent restore; silentRestoreAllProducts passes true.
            PLYManager.restorePurchases(false)
        } else {
            onError?.invoke(PLYError.Configuration)
        }
    }

    /**
     * # **SILENT RESTORE ALL PRODUCTS**
     *
     * The silent version of the restore all products
     */
    @JvmStatic
    fun silentRestoreAllProducts(onSuccess: ((plan: PLYPlan?) -> Unit)? = null, onError: ((error: PLYError) -> Unit)? = null) {
        if(runningMode.checkCanValidateTransaction()) {
            PLYStoreManager.purchaseResultHandler = onSuccess
            PLYStoreManager.purchaseErrorHandler = onError
            PLYManager.restorePurchases(true)
        } else {
            onError?.invoke(PLYError.Configuration)
        }
    }

    /**
     * # **PURCHASE**
     *
     * Initiate the purchase of a given plan.
     */
    @JvmStatic
    fun purchase(
        activity: Activity,
        plan: PLYPlan,
        offer: PLYPromoOffer? = null,
        contentId: String? = null,
        resultHandler: ((plan: PLYPlan?) -> Unit)? = null,
        errorHandler: ((error: PLYError) -> Unit)? = null
    ) {
        // contentId is stored and copied to PLYEvent before the purchase starts so events sent
        // during it carry it. A null contentId clears any value from a previous purchase.
        if(runningMode.checkCanValidateTransaction()) {
            PLYStoreManager.setContentId(contentId)
            // The handlers are kept on the shared PLYStoreManager, so each purchase or restore
            // call replaces the handlers of the previous one.
            PLYStoreManager.purchaseResultHandler = resultHandler
            PLYStoreManager.purchaseErrorHandler = errorHandler

            PLYEvent.contentId = PLYStoreManager.getContentId()
            PLYManager.purchase(activity, plan, offer)
        } else {
            // In a running mode that cannot validate transactions no purchase is started and
            // errorHandler receives PLYError.Configuration immediately.
            errorHandler?.invoke(PLYError.Configuration)
        }
    }

    /**
     * # **USER DID CONSUME SUBSCRIPTION CONTENT**
     *
     * This method should be called when your user use your content. It sends a
     * subscription content used event.
     */
    @JvmStatic
    fun userDidConsumeSubscriptionContent() {
        PLYEventManager.newEvent(PLYEvent.SubscriptionContentUsed())
    }

    /**
     * # **FETCH PRESENTATION**
     *
     * Fetch a presentation and return it, or the error, to the callback. You can display it later on your
     * preferred view controller
     */
    @JvmStatic
    fun fetchPresentation(
        properties: PLYPresentationViewProperties,
        callback: (result: PLYPresentation?, error: PLYError?) -> Unit
    ) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                callback.invoke(fetchAsyncPresentation(properties), null)
            } catch (e: Throwable) {
                // A PLYError is passed through as is, while any other throwable is wrapped in
                // PLYError.Unknown. On failure the result argument is always null, and on success
                // the error is null. The callback always runs on the main dispatcher.
                if(e is PLYError) {
                    callback.invoke(null, e)
                } else {
                    callback.invoke(null, PLYError.Unknown(Exception(e)))
                }
            }
        }
    }

    /**
     * # **FETCH PRESENTATION FOR PLACEMENT**
     *
     * Fetch the presentation of a placement and return it, or the error, to the callback. You can display it later on your
     * preferred view controller
     */
    @JvmStatic
    fun fetchPresentationForPlacement(
        placementId: String,
        callback: (result: PLYPresentation?, error: PLYError?) -> Unit
    ) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                // Only the placement is set; every other property keeps its default.
                val presentationProperties = PLYPresentationViewProperties(placementId = placementId)
                callback.invoke(fetchAsyncPresentation(presentationProperties), null)
            } catch (e: Throwable) {
                if(e is PLYError) {
                    callback.invoke(null, e)
                } else {
                    callback.invoke(null, PLYError.Unknown(Exception(e)))
                }
            }
        }
    }

    /**
     * # **GET BACK ALL LOGS**
     *
     * If you encounter a bug and need to give useful information to the Fenteno support
     * team, you can get all your recorded logs and send it (see recordLogs).
     */
    @JvmStatic
    fun retrieveLogs(): List<String> {
        return synchronized(PLYLogger.logs) { PLYLogger.logs.toList() }
    }

    /**
     * # **IS DEEPLINK HANDLED**
     *
     * Return true if the deeplink is handled by Fenteno. Always false when the running mode
     * cannot display paywalls
     */
    @JvmStatic
    fun isDeeplinkHandled(deeplink: Uri): Boolean {
        // When the running mode cannot display paywalls this answers false without passing the
        // deeplink to the deeplink manager.
        return if(!runningMode.checkCanDisplayPaywall("handle deeplinks")) false else PLYDeeplinkManager.handle(deeplink)
    }

    /**
     * # **SET DEFAULT PRESENTATION RESULT HANDLER**
     *
     * Allows you to listen to default presentation actions like close button, restore success, etc...
     *
     * This function is called for all presentations that you will retrieve with :
     * API methods : Fenteno.presentationView(...)
     *
     * The PLYProductViewResult parameter allows you to know which action was taken by the user within
     * the Paywall screen
     */
    @JvmStatic
    fun setDefaultPresentationResultHandler(handler: (result: PLYProductViewResult, plan: PLYPlan?)->Unit){
        PLYPresentationViewController.defaultCallbackResultHandler = handler
    }

    /**
     * # **SET Paywall actions interceptor and result**
     *
     * Allows you to set a an action interceptor instance which will allows you to handle all actions
     * of the paywall directly from your application.
     *
     * @param handler receives processAction, to call when you're ready with a boolean which indicates if the action must be performed or not.
     */
    @JvmStatic
    fun setPaywallActionsInterceptor(handler: ((info: PLYPresentationInfo?, action: PLYPresentationAction, parameters: PLYPresentationActionParameters, processAction: (Boolean)->Unit)->Unit)?) {
        PLYPresentationViewController.paywallActionHandler = handler
    }

    @JvmStatic
    @JvmName("setPaywallActionsInterceptor")
    fun setPaywallActionsInterceptor(handler: PLYPaywallActionListener) {
        // Adapts the Java listener to the lambda form; the Boolean given to processAction is
        // forwarded unchanged.
        PLYPresentationViewController.paywallActionHandler = { info, action, parameters, processAction ->
            handler.onAction(info, action, parameters, object : PLYProcessActionListener {
                override fun processAction(boolean: Boolean) {
                    processAction.invoke(boolean)
                }
            })
        }
    }

    @JvmStatic
    fun livePurchase(): LiveData<PLYPlan?> {
        // Exposes the internal MutableLiveData as read-only LiveData; only SDK code can post to
        // it.
        return mutableDataPurchase
    }

    internal val mutableDataPurchase = MutableLiveData<PLYPlan?>()

    /**
     * # **IS ANONYMOUS USER**
     *
     * Return true if the current user is anonymous
     */
    @JvmName("isAnonymous")
    @JvmStatic
    fun isAnonymous(): Boolean = PLYManager.storage.vendorUserId == null

    /**
     * # Is Past Subscriber
     *
     * Return true if the user has already paid for a Renewing or non renewing subscription in the past
     */
    fun isPastSubscriber(): Boolean {
        // Returns on the first renewing or non-renewing subscription plan; other plan types are
        // ignored. An empty history, including one produced by a storage error, gives false.
        purchaseHistory().forEach {
            if(it.type == DistributionType.RENEWING_SUBSCRIPTION || it.type == DistributionType.NON_RENEWING_SUBSCRIPTION) {
                return true
            }
        }
        return false
    }

    /**
     * # Is Past Subscriber
     *
     * Pass true to result if the user has already paid for a subscription in the past, false otherwise or on error
     */
    @JvmStatic
    fun isPastSubscriber(result: (Boolean) -> Unit) {
        // Any exception is reported as false rather than passed on.
        try {
            result(isPastSubscriber())
        } catch (e: Throwable) {
            result(false)
        }
    }

    /**
     * # **SET ATTRIBUTE**
     *
     * Set an integration attribute
     */
    @JvmStatic
    fun setAttribute(attribute: Attribute, value: String) {
        // A single attribute is wrapped in an EnumMap so it follows the same path as
        // setAttributes.
        PLYIntegrationManager.setAttributes(EnumMap(mapOf(attribute to value)))
    }

    /**
     * # **SET ATTRIBUTES**
     *
     * Set integration attributes
     */
    @JvmStatic
    fun setAttributes(attributes: HashMap<Attribute, String>) {
        // attributes must not be empty: EnumMap's copy constructor throws IllegalArgumentException
        // for an empty map that is not itself an EnumMap.
        PLYIntegrationManager.setAttributes(EnumMap(attributes))
    }

    /**
     * # **SET USER ID**
     *
     * Log in the user with the given user id
     */
    @JvmStatic
    fun userLogin(userId: String, callback: ((refresh: Boolean) -> Unit)? = null) {
        PLYUserManager.resetUser(userId, callback)
    }

    /**
     * # **RESET USER ID**
     *
     * Call this method when your user signs out; the user becomes anonymous again
     */
    @JvmStatic
    fun userLogout() {
        // A null user id makes the user anonymous again, and no callback is passed.
        PLYUserManager.resetUser(null, null)
    }

    @JvmStatic
    @JvmOverloads
    fun presentationView(
        context: Context,
        properties: PLYPresentationViewProperties,
        callback: ((result: PLYProductViewResult, plan: PLYPlan?) -> Unit)? = null
    ): PLYPresentationView? {
        return getPresentationView(context, properties, callback = callback)
    }

    @JvmStatic
    @JvmOverloads
    fun presentationViewForPlacement(
        context: Context,
        placementId: String? = null,
        contentId: String? = null,
        onLoaded: ((result: Boolean) -> Unit)? = null,
        onClose: () -> Unit,
        callback: ((result: PLYProductViewResult, plan: PLYPlan?) -> Unit)? = null
    ): PLYPresentationView? {
        val properties = PLYPresentationViewProperties(
            placementId = placementId,
            contentId = contentId,
            onLoaded = onLoaded,
            onClose = onClose
        )
        // Builds the properties from the placement arguments; onClose is required here, unlike
        // onLoaded.
        return getPresentationView(context, properties, callback = callback)
    }

    internal fun presentationView(
        context: Context,
        properties: PLYPresentationViewProperties,
        displayMode: PLYPresentationDisplayMode,
        callback: ((result: PLYProductViewResult, plan: PLYPlan?) -> Unit)? = null
    ): PLYPresentationView? {
        // Internal variant that also forwards a display mode to getPresentationView.
        return getPresentationView(context, properties, callback = callback, displayMode = displayMode)
    }

    @JvmStatic
    @JvmOverloads
    fun allProducts(callback: ProductsListener) {
        // Adapts the Java ProductsListener to the lambda version.
        allProducts(
            onSuccess = { callback.onSuccess(it) },
            onError = { callback.onFailure(it) }
        )
    }

    @JvmStatic
    fun product(vendorId: String, callback: ProductListener) {
        product(
            vendorId,
            onSuccess = { callback.onSuccess(it) },
            onError = { callback.onFailure(it) }
        )
    }

    @JvmStatic
    fun plan(vendorId: String, callback: PlanListener) {
        plan(
            vendorId,
            onSuccess = { callback.onSuccess(it) },
            onError = { callback.onFailure(it) }
        )
    }

    /**
     * # **CURRENT THEME**
     *
     * Return the current theme used by the SDK
     */
    @JvmStatic
    fun getThemeMode(): PLYThemeMode {
        return PLYPresentationManager.currentThemeMode
    }

    /**
     * # **SET THEME**
     *
     * Set the theme used by the SDK
     */
    @JvmStatic
    fun setThemeMode(mode: PLYThemeMode) {
        PLYPresentationManager.currentThemeMode = mode
    }

    /**
     * # **CURRENT PURCHASING STATE**
     *
     * The current purchase state
     */
    val purchaseState: StateFlow<State>
        get() = PLYStoreManager.getPurchaseState()
    /**
     * # **ASYNC VERSION OF PURCHASE STATE**
     *
     * The current purchase state
     */
    val purchaseStateLiveData: LiveData<State>
        get() = PLYStoreManager.getPurchaseStateLiveData()

    /**
     * # **PURCHASE FRAGMENT**
     *
     * Return the fragment you must add to you activity to be able to display subscriptions content,
     * a TV version on TV devices
     */
    @JvmStatic
    fun subscriptionsFragment(): PLYPurchaseFragment? {
        // null when the running mode cannot validate transactions. The TV fragment is chosen only
        // when the known context reports a TV, and a null context gives the phone fragment.
        return if(runningMode.checkCanValidateTransaction()) {
            if(PLYManager.safeContext?.isTV == true) {
                PLYSubscriptionsTvFragment()
            } else {
                PLYSubscriptionsFragment()
            }
        } else {
            null
        }
    }

    /**
     * # **BUILDER**
     *
     * Collects the SDK settings and applies them with build()
     */
    class Builder(val context: Context) {
        private var apiKey: String? = null
        private var readyToOpenDeeplink: Boolean = false
        private var userId: String? = null
        /**
         * These defaults match the defaults of the corresponding properties on Fenteno.
         */
        private val stores: MutableList<Store> = ArrayList()
        private var logLevel: LogLevel = LogLevel.ERROR
        private var runningMode: PLYRunningMode = PLYRunningMode.Full

        init {
            // The application context is stored rather than the given one so the long-lived
            // manager never holds an Activity. It is set here so it is available as soon as the
            // builder exists.
            PLYManager.context = context.applicationContext
        }

        fun apiKey(apiKey: String): Builder {
            this.apiKey = apiKey
            return this
        }

        fun build(): Fenteno {
            PLYManager.context = context.applicationContext
            Fenteno.apiKey = apiKey
            // Stores are appended to whatever availableStores already holds, so building twice
            // adds them again.
            PLYStoreManager.availableStores.addAll(stores)
            // Login happens only when a user id was given, and before the log level and running
            // mode are applied.
            userId?.let { Fenteno.userLogin(it) }
            Fenteno.logLevel = logLevel
            // Assigning through the property setter also opens pending deeplinks when the SDK is
            // already initialized.
            Fenteno.readyToOpenDeeplink = readyToOpenDeeplink
            Fenteno.runningMode = runningMode
            // An empty store list is only logged; build still returns the configured object.
            if (stores.isEmpty()) {
                PLYLogger.e("No stores set, without it Fenteno cannot work properly.")
            }
            return Fenteno
        }

        fun logLevel(level: LogLevel): Builder {
            logLevel = level
            return this
        }

        fun readyToOpenDeeplink(ready: Boolean): Builder {
            readyToOpenDeeplink = ready
            return this
        }

        fun runningMode(runningMode: PLYRunningMode): Builder {
            this.runningMode = runningMode
            return this
        }

        fun stores(list: List<Store>): Builder {
            // Each call adds to the list instead of replacing it.
            stores.addAll(list)
            return this
        }

        fun userId(userId: String?): Builder {
            this.userId = userId
            return this
        }
    }
}
