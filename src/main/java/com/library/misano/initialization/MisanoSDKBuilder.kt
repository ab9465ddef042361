package com.library.misano.initialization

import android.content.Context
import com.library.misano.MisanoSDK
import com.library.misano.paywall.PaywallProvider
import com.library.misano.utils.SdkLogger

/**
 * Builder class for configuring and creating the MisanoSDK instance.
 ***/
class MisanoSDKBuilder {
    private var rudderKey: String = ""
    private var appsflyerKey: String = ""
    private var dataPlanUrl: String = ""
    private var paywallProvider: PaywallProvider? = null
    private var userId: String = ""
    private var createdAt: Long? = null
    private var context: Context? = null
    private var isMetaAnalyticsEnabled: Boolean = false
    /**
     * AdMob defaults to a non-null configuration, unlike the other ad networks, whose null means
     * they are not configured.
     */
    private var admobConfiguration: AdmobConfiguration = AdmobConfiguration()
    private var ironSourceConfiguration: IronSourceConfiguration? = null
    private var appLovinConfiguration: AppLovinConfiguration? = null
    private var mixpanelConfiguration: MixpanelConfiguration? = null
    private var isLoggingEnabled: Boolean = false
    private var logLevel: SdkLogger.LogLevel = SdkLogger.LogLevel.DEBUG
    private var scoreApiToken: String = ""
    private var oneLinkTemplateId: String? = null

    companion object {
        private const val TAG = "MisanoSDKBuilder"
    }

    /**
     * Sets the Rudder analytics key.
     */
    fun setRudderKey(rudderKey: String): MisanoSDKBuilder {
        // Only the first 8 characters are logged. For example, a 32-character key prints as its
        // first 8 followed by "...", while a key shorter than 8 prints whole.
        SdkLogger.d(TAG, "Setting Rudder key: ${rudderKey.take(8)}...")
        this.rudderKey = rudderKey
        return this
    }

    /**
     * Sets the AppsFlyer analytics key.
     */
    fun setAppsflyerKey(appsflyerKey: String): MisanoSDKBuilder {
        SdkLogger.d(TAG, "Setting AppsFlyer key: ${appsflyerKey.take(8)}...")
        this.appsflyerKey = appsflyerKey
        return this
    }

    /**
     * Sets the URL for the Rudder data plane.
     */
    fun setRudderDataPlanUrl(dataPlanUrl: String): MisanoSDKBuilder {
        SdkLogger.d(TAG, "Setting data plane URL: $dataPlanUrl")
        this.dataPlanUrl = dataPlanUrl
        return this
    }

    /**
     * Registers the implementation used to present paywalls.
     */
    fun setPaywallProvider(provider: PaywallProvider): MisanoSDKBuilder {
        SdkLogger.d(TAG, "Setting paywall provider: ${provider::class.java.simpleName}")
        this.paywallProvider = provider
        return this
    }

    /**
     * Sets the unique user identifier with optional creation timestamp.
     *
     * @param userId The unique user identifier
     * @param createdAt The user creation timestamp (optional)
     */
    fun setUserId(userId: String, createdAt: Long? = null): MisanoSDKBuilder {
        SdkLogger.d(TAG, "Setting user ID: $userId with createdAt: $createdAt")
        this.userId = userId
        // This overwrites any earlier createdAt, so calling setUserId without a timestamp resets
        // it to null.
        this.createdAt = createdAt
        return this
    }

    /**
     * Provides the application context for SDK initialization.
     */
    fun setContext(context: Context): MisanoSDKBuilder {
        SdkLogger.d(TAG, "Setting context: ${context::class.java.simpleName}")
        // Only the application context is kept, so passing an Activity does not tie the SDK to
        // that Activity's lifetime.
        this.context = context.applicationContext
        return this
    }

    /**
     * Configures whether Meta Facebook Analytics provider should be enabled.
     *
     * @param enabled True to enable Meta Analytics, false to disable
     */
    fun setMetaAnalyticsEnabled(enabled: Boolean): MisanoSDKBuilder {
        SdkLogger.d(TAG, "Setting isMetaAnalyticsEnabled: $enabled")
        this.isMetaAnalyticsEnabled = enabled
        return this
    }

    /**
     * Configures the AdMob integration.
     *
     * @param configuration AdmobConfiguration containing:
     * - isEnabled: Flag to enable/disable AdMob integration.
     * - testDeviceIdentifiers (optional): Device IDs that should see test ads.
     * - applicationVolume: Application audio volume.
     */
    fun setAdmobConfiguration(configuration: AdmobConfiguration): MisanoSDKBuilder {
        SdkLogger.d(
            TAG,
            "Setting AdMob configuration: enabled=${configuration.isEnabled}, " +
                "testDevices=${configuration.testDeviceIdentifiers?.size ?: 0}, " +
                "volume=${configuration.applicationVolume}"
        )
        this.admobConfiguration = configuration
        return this
    }

    /**
     * Configures the ironSource integration.
     *
     * @param configuration Optional [IronSourceConfiguration] to enable ironSource monetization and setup.
     */
    fun setIronSourceConfiguration(configuration: IronSourceConfiguration?): MisanoSDKBuilder {
        // A null configuration is logged as "null" and clears any earlier ironSource setting.
        SdkLogger.d(
            TAG, "Setting IronSource configuration: ${
                configuration?.let { "key=${it.key.take(8)}..., debug=${it.isDebug}" } ?: "null"
            }"
        )
        this.ironSourceConfiguration = configuration
        return this
    }

    /**
     * Configures AppLovin integration.
     *
     * @param configuration Optional [AppLovinConfiguration] to enable AppLovin monetization and setup.
     */
    fun setAppLovinConfiguration(configuration: AppLovinConfiguration?): MisanoSDKBuilder {
        // Passing null here clears any earlier AppLovin setting.
        SdkLogger.d(
            TAG, "Setting AppLovin configuration: ${
                configuration?.let { "sdkKey=${it.sdkKey.take(8)}..." } ?: "null"
            }"
        )
        this.appLovinConfiguration = configuration
        return this
    }

    /**
     * Configures the Mixpanel analytics integration.
     *
     * @param configuration Optional [MixpanelConfiguration] containing
     * the project token for Mixpanel setup.
     */
    fun setMixpanel(configuration: MixpanelConfiguration?): MisanoSDKBuilder {
        SdkLogger.d(
            TAG, "Setting Mixpanel configuration: ${
                configuration?.let { "token=${it.token.take(8)}..." } ?: "null"
            }"
        )
        // Passing null clears any earlier Mixpanel setting.
        this.mixpanelConfiguration = configuration
        return this
    }

    /**
     * Enables or disables SDK logging.
     *
     * @param enabled Whether logging should be enabled (default: false)
     */
    fun setLoggingEnabled(enabled: Boolean): MisanoSDKBuilder {
        // This takes effect only when build runs. Until then, setter calls are logged or dropped
        // by the logger's existing state.
        this.isLoggingEnabled = enabled
        return this
    }

    /**
     * Sets the minimum log level for SDK output.
     *
     * @param level The minimum log level to output (default: DEBUG)
     */
    fun setLogLevel(level: SdkLogger.LogLevel): MisanoSDKBuilder {
        this.logLevel = level
        return this
    }

    /**
     * Unlike the other keys, this token is not logged at all.
     */
    fun setScoreApiToken(token: String): MisanoSDKBuilder {
        this.scoreApiToken = token
        return this
    }

    /**
     * The template ID is logged in full, not truncated like the keys.
     */
    fun setOneLinkTemplateId(templateId: String): MisanoSDKBuilder {
        SdkLogger.d(TAG, "Setting OneLink template ID: $templateId")
        this.oneLinkTemplateId = templateId
        return this
    }

    /**
     * Builds and returns a configured [MisanoSDK] instance.
     *
     * @throws IllegalStateException if required context is not set
     */
    fun build(): MisanoSDK {
        // Configure logger before creating SDK
        SdkLogger.setLoggingEnabled(isLoggingEnabled)
        // The logger is configured first so that the build summary below follows these settings.
        // Setter calls made earlier log under whatever logger state was current at that moment.
        SdkLogger.setLogLevel(logLevel)

        SdkLogger.d(TAG, "Building MisanoSDK with config:")
        SdkLogger.d(TAG, "  Rudder key: ${rudderKey.take(8)}...")
        SdkLogger.d(TAG, "  AppsFlyer key: ${appsflyerKey.take(8)}...")
        SdkLogger.d(TAG, "  Data plane URL: $dataPlanUrl")
        SdkLogger.d(TAG, "  Paywall provider: ${paywallProvider?.javaClass?.simpleName ?: "None"}")
        SdkLogger.d(TAG, "  User ID: $userId")
        SdkLogger.d(TAG, "  CreatedAt: $createdAt")
        SdkLogger.d(TAG, "  Meta Analytics enabled: $isMetaAnalyticsEnabled")
        SdkLogger.d(TAG, "  Logging enabled: $isLoggingEnabled, Log level: $logLevel")

        // checkNotNull throws IllegalStateException when setContext was never called. Because this
        // runs before the shutdown below, a failed build leaves any existing instance running.
        // Every other field may stay at its empty or null default, since nothing else is
        // validated.
        val config = MisanoSDKConfiguration(
            context = checkNotNull(context),
            rudderKey = rudderKey,
            appsflyerKey = appsflyerKey,
            dataPlaneUrl = dataPlanUrl,
            paywallProvider = paywallProvider,
            userId = userId,
            createdAt = createdAt,
            isMetaAnalyticsEnabled = isMetaAnalyticsEnabled,
            admobConfiguration = admobConfiguration,
            ironSourceConfiguration = ironSourceConfiguration,
            appLovinConfiguration = appLovinConfiguration,
            mixpanelConfiguration = mixpanelConfiguration,
            isLoggingEnabled = isLoggingEnabled,
            logLevel = logLevel,
            scoreApiToken = scoreApiToken,
            oneLinkTemplateId = oneLinkTemplateId
        )

        // Clean up previous instance if it exists
        MisanoSDK.get_instance()?.shutdown()

        // The previous instance is shut down before the new one is created, so the two never run
        // side by side. Each build call replaces the shared instance.
        val sdk = MisanoSDK(config)
        MisanoSDK.set_instance(sdk)

        return sdk
    }
}
