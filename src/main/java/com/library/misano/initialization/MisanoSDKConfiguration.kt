/*
 * Holds the settings for starting the SDK: the Android context, analytics keys and data plane URL,
 * user identity, optional paywall provider, ad network and Mixpanel configurations, and logging
 * options, with logging off at DEBUG level unless set.
 */
package com.library.misano.initialization

import android.content.Context
import com.library.misano.paywall.PaywallProvider
import com.library.misano.utils.SdkLogger

/**
 * Configuration class for Misano SDK initialization
 */
data class MisanoSDKConfiguration(
    val context: Context,
    val rudderKey: String,
    val appsflyerKey: String,
    val dataPlaneUrl: String,
    val paywallProvider: PaywallProvider?,
    val userId: String,
    val createdAt: Long?,
    val isMetaAnalyticsEnabled: Boolean,
    val admobConfiguration: AdmobConfiguration,
    val ironSourceConfiguration: IronSourceConfiguration?,
    val appLovinConfiguration: AppLovinConfiguration?,
        val mixpanelConfiguration: MixpanelConfiguration? = null,
    val isLoggingEnabled: Boolean = false,
    val logLevel: SdkLogger.LogLevel = SdkLogger.LogLevel.DEBUG,
    val scoreApiToken: String = "",
    val oneLinkTemplateId: String? = null
) {
    /**
     * Recomputed on each read from the provider's concrete runtime class name; a null provider
     * gives "None".
     */
    val paywallProviderName: String
        get() = paywallProvider?.javaClass?.simpleName ?: "None"
}
