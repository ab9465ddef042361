package com.library.misano

import android.content.Context
import androidx.activity.ComponentActivity
import com.appsflyer.share.LinkGenerator
import com.google.firebase.FirebaseApp
import com.library.misano.ads.AdsManager
import com.library.misano.ads.PaywallEvent
import com.library.misano.analytics.AnalyticsService
import com.library.misano.analytics.AppOpenSource
import com.library.misano.analytics.AppsFlyerService
import com.library.misano.analytics.Experiment
import com.library.misano.analytics.ExperimentIdMapper
import com.library.misano.analytics.NotificationInterceptor
import com.library.misano.analytics.SessionState
import com.library.misano.config.ConfigManager
import com.library.misano.config.UserTypesMappingMapper
import com.library.misano.engine.ProductPurchase
import com.library.misano.engine.MisanoEngine
import com.library.misano.initialization.MisanoDeeplinkInitProvider
import com.library.misano.initialization.MisanoSDKActivityManager
import com.library.misano.initialization.MisanoSDKBuilder
import com.library.misano.initialization.MisanoSDKConfiguration
import com.library.misano.initialization.MisanoSDKInitializer
import com.library.misano.initialization.MisanoSDKServiceManager
import com.library.misano.paywall.NullPaywallProvider
import com.library.misano.paywall.PaywallProduct
import com.library.misano.paywall.PaywallProvider
import com.library.misano.paywall.PaywallPurchaseResult
import com.library.misano.paywall.PaywallResult
import com.library.misano.paywall.PurchasedProduct
import com.library.misano.paywall.RestoreResult
import com.library.misano.paywall.internal.PaywallProviderBridge
import com.library.misano.score.ScoreManager
import com.library.misano.storage.SessionManager
import com.library.misano.storage.StorageExtensions
import com.library.misano.storage.StorageExtensions.clearExperiment
import com.library.misano.storage.StorageExtensions.getExperiment
import com.library.misano.storage.StorageExtensions.readLastSession
import com.library.misano.storage.StorageExtensions.saveAppOpen
import com.library.misano.storage.StorageExtensions.saveExperiment
import com.library.misano.storage.StorageExtensions.setSession
import com.library.misano.utils.SdkLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONObject

/**
 * Construction runs the whole initialization synchronously. Companion methods reach this object
 * only after set_instance, and throw IllegalStateException while it is unset.
 */
class MisanoSDK(
    private val config: MisanoSDKConfiguration,
) {
    private val instanceTag = "MisanoSDK"
    /**
     * Falls back to NullPaywallProvider so getProducts, getPurchases and purchase always have a
     * provider to call.
     */
    private val paywallProvider: PaywallProvider by lazy {
        config.paywallProvider ?: NullPaywallProvider()
    }
    private lateinit var paywallProviderBridge: PaywallProviderBridge

    // Internal components
    private lateinit var configManager: ConfigManager
    private lateinit var sessionManager: SessionManager
    private lateinit var analyticsService: AnalyticsService
    private lateinit var adsManager: AdsManager
    private lateinit var misanoEngine: MisanoEngine
    private lateinit var scoreManager: ScoreManager
    private lateinit var sdkInitializer: MisanoSDKInitializer

    // SDK-specific components
    private lateinit var activityManager: MisanoSDKActivityManager
    private lateinit var serviceManager: MisanoSDKServiceManager

    // Callbacks
    private var onPaywallEvent: ((PaywallEvent) -> Unit)? = null

    // User ID management for dynamic updates
    private var userId: String = config.userId
    private var createdAt: Long? = config.createdAt

    /**
     * With a SupervisorJob, one failing child coroutine does not cancel its siblings.
     */
    private val sdkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Logging is configured before initialize() so its own log lines honour the configured level.
     */
    init {
        SdkLogger.setLoggingEnabled(config.isLoggingEnabled)
        SdkLogger.setLogLevel(config.logLevel)
        SdkLogger.d(instanceTag, "Initializing MisanoSDK...")
        initialize()
    }

    private fun initialize() {
        SdkLogger.d(instanceTag, "MisanoSDK.initialize() started")

        // Initialize Firebase
        FirebaseApp.initializeApp(config.context)
        SdkLogger.d(instanceTag, "Firebase initialized")

        // Initialize main SDK components
        val sdkComponents = MisanoSDKInitializer(
            context = config.context,
            rudderKey = config.rudderKey,
            appsflyerKey = config.appsflyerKey,
            dataPlaneUrl = config.dataPlaneUrl,
            paywallProvider = config.paywallProvider,
            userId = config.userId,
            createdAt = config.createdAt,
            isMetaAnalyticsEnabled = config.isMetaAnalyticsEnabled,
            admobConfiguration = config.admobConfiguration,
            ironSourceConfiguration = config.ironSourceConfiguration,
            appLovinConfiguration = config.appLovinConfiguration,
            mixpanelConfiguration = config.mixpanelConfiguration,
            scoreApiToken = config.scoreApiToken,
            isLoggingEnabled = config.isLoggingEnabled,
            oneLinkTemplateId = config.oneLinkTemplateId,
        ).initialize()

        // Assign components
        this.configManager = sdkComponents.configManager
        this.sessionManager = sdkComponents.sessionManager
        this.analyticsService = sdkComponents.analytics
        this.adsManager = sdkComponents.adsManager
        this.misanoEngine = sdkComponents.misanoEngine
        this.scoreManager = sdkComponents.scoreManager
        this.sdkInitializer = sdkComponents.initializer
        this.paywallProviderBridge = sdkComponents.paywallProviderBridge

        // Initialize Service Manager
        serviceManager = MisanoSDKServiceManager(
            context = config.context,
            analytics = analyticsService,
        )

        // Initialize Activity Manager
        activityManager = MisanoSDKActivityManager(
            context = config.context,
            analytics = analyticsService,
            sessionManager = sessionManager,
            scoreManager = scoreManager,
        ).apply {
            // Forwards every activity the manager reports to AdsManager, and does nothing until
            // adsManager is assigned.
            setPaywallActivitySetter { activity ->
                if (this@MisanoSDK::adsManager.isInitialized) {
                    this@MisanoSDK.adsManager.setPaywallActivity(activity)
                }
            }
        }

        // New-session signal: notifies the engine, then refreshes purchase entitlements.
        activityManager.setOnNewSessionCallback {
            // The engine hears about the new session first. User types are then evaluated with the
            // purchases already known, and evaluated again once the refresh completes. The cache
            // in updateUserTypesProperty suppresses a second write when nothing changed.
            misanoEngine.onNewSession()
            updateUserTypesProperty("new-session")
            misanoEngine.refreshPurchases { updateUserTypesProperty("new-session-purchases-refreshed") }
        }

        // Setup Notification Interceptor
        val notificationInterceptor = NotificationInterceptor.getInstance()
        notificationInterceptor.setup(analyticsService)

        // Get the first activity (captured early by InitProvider) and set on AdsManager
        val earlyActivity = MisanoDeeplinkInitProvider.firstActivity
        // This is null when the SDK starts before the first activity exists, or after that
        // activity was destroyed. Later activities arrive through registerActivityCallback.
        if (earlyActivity != null) {
            val lifecycleState =
                if (earlyActivity is ComponentActivity) earlyActivity.lifecycle.currentState.toString() else "NOT_COMPONENT_ACTIVITY"
            SdkLogger.d(
                instanceTag,
                "Using early-captured activity for paywall initialization: ${earlyActivity.javaClass.simpleName}, lifecycle state: $lifecycleState"
            )
            if (::adsManager.isInitialized) {
                adsManager.setPaywallActivity(earlyActivity)
            }
        } else {
            SdkLogger.w(
                instanceTag,
                "No early-captured activity found - SDK initialized before MainActivity was created or activity was already destroyed"
            )
        }

        // Register activity callback with Activity Manager (for future activities)
        activityManager.registerActivityCallback()

        // Assign experiments and send variant once config is available
        observeConfigLoadedForExperimentAssignment()

        // Cold-start purchase refresh
        misanoEngine.refreshPurchases { updateUserTypesProperty("cold-start") }

        // Initialize services
        serviceManager.initAdmob(
            testDeviceIds = config.admobConfiguration.testDeviceIdentifiers,
            applicationVolume = config.admobConfiguration.applicationVolume,
        )
        serviceManager.initIronSource(
            appKey = config.ironSourceConfiguration?.key,
            isDebug = config.ironSourceConfiguration?.isDebug ?: false,
            onInitSuccess = {
                SdkLogger.d(instanceTag, "IronSource init success callback - reloading IronSource ads")
                if (::misanoEngine.isInitialized) {
                    // IronSource ads are reloaded only after the IronSource SDK reports it is
                    // ready.
                    misanoEngine.reloadIronSourceAds()
                }
            },
        )
        serviceManager.initAppLovin(
            sdkKey = config.appLovinConfiguration?.sdkKey,
        )

        // Update Ads Manager with activity getter
        adsManager.updateActivityGetter { activityManager.getCurrentActivityOrNull() }

        // Set callbacks
        misanoEngine.onPaywallEvent = { event ->
            onPaywallEvent?.invoke(event)
        }

        // A config update resends the variant and experiment assignment, just as the first load
        // does, and re-evaluates user types.
        misanoEngine.onConfigUpdated = {
            serviceManager.sendVariantId()
            serviceManager.sendExperimentAssignment()
            updateUserTypesProperty("config-updated")
        }

        // If user ID is already set in config, configure services
        if (config.userId.isNotEmpty()) {
            // An empty userId means no user is configured yet. This runs after every callback and
            // service is set up, so the new ID reaches all of them.
            setUserId(config.userId, config.createdAt)
        }

        SdkLogger.i(instanceTag, "MisanoSDK initialization completed successfully")

        // Process any pending cold start deeplink that was captured before SDK initialization
        processPendingColdStartDeeplink()
    }

    /**
     * Processes any pending cold start deeplink intent that was captured before SDK initialization.
     * This is called after SDK components are fully initialized.
     */
    private fun processPendingColdStartDeeplink() {
        // The pending intent is consumed here, so it is handled at most once. If its activity is
        // null, the intent is dropped, not kept for later.
        val pendingIntent = MisanoDeeplinkInitProvider.consumePendingColdStartIntent()
        if (pendingIntent != null) {
            val (activity, intent) = pendingIntent
            if (activity != null) {
                activityManager.processColdStartDeeplink(activity, intent)
            }
        }
    }

    private fun observeConfigLoadedForExperimentAssignment() {
        // Registered before the cold-start refresh, so the first config load also triggers variant
        // sending and user-type evaluation.
        configManager.onConfigLoaded {
            serviceManager.sendVariantId()
            serviceManager.sendExperimentAssignment()
            updateUserTypesProperty("config-loaded")
        }
    }

    /**
     * Starts as null, so the first evaluation always writes, even when the value is an empty
     * string. It is never reset, including on logout.
     */
    private var lastUserTypesValue: String? = null

    /**
     * The guards run in order and skip quietly until the components exist, remote config has
     * loaded and the engine is assigned. A skipped call is caught up later by the config-loaded
     * callback, which calls this again.
     */
    private fun updateUserTypesProperty(trigger: String) {
        if (!::analyticsService.isInitialized || !::configManager.isInitialized) {
            SdkLogger.d(instanceTag, "rvn_user_types: skipped ($trigger) — SDK not fully initialized")
            return
        }
        if (!configManager.configLoaded.value) {
            SdkLogger.d(instanceTag, "rvn_user_types: skipped ($trigger) — RC not loaded yet")
            return
        }
        if (!::misanoEngine.isInitialized) {
            SdkLogger.d(instanceTag, "rvn_user_types: skipped ($trigger) — engine not initialized")
            return
        }
        val purchasedIds = misanoEngine.currentPurchasedProductIds
        val mapping = configManager.userTypesMapping
        val matched = UserTypesMappingMapper.match(mapping, purchasedIds)
        // Example: matched ["premium", "trial"] gives "premium,trial". No matches give "". The
        // order comes from UserTypesMappingMapper.match.
        val value = matched.joinToString(",")
        SdkLogger.d(instanceTag, "rvn_user_types eval ($trigger): purchasedIds=$purchasedIds, mappingTypes=${mapping.keys}, matched=$matched")
        // Writing only on change avoids repeated identical Firebase writes, since several triggers
        // can fire for the same state.
        if (value == lastUserTypesValue) {
            SdkLogger.d(instanceTag, "rvn_user_types: unchanged ('$value'), skipping Firebase write")
            return
        }
        lastUserTypesValue = value
        analyticsService.setUserProperty("rvn_user_types", value)
        SdkLogger.d(instanceTag, "rvn_user_types: set to '$value' ($trigger)")
    }

    // ===================Public methods ====================

    fun trackEvent(name: String, parameters: Map<String, Any> = emptyMap()) {
        // Without the engine, the event itself is dropped and only rvn_sdk_not_initialized is
        // logged.
        if (::misanoEngine.isInitialized) {
            misanoEngine.trackEvent(name, parameters)
            return
        }
        if (::analyticsService.isInitialized) {
            analyticsService.logEvent("rvn_sdk_not_initialized", mapOf("timestamp" to System.currentTimeMillis()))
        }
    }

    /**
     * This does nothing when analytics is not initialized. The ID is not stored for later.
     */
    fun setAnalyticsUserID(uid: String, createdAt: Long? = null) {
        if (::analyticsService.isInitialized) {
            setUserId(uid, createdAt)
        }
    }

    /**
     * The property is saved to preferences even when analytics is not ready yet.
     */
    fun setAnalyticsUserProperty(key: String, value: Any) {
        if (::analyticsService.isInitialized) {
            analyticsService.setUserProperty(key, value)
        }
        // Also save to SharedPreferences for later retrieval
        StorageExtensions.saveUserProperty(config.context, key, value)
    }

    /**
     * Without the engine, the screen name is logged straight to analytics.
     */
    fun screenViewed(screenName: String) {
        if (::misanoEngine.isInitialized) {
            misanoEngine.screenViewed(screenName)
            return
        }
        if (::analyticsService.isInitialized) {
            analyticsService.logScreenName(screenName)
        }
    }

    /**
     * Generate an invite link for sharing via AppsFlyer OneLink.
     * @param channel The marketing channel (e.g., "referral", "social")
     * @param campaign Campaign name
     * @param referrerName Name of the referrer
     * @param referrerImageUrl Image URL of the referrer
     * @param referrerCustomerId Customer ID of the referrer
     * @param baseDeepLink Base deep link
     * @param brandDomain Brand domain for custom deep links
     * @param customParams Additional custom parameters
     * @param onSuccess Callback with generated invite URL
     * @param onError Callback with error message
     */
    fun generateInviteLink(
        channel: String? = null,
        campaign: String? = null,
        referrerName: String? = null,
        referrerImageUrl: String? = null,
        referrerCustomerId: String? = null,
        baseDeepLink: String? = null,
        brandDomain: String? = null,
        customParams: Map<String, String>? = null,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Null arguments leave the generator's own defaults in place.
        val linkGenerator =
            com.appsflyer.share.ShareInviteHelper
                .generateInviteUrl(config.context)

        // Set optional parameters
        channel?.let { linkGenerator.setChannel(it) }
        campaign?.let { linkGenerator.setCampaign(it) }
        referrerName?.let { linkGenerator.setReferrerName(it) }
        referrerImageUrl?.let { linkGenerator.setReferrerImageURL(it) }
        referrerCustomerId?.let { linkGenerator.setReferrerCustomerId(it) }
        baseDeepLink?.let { linkGenerator.setBaseDeeplink(it) }
        brandDomain?.let { linkGenerator.setBrandDomain(it) }
        customParams?.let { linkGenerator.addParameters(it) }

        linkGenerator.generateLink(
            config.context,
            object : LinkGenerator.ResponseListener {
                // The analytics event records empty strings for a null channel or campaign.
                // onSuccess is called whether or not analytics is ready.
                override fun onResponse(link: String) {
                    SdkLogger.d(instanceTag, "Invite link generated: $link")
                    if (this@MisanoSDK::analyticsService.isInitialized) {
                        analyticsService.logEvent(
                            "rvn_invite_link_generated",
                            mapOf(
                                "channel" to (channel ?: ""),
                                "campaign" to (campaign ?: ""),
                            ),
                        )
                    }
                    onSuccess(link)
                }

                override fun onResponseError(error: String) {
                    SdkLogger.e(instanceTag, "Invite link generation failed: $error")
                    onError(error)
                }
            },
        )
    }

    /**
     * This assumes analyticsService, misanoEngine and serviceManager are already assigned. Unlike
     * the bridge and initializer, they are used without an isInitialized check.
     */
    fun setUserId(
        userId: String,
        createdAt: Long? = null,
    ) {
        SdkLogger.d(instanceTag, "Setting user ID: $userId with createdAt: $createdAt")
        // Both fields are overwritten, so a null createdAt replaces any earlier value.
        this.userId = userId
        this.createdAt = createdAt

        // Update analytics service
        analyticsService.setUserID(userId, createdAt)

        // Update engine with userId
        misanoEngine.setUserId(userId)

        // Update paywall provider bridge with userId
        if (::paywallProviderBridge.isInitialized) {
            paywallProviderBridge.setUserId(userId)
        }

        // Update SDK initializer
        if (::sdkInitializer.isInitialized) {
            sdkInitializer.updateUserInfo(userId, createdAt)
        }

        // Reinitialize services with new user ID
        serviceManager.reinitializeServicesWithNewUserId(userId)

        SdkLogger.d(instanceTag, "User ID set and services reinitialized: $userId")
    }

    /**
     * Reload the SDK configuration.
     *
     * Example:
     * ```
     * MisanoSDK.reloadConfig()
     * ```
     */
    fun reloadConfig() {
        // Without the engine, the reload is skipped and only rvn_sdk_not_initialized is logged.
        if (!::misanoEngine.isInitialized) {
            if (::analyticsService.isInitialized) {
                analyticsService.logEvent("rvn_sdk_not_initialized", mapOf("timestamp" to System.currentTimeMillis()))
            }
            return
        }
        SdkLogger.d(instanceTag, "Reloading configuration...")
        misanoEngine.reloadConfig()
        SdkLogger.d(instanceTag, "Configuration reload completed")
    }

    /**
     * Logs out the current user from all SDKs and services.
     *
     * External services are logged out through the service manager, the paywall provider
     * is logged out, purchases are refreshed and a logout event is tracked.
     */
    fun logoutUser() {
        // External SDKs are logged out first, then the paywall provider, then purchases are
        // refreshed, so entitlements reflect the logged-out user. The stored userId field is left
        // unchanged.
        SdkLogger.d(instanceTag, "Logging out user...")

        // Perform logout via service manager (handles all external SDKs)
        serviceManager.logoutUser()

        // Logout from paywall
        if (::paywallProviderBridge.isInitialized) {
            paywallProviderBridge.logout()
        }

        // Refresh purchases for the logged-out user
        if (::misanoEngine.isInitialized) {
            misanoEngine.refreshPurchases { updateUserTypesProperty("logout") }
        }

        // Track logout event
        if (::analyticsService.isInitialized) {
            analyticsService.logEvent("rvn_user_logout", mapOf("timestamp" to System.currentTimeMillis()))
        }

        SdkLogger.d(instanceTag, "User logged out")
    }

    /**
     * Cancel the SDK's coroutine scope.
     * Call this when the SDK is no longer needed (e.g., app shutdown).
     */
    internal fun shutdown() {
        // After cancel, sdkScope cannot start new coroutines, and the activity callbacks stop. The
        // companion instance is not cleared here.
        sdkScope.cancel()
        if (::activityManager.isInitialized) activityManager.unregisterActivityCallback()
    }

    // MARK: - Paywall & Purchases API

    fun showPaywall(placementId: String) {
        // The paywall is routed through AdsManager and reports no result to the caller.
        SdkLogger.d(instanceTag, "Showing paywall with placementId: $placementId")
        if (::adsManager.isInitialized) {
            if (::analyticsService.isInitialized) {
                analyticsService.logEvent(
                    "rvn_show_paywall_request",
                    mapOf("placement_id" to placementId),
                )
            }
            adsManager.showPaywall(placementId)
        } else {
            SdkLogger.e(instanceTag, "Cannot show paywall - AdsManager not initialized")
        }
    }

    /**
     * Show the native Misano paywall directly and get a structured result.
     * If the SDK is not initialized the result will be [PaywallResult.Error].
     *
     * @param placementId  Placement slug defined in the Misano dashboard
     * @param onEvent      Event callback (transaction / launch / close)
     * @param onResult     Receives [PaywallResult] once the paywall is dismissed
     */
    fun showPaywall(
        placementId: String,
        onEvent: (com.library.misano.paywall.PaywallEvent, Map<String, Any>?) -> Unit,
        onResult: (PaywallResult) -> Unit,
    ) {
        SdkLogger.d(instanceTag, "Showing paywall (direct) with placementId: $placementId")
        // The caller still gets exactly one result when the SDK is not ready.
        if (!::paywallProviderBridge.isInitialized) {
            SdkLogger.e(instanceTag, "Cannot show paywall - SDK not initialized")
            onResult(PaywallResult.Error("SDK not initialized"))
            return
        }
        if (::analyticsService.isInitialized) {
            analyticsService.logEvent("rvn_show_paywall_request", mapOf("placement_id" to placementId))
        }
        // Keep the bridge's activity reference current.
        if (::activityManager.isInitialized) {
            // A null current activity leaves the bridge's previous activity in place.
            activityManager.getCurrentActivityOrNull()?.let { paywallProviderBridge.setActivity(it) }
        }
        // The event callback and onComplete can both report an outcome, and several terminal
        // events can arrive for one presentation. compareAndSet lets only the first one reach
        // onResult, even across threads.
        val calledBack = AtomicBoolean(false)

        val defaultMetadata: Map<String, Any> = mapOf(
            "paywall_name" to placementId,
            "trigger_type" to "manual",
        )

        /** Fires onResult exactly once, even if the paywall reports both a dismiss event and success/error. */
        fun deliver(r: PaywallResult) {
            if (calledBack.compareAndSet(false, true)) onResult(r)
        }

        paywallProviderBridge.showPaywallDirect(
            placementId = placementId,
            context = defaultMetadata,
            onEvent = { event, data ->
                onEvent(event, data)
                // Map terminal paywall events to a single result
                when (event) {
                    // The plan is passed on only when data holds a String under "plan". Otherwise
                    // it is null.
                    com.library.misano.paywall.PaywallEvent.PURCHASED ->
                        deliver(PaywallResult.Purchased(data?.get("plan") as? String))
                    com.library.misano.paywall.PaywallEvent.RESTORED ->
                        deliver(PaywallResult.Restored(data?.get("plan") as? String))
                    com.library.misano.paywall.PaywallEvent.CANCELLED ->
                        deliver(PaywallResult.Cancelled)
                    com.library.misano.paywall.PaywallEvent.PURCHASE_ERROR,
                    com.library.misano.paywall.PaywallEvent.RESTORE_ERROR -> {
                        // Falls back to a generic message when data has no "error" entry.
                        val msg = data?.get("error")?.toString() ?: "Paywall error"
                        deliver(PaywallResult.Error(msg))
                    }
                    // A dismissal maps to Cancelled. If PURCHASED or RESTORED was delivered first,
                    // this later close is ignored by deliver.
                    com.library.misano.paywall.PaywallEvent.PRESENTATION_CLOSED ->
                        deliver(PaywallResult.Cancelled)
                    else -> {}
                }
            },
            completion = { result ->
                result
                    .onSuccess {
                        // Success here only means the paywall was shown. No result is delivered at
                        // this point, so onResult fires only once a terminal event or a failure
                        // arrives.
                        if (::analyticsService.isInitialized) {
                            analyticsService.logEvent(
                                "rvn_show_paywall_succeeded",
                                mapOf("placement_id" to placementId),
                            )
                        }
                    }.onFailure { error ->
                        val msg = error.message ?: "Failed to show paywall"
                        if (::analyticsService.isInitialized) {
                            analyticsService.logEvent(
                                "rvn_show_paywall_failed",
                                mapOf("placement_id" to placementId, "error" to msg),
                            )
                        }
                        deliver(PaywallResult.Error(msg))
                    }
            },
        )
    }

    /**
     * Restore previous purchases through [PaywallProviderBridge].
     */
    fun restorePurchases(onResult: (RestoreResult) -> Unit) {
        SdkLogger.d(instanceTag, "Restoring purchases...")
        if (!::paywallProviderBridge.isInitialized) {
            SdkLogger.e(instanceTag, "Cannot restore purchases - SDK not initialized")
            onResult(RestoreResult.Error("SDK not initialized"))
            return
        }
        paywallProviderBridge.restorePurchases { result ->
            result
                .onSuccess { products ->
                    if (::misanoEngine.isInitialized) {
                        // onResult below is called right away, without waiting for this refresh to
                        // finish.
                        misanoEngine.refreshPurchases { updateUserTypesProperty("restore") }
                    }
                    onResult(RestoreResult.Success(products))
                }.onFailure { error ->
                    val errorMessage = error.message ?: "Restore failed"
                    onResult(RestoreResult.Error(errorMessage))
                }
        }
    }

    /**
     * Get all products available for purchase.
     */
    fun getProducts(completion: (Result<List<PaywallProduct>>) -> Unit) {
        // This goes through paywallProvider, which is NullPaywallProvider when none was
        // configured, not through the bridge. analyticsService is used without a check. completion
        // always receives the provider's original result.
        paywallProvider.getProducts { result ->
            result
                .onSuccess { products ->
                    analyticsService.logEvent(
                        "rvn_offerings_request_succeeded",
                        mapOf("product_ids" to products.joinToString(",") { it.id }),
                    )
                }.onFailure { error ->
                    analyticsService.logEvent(
                        "rvn_offerings_request_failed",
                        mapOf("error" to (error.message ?: "Unknown error")),
                    )
                }
            completion(result)
        }
    }

    /**
     * Get current purchased products and entitlements.
     */
    fun getPurchases(completion: (Result<List<PurchasedProduct>>) -> Unit) {
        paywallProvider.getPurchases { result ->
            result
                .onSuccess { products ->
                    val appUserId = paywallProvider.getAppUserId()
                    // Without an app user ID, the event is logged with no parameters.
                    val params = appUserId?.let { mapOf("app_user_id" to it) } ?: emptyMap()
                    analyticsService.logEvent("rvn_customer_info_request_succeeded", params)
                    // Use non-Consumable product IDs as the entitlement set
                    if (::misanoEngine.isInitialized) {
                        // Consumables are not entitlements. For example, [Subscription "pro",
                        // Consumable "coins"] yields {"pro"}.
                        val entitlements = products.filterNot { it is PurchasedProduct.Consumable }.map { it.productId }.toSet()
                        misanoEngine.applyPurchasedProductIds(entitlements)
                        updateUserTypesProperty("get-purchases")
                    }
                }.onFailure { error ->
                    analyticsService.logEvent(
                        "rvn_customer_info_request_failed",
                        mapOf("error" to (error.message ?: "Unknown error")),
                    )
                }
            completion(result)
        }
    }

    /**
     * Purchase a specific product.
     */
    fun purchase(
        product: PaywallProduct,
        completion: (Result<PaywallPurchaseResult>) -> Unit,
    ) {
        // Success logs the identifier from the purchase result. Failure logs the ID of the product
        // that was requested.
        paywallProvider.purchase(product) { result ->
            result
                .onSuccess { purchaseResult ->
                    analyticsService.logEvent(
                        "rvn_purchase_request_succeeded",
                        mapOf("product_id" to purchaseResult.productIdentifier),
                    )
                }.onFailure { error ->
                    analyticsService.logEvent(
                        "rvn_purchase_request_failed",
                        mapOf(
                            "product_id" to product.id,
                            "error" to (error.message ?: "Unknown error"),
                        ),
                    )
                }
            completion(result)
        }
    }

    // ==================== Companion Object ====================

    companion object {
        // Public Log Tag
        const val TAG = "MISANO"

        /**
         * Holds the SDK used by every companion member. It is null until set_instance is called.
         */
        private var _instance: MisanoSDK? = null

        internal fun get_instance(): MisanoSDK? = _instance

        internal fun set_instance(sdk: MisanoSDK?) {
            _instance = sdk
        }

        // ==================== Internal Helper ====================

        private val instance: MisanoSDK
            get() = get_instance() ?: throw IllegalStateException("SDK not initialized")

        // ==================== Public API ====================

        /**
         * Call this when the user logs in with your application's own authentication system.
         *
         * Updates the SDK and its services with the new user ID.
         *
         * Example usage:
         * ```kotlin
         * // After user logs in with Firebase, Google, or any auth provider
         * MisanoSDK.setUserId(firebaseUser.uid)
         * ```
         *
         * @param userId The user's unique identifier from your authentication system
         * @param createdAt Optional timestamp of when the user was created
         */
        fun setUserId(
            userId: String,
            createdAt: Long? = null,
        ) {
            instance.setUserId(userId, createdAt)
        }

        /**
         * Track push notification open for analytics
         * This is different from handleAppLaunch as it specifically tracks push notification opens
         */
        fun trackPushNotificationOpen() {
            saveAppOpen(instance.config.context, AppOpenSource.PUSH)
        }

        /**
         * Set the app open source event
         * This determines where the current session originated from
         */
        fun setAppOpenSource(appOpen: AppOpenSource) {
            saveAppOpen(instance.config.context, appOpen)
        }

        /**
         * Convenience method to handle app launch source
         * Automatically determines the source based on the presence of push notification or deep link
         */
        fun handleAppLaunch(
            hasPushNotification: Boolean = false,
            hasDeepLink: Boolean = false,
        ) {
            val source =
                when {
                    // A push notification wins when both flags are set.
                    hasPushNotification -> AppOpenSource.PUSH
                    hasDeepLink -> AppOpenSource.DEEPLINK
                    else -> AppOpenSource.DEFAULT
                }
            saveAppOpen(instance.config.context, source)
            SdkLogger.d(TAG, "App launch handled with source: ${source.sourceName}")
        }

        /**
         * Set experiment data
         * This replaces the current experiment with the new data
         * @param expId The experiment ID
         * @param variant The experiment variant
         */
        fun setExperimentData(
            expId: String,
            variant: String,
        ) {
            // The instance getter is inside the try, so a missing SDK instance is also caught and
            // logged as a parse failure rather than thrown to the caller.
            try {
                val experiment = Experiment(id = expId, variant = variant)
                saveExperiment(instance.config.context, experiment)

                SdkLogger.i(TAG, "Experiment data set: $expId (variant: ${experiment.variant})")
            } catch (e: Exception) {
                SdkLogger.e(TAG, "Failed to parse experiment data: ${e.message}", e)
            }
        }

        /**
         * Set experiment data from a JSON string response
         * This replaces the current experiment with the new data
         * @param experimentJson The JSON string containing experiment data
         */
        fun setExperimentFromJson(experimentJson: String) {
            try {
                // Malformed JSON throws JSONException, which the catch below logs. Nothing
                // propagates to the caller.
                val json = JSONObject(experimentJson)
                val experiment = ExperimentIdMapper.map(json)
                saveExperiment(instance.config.context, experiment)

                SdkLogger.i(TAG, "Experiment set from JSON: ${experiment.id} (variant: ${experiment.variant})")
            } catch (e: Exception) {
                SdkLogger.e(TAG, "Failed to parse experiment JSON: ${e.message}", e)
            }
        }

        /**
         * Get the current experiment data
         * @return The stored experiment
         */
        fun getCurrentExperiment(): Experiment? = getExperiment(instance.config.context)

        /**
         * Clear current experiment data
         */
        fun clearExperiment() {
            clearExperiment(instance.config.context)
        }

        /**
         * Set the default experiment ("no_exp")
         */
        fun setDefaultExperiment() {
            // "no_exp" with an empty variant marks the default experiment.
            val experiment = Experiment(id = "no_exp", variant = "")
            saveExperiment(instance.config.context, experiment)
        }

        /**
         * Force a new session (increments session number)
         */
        fun forceNewSession() {
            val lastSession = readLastSession(instance.config.context)
            // The first forced session is numbered 0 when none is stored. Otherwise the number is
            // last + 1, e.g. 4 becomes 5.
            val nextSessionNumber = lastSession?.number?.plus(1) ?: 0

            val newSession =
                SessionState(
                    timestampMillis = System.currentTimeMillis(),
                    number = nextSessionNumber,
                )
            setSession(instance.config.context, newSession)

            SdkLogger.d(TAG, "Forced new session: number $nextSessionNumber")
        }

        /**
         * Log SDK initialization complete
         */
        fun logSdkInitComplete() {
            instance.trackEvent("rvn_sdk_stop_init", mapOf("timestamp" to System.currentTimeMillis()))
        }

        // ==================== Context Access ====================

        /**
         * Get the context the SDK was configured with
         */
        fun getContext(): Context = instance.config.context

        /**
         * Reload the SDK configuration.
         *
         * Example:
         * ```
         * MisanoSDK.reloadConfig()
         * ```
         */
        fun reloadConfig() {
            instance.reloadConfig()
        }

        // ==================== Callback Properties ====================

        // Paywall Events
        var onPaywallEvent: ((PaywallEvent) -> Unit)?
            get() = instance.onPaywallEvent
            set(value) {
                // The engine callback reads this field each time an event fires, so assigning it
                // after initialization still takes effect.
                instance.onPaywallEvent = value
            }

        // Purchase Events
        var onPurchaseCompletion: ((ProductPurchase) -> Unit)?
            get() = instance.misanoEngine.onPurchaseCompletion
            set(value) {
                // Both getter and setter delegate to the engine and throw while no instance is
                // set.
                instance.misanoEngine.onPurchaseCompletion = value
            }

        // Link Opened
        var onLinkOpenedHandler: ((String) -> Unit)?
            get() = instance.misanoEngine.onLinkOpenedHandler
            set(value) {
                instance.misanoEngine.onLinkOpenedHandler = value
            }

        // ==================== Public API (Internal Wrappers) ====================

        fun trackEvent(
            name: String,
            parameters: Map<String, Any> = emptyMap(),
        ) {
            instance.trackEvent(name, parameters)
        }

        fun setAnalyticsUserID(
            uid: String,
            createdAt: Long? = null,
        ) {
            instance.setAnalyticsUserID(uid, createdAt)
        }

        fun setAnalyticsUserProperty(
            key: String,
            value: Any,
        ) {
            instance.setAnalyticsUserProperty(key, value)
        }

        fun screenViewed(screenName: String) {
            instance.screenViewed(screenName)
        }

        fun generateInviteLink(
            channel: String? = null,
            campaign: String? = null,
            referrerName: String? = null,
            referrerImageUrl: String? = null,
            referrerCustomerId: String? = null,
            baseDeepLink: String? = null,
            brandDomain: String? = null,
            customParams: Map<String, String>? = null,
            onSuccess: (String) -> Unit,
            onError: (String) -> Unit,
        ) {
            instance.generateInviteLink(
                channel = channel,
                campaign = campaign,
                referrerName = referrerName,
                referrerImageUrl = referrerImageUrl,
                referrerCustomerId = referrerCustomerId,
                baseDeepLink = baseDeepLink,
                brandDomain = brandDomain,
                customParams = customParams,
                onSuccess = onSuccess,
                onError = onError,
            )
        }

        fun showPaywall(placementId: String) {
            instance.showPaywall(placementId)
        }

        fun showPaywall(
            placementId: String,
            onEvent: (com.library.misano.paywall.PaywallEvent, Map<String, Any>?) -> Unit,
            onResult: (PaywallResult) -> Unit,
        ) {
            instance.showPaywall(placementId, onEvent, onResult)
        }

        fun getProducts(completion: (Result<List<PaywallProduct>>) -> Unit) {
            instance.getProducts(completion)
        }

        fun getPurchases(completion: (Result<List<PurchasedProduct>>) -> Unit) {
            instance.getPurchases(completion)
        }

        fun purchase(
            product: PaywallProduct,
            completion: (Result<PaywallPurchaseResult>) -> Unit,
        ) {
            instance.purchase(product, completion)
        }

        fun logoutUser() {
            instance.logoutUser()
        }

        fun restorePurchases(onResult: (RestoreResult) -> Unit) {
            instance.restorePurchases(onResult)
        }

        // ==================== Builder Access ====================

        /**
         * Create a new SDK builder for initialization
         */
        fun Builder(): MisanoSDKBuilder = MisanoSDKBuilder()

        // ==================== Logging Control ====================

        /**
         * Enable or disable verbose logging for the SDK.
         */
        fun setLoggingEnabled(enabled: Boolean) {
            // Logging is global and works before any instance exists. Constructing the SDK
            // overwrites it with the configured values.
            SdkLogger.setLoggingEnabled(enabled)
        }

        /**
         * Set the log level for the SDK.
         * @param level Minimum level to log
         */
        fun setLogLevel(level: SdkLogger.LogLevel) {
            SdkLogger.setLogLevel(level)
        }

        // ── AppsFlyer static accessors ─────────────────────────

        /**
         * Called when AppsFlyer resolves conversion data.
         * Receives the raw callback data as a Map.
         */
        var onConversionDataSuccess: ((Map<String, Any>) -> Unit)?
            get() = AppsFlyerService.onConversionDataSuccess
            set(value) {
                // This is stored on AppsFlyerService, not on the instance, so it can be set before
                // the SDK is built.
                AppsFlyerService.onConversionDataSuccess = value
            }

        /**
         * Called when AppsFlyer resolves a deep link (UDL).
         */
        var didResolveDeepLink: ((com.appsflyer.deeplink.DeepLinkResult) -> Unit)?
            get() = AppsFlyerService.didResolveDeepLink
            set(value) {
                AppsFlyerService.didResolveDeepLink = value
            }

    }
}
