/*
 * Builds the SDK's components in a fixed order and returns them as one bundle. initialize first
 * creates the config and session managers. It then builds a layered analytics service: the
 * backends are combined into one composite, which is wrapped by a user-property persister and then
 * by a version decorator. After that come the paywall bridge, ads manager, engine and score
 * manager, each receiving the ones built before it. Once config reports loaded, the engine starts
 * on Main and a score update runs on IO. A job delayed by two seconds fetches install attribution
 * once, reading userId and createdAt as they stand at that moment.
 */
package com.library.misano.initialization

import android.content.Context
import com.appsflyer.AFLogger
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.library.misano.ads.Admob
import com.library.misano.ads.AdsManager
import com.library.misano.ads.AppLovin
import com.library.misano.ads.IronSourceAdProvider
import com.library.misano.analytics.AnalyticsComposite
import com.library.misano.analytics.AnalyticsService
import com.library.misano.analytics.AppsFlyerService
import com.library.misano.analytics.FirebaseAnalyticsService
import com.library.misano.analytics.MetaAnalytics
import com.library.misano.analytics.MixpanelAnalyticsService
import com.library.misano.analytics.PaywallAnalyticsLogger
import com.library.misano.analytics.PaywallEventEmitter
import com.library.misano.analytics.RudderstackAnalyticsService
import com.library.misano.analytics.RvnVersionDecoratingAnalytics
import com.library.misano.analytics.UserPropertiesPersistingAnalytics
import com.library.misano.config.ConfigManager
import com.library.misano.config.FirebaseConfigProvider
import com.library.misano.engine.MisanoEngine
import com.library.misano.paywall.NullPaywallProvider
import com.library.misano.paywall.internal.PaywallProviderBridge
import com.library.misano.score.ScoreManager
import com.library.misano.storage.SessionManager
import com.library.misano.utils.SdkLogger
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.misano.core.spiderweb.SpiderWebManager
import com.rudderstack.android.integrations.appsflyer.AppsFlyerIntegrationFactory
import com.rudderstack.android.sdk.core.RudderClient
import com.rudderstack.android.sdk.core.RudderConfig
import com.rudderstack.android.sdk.core.RudderOption
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Handles SDK initialization orchestration
 */
class MisanoSDKInitializer(
    private val context: Context,
    private val rudderKey: String,
    private val appsflyerKey: String,
    private val dataPlaneUrl: String,
    private val paywallProvider: com.library.misano.paywall.PaywallProvider?,
    internal var userId: String,
    internal var createdAt: Long?,
    private val isMetaAnalyticsEnabled: Boolean,
    private val admobConfiguration: AdmobConfiguration,
    private val ironSourceConfiguration: IronSourceConfiguration?,
    private val appLovinConfiguration: AppLovinConfiguration?,
    private val mixpanelConfiguration: MixpanelConfiguration? = null,
    private val scoreApiToken: String,
    private val isLoggingEnabled: Boolean = false,
    private val oneLinkTemplateId: String? = null
) {
    private val TAG = "MisanoSDKInitializer"

    // Components
    lateinit var configManager: ConfigManager
    /**
     * Like the other lateinit components, this is set only by initialize. Reading it before then
     * throws UninitializedPropertyAccessException.
     */
    lateinit var sessionManager: SessionManager
    lateinit var analytics: AnalyticsService
    lateinit var adsManager: AdsManager
    lateinit var misanoEngine: MisanoEngine
    lateinit var scoreManager: ScoreManager
    internal lateinit var paywallProviderBridge: PaywallProviderBridge
    private lateinit var paywallAnalyticsLogger: PaywallAnalyticsLogger
    /**
     * Assigned inside createAnalyticsService during step 3. ScoreRepository and the attribution
     * repository are both built later, so they receive the created client rather than null.
     */
    private var rudderClient: RudderClient? = null

    // Attribution state tracking
    private var attributionFetched: Boolean = false
    /**
     * Holds the delayed attribution coroutine started at the end of initialize.
     */
    private var attributionTimeoutJob: Job? = null

    /**
     * Each numbered step depends on the ones above it: the bridge needs analytics, AdsManager
     * needs the bridge, and the engine needs AdsManager. Moving a step earlier would read an unset
     * lateinit field. The returned bundle holds the same instances stored in the fields, plus this
     * initializer.
     */
    fun initialize(): MisanoSDKComponents {
        SdkLogger.d(TAG, "Starting MisanoSDK initialization...")

        // 1. Initialize ConfigManager
        configManager = ConfigManager(FirebaseConfigProvider(context))

        // 2. Initialize SessionManager
        sessionManager = SessionManager(context)
        sessionManager.setConfigManager(configManager)

        // 3. Initialize Analytics
        analytics = createAnalyticsService()
        // ConfigManager and SessionManager are built before analytics exists, so analytics is
        // injected into both through setters instead of their constructors.
        configManager.setAnalytics(analytics)
        sessionManager.setAnalytics(analytics)

        // 4. Initialize Paywall Provider Bridge.
        // Provider events are forwarded to the engine once it has been created.
        val paywallEventEmitter = PaywallEventEmitter()
        // The same emitter instance is handed to the bridge below. trackedOffers is read from the
        // config manager once, here.
        paywallAnalyticsLogger = PaywallAnalyticsLogger(analytics, configManager.trackedOffers, paywallEventEmitter)

        // With no provider given, NullPaywallProvider is used, so the bridge always has a non-null
        // delegate.
        val resolvedPaywallProvider = paywallProvider ?: NullPaywallProvider()
        // The callback reads misanoEngine when an event arrives, not when the bridge is built.
        // Events before step 6 assigns the engine fail the isInitialized check and are dropped,
        // not queued.
        paywallProviderBridge = PaywallProviderBridge(
            delegate = resolvedPaywallProvider,
            context = context,
            analytics = analytics,
            eventEmitter = paywallEventEmitter,
            onProviderEvent = { event, data ->
                if (::misanoEngine.isInitialized) {
                    misanoEngine.handleProviderPaywallEvent(event, data)
                }
            }
        )

        // Configure the selected provider at SDK init.
        SdkLogger.d(TAG, "Configuring paywall provider: ${resolvedPaywallProvider.javaClass.simpleName}")
        // configure runs synchronously inside initialize, before AdsManager receives the bridge.
        resolvedPaywallProvider.configure()

        // 5. Initialize AdsManager with paywall provider and analytics
        adsManager = AdsManager(
            configManager = configManager,
            admobProvider = Admob(context),
            ironSourceProvider = IronSourceAdProvider(context),
            appLovinProvider = AppLovin(context),
            paywallAds = paywallProviderBridge,
            analyticsService = analytics,
            getActivity = { null }
        )

        // 6. Initialize Engine
        val spiderWebManager = SpiderWebManager { message ->
            SdkLogger.d("SpiderWebCore", message)
        }

        // The engine reaches the paywall only through the bridge, via preloadOffers and
        // loadPurchasedProductIds. It reads and writes user properties and tracked offer state in
        // storage through the lambdas given here. Each lambda runs when the engine calls it, not
        // during construction.
        misanoEngine = MisanoEngine(
            configManager = configManager,
            spiderWebManager = spiderWebManager,
            adsManager = adsManager,
            analytics = analytics,
            onPaywallEvent = { event ->
                // Handle misano engine paywall events if needed
                SdkLogger.d(TAG, "Paywall event received: ${event.name}")
            },
            preloadOffers = { placementIds ->
                SdkLogger.d(TAG, "Preloading ${placementIds.size} paywall placements")
                paywallProviderBridge.preloadOffers(placementIds)
            },
            loadPurchasedProductIds = { callback ->
                SdkLogger.d(TAG, "Loading purchased product IDs via paywall provider")
                paywallProviderBridge.loadPurchasedProductIds(callback)
            },
            getUserProperties = {
                // Get current user properties from storage
                com.library.misano.storage.StorageExtensions.getUserProperties(context)
            },
            getTrackedOffersState = {
                // Get tracked offer states from storage
                com.library.misano.storage.TrackedOfferStorage.retrieveTrackedOfferStates(context)
            },
            saveTrackedOffersState = { states ->
                // Save updated tracked offer states
                com.library.misano.storage.TrackedOfferStorage.saveTrackedOfferStates(context, states)
            }
        )

        // 7. Initialize ScoreManager
        val scoreRepository = com.library.misano.score.ScoreRepository(
            scoreApiToken,
            context = context,
            sessionManager = sessionManager,
            rudderClient = rudderClient,
            userIdProvider = { if (userId.isNotEmpty()) userId else null },
            enableLogging = isLoggingEnabled
        )

        // The scoreRepository above gets userId through a lambda that is evaluated on each call,
        // so a later updateUserInfo is seen. An empty userId is passed to it as null.
        scoreManager = ScoreManager(
            context = context,
            scoreRepository = scoreRepository,
            configManager = configManager,
            analytics = analytics,
            apiToken = scoreApiToken
        )

        // Assigned after construction because the engine is built before the score manager. The
        // engine's start is launched from observeConfigLoaded, which runs after this line.
        misanoEngine.scoreManager = scoreManager

        // 8. Setup observers
        observeConfigLoaded()

        // 9. Schedule attribution request with a 2-second delay.
        // When the delay ends, attribution is fetched with the userId if one has been set by then,
        // otherwise without it.
        SdkLogger.d(TAG, "Scheduling attribution request with 2-second delay...")
        // Scheduled last, so the two-second wait overlaps the rest of startup and gives callers
        // time to call updateUserInfo.
        scheduleAttributionTimeout()

        // initializer = this lets the holder of the bundle reach updateUserInfo.
        return MisanoSDKComponents(
            configManager = configManager,
            sessionManager = sessionManager,
            analytics = analytics,
            adsManager = adsManager,
            misanoEngine = misanoEngine,
            scoreManager = scoreManager,
            paywallProviderBridge = paywallProviderBridge,
            initializer = this
        )
    }

    /**
     * Starts two independent coroutines, each suspended until configLoaded emits true. first { it
     * } skips false values and stops collecting after the first true, so each action runs at most
     * once. If config never loads, neither action runs. These scopes are not tied to any
     * lifecycle.
     */
    private fun observeConfigLoaded() {
        // Start misanoEngine.start() after config loads — fire-once, on Main
        CoroutineScope(Dispatchers.Main).launch {
            configManager.configLoaded.first { it }
            misanoEngine.start()
        }
        // Score update after config loads runs off Main
        CoroutineScope(Dispatchers.IO).launch {
            configManager.configLoaded.first { it }
            scoreManager.requestScoreUpdate()
        }
    }

    /**
     * Schedules the attribution request after a 2-second delay.
     * The request uses the userId if one has been set by then, otherwise it is sent without it.
     */
    private fun scheduleAttributionTimeout() {
        // delay is cancellable. Cancelling this job during the two seconds lands in the
        // CancellationException branch, and no fetch happens.
        attributionTimeoutJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                SdkLogger.d(TAG, "Waiting 2 seconds before attribution request...")

                // Wait 2 seconds (measured from SDK init)
                delay(2000)

                // If attribution hasn't been fetched yet, fetch it now
                if (!attributionFetched) {
                    // userId is read when the delay ends, not when the job was scheduled, so a
                    // value set by updateUserInfo within the two seconds is the one used.
                    val userIdStatus = if (userId.isEmpty()) "without userId" else "with userId"
                    SdkLogger.d(TAG, "2-second timeout reached, fetching attribution $userIdStatus")
                    fetchAttributionInternal()
                } else {
                    SdkLogger.d(TAG, "Attribution already fetched, skipping")
                }
            } catch (e: CancellationException) {
                // Cancellation is swallowed here, so the coroutine ends quietly instead of
                // rethrowing.
                SdkLogger.d(TAG, "Attribution timeout cancelled")
                // Don't propagate cancellation
            } catch (e: Exception) {
                // Any other failure is only logged. Attribution is not retried from here.
                SdkLogger.e(TAG, "Error in attribution timeout: ${e.message}", e)
            }
        }
    }

    /**
     * Fetches and stores install attribution data.
     * Uses local flag to prevent duplicate requests.
     */
    private fun fetchAttributionInternal() {
        // The flag is checked and set before any network work, and nothing shown resets it. A
        // second call therefore returns at once, and attribution is attempted at most once per
        // initializer, even when the request fails.
        if (attributionFetched) {
            SdkLogger.d(TAG, "Attribution already fetched, skipping duplicate request")
            return
        }
        attributionFetched = true

        try {
            SdkLogger.d(TAG, "Fetching attribution (userId: ${if (userId.isEmpty()) "empty" else "provided"})...")

            // The request runs in its own IO coroutine. The surrounding try covers only the
            // launch, not the work inside the coroutine.
            CoroutineScope(Dispatchers.IO).launch {
                val apiService = com.library.revenew.network.NetworkClient.createApiService(
                    com.library.misano.attribution.AttributionApiService::class.java
                )
                val repository = com.library.misano.attribution.AttributionRepository(
                    apiService = apiService,
                    context = context,
                    rudderClient = rudderClient
                )

                // An empty userId is sent as null
                val userIdParam = if (userId.isEmpty()) null else userId
                // Both values are read inside the coroutine, so they reflect every updateUserInfo
                // call made before this point.
                val createdAtParam = createdAt

                // The call returns a NetworkResult, and the when below handles each of its three
                // shapes.
                val result = repository.fetchAndStoreAttribution(analytics, userIdParam, createdAtParam)

            when (result) {
                is com.library.revenew.network.NetworkResult.Success -> {
                    SdkLogger.i(TAG, "Attribution fetched and processed successfully")
                    val response = result.data
                    // The success event needs both UTM fields. A response missing either one is
                    // still stored by the repository, but no rvn_attribution_success is logged.
                    if (response.utmCampaignId != null && response.utmSource != null) {
                        analytics.logEvent(
                            "rvn_attribution_success",
                            mapOf(
                                "campaign_id" to response.utmCampaignId,
                                "source" to response.utmSource
                            )
                        )
                    }
                }
                is com.library.revenew.network.NetworkResult.Error -> {
                    // For example, code 500 with message "Server Error" produces the error value
                    // "HTTP 500: Server Error".
                    SdkLogger.w(TAG, "Attribution fetch failed: HTTP ${result.code} - ${result.message}")
                    analytics.logEvent(
                        "rvn_attribution_failure",
                        mapOf("error" to "HTTP ${result.code}: ${result.message}")
                    )
                }
                is com.library.revenew.network.NetworkResult.Exception -> {
                    SdkLogger.e(TAG, "Attribution fetch exception: ${result.throwable.message}", result.throwable)
                    // A throwable whose message is null is logged with the error value "Unknown
                    // error".
                    analytics.logEvent(
                        "rvn_attribution_failure",
                        mapOf("error" to (result.throwable.message ?: "Unknown error"))
                    )
                }
            }
            }
        } catch (e: Exception) {
            // Reached only if setting up the coroutine itself throws.
            SdkLogger.e(TAG, "Failed to fetch attribution: ${e.message}", e)
        }
    }

    /**
     * Update user info (userId and createdAt).
     * Updates internal state so attribution can be fetched with correct user info.
     * Does NOT re-trigger attribution — that's handled by the timeout.
     */
    internal fun updateUserInfo(newUserId: String, newCreatedAt: Long?) {
        // The log records only whether a userId is present, never its value.
        SdkLogger.d(TAG, "Updating user info - userId: ${if (newUserId.isEmpty()) "empty" else "provided"}")
        // Only stores the values. They are read later by the timeout job, the attribution
        // coroutine and the score repository's userId lambda.
        userId = newUserId
        createdAt = newCreatedAt
    }

    /**
     * Builds the analytics chain from the inside out: backends go into AnalyticsComposite, which
     * is wrapped by UserPropertiesPersistingAnalytics, which is wrapped by
     * RvnVersionDecoratingAnalytics. The outermost wrapper is returned and given to
     * AppsFlyerService and the session manager. The startup events at the end of this method are
     * logged through it, so they pass through every layer. This method also assigns
     * this.rudderClient.
     */
    private fun createAnalyticsService(): AnalyticsService {
        SdkLogger.d(TAG, "Creating analytics service...")

        val analyticsServices = mutableListOf<AnalyticsService>()

        // 1. AppsFlyer — initialized before Rudderstack creates its AppsFlyer integration.
        AppsFlyerLib.getInstance().init(appsflyerKey, null, context)
        // The DEBUG log level is set regardless of isLoggingEnabled.
        AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.DEBUG)

        // Set OneLink template for deep link invitations if configured
        if (!oneLinkTemplateId.isNullOrEmpty()) {
            AppsFlyerLib.getInstance().setAppInviteOneLink(oneLinkTemplateId)
            SdkLogger.d(TAG, "AppsFlyer OneLink template set: $oneLinkTemplateId")
        }

        AppsFlyerLib.getInstance().start(context)
        // Only the first eight characters of the key are logged. A key shorter than eight
        // characters is logged in full.
        SdkLogger.d(TAG, "AppsFlyer initialized with key: ${appsflyerKey.take(8)}...")

        // 2. Rudderstack — uses the AppsFlyer integration factory.
        SdkLogger.d(TAG, "Initializing Rudderstack with key: ${rudderKey.take(8)}...")
        // The AppsFlyer factory makes Rudderstack forward to its AppsFlyer integration, which is
        // why AppsFlyer is initialized above first. The session timeout of 1,800,000 ms equals 30
        // minutes of inactivity. Rudderstack logging is NONE regardless of isLoggingEnabled.
        val rudderClient = RudderClient.getInstance(
            context,
            rudderKey,
            RudderConfig.Builder()
                .withFactory(AppsFlyerIntegrationFactory.FACTORY)
                .withDataPlaneUrl(dataPlaneUrl)
                .withLogLevel(com.rudderstack.android.sdk.core.RudderLogger.RudderLogLevel.NONE)
                .withTrackLifecycleEvents(true)
                .withNewLifecycleEvents(false)
                .withTrackDeepLinks(true)
                .withAutoSessionTracking(true)
                .withSessionTimeoutMillis(1800000L)
                .withRecordScreenViews(true)
                .withGzip(true)
                .withCollectDeviceId(true)
                .withAutoCollectAdvertId(true)
                .build()
        )
        // Copied into the field so later steps share this client. Inside this method, the local
        // val shadows the field.
        this.rudderClient = rudderClient
        // This callback runs whenever the integration reports ready and only logs the AppsFlyer
        // UID.
        rudderClient.onIntegrationReady("AppsFlyer") {
            val afUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
            SdkLogger.i(TAG, "AppsFlyer integration ready, ID: $afUID")
        }

        // Kept in a local variable so setupExternalIds can set IDs on this service directly rather
        // than through the composite.
        val rudderstackService = RudderstackAnalyticsService(rudderClient)
        analyticsServices.add(rudderstackService)
        SdkLogger.d(TAG, "Rudderstack Analytics service added")

        // 3. Firebase Analytics
        analyticsServices.add(FirebaseAnalyticsService(context))
        SdkLogger.d(TAG, "Firebase Analytics service added")

        // 4. Meta Analytics (optional)
        if (isMetaAnalyticsEnabled) {
            try {
                // If the constructor throws an Exception, Meta is left out and the other services
                // continue. Errors that are not Exceptions are not caught here, unlike in the
                // Mixpanel block.
                analyticsServices.add(MetaAnalytics(context))
                SdkLogger.d(TAG, "Meta Analytics service added")
            } catch (e: Exception) {
                SdkLogger.w(TAG, "Facebook SDK not available, skipping Meta Analytics: ${e.message}")
            }
        }

        // 5. Mixpanel Analytics (optional)
        mixpanelConfiguration?.let { config ->
            try {
                val mixpanelInstance = MixpanelAPI.getInstance(
                    context,
                    config.token,
                    false
                )

                // This flag only produces the log line. It is not passed to Mixpanel here.
                if (config.isLoggingEnabled) {
                    SdkLogger.d(TAG, "Mixpanel logging enabled")
                }

                analyticsServices.add(MixpanelAnalyticsService(mixpanelInstance))
                SdkLogger.d(TAG, "Mixpanel Analytics service added")
            } catch (e: Throwable) {
                // Catch Throwable to also handle linkage errors from an incompatible Mixpanel SDK
                SdkLogger.w(TAG, "Failed to initialize Mixpanel: ${e.message}")
            }
        }

        // The service count varies: with Meta and Mixpanel both enabled and built, the composite
        // holds 4 services; with neither, it holds 2 (Rudderstack and Firebase).
        val composite = AnalyticsComposite(analyticsServices)
        SdkLogger.d(TAG, "Analytics composite created with ${analyticsServices.size} services")

        // 6. User-properties persister — mirrors user properties so SpiderWeb
        //    trigger conditions can resolve them.
        val userPropertiesPersisting = UserPropertiesPersistingAnalytics(
            context,
            composite
        )
        SdkLogger.d(TAG, "User properties mirroring enabled for Spider Web triggers")

        // 7. Version decorator — adds SDK and app version info to events.
        val versionDecoratedAnalytics = RvnVersionDecoratingAnalytics(
            userPropertiesPersisting,
            "3.3.0",
            try {
                // A null versionName or a failed lookup passes an empty string as the app version.
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            } catch (_: Exception) { "" }
        )
        SdkLogger.d(TAG, "Analytics decorated with Misano version: 3.3.0")

        // 8. Set up Rudderstack external IDs (updated once the GA4 ID is available)
        setupExternalIds(rudderstackService, versionDecoratedAnalytics)

        // Session and analytics params providers
        versionDecoratedAnalytics.sessionProvider = { sessionManager.getSession() }
        // The lambda runs each time the decorator asks for params, so it rereads remote config
        // every time. A non-empty rvn_experiment_id is parsed as JSON and mapped. When that value
        // is empty or the parse throws, the stored experiment is used instead.
        versionDecoratedAnalytics.analyticsParamsProvider = {
            val appOpen = com.library.misano.storage.StorageExtensions.getAppOpen(context)
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            val experimentJson = remoteConfig.getString("rvn_experiment_id")
            val experiment = if (experimentJson.isNotEmpty()) {
                try {
                    com.library.misano.analytics.ExperimentIdMapper.map(org.json.JSONObject(experimentJson))
                } catch (e: Exception) {
                    SdkLogger.e(TAG, "Failed to parse experiment: ${e.message}", e)
                    com.library.misano.storage.StorageExtensions.getExperiment(context)
                }
            } else {
                com.library.misano.storage.StorageExtensions.getExperiment(context)
            }

            if (experiment != null) {
                // An experiment without an id reports "no_exp". A missing app-open record reports
                // the source "default".
                com.library.misano.analytics.MisanoAnalyticsParams(
                    variantId = experiment.variant,
                    experimentId = experiment.id ?: "no_exp",
                    source = appOpen?.sourceName ?: "default"
                )
            } else {
                // With no experiment at all, the variant is empty and the experiment id is
                // "no_exp".
                com.library.misano.analytics.MisanoAnalyticsParams(
                    variantId = "",
                    experimentId = "no_exp",
                    source = appOpen?.sourceName ?: "default"
                )
            }
        }

        // 9. AppsFlyer service — receives deep link and conversion callbacks
        val appsFlyerService = AppsFlyerService(context, versionDecoratedAnalytics)
        // One object serves as both the deep-link subscriber and the conversion listener, and it
        // logs through the fully decorated chain.
        AppsFlyerLib.getInstance().subscribeForDeepLink(appsFlyerService)
        AppsFlyerLib.getInstance().registerConversionListener(context, appsFlyerService)

        // Relies on sessionManager already existing from step 2 of initialize, as does the
        // sessionProvider lambda above. initialize sets this same instance again after this method
        // returns.
        sessionManager.setAnalytics(versionDecoratedAnalytics)

        // Establish the cold-start session
        val currentSession = sessionManager.getCurrentSession()
        // Calling getCurrentSession here establishes the cold-start session before
        // rvn_sdk_start_init and the other startup events are logged.
        SdkLogger.d(TAG, "Cold-start session established: number ${currentSession.number}")

        // Log SDK initialization start event (before config loads)
        versionDecoratedAnalytics.logEvent("rvn_sdk_start_init", mapOf("timestamp" to System.currentTimeMillis()))
        SdkLogger.d(TAG, "SDK initialization start event logged")

        // Check for app updates and device state
        checkAppUpdateAndLogAnalytics(versionDecoratedAnalytics)

        // This decorated instance becomes the analytics field in initialize.
        return versionDecoratedAnalytics
    }

    /**
     * Check for app updates and device state, log appropriate analytics events
     */
    private fun checkAppUpdateAndLogAnalytics(analytics: AnalyticsService) {
        // An exception anywhere below, such as from getPackageInfo, skips all the remaining steps,
        // including rvn_session_start and the app_open_source property.
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName becomes "unknown", which is stored and compared like any other
            // version.
            val currentVersion = packageInfo.versionName ?: "unknown"
            val storedVersion = com.library.misano.storage.StorageExtensions.getAppVersion(context)

            SdkLogger.d(TAG, "Checking app update - current: $currentVersion, stored: $storedVersion")

            // First launch detection
            val firstLaunchTimestamp = com.library.misano.storage.StorageExtensions.getFirstLaunchTimestamp(context)
            // The timestamp is written only when none is stored, so it keeps the first launch's
            // time.
            if (firstLaunchTimestamp == null) {
                com.library.misano.storage.StorageExtensions.saveFirstLaunchTimestamp(context, System.currentTimeMillis())
            }

            // There are three cases: no stored version (first run) saves the version, logs
            // rvn_first_open and sets the first-open date; a different version logs rvn_app_update
            // and saves the new one; an equal version does neither. For example, stored "1.0" and
            // current "1.1" produce app_version "1.1" and previous_app_version "1.0".
            if (storedVersion == null) {
                // First time app launch
                SdkLogger.i(TAG, "First time app launch detected")

                // Save current version
                com.library.misano.storage.StorageExtensions.saveAppVersion(context, currentVersion)

                // Log first open event
                analytics.logEvent("rvn_first_open")

                // Set first open date user property
                val dateFormat = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US)
                // The date is an eight-digit year-month-day string in the device's default time
                // zone. Locale.US keeps the digits ASCII.
                val firstOpenDate = dateFormat.format(java.util.Date(System.currentTimeMillis()))
                analytics.setUserProperty("rvn_first_open_date", firstOpenDate)
            } else if (storedVersion != currentVersion) {
                // App update detected
                SdkLogger.i(TAG, "App update detected: $storedVersion -> $currentVersion")

                // Log app update event
                analytics.logEvent(
                    "rvn_app_update",
                    mapOf(
                        "app_version" to currentVersion,
                        "previous_app_version" to storedVersion
                    )
                )

                // Save new version
                com.library.misano.storage.StorageExtensions.saveAppVersion(context, currentVersion)
                SdkLogger.d(TAG, "App update event logged")
            }

            // Always log session start
            analytics.logEvent("rvn_session_start")
            SdkLogger.d(TAG, "Session start event logged")

            // Set device language
            val deviceLanguage = Locale.getDefault().language
            // This is the default locale's language code, for example "en".
            analytics.setUserProperty("rvn_device_language", deviceLanguage)

            // Log app_open source analytics
            logAppOpenSourceAnalytics(analytics)
        } catch (e: Exception) {
            SdkLogger.w(TAG, "Failed to check app update: ${e.message}")
        }
    }

    /**
     * Log app_open source analytics events
     * Called after analytics are initialized to track which campaign opened the app
     */
    private fun logAppOpenSourceAnalytics(analytics: AnalyticsService) {
        // Failures are only logged and do not affect the caller.
        try {
            val appOpen = com.library.misano.storage.StorageExtensions.getAppOpen(context)

            // The "default" fallback matches the source used by analyticsParamsProvider when no
            // app-open record exists.
            if (appOpen != null) {
                // Set app_open_source as user property
                analytics.setUserProperty("app_open_source", appOpen.sourceName)
                SdkLogger.d(TAG, "App open source property set: ${appOpen.sourceName}")
            } else {
                // Default source for organic opens
                analytics.setUserProperty("app_open_source", "default")
                SdkLogger.d(TAG, "No app open source found, defaulting to 'default'")
            }
        } catch (e: Exception) {
            SdkLogger.w(TAG, "Failed to log app open source analytics: ${e.message}")
        }
    }

    /**
     * Set up Rudderstack external IDs for GA4 and AppsFlyer integration
     */
    private fun setupExternalIds(
        rudderstackService: RudderstackAnalyticsService,
        analytics: AnalyticsService
    ) {
        // The try covers only registering the listeners. The callbacks run when the Task
        // completes, which may be after initialize has returned.
        try {
            // Fetch GA4 App Instance ID
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

            // A null instance ID becomes "unknown". The AppsFlyer UID is read at callback time,
            // not when this method runs.
            firebaseAnalytics.appInstanceId.addOnSuccessListener { appInstanceId ->
                // If GA4 ID is null, fall back to "unknown"
                val ga4Id = appInstanceId ?: "unknown"

                // Get AppsFlyer UID
                val appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context) ?: "unknown"

                // Set external IDs in Rudderstack
                val externalIds = RudderOption()
                    .putExternalId("ga4AppInstanceId", ga4Id)
                    .putExternalId("appsflyerExternalId", appsFlyerUID)

                // The IDs are set on the Rudderstack service alone, not on the whole analytics
                // chain.
                rudderstackService.setExternalIds(externalIds)

                // Log the app_firebase_installation_id event
                analytics.logEvent(
                    "app_firebase_installation_id",
                    mapOf("installation_id" to ga4Id)
                )

                SdkLogger.d(TAG, "External IDs set - GA4: $ga4Id, AppsFlyer: $appsFlyerUID")
            }.addOnFailureListener { e ->
                // GA4 ID retrieval failed - use "unknown" but still set AppsFlyer UID
                SdkLogger.w(TAG, "Failed to get GA4 App Instance ID: ${e.message}")

                // The failure path sends "unknown" as the GA4 ID and logs no installation event.
                val appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context) ?: "unknown"

                val externalIds = RudderOption()
                    .putExternalId("ga4AppInstanceId", "unknown")
                    .putExternalId("appsflyerExternalId", appsFlyerUID)

                rudderstackService.setExternalIds(externalIds)

                SdkLogger.d(TAG, "External IDs set (GA4 failed) - AppsFlyer: $appsFlyerUID")
            }
        } catch (e: Exception) {
            SdkLogger.w(TAG, "Failed to setup external IDs: ${e.message}")
        }
    }
}
