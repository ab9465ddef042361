package com.library.misano.engine

import com.library.misano.ads.AdsManager
import com.library.misano.ads.InterstitialAdCallback
import com.library.misano.ads.PaywallEvent
import com.library.misano.analytics.AnalyticsService
import com.library.misano.config.ConfigManager
import com.library.misano.config.models.SpiderWeb
import com.library.misano.score.ScoreManager
import com.library.misano.utils.SdkLogger
import com.misano.core.spiderweb.AdProvider
import com.misano.core.spiderweb.FullscreenPresentation
import com.misano.core.spiderweb.SpiderWebFlow
import com.misano.core.spiderweb.SpiderWebManager
import com.misano.core.spiderweb.TrackedOfferState
import com.misano.core.spiderweb.TriggerInfo

/**
 * Encapsulates the SDK's runtime logic behind a closure-driven surface.
 *
 * All side-effecting capabilities (offer preloading, purchase loading, user properties and tracked offer
 * persistence) are injected as closures.
 */
class MisanoEngine(
    private val configManager: ConfigManager,
    private val spiderWebManager: SpiderWebManager,
    private val adsManager: AdsManager,
    private val analytics: AnalyticsService,
    var onPaywallEvent: (PaywallEvent) -> Unit,
    private val preloadOffers: ((List<String>) -> Unit)? = null,
    private val loadPurchasedProductIds: (((Set<String>) -> Unit) -> Unit)? = null,
    private val getUserProperties: () -> Map<String, Any>,
    private val getTrackedOffersState: () -> List<TrackedOfferState>,
    private val saveTrackedOffersState: (List<TrackedOfferState>) -> Unit,
) {
    var onPurchaseCompletion: ((ProductPurchase) -> Unit)? = null
    var onLinkOpenedHandler: ((String) -> Unit)? = null
    /** Fired after a successful config reload. */
    var onConfigUpdated: (() -> Unit)? = null
    var scoreManager: ScoreManager? = null

    /**
     * Seeds the subscription user properties with their "no active subscription" defaults when
     * `rvn_subscription_status` is not present in [getUserProperties] (or reading them fails),
     * so an existing value is never overwritten.
     */
    private fun seedDefaultSubscriptionPropertiesIfMissing() {
        // A throwing getUserProperties is treated as "no properties", so construction never fails
        // here and the defaults are written.
        val props = runCatching { getUserProperties() }.getOrDefault(emptyMap())
        if ("rvn_subscription_status" !in props) {
            // The plan is the string "null", not a Kotlin null. These are the same values
            // updatePurchasedProducts writes for an empty set, so a later empty refresh is skipped
            // as unchanged. If the host already has a status, nothing is cached, and the first
            // purchase update writes both properties.
            writeSubscriptionProperties("false", "null")
        }
    }

    /**
     * These two fields cache the last values sent to analytics. They are declared before the init
     * block on purpose: Kotlin runs initializers in textual order. If init moved above them, the
     * `= null` initializers would run after the seeding write and wipe the cache.
     */
    private var lastSubscriptionStatus: String? = null
    private var lastSubscriptionPlan: String? = null

    private val TAG = "MISANO"

    private var currentAdMobAdUnitId: String? = null
    private var currentIronSourceAdUnitId: String? = null
    private var currentAppLovinAdUnitId: String? = null
    private var currentPurchasedProducts: Set<String> = emptySet()

    /**
     * This runs at construction, before start(), so the subscription user properties exist before
     * any event is tracked.
     */
    init {
        seedDefaultSubscriptionPropertiesIfMissing()
    }

    /**
     * This is a read-only view. updatePurchasedProducts replaces the set as a whole.
     */
    val currentPurchasedProductIds: Set<String> get() = currentPurchasedProducts

    /** Pull the host's purchased product ids via [loadPurchasedProductIds] and apply them. */
    fun refreshPurchases(completion: (() -> Unit)? = null) {
        // Without a loader, completion runs synchronously and the purchase state is left
        // unchanged.
        val load = loadPurchasedProductIds
        if (load == null) {
            SdkLogger.d(TAG, "MisanoEngine: No purchases loader configured, skipping refresh")
            completion?.invoke()
            return
        }
        SdkLogger.d(TAG, "MisanoEngine: Refreshing purchases")
        // Completion runs only when the loader calls back. If the loader never calls back,
        // completion never runs.
        load { productIds ->
            SdkLogger.i(TAG, "MisanoEngine: Refresh returned: $productIds")
            updatePurchasedProducts(productIds)
            completion?.invoke()
        }
    }

    /** Push a freshly-known set of purchased product ids. */
    internal fun applyPurchasedProductIds(productIds: Set<String>) {
        SdkLogger.i(TAG, "MisanoEngine: applyPurchasedProductIds: $productIds")
        updatePurchasedProducts(productIds)
    }

    fun start() {
        // MisanoEngine: Starting engine initialization
        SdkLogger.d(TAG, "MisanoEngine: Starting engine initialization")
        
        // These handlers are registered before tracked offers are restored and webs are updated.
        // That way anything the manager emits during those steps is already forwarded.
        spiderWebManager.onLogEvent = { name, properties ->
            analytics.logEvent(name, properties.mapNotNull { (key, value) -> value?.let { key to it } }.toMap())
        }
        spiderWebManager.onLogScreenName = { screen -> analytics.logScreenName(screen) }
        spiderWebManager.onInterstitialGateBlocked = { flowId, coreProvider ->
            val provider = SpiderWebAdapter.toAndroidProvider(coreProvider)
            // Find the ad unit ID for this provider
            val adUnitId = when (provider) {
                SpiderWeb.Provider.ADMOB -> currentAdMobAdUnitId
                SpiderWeb.Provider.IRON_SOURCE -> currentIronSourceAdUnitId
                SpiderWeb.Provider.APPLOVIN -> currentAppLovinAdUnitId
            }
            // The blocked-gate event needs a known ad unit id. Before loadInterstitialAds runs, or
            // for a provider with no id, a blocked gate is only dropped.
            if (adUnitId != null) {
                // MisanoEngine: 3-action gate blocked interstitial presentation
                SdkLogger.d(TAG, "MisanoEngine: 3-action gate blocked interstitial - Provider: $provider, FlowId: $flowId")
                sendAdAnalyticsEvent(
                    eventName = "rvn_ad_3_action_fail",
                    triggerInfo = null,
                    adUnitId = adUnitId,
                    flowId = flowId,
                    provider = provider,
                    analytics = analytics,
                )
            }
        }
        
        // Restore tracked offers state
        spiderWebManager.restoreTrackedOffers(getTrackedOffersState())
        
        // At start this uses whatever purchases are already known, which is an empty set unless a
        // purchase update arrived earlier.
        updateSpiderWebConfig()
        // This fills the ad unit ids that showAd and the gate handler look up.
        loadInterstitialAds()
        
        // Preload all paywall placements on start
        preloadPaywallPlacements()
        
        // MisanoEngine: Engine initialization completed
        SdkLogger.d(TAG, "MisanoEngine: Engine initialization completed")
    }

    private fun updateSpiderWebConfig() {
        spiderWebManager.screenMapping = configManager.screenMapping()

        val webs = configManager.getSpiderWebJsonStrings()
        val tracked = configManager.getTrackedOffersJson()
        val visibility = configManager.getOfferVisibilityJson()
        // MisanoEngine: Updating SpiderWeb config (webs, tracked offers)
        SdkLogger.d(TAG, "MisanoEngine: Updating SpiderWebManager with ${webs.size} spider web configs")

        spiderWebManager.updateSpiderWebs(
            webs,
            tracked,
            visibility,
            currentPurchasedProducts,
        )
    }

    private fun preloadPaywallPlacements() {
        val placementIds = spiderWebManager.getPaywallPlacementIds()
        // An empty placement list skips preloadOffers entirely.
        if (placementIds.isNotEmpty()) {
            // MisanoEngine: Preloading paywall placements on start
            SdkLogger.d(TAG, "MisanoEngine: Preloading ${placementIds.size} paywall placements on start")
            preloadOffers?.invoke(placementIds)
        }
    }

    private fun loadInterstitialAds() {
        // Load AdMob interstitial ad
        val adMobAdUnitId = adsManager.loadInterstitialAd(SpiderWeb.Provider.ADMOB)
        // An empty id means the provider has no ad unit. Any previously stored id is left
        // untouched.
        if (adMobAdUnitId.isNotEmpty()) {
            currentAdMobAdUnitId = adMobAdUnitId
            // MisanoEngine: AdMob ad unit ID loaded
            SdkLogger.d(TAG, "MisanoEngine: AdMob ad unit ID loaded: ${adMobAdUnitId.take(20)}...")
        }
        
        // Load IronSource interstitial ad
        val ironSourceAdUnitId = adsManager.loadInterstitialAd(SpiderWeb.Provider.IRON_SOURCE)
        if (ironSourceAdUnitId.isNotEmpty()) {
            currentIronSourceAdUnitId = ironSourceAdUnitId
            // MisanoEngine: IronSource ad unit ID loaded
            SdkLogger.d(TAG, "MisanoEngine: IronSource ad unit ID loaded: ${ironSourceAdUnitId.take(20)}...")
        }
        
        // Load AppLovin interstitial ad
        val appLovinAdUnitId = adsManager.loadInterstitialAd(SpiderWeb.Provider.APPLOVIN)
        if (appLovinAdUnitId.isNotEmpty()) {
            currentAppLovinAdUnitId = appLovinAdUnitId
            // MisanoEngine: AppLovin ad unit ID loaded
            SdkLogger.d(TAG, "MisanoEngine: AppLovin ad unit ID loaded: ${appLovinAdUnitId.take(20)}...")
        }
    }

    /**
     * Reload IronSource interstitial ads.
     */
    fun reloadIronSourceAds() {
        // MisanoEngine: reloadIronSourceAds called
        SdkLogger.d(TAG, "MisanoEngine: reloadIronSourceAds called - retrying IronSource ad load")
        
        adsManager.resetLoadingState(SpiderWeb.Provider.IRON_SOURCE)
        val ironSourceAdUnitId = adsManager.loadInterstitialAd(SpiderWeb.Provider.IRON_SOURCE)
        
        // An empty id keeps the previous IronSource id.
        if (ironSourceAdUnitId.isNotEmpty()) {
            currentIronSourceAdUnitId = ironSourceAdUnitId
            SdkLogger.i(TAG, "MisanoEngine: IronSource ad reload initiated - AdUnitId: ${ironSourceAdUnitId.take(20)}...")
        } else {
            SdkLogger.w(TAG, "MisanoEngine: IronSource ad reload skipped - no ad unit ID configured")
        }
    }

    fun trackEvent(eventName: String, eventProperties: Map<String, Any> = emptyMap()) {
        // MisanoEngine: trackEvent called
        SdkLogger.d(TAG, "MisanoEngine: trackEvent called - EventName: $eventName, Properties: $eventProperties")

        // The host's user properties are copied into a new mutable map for each call. Unlike the
        // seeding step, an exception from getUserProperties propagates out of trackEvent.
        val presentation = spiderWebManager.processEvent(eventName, eventProperties, getUserProperties().toMutableMap())
        val propertiesWithTriggerInfo = enrichPropertiesWithTriggerInfo(eventName, eventProperties, presentation?.triggerInfo)
        // The tracked event is logged before the presentation is handled, so it precedes the
        // paywall or rvn_ad_view events it triggers.
        analytics.logEvent(eventName, propertiesWithTriggerInfo)
        presentation?.let { handlePresentation(it) }
    }
    
    /**
     * Enrich event properties with trigger information.
     *
     * Adds trigger-specific properties to the event properties:
     * - `rvn_sw_trigger_event_name`: The name of the event that triggered the flow
     * - `rvn_sw_trigger_event_property_{key}`: All event properties that triggered the flow
     * - `rvn_sw_trigger_user_property_{key}`: All user properties at the moment of the flow trigger
     *
     * @param triggerEventName The name of the event that triggered the flow
     * @param triggerEventProperties The properties of that event
     * @param triggerInfo The trigger information containing user properties
     * @return Enriched properties with trigger metadata added
     */
    private fun enrichPropertiesWithTriggerInfo(
        triggerEventName: String,
        triggerEventProperties: Map<String, Any>,
        triggerInfo: TriggerInfo?
    ): Map<String, Any> {
        // The original keys are kept, and each one is also copied under a prefix. For example,
        // {"level": 3} for "finish" becomes {"level": 3, "rvn_sw_trigger_event_name": "finish",
        // "rvn_sw_trigger_event_property_level": 3}. An input key named rvn_sw_trigger_event_name
        // is overwritten.
        val enriched = triggerEventProperties.toMutableMap()

        enriched["rvn_sw_trigger_event_name"] = triggerEventName

        triggerEventProperties.forEach { (key, value) ->
            enriched["rvn_sw_trigger_event_property_$key"] = value
        }

        // User properties come only from a presentation's trigger info. Events that start no flow
        // carry none.
        triggerInfo?.userProperties?.forEach { (key, value) ->
            enriched["rvn_sw_trigger_user_property_$key"] = value
        }

        return enriched
    }

    fun screenViewed(screenName: String) {
        val presentation = spiderWebManager.screenViewed(screenName, getUserProperties().toMutableMap())
        presentation?.let { handlePresentation(it) }
    }

    fun setUserId(userId: String) {
        analytics.setUserID(userId)
    }

    /**
     * This refreshes config without purchase ids. It does not update the spider webs, preload
     * offers or fire onConfigUpdated; reloadConfig does those.
     */
    fun updateConfig() {
        configManager.updateConfig()
    }

    /** Fetch [loadPurchasedProductIds], then reload config with the purchased product ids. */
    fun reloadConfig(completion: (() -> Unit)? = null) {
        SdkLogger.d(TAG, "MisanoEngine: reloadConfig called, fetching user purchases...")

        // Without a loader, the reload still runs, using an empty set. That clears the stored
        // purchases and writes "false" and "null" if they changed.
        val load = loadPurchasedProductIds
        if (load == null) {
            SdkLogger.d(TAG, "MisanoEngine: No purchases loader configured, reloading without purchases")
            performReloadConfig(emptySet(), completion)
            return
        }

        load { productIds ->
            SdkLogger.i(TAG, "MisanoEngine: Purchased product IDs retrieved for reload: $productIds")
            performReloadConfig(productIds, completion)
        }
    }

    private fun performReloadConfig(purchasedProducts: Set<String>, completion: (() -> Unit)?) {
        // MisanoEngine: performReloadConfig with purchasedProducts
        SdkLogger.d(TAG, "MisanoEngine: performReloadConfig with purchasedProducts: $purchasedProducts")

        // Purchased products and subscription properties are replaced before the config fetch.
        // They stay replaced even if the fetch fails.
        updatePurchasedProducts(purchasedProducts)
        configManager.updateConfig(purchasedProducts) { success ->
            if (success) {
                // Only the post-fetch work is guarded. An exception from updateSpiderWebConfig,
                // preloadOffers or onConfigUpdated is reported as rvn_remote_config_reload_fail
                // instead of escaping the config callback. Every branch still calls completion.
                try {
                    // MisanoEngine: Config reloaded successfully, updating engine components
                    SdkLogger.d(
                        TAG,
                        "performReloadConfig: mapping refreshed; rvn_user_types update will be driven by onConfigUpdated (subs=$purchasedProducts)"
                    )
                    updateSpiderWebConfig()

                    // Preload paywall placements after reload
                    val placementIds = spiderWebManager.getPaywallPlacementIds()
                    // Unlike preloadPaywallPlacements, this passes the list even when it is empty.
                    preloadOffers?.invoke(placementIds)
                    onConfigUpdated?.invoke()

                    SdkLogger.d(TAG, "MisanoEngine: Config reload completed successfully")
                    completion?.invoke()
                } catch (e: Exception) {
                    // MisanoEngine: Error updating engine after config reload
                    SdkLogger.e(TAG, "MisanoEngine: Error updating engine after config reload: ${e.message}")
                    sendRemoteConfigReloadEvent(e)
                    completion?.invoke()
                }
            } else {
                // MisanoEngine: Config update failed
                SdkLogger.w(TAG, "MisanoEngine: Config update failed")
                completion?.invoke()
            }
        }
    }

    private fun sendRemoteConfigReloadEvent(error: Exception) {
        analytics.logEvent(
            "rvn_remote_config_reload_fail",
            mapOf("error" to (error.message ?: "Unknown error"))
        )
    }

    private fun handlePresentation(presentation: FullscreenPresentation) {
        when (presentation) {
            is FullscreenPresentation.Paywall -> {
                // handleOffer catches its own exceptions, so the offer is reported and persisted
                // even if showing the paywall failed. Interstitials are reported only on
                // impression.
                handleOffer(presentation.triggerInfo, presentation.id, presentation.flowId)
                spiderWebManager.reportOfferShown(
                    presentation.flowId,
                    SpiderWebFlow.OfferType.Paywall(presentation.id),
                )
                // The state is saved after every report, so start() can restore it through
                // getTrackedOffersState.
                saveTrackedOffersState(spiderWebManager.getTrackedOffersState())
            }
            is FullscreenPresentation.InterstitialAd -> {
                val provider = SpiderWebAdapter.toAndroidProvider(presentation.provider)
                handleAd(presentation.triggerInfo, presentation.flowId, provider, presentation.provider)
            }
        }
    }

    private fun handleOffer(triggerInfo: TriggerInfo, placementId: String, flowId: String) {
        // MisanoEngine: handleOffer called
        SdkLogger.d(TAG, "MisanoEngine: handleOffer called - PlacementId: $placementId, FlowId: $flowId")

        try {
            // MisanoEngine: Attempting to show paywall
            SdkLogger.i(TAG, "MisanoEngine: Attempting to show paywall - PlacementId: $placementId")
            // Build analytics context with trigger info
            val analyticsContext = buildAnalyticsContext(triggerInfo, flowId)
            analyticsContext["paywall_name"] = placementId
            analyticsContext["paywall_type"] = "purchase"
            adsManager.showPaywall(placementId, analyticsContext)
            // MisanoEngine: Paywall show request completed
            SdkLogger.d(TAG, "MisanoEngine: Paywall show request completed for placement: $placementId")
        } catch (error: Exception) {
            // MisanoEngine: Failed to show paywall
            SdkLogger.e(TAG, "MisanoEngine: Failed to show paywall - PlacementId: $placementId, Error: ${error.message}", error)
            analytics.logEvent(
                "rvn_failed_to_fetch_presentation",
                mapOf("error" to (error.message ?: "Unknown error")),
            )
        }
    }

    private fun buildAnalyticsContext(
        triggerInfo: TriggerInfo,
        flowId: String,
    ): MutableMap<String, Any> {
        val context = mutableMapOf<String, Any>()
        // This uses the same prefixed key scheme as the event enrichment. Trigger properties
        // therefore cannot collide with trigger_type, trigger_name, flow_id or the paywall keys.
        context["trigger_type"] = "spider_web"
        context["trigger_name"] = triggerInfo.eventName
        context["flow_id"] = flowId

        // Add event properties
        context["rvn_sw_trigger_event_name"] = triggerInfo.eventName
        triggerInfo.eventProperties.forEach { (key, value) ->
            context["rvn_sw_trigger_event_property_$key"] = value
        }

        // Add user properties with rvn_sw_trigger_user_property_ prefix
        triggerInfo.userProperties.forEach { (key, value) ->
            context["rvn_sw_trigger_user_property_$key"] = value
        }

        return context
    }

    private fun handleAd(triggerInfo: TriggerInfo, flowId: String, androidProvider: SpiderWeb.Provider, coreProvider: AdProvider) {
        // MisanoEngine: handleAd called
        SdkLogger.i(TAG, "MisanoEngine: handleAd - Provider: $androidProvider, FlowId: $flowId (Core handles 3-action)")

        // The 3-action requirement is handled by Core's SpiderWebManager,
        // so a presentation that reaches here may be shown.

        showAd(triggerInfo, flowId, androidProvider, coreProvider)
    }

    private fun showAd(triggerInfo: TriggerInfo, flowId: String, provider: SpiderWeb.Provider, coreProvider: AdProvider) {
        // MisanoEngine: showAd called
        SdkLogger.i(TAG, "MisanoEngine: showAd called - Provider: $provider, FlowId: $flowId")

        val adUnitId = when (provider) {
            SpiderWeb.Provider.ADMOB -> currentAdMobAdUnitId
            SpiderWeb.Provider.IRON_SOURCE -> currentIronSourceAdUnitId
            SpiderWeb.Provider.APPLOVIN -> currentAppLovinAdUnitId
        }

        // With no ad unit id, nothing is logged or reported, and the tracked offer state stays
        // unchanged.
        if (adUnitId == null) {
            // Cannot show ad - no ad unit ID
            SdkLogger.w(TAG, "MisanoEngine: Cannot show ad - no ad unit ID for provider: $provider")
            return
        }

        // This is logged before the show attempt, so it is sent even when onAdNotReady follows.
        sendAdAnalyticsEvent("rvn_ad_view", triggerInfo, adUnitId, flowId, provider, analytics)

        adsManager.showInterstitialAd(
            provider,
            object : InterstitialAdCallback {
                override fun onAdImpression() {
                    // MisanoEngine: Ad impression
                    SdkLogger.i(TAG, "MisanoEngine: Ad impression - Provider: $provider")
                    // An interstitial counts as shown only once the provider reports an
                    // impression.
                    spiderWebManager.reportOfferShown(flowId, SpiderWebFlow.OfferType.InterstitialAd(coreProvider))
                    saveTrackedOffersState(spiderWebManager.getTrackedOffersState())
                    sendAdAnalyticsEvent("rvn_ad_impression", triggerInfo, adUnitId, flowId, provider, analytics)
                }

                override fun onAdClick() {
                    sendAdAnalyticsEvent("rvn_ad_conversion", triggerInfo, adUnitId, flowId, provider, analytics)
                }

                override fun onAdDismissed() {
                    // MisanoEngine: Ad dismissed
                    SdkLogger.i(TAG, "MisanoEngine: Ad dismissed - Provider: $provider")
                    spiderWebManager.reportInterstitialDismissed()
                    sendAdAnalyticsEvent("rvn_ad_dismiss", triggerInfo, adUnitId, flowId, provider, analytics)
                    // The next ad is requested right after dismissal. rvn_ad_request carries the
                    // new id, while the dismiss event carries the id captured when this ad was
                    // shown.
                    val newAdUnitId = adsManager.loadInterstitialAd(provider)
                    sendAdAnalyticsEvent("rvn_ad_request", triggerInfo, newAdUnitId, flowId, provider, analytics)
                    if (newAdUnitId.isNotEmpty()) {
                        when (provider) {
                            SpiderWeb.Provider.ADMOB -> currentAdMobAdUnitId = newAdUnitId
                            SpiderWeb.Provider.IRON_SOURCE -> currentIronSourceAdUnitId = newAdUnitId
                            SpiderWeb.Provider.APPLOVIN -> currentAppLovinAdUnitId = newAdUnitId
                        }
                    }
                }

                override fun onAdNotReady() {
                    sendAdAnalyticsEvent("rvn_ad_loading_fail", triggerInfo, adUnitId, flowId, provider, analytics)
                }
            }
        )
    }

    private fun sendAdAnalyticsEvent(
        eventName: String,
        triggerInfo: TriggerInfo?,
        adUnitId: String,
        flowId: String,
        provider: SpiderWeb.Provider,
        analytics: AnalyticsService,
    ) {
        val props = mutableMapOf<String, Any>(
            "ad_unit_id" to adUnitId,
            "ad_format" to "interstitial",
            "flow_id" to flowId,
            "ad_provider" to when (provider) {
                SpiderWeb.Provider.ADMOB -> "admob"
                SpiderWeb.Provider.IRON_SOURCE -> "ironsource"
                SpiderWeb.Provider.APPLOVIN -> "applovin"
            }
        )
        // The gate-blocked event passes no trigger, so it carries only the four base keys.
        triggerInfo?.let { trigger ->
            props["rvn_sw_trigger_event_name"] = trigger.eventName
            trigger.eventProperties.forEach { (key, value) ->
                props["rvn_sw_trigger_event_property_$key"] = value
            }
            trigger.userProperties.forEach { (key, value) ->
                props["rvn_sw_trigger_user_property_$key"] = value
            }
        }
        analytics.logEvent(eventName, props)
    }

    fun onNewSession() {
        spiderWebManager.onNewSession()
    }

    /**
     * Mirrors the providers' lifecycle events out through the SDK-level callbacks and keeps
     * entitlements fresh on purchase/restore. The engine is the single fan-in point for provider events.
     */
    internal fun handleProviderPaywallEvent(event: com.library.misano.paywall.PaywallEvent, params: Map<String, Any>?) {
        // Terminal lifecycle events mirror out through the PaywallEvent API.
        when (event) {
            // Three passes run in a fixed order: the terminal callback first, then the payload
            // callback, then the purchase refresh. PRESENTATION_CLOSED is surfaced as CLOSED.
            com.library.misano.paywall.PaywallEvent.PURCHASED -> onPaywallEvent(PaywallEvent.PURCHASED)
            com.library.misano.paywall.PaywallEvent.RESTORED -> onPaywallEvent(PaywallEvent.RESTORED)
            com.library.misano.paywall.PaywallEvent.PRESENTATION_CLOSED -> onPaywallEvent(PaywallEvent.CLOSED)
            else -> {}
        }
        // Payload-bearing completions mirror out through their dedicated Kotlin callbacks — not the
        // terminal PaywallEvent API, which carries no parameters.
        when (event) {
            com.library.misano.paywall.PaywallEvent.PURCHASED -> {
                // ProductPurchase is keyed on params["plan"]; the full raw params are passed along with it.
                val productId = params?.get("plan") as? String ?: ""
                onPurchaseCompletion?.invoke(ProductPurchase(productId, params ?: emptyMap()))
            }
            com.library.misano.paywall.PaywallEvent.LINK_OPENED -> {
                // LINK_OPENED without a string link_identifier invokes no handler.
                val linkIdentifier = params?.get("link_identifier") as? String
                if (linkIdentifier != null) onLinkOpenedHandler?.invoke(linkIdentifier)
            }
            else -> {}
        }
        // On purchase/restore, refresh the entitlement through loadPurchasedProductIds.
        when (event) {
            // The refresh runs without a completion. Its result only updates purchases and
            // subscription properties.
            com.library.misano.paywall.PaywallEvent.PURCHASED,
            com.library.misano.paywall.PaywallEvent.RESTORED -> refreshPurchases()
            else -> {}
        }
    }

    private fun updatePurchasedProducts(productIds: Set<String>) {
        currentPurchasedProducts = productIds

        // rvn_subscription_status / rvn_subscription_plan follow the purchased product ids
        val active = productIds.isNotEmpty()
        val status = if (active) "true" else "false"
        // The ids are joined in the set's iteration order. For example, {"monthly", "yearly"}
        // gives status "true" and plan "monthly,yearly", while an empty set gives "false" and
        // "null".
        val plan = if (active) productIds.joinToString(",") else "null"
        writeSubscriptionProperties(status, plan)
    }

    /**
     * Write the two subscription user properties through [analytics], skipping any value
     * that is unchanged since the last write.
     */
    private fun writeSubscriptionProperties(status: String, plan: String) {
        // Each property is compared on its own. A plan change with an unchanged status writes only
        // the plan. The cache lives in memory for this engine instance only.
        if (status != lastSubscriptionStatus) {
            analytics.setUserProperty("rvn_subscription_status", status)
            lastSubscriptionStatus = status
        }
        if (plan != lastSubscriptionPlan) {
            analytics.setUserProperty("rvn_subscription_plan", plan)
            lastSubscriptionPlan = plan
        }
    }

}
