/*
 * Turns paywall events from an emitter into analytics log calls. Construction registers one
 * handler, so each later emit reaches handle, which picks a PaywallAnalyticsEvent subtype or drops
 * the event. sendAnalyticsEvent logs that event, then logs an extra untracked-limit-violation
 * event with the same properties when the paywall name is present but absent from trackedOffers.
 */
package com.library.misano.analytics

import com.library.misano.paywall.PaywallEvent
import com.library.misano.utils.SdkLogger

internal class PaywallAnalyticsLogger(
    private val analytics: AnalyticsService,
    private val trackedOffers: List<String>,
    eventEmitter: PaywallEventEmitter,
) {
    private companion object { private const val TAG = "PaywallAnalyticsLogger" }

    /**
     * Subscribes during construction, so events emitted before this instance exists are never
     * seen.
     */
    init {
        eventEmitter.observe { event, params ->
            handle(event, params)
        }
    }

    private fun handle(event: PaywallEvent, params: Map<String, Any>?) {
        // A null params map becomes empty, so every subtype receives a non-null map.
        val map = params ?: emptyMap()
        when (event) {
            PaywallEvent.PRESENTATION_VIEWED ->
                sendAnalyticsEvent(PaywallAnalyticsEvent.PaywallView(map))

            PaywallEvent.PRESENTATION_CLOSED ->
                sendAnalyticsEvent(PaywallAnalyticsEvent.PaywallClose(map))

            PaywallEvent.PRESENTATION_OPENED ->
                sendAnalyticsEvent(PaywallAnalyticsEvent.PaywallOpenTab(map))

            PaywallEvent.CAROUSEL_SLIDE_SWIPED ->
                sendAnalyticsEvent(PaywallAnalyticsEvent.PaywallCarouselSwipe(map))

            PaywallEvent.OPTIONS_SELECTED ->
                sendAnalyticsEvent(PaywallAnalyticsEvent.PaywallOptionSelect(map))

            PaywallEvent.OPTIONS_VALIDATED ->
                sendAnalyticsEvent(PaywallAnalyticsEvent.PaywallOptionValidate(map))

            // These three events all map to one click event and can be told apart only through
            // their params.
            PaywallEvent.PURCHASE_STARTED,
            PaywallEvent.LINK_OPENED,
            PaywallEvent.DEEPLINK_OPENED ->
                sendAnalyticsEvent(PaywallAnalyticsEvent.PaywallClick(map))

            PaywallEvent.PURCHASED -> {
                // The 'plan' value becomes the product id; drop the event when it is missing.
                val productId = (map["plan"] as? String) ?: null
                if (productId == null) {
                    SdkLogger.w(TAG, "Dropping PURCHASED event: missing 'plan' in params=$map")
                    return
                }
                sendAnalyticsEvent(PaywallAnalyticsEvent.PaywallPurchase(productId, map))
            }

            PaywallEvent.RESTORED,
            PaywallEvent.RESTORE_ERROR -> { /* no downstream analytic row */ }

            PaywallEvent.PURCHASE_ERROR -> { /* no downstream analytic row */ }

            PaywallEvent.CANCELLED -> { /* no downstream analytic row */ }
        }
    }

    private fun sendAnalyticsEvent(event: PaywallAnalyticsEvent) {
        val props = event.properties
        analytics.logEvent(event.name, props)

        // Events without a string paywall_name are logged once and never flagged; e.g.
        // paywall_name "x" with trackedOffers ["x"] returns at the next check, while ["y"] logs
        // the second, violation event.
        val paywallName = props[PaywallAnalyticsKeys.PAYWALL_NAME] as? String ?: return
        if (trackedOffers.contains(paywallName)) return

        analytics.logEvent(
            PaywallAnalyticsEvent.UntrackedLimitViolation(props).name,
            props,
        )
    }
}
