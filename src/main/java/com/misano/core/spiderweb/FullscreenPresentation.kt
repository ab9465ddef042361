/*
 * A sealed set of fullscreen content kinds, either a paywall with its own id or an interstitial ad
 * with a provider, and both carry flowId and triggerInfo.
 */
package com.misano.core.spiderweb

/**
 * Fullscreen content to be presented.
 */
sealed class FullscreenPresentation {
    abstract val flowId: String
    abstract val triggerInfo: TriggerInfo

    data class Paywall(
        val id: String,
        override val flowId: String,
        override val triggerInfo: TriggerInfo
    ) : FullscreenPresentation() {
        /**
         * Returns id unchanged and holds no separate value.
         */
        @Deprecated("Use id")
        val placementId: String
            get() = id
    }

    data class InterstitialAd(
        override val flowId: String,
        override val triggerInfo: TriggerInfo,
        val provider: AdProvider
    ) : FullscreenPresentation()
}
