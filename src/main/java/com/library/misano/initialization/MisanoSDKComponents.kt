package com.library.misano.initialization

import com.library.misano.ads.AdsManager
import com.library.misano.analytics.AnalyticsService
import com.library.misano.config.ConfigManager
import com.library.misano.engine.MisanoEngine
import com.library.misano.paywall.internal.PaywallProviderBridge
import com.library.misano.score.ScoreManager
import com.library.misano.storage.SessionManager

/**
 * Data class to hold initialized SDK components
 */
data class MisanoSDKComponents(
    val configManager: ConfigManager,
    val sessionManager: SessionManager,
    val analytics: AnalyticsService,
    val adsManager: AdsManager,
    val misanoEngine: MisanoEngine,
    val scoreManager: ScoreManager,
    val paywallProviderBridge: PaywallProviderBridge,
    val initializer: MisanoSDKInitializer
)
