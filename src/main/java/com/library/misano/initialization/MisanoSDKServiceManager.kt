/*
 * Reads experiment data from Firebase Remote Config, saves it through the storage extensions and
 * reports it as analytics events; it also starts the AdMob, IronSource LevelPlay and AppLovin SDKs
 * and passes a user ID to AppsFlyer. sendVariantId and sendExperimentAssignment both turn the same
 * "rvn_experiment_id" JSON into an Experiment and save it. sendExperimentAssignment falls back to
 * that saved copy when the remote value is empty. The AdMob and AppLovin starters launch a new IO
 * coroutine and return at once, while LevelPlay reports back through a listener. No state is kept
 * between calls apart from the context and analytics service passed in.
 */
package com.library.misano.initialization

import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.library.misano.analytics.AnalyticsService
import com.library.misano.analytics.Experiment
import com.library.misano.analytics.ExperimentIdMapper
import com.library.misano.storage.StorageExtensions.getExperiment
import com.library.misano.storage.StorageExtensions.saveExperiment
import com.library.misano.utils.SdkLogger
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every method works on SDK singletons (Remote Config, MobileAds, AppsFlyer, LevelPlay, AppLovin),
 * so separate instances act on the same global state.
 */
internal class MisanoSDKServiceManager(
    private val context: Context,
    private val analytics: AnalyticsService
) {

    private val TAG = "MisanoSDKServiceManager"


    /**
     * Send variant ID from Firebase Remote Config
     */
    fun sendVariantId() {
        SdkLogger.d(TAG, "Sending variant ID from remote config...")

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // getString gives the currently active Remote Config value, so what is read depends on an
        // earlier fetch and activation.
        val variant = remoteConfig.getString("Variant")

        SdkLogger.d(TAG, "Variant from remote config: $variant")

        // Experiment parsing is nested in this branch, so when "Variant" is empty the saved
        // experiment is not refreshed here, even if rvn_experiment_id has a value.
        if (variant.isNotEmpty()) {
            val params = mapOf("variant" to variant)
            analytics.logEvent("variant", params)
            SdkLogger.d(TAG, "Variant event logged: $variant")

            // Try to read and parse rvn_experiment_id JSON
            val experimentJson = remoteConfig.getString("rvn_experiment_id")
            if (experimentJson.isNotEmpty()) {
                SdkLogger.d(TAG, "Experiment data found in remote config")
                // Any exception from JSON parsing, mapping or saving lands in the catch.
                // saveExperiment is skipped when parsing or mapping throws, and an
                // rvn_remote_config_error event is logged with the message, or "parsing_failed"
                // when the message is null.
                try {
                    val jsonObject = org.json.JSONObject(experimentJson)
                    val experiment = ExperimentIdMapper.map(jsonObject)
                    saveExperiment(context, experiment)
                    SdkLogger.d(TAG, "Experiment saved: ${experiment.id} (variant: ${experiment.variant})")
                } catch (e: Exception) {
                    SdkLogger.e(TAG, "Failed to parse experiment data: ${e.message}")
                    analytics.logEvent("rvn_remote_config_error", mapOf(
                        "key" to "rvn_experiment_id",
                        "error" to (e.message ?: "parsing_failed")
                    ))
                }
            } else {
                SdkLogger.d(TAG, "No experiment data found in remote config")
            }
        } else {
            SdkLogger.d(TAG, "No variant found in remote config")
        }
    }

    /**
     * Send rvn_experiment_assignment event with current experiment data.
     */
    fun sendExperimentAssignment() {
        SdkLogger.d(TAG, "Sending experiment assignment event...")

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val experimentJson = remoteConfig.getString("rvn_experiment_id")

        // The remote value takes priority and the saved copy is read only when it is empty. If the
        // remote JSON is present but fails to parse, experiment stays null, the saved copy is not
        // consulted and no event is sent.
        var experiment: Experiment? = null
        if (experimentJson.isNotEmpty()) {
            try {
                val jsonObject = org.json.JSONObject(experimentJson)
                experiment = ExperimentIdMapper.map(jsonObject)
                saveExperiment(context, experiment)
            } catch (e: Exception) {
                SdkLogger.e(TAG, "Failed to parse experiment for assignment event: ${e.message}")
            }
        } else {
            experiment = getExperiment(context)
        }

        if (experiment != null && experiment.id != "no_exp") {
            analytics.logEvent("rvn_experiment_assignment", mapOf(
                "exp_id" to experiment.id,
                "variant_id" to experiment.variant
            ))
            SdkLogger.d(TAG, "Experiment assignment event sent: exp_id=${experiment.id}, variant_id=${experiment.variant}")
        } else {
            SdkLogger.d(TAG, "No experiment configured, skipping rvn_experiment_assignment event")
        }
    }

    /**
     * MARK: - Third-Party SDK Initializations
     */

    /**
     * Initialize AdMob SDK
     */
    fun initAdmob(testDeviceIds: List<String>? = null, applicationVolume: Float? = null) {
        SdkLogger.d(TAG, "Initializing AdMob...")
        // Each call creates a fresh scope that nothing cancels, and the function returns before
        // initialization runs. Test device IDs are applied earlier in the same coroutine, so they
        // are in place before initialize. A null list leaves the existing request configuration
        // untouched.
        CoroutineScope(Dispatchers.IO).launch {
            testDeviceIds?.let { ids ->
                MobileAds.getRequestConfiguration().toBuilder().apply {
                    setTestDeviceIds(ids)
                }.build().also {
                    MobileAds.setRequestConfiguration(it)
                    SdkLogger.d(TAG, "AdMob test device IDs set: $ids")
                }
            }

            // The completion callback runs after initialize finishes. The app volume is applied
            // only there, so it is set after the SDK is ready, and a null volume keeps the SDK
            // default.
            MobileAds.initialize(context) { initializationStatus ->
                val statusMap = initializationStatus.adapterStatusMap
                SdkLogger.i(TAG, "AdMob initialization completed with ${statusMap.size} adapters")
                applicationVolume?.let {
                    MobileAds.setAppVolume(it)
                    SdkLogger.d(TAG, "AdMob application volume set to: $it")
                }
                for ((adapterClass, status) in statusMap) {
                    SdkLogger.d(TAG, "Adapter: $adapterClass, Status: ${status.description}")
                    when (status.initializationState) {
                        AdapterStatus.State.READY -> {
                            SdkLogger.i(TAG, "AdMob adapter $adapterClass initialized successfully")
                        }

                        AdapterStatus.State.NOT_READY -> {
                            SdkLogger.w(TAG, "AdMob adapter $adapterClass is not ready")
                        }
                    }
                }
            }
        }
    }

    /**
     * MARK: - User Management
     */

    /**
     * Reinitialize services with new user ID
     */
    fun reinitializeServicesWithNewUserId(userId: String) {
        SdkLogger.d(TAG, "Reinitializing services with new user ID: $userId")

        try {
            // AppsFlyer is the only service given the new ID. A failure is logged as a warning and
            // not rethrown, so callers cannot tell whether it succeeded.
            AppsFlyerLib.getInstance().setCustomerUserId(userId)
            SdkLogger.d(TAG, "AppsFlyer reinitialized with new user ID")
        } catch (e: Exception) {
            SdkLogger.w(TAG, "Failed to reinitialize AppsFlyer: ${e.message}")
        }

        SdkLogger.d(TAG, "Services reinitialization completed")
    }

    /**
     * Logout user from services
     */
    fun logoutUser() {
        SdkLogger.d(TAG, "Logging out user from services")
        SdkLogger.d(TAG, "User logged out from services")
    }

    /**
     * Initialize IronSource LevelPlay
     */
    fun initIronSource(appKey: String? = null, isDebug: Boolean = false, onInitSuccess: (() -> Unit)? = null) {
        SdkLogger.d(TAG, "Initializing IronSource LevelPlay...")
        // A null or empty key returns before any LevelPlay call, and then onInitSuccess is never
        // invoked. A blank key such as "  " passes this check, unlike the isNullOrBlank check in
        // initAppLovin.
        if (appKey.isNullOrEmpty()) {
            SdkLogger.w(TAG, "IronSource app key not provided, skipping initialization")
            return
        }
        try {
            val initRequest = LevelPlayInitRequest.Builder(appKey).build()
            // The listener fires asynchronously. Only success reaches the caller through
            // onInitSuccess, and failures are only logged.
            LevelPlay.init(context, initRequest, object : LevelPlayInitListener {
                override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                    SdkLogger.i(TAG, "IronSource LevelPlay initialized successfully with key: ${appKey.take(8)}...")
                    SdkLogger.d(TAG, "LevelPlay config - isAdQualityEnabled: ${configuration.isAdQualityEnabled}")
                    onInitSuccess?.invoke()
                }

                override fun onInitFailed(error: LevelPlayInitError) {
                    SdkLogger.e(TAG, "IronSource LevelPlay initialization failed: ${error.errorMessage} (code: ${error.errorCode})")
                }
            })
            // This runs as soon as init returns, usually before either listener method is called,
            // so it marks the request and not its completion.
            SdkLogger.d(TAG, "IronSource LevelPlay init called with key: ${appKey.take(8)}...")
        } catch (e: Exception) {
            SdkLogger.e(TAG, "IronSource LevelPlay initialization error: ${e.message}")
        }
    }

    /**
     * Initialize AppLovin SDK
     */
    fun initAppLovin(sdkKey: String? = null) {
        SdkLogger.d(TAG, "Initializing AppLovin...")
        // As with AdMob, this is a detached coroutine and the function returns immediately.
        // Exceptions thrown inside are caught here and never reach the caller.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (!sdkKey.isNullOrBlank()) {
                    val initConfig = AppLovinSdkInitializationConfiguration.builder(sdkKey).build()
                    // A null listener is passed, so nothing reports when AppLovin finishes. The
                    // log that follows only shows that initialize was called.
                    AppLovinSdk.getInstance(context).initialize(initConfig, null)
                    SdkLogger.d(TAG, "AppLovin initialization completed with key: ${sdkKey.take(8)}...")
                } else {
                    SdkLogger.w(TAG, "AppLovin SDK key not provided or empty, skipping initialization")
                }
            } catch (e: Exception) {
                SdkLogger.e(TAG, "AppLovin initialization failed: ${e.message}")
            }
        }
    }

}
