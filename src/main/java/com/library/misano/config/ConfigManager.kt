/*
 * Loads remote configuration through a ConfigProvider and keeps parsed forms of its keys for the
 * rest of the SDK to read. Construction starts a fetch at once. On success, the callback parses
 * each key in turn into the public and private fields, then sets configLoaded and runs any pending
 * callback. updateConfig repeats the same fetch-and-parse sequence and reports the outcome through
 * onComplete. Fields hold their declared defaults until a successful load replaces them. The
 * spider web, tracked offer and visibility getters read raw strings from the provider on each call
 * rather than cached values.
 */
package com.library.misano.config

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.library.misano.analytics.AnalyticsService
import com.library.misano.config.entities.AdUnitConfig
import com.library.misano.config.entities.RequestLogicConfig
import com.library.misano.utils.SdkLogger
import com.misano.core.screen.ScreenMappingParser
import com.misano.core.spiderweb.TrackedOffersParser
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * analytics may start null and be set later through setAnalytics; while it is null every
 * analytics?.logEvent call is skipped, so errors from the init fetch go unreported if its callback
 * runs first.
 */
class ConfigManager(
    private val configProvider: ConfigProvider,
    private var analytics: AnalyticsService? = null
) {

    companion object {
        /**
         * Maximum characters of one config value per log line in logFullConfig; for example, an
         * 8000-character value is logged as chunks of 3500, 3500 and 1000.
         */
        private const val LOG_CHUNK_SIZE = 3500
    }

    /**
     * Stays at 1800 unless a successful load reads a positive rvn_session_duration.
     */
    var sessionDurationSeconds: Int = 1800
        private set


    var trackedOffers: List<String> = emptyList()
        private set
    private var adUnitConfig: AdUnitConfig? = null
    private var screenMappingConfig: Map<String, String> = emptyMap()
    private var requestLogicConfig: RequestLogicConfig? = null

    /**
     * Placement(isFullScreen = true) is both the initial value and the fallback
     * retrievePaywallPresentationMode returns when the key is missing or mapping throws.
     */
    var paywallPresentationMode: PaywallPresentationModeMapper.PaywallPresentationMode =
        PaywallPresentationModeMapper.PaywallPresentationMode.Placement(isFullScreen = true)
        private set

    var scoreBucketDistribution: Map<String, Double> = emptyMap()
        private set

    /**
     * Replaced as a whole by UserTypesMappingMapper.parse on each successful load, never merged
     * with the previous map.
     */
    var userTypesMapping: Map<String, Set<String>> = emptyMap()
        private set

    /**
     * StateFlow that emits true when config has been successfully loaded
     */
    val configLoaded: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Callback that gets notified when config is loaded
     */
    private var onConfigLoadedCallback: (() -> Unit)? = null


    init {
        // On a false result nothing is assigned: configLoaded stays false and any pending callback
        // waits for a later successful updateConfig.
        configProvider.fetchAndActivateConfig { success ->
            SdkLogger.d("MISANO","Config initialized: $success")
            if (success) {
                val gson = Gson()

                // Catches whatever the per-key handling lets through; if it fires, fields assigned
                // before the failing step keep their new values, later ones keep their old values,
                // and configLoaded is not set.
                try {
                    // Load tracked offers from remote config
                    trackedOffers = retrieveTrackedOffers("rvn_tracked_offers")
                    SdkLogger.d(
                        "MISANO",
                        "ConfigManager: Tracked offers loaded: $trackedOffers"
                    )

                    // Logging only; it reads the keys again from the provider and assigns nothing.
                    logSpiderWebRelatedConfigs()
                    SdkLogger.d(
                        "MISANO",
                        "ConfigManager: Spider web configs passed to SpiderWebManager via getSpiderWebJsonStrings()"
                    )

                    val adUnitJson = configProvider.getString("rvn_ad_units_v0")
                    // Each of the three JSON keys gets its own blank check and try here, so a bad
                    // ad unit value leaves adUnitConfig unchanged while the screen mapping and
                    // request logic still load.
                    if (!adUnitJson.isNullOrBlank()) {
                        SdkLogger.d("MISANO ConfigManager", adUnitJson)
                        try {
                            // The anonymous TypeToken subclass supplies the target Type to Gson
                            // for deserialization.
                            adUnitConfig = gson.fromJson(adUnitJson, object : TypeToken<AdUnitConfig>() {}.type)
                        } catch (e: Exception) {
                            SdkLogger.e("MISANO", "Failed to parse adUnitConfig: ${e.message}")
                        }
                    } else {
                        SdkLogger.w("MISANO", "adUnitJson is null or blank")
                    }

                    val screenMappingJson = configProvider.getString("rvn_screen_mapping_v0")
                    if (!screenMappingJson.isNullOrBlank()) {
                        SdkLogger.d("MISANO ConfigManager", screenMappingJson)
                        try {
                            screenMappingConfig = ScreenMappingParser.parse(screenMappingJson)
                        } catch (e: Exception) {
                            SdkLogger.e("MISANO", "Failed to parse screenMappingConfig: ${e.message}")
                        }
                    } else {
                        SdkLogger.w("MISANO", "screenMappingJson is null or blank")
                    }

                    val requestLogicJson = configProvider.getString("rvn_ad_request_logic_v0")
                    if (!requestLogicJson.isNullOrBlank()) {
                        SdkLogger.d("MISANO ConfigManager", requestLogicJson)
                        try {
                            requestLogicConfig = gson.fromJson(requestLogicJson, object : TypeToken<RequestLogicConfig>() {}.type)
                        } catch (e: Exception) {
                            SdkLogger.e("MISANO", "Failed to parse requestLogicConfig: ${e.message}")
                        }
                    } else {
                        SdkLogger.w("MISANO", "requestLogicJson is null or blank")
                    }

                    paywallPresentationMode =
                        retrievePaywallPresentationMode("rvn_paywall_display_mode")

                    // Load score bucket distribution
                    scoreBucketDistribution = retrieveScoreBucketDistribution("rvn_user_score_bucket_distribution")

                    // Load user types mapping from remote config
                    userTypesMapping = UserTypesMappingMapper.parse(
                        configProvider.getString("rvn_user_types_mapping")
                    )
                    SdkLogger.d(
                        "MISANO",
                        "ConfigManager: User types mapping loaded with ${userTypesMapping.size} types"
                    )

                    // Load session duration - use remote config value if available, otherwise use default
                    val remoteSessionDuration = configProvider.getLong("rvn_session_duration")
                    // Zero or a negative value leaves the default of 1800 in place.
                    if (remoteSessionDuration > 0) {
                        sessionDurationSeconds = remoteSessionDuration.toInt()
                        SdkLogger.d(
                            "MISANO",
                            "Session duration set from remote config: ${sessionDurationSeconds}s"
                        )
                    } else {
                        SdkLogger.d(
                            "MISANO",
                            "Using default session duration: ${sessionDurationSeconds}s"
                        )
                    }

                    SdkLogger.d("MISANO","Config parsed successfully")

                    // A StateFlow keeps only its latest value and skips equal ones, so a later
                    // reload that sets true again wakes no collectors.
                    configLoaded.tryEmit(true)

                    // Notify callback if set
                    onConfigLoadedCallback?.invoke()
                    // Cleared so the registered callback runs at most once.
                    onConfigLoadedCallback = null

                } catch (e: Exception) {
                    SdkLogger.e("MISANO","Unexpected error while parsing config: ${e.message}")
                }
            }

        }
    }

    /**
     * Register a callback to be notified when config is loaded.
     * If config is already loaded, callback is invoked immediately.
     */
    fun onConfigLoaded(callback: () -> Unit) {
        // Only one pending callback is kept, so registering again before load replaces the earlier
        // one. The first successful load, in init or through updateConfig, invokes it.
        if (configLoaded.value) {
            // Runs synchronously on the caller's thread when a load has already succeeded.
            callback()
        } else {
            onConfigLoadedCallback = callback
        }
    }

    fun setAnalytics(analytics: AnalyticsService) {
        this.analytics = analytics
    }

    /**
     * purchasedProducts is only logged here. Unlike init, the ad unit, screen mapping and request
     * logic parses have no per-key try, so an exception from any of them goes to the outer catch,
     * which sends rvn_remote_config_reload_fail and reports false after earlier fields were
     * already replaced.
     */
    fun updateConfig(
        purchasedProducts: Set<String> = emptySet(),
        onComplete: ((Boolean) -> Unit)? = null
    ) {
        configProvider.fetchAndActivateConfig { success ->
            SdkLogger.d("MISANO","Config initialized: $success")
            SdkLogger.d(
                "MISANO",
                "ConfigManager: purchasedProducts received for core visibility: $purchasedProducts"
            )
            if (success) {
                try {
                    val gson = Gson()
                    // Load tracked offers from remote config
                    trackedOffers = retrieveTrackedOffers("rvn_tracked_offers")
                    SdkLogger.d(
                        "MISANO",
                        "ConfigManager: Tracked offers loaded: $trackedOffers"
                    )

                    logSpiderWebRelatedConfigs()
                    SdkLogger.d(
                        "MISANO",
                        "ConfigManager: Spider web configs passed to SpiderWebManager via getSpiderWebJsonStrings()"
                    )

                    val adUnitJson = configProvider.getString("rvn_ad_units_v0")
                    SdkLogger.d("MISANOConfigManager ", adUnitJson)

                    adUnitConfig = gson.fromJson(
                        adUnitJson,
                        object : TypeToken<AdUnitConfig>() {}.type
                    )

                    val screenMappingJson = configProvider.getString("rvn_screen_mapping_v0")
                    SdkLogger.d("MISANOConfigManager ", screenMappingJson)
                    screenMappingConfig = ScreenMappingParser.parse(screenMappingJson)
                    
                    val requestLogicJson = configProvider.getString("rvn_ad_request_logic_v0")
                    SdkLogger.d("MISANOConfigManager ", requestLogicJson)

                    requestLogicConfig = gson.fromJson(
                        requestLogicJson,
                        object : TypeToken<RequestLogicConfig>() {}.type
                    )

                    paywallPresentationMode =
                        retrievePaywallPresentationMode("rvn_paywall_display_mode")

                    // Load score bucket distribution
                    scoreBucketDistribution = retrieveScoreBucketDistribution("rvn_user_score_bucket_distribution")

                    // Load user types mapping from remote config
                    userTypesMapping = UserTypesMappingMapper.parse(
                        configProvider.getString("rvn_user_types_mapping")
                    )
                    SdkLogger.d(
                        "MISANO",
                        "ConfigManager: User types mapping reloaded with ${userTypesMapping.size} types"
                    )

                    // Update session duration - use remote config value if available, otherwise keep current value
                    val remoteSessionDuration = configProvider.getLong("rvn_session_duration")
                    // A non-positive value keeps whatever duration the last successful load set.
                    if (remoteSessionDuration > 0) {
                        sessionDurationSeconds = remoteSessionDuration.toInt()
                        SdkLogger.d(
                            "MISANO",
                            "Session duration updated from remote config: ${sessionDurationSeconds}s"
                        )
                    }

                    SdkLogger.d("MISANO","Config parsed successfully")

                    configLoaded.tryEmit(true)

                    // A callback registered after a failed first load waits for this one.
                    onConfigLoadedCallback?.invoke()
                    onConfigLoadedCallback = null

                    // Reported only after every field is assigned and the pending callback has
                    // run.
                    onComplete?.invoke(true)
                } catch (e: Exception) {
                    SdkLogger.d("MISANO","Config parsing error: ${e.message}")
                    analytics?.logEvent(
                        "rvn_remote_config_reload_fail",
                        mapOf("error" to (e.message ?: "Unknown error"))
                    )
                    onComplete?.invoke(false)
                }
            } else {
                // A failed fetch leaves all fields as they were.
                onComplete?.invoke(false)
            }
        }
    }

    /**
     * Returns the 3 spider web JSON strings for SpiderWebManager.
     * Uses keys rvn_spider_web_v2_1, rvn_spider_web_v2_2, rvn_spider_web_v2_3 (app-configurable remote config).
     */
    fun getSpiderWebJsonStrings(): List<String> {
        // Keeps key order but drops blank values, so the list has 0 to 3 entries; if only keys 1
        // and 3 are set, the result has two elements and the third key's value sits at index 1.
        return listOf(
            configProvider.getString("rvn_spider_web_v2_1"),
            configProvider.getString("rvn_spider_web_v2_2"),
            configProvider.getString("rvn_spider_web_v2_3")
        ).filter { !it.isNullOrBlank() }
    }

    /**
     * Returns the tracked offers JSON string, or null if blank.
     * Uses key rvn_tracked_offers.
     */
    fun getTrackedOffersJson(): String? {
        // Read fresh from the provider on each call, independent of the parsed trackedOffers
        // field.
        val json = configProvider.getString("rvn_tracked_offers")
        return if (!json.isNullOrBlank()) json else null
    } 
    
    /**
     * Returns the offer visibility JSON string, or null if blank.
     * Uses key rvn_offer_types_visibility.
     */
    fun getOfferVisibilityJson(): String? {
        val raw = configProvider.getString("rvn_offer_types_visibility")
        return if (!raw.isNullOrBlank()) raw else null
    }

    /**
     * Null until a successful parse of rvn_ad_units_v0; a failed parse in init leaves the previous
     * value.
     */
    fun getAdUnit(): AdUnitConfig? = adUnitConfig

    fun screenMapping(): Map<String, String> = screenMappingConfig

    /**
     * Null until a successful parse of rvn_ad_request_logic_v0.
     */
    fun getRequestLogic(): RequestLogicConfig? = requestLogicConfig

    /**
     * Retrieves tracked offers from remote config.
     * Returns an empty list if the key is missing or parsing fails.
     */
    private fun retrieveTrackedOffers(key: String): List<String> {
        // The analytics error field tells a missing key ("missing_remote_config_key") apart from a
        // parser exception, which reports the exception message.
        val rawValue = configProvider.getString(key)
        
        if (rawValue.isNullOrBlank()) {
            analytics?.logEvent(
                "rvn_remote_config_error",
                mapOf("key" to key, "error" to "missing_remote_config_key")
            )
            return emptyList()
        }

        return try {
            TrackedOffersParser.parse(rawValue)
        } catch (e: Exception) {
            analytics?.logEvent(
                "rvn_remote_config_error",
                mapOf("key" to key, "error" to (e.message ?: "parsing_failed"))
            )
            emptyList()
        }
    }

    private fun retrievePaywallPresentationMode(key: String): PaywallPresentationModeMapper.PaywallPresentationMode {
        // getJson returns an untyped value; only null counts as missing here, and every non-null
        // value goes to the mapper.
        val raw = configProvider.getJson(key)

        if (raw == null) {
            analytics?.logEvent(
                "rvn_remote_config_error",
                mapOf("key" to key, "error" to "missing_remote_config_key")
            )
            return PaywallPresentationModeMapper.PaywallPresentationMode.Placement(isFullScreen = true)
        }

        return try {
            // Any exception from the mapper yields the same full-screen Placement default as a
            // missing key.
            PaywallPresentationModeMapper.map(raw)
        } catch (e: Exception) {
            analytics?.logEvent(
                "rvn_remote_config_error",
                mapOf("key" to key, "error" to (e.message ?: "parsing_failed"))
            )
            PaywallPresentationModeMapper.PaywallPresentationMode.Placement(isFullScreen = true)
        }
    }

    /**
     * Retrieves score bucket distribution from remote config as a JSON object
     * of bucket names to numeric values.
     * Returns empty map if key is missing or parsing fails
     */
    private fun retrieveScoreBucketDistribution(key: String): Map<String, Double> {
        val raw = configProvider.getJson(key)
        if (raw == null) {
            SdkLogger.w("MISANO", "ConfigManager: Score bucket distribution not configured")
            return emptyMap()
        }

        return try {
            // A value that is not a JSONObject, such as an array, yields an empty map with only a
            // warning and no analytics event.
            val json = raw as? JSONObject
            if (json == null) {
                SdkLogger.w("MISANO", "ConfigManager: Score bucket distribution is not a JSON object")
                return emptyMap()
            }

            val buckets = mutableMapOf<String, Double>()
            val bucketKeys = json.keys()

            while (bucketKeys.hasNext()) {
                val bucketKey = bucketKeys.next()
                // Values that optDouble cannot turn into a number come back as NaN and are
                // skipped; for example, {"a":0.2,"b":"x"} gives {a=0.2}.
                val bucketValue = json.optDouble(bucketKey, Double.NaN)
                if (!bucketValue.isNaN()) {
                    buckets[bucketKey] = bucketValue
                }
            }

            SdkLogger.d("MISANO", "ConfigManager: Parsed score bucket distribution with ${buckets.size} buckets")
            // Can be empty if every entry was non-numeric; callers cannot tell that apart from a
            // missing key.
            buckets
        } catch (e: Exception) {
            SdkLogger.e("MISANO", "ConfigManager: Failed to parse score bucket distribution: ${e.message}", e)
            analytics?.logEvent(
                "rvn_remote_config_error",
                mapOf("key" to key, "error" to (e.message ?: "parsing_failed"))
            )
            emptyMap()
        }
    }

    /**
     * Logs full contents of spider web, tracked offers, and offer visibility
     * from remote config in chunks so nothing is truncated.
     */
    private fun logSpiderWebRelatedConfigs() {
        // Logging only; the same five keys are read again by the getters and
        // retrieveTrackedOffers.
        logFullConfig("rvn_spider_web_v2_1")
        logFullConfig("rvn_spider_web_v2_2")
        logFullConfig("rvn_spider_web_v2_3")
        logFullConfig("rvn_tracked_offers")
        logFullConfig("rvn_offer_types_visibility")
    }

    /**
     * Logs the full value of a remote config key in chunks.
     */
    private fun logFullConfig(key: String) {
        val raw = configProvider.getString(key)
        if (raw.isNullOrBlank()) {
            SdkLogger.d("MISANO", "ConfigManager: $key is blank")
            return
        }
        SdkLogger.d("MISANO", "ConfigManager: $key length=${raw.length}")
        // Values of up to LOG_CHUNK_SIZE characters go out as a single line without chunk
        // numbering.
        if (raw.length <= LOG_CHUNK_SIZE) {
            SdkLogger.d("MISANO", "$key: $raw")
            return
        }
        // Ceiling division; a 7001-character value gives (7001 + 3499) / 3500 = 3 chunks covering
        // 0–3500, 3500–7000 and 7000–7001.
        val totalChunks = (raw.length + LOG_CHUNK_SIZE - 1) / LOG_CHUNK_SIZE
        for (i in 0 until totalChunks) {
            val start = i * LOG_CHUNK_SIZE
            // minOf clamps the last chunk to the string's end so substring stays in range.
            val end = minOf(start + LOG_CHUNK_SIZE, raw.length)
            val chunk = raw.substring(start, end)
            SdkLogger.d("MISANO", "$key chunk ${i + 1}/$totalChunks: $chunk")
        }
    }
}
