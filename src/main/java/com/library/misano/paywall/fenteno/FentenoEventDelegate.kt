package com.library.misano.paywall.fenteno

import com.library.misano.paywall.PaywallEvent

import io.fenteno.ext.EventListener
import io.fenteno.ext.PLYEvent

/**
 * Listens to every Fenteno PLYEvent and forwards lifecycle events to Misano analytics.
 *
 * @param contextProvider        returns per-event context to attach
 * @param resolveRevenueAndCurrency async resolver that looks up the price of a plan id and
 *   forwards (revenue, currency) via the callback. The consumer callback is invoked inside
 *   the resolver callback so PURCHASED carries revenue/currency.
 * @param callbackProvider       returns the consumer event callback (may be null)
 * @param onPostDispatch         invoked after the consumer event callback fires.
 */
internal class FentenoEventDelegate(
    private val contextProvider: () -> Map<String, Any>,
    private val resolveRevenueAndCurrency: (
        planId: String,
        callback: (revenue: Double?, currency: String?) -> Unit,
    ) -> Unit,
    private val callbackProvider: () -> ((PaywallEvent, Map<String, Any>) -> Unit)?,
    private val onPostDispatch: (PaywallEvent) -> Unit,
) : EventListener {

    override fun onEvent(event: PLYEvent) {
        // Event types without a PaywallEvent mapping stop here. They trigger no context lookup, no
        // consumer callback and no onPostDispatch.
        val mapped = mapEvent(event) ?: return
        val props = event.properties

        // Skip PRESENTATION_OPENED events whose selected presentation is a placement id.
        if (shouldDropPresentationOpened(mapped, props.selectedPresentation)) return

        // The callback is read once, before any price lookup. A PURCHASED dispatch therefore uses
        // the callback present when the event arrived, even if it changes while the price
        // resolves.
        val callback = callbackProvider()
        // Copied so the plan, link and paywall keys added below never write into the provider's
        // map.
        val baseParams = contextProvider().toMutableMap()

        // PURCHASED: also need revenue + currency resolved from plan ID.
        val receiptPlan = (event as? PLYEvent.ReceiptValidated)?.properties?.plan

        if (receiptPlan != null) {
            baseParams["plan"] = receiptPlan
        }

        val linkIdentifier = (event as? PLYEvent.LinkOpened)?.properties?.linkIdentifier
        if (linkIdentifier != null) {
            baseParams["link_identifier"] = linkIdentifier
        }

        val paywallName = resolvePaywallName(
            mapped = mapped,
            displayedPresentation = props.displayedPresentation,
            selectedPresentation = props.selectedPresentation,
        )
        if (paywallName != null) {
            baseParams["paywall_name"] = paywallName
        }

        // A ReceiptValidated event without a plan skips the price lookup. It is dispatched at
        // once, with no revenue or currency.
        if (mapped == PaywallEvent.PURCHASED && receiptPlan != null) {
            // Resolve the price asynchronously and deliver revenue/currency together with
            // the context params to the consumer callback.
            resolveRevenueAndCurrency(receiptPlan) { revenue, currency ->
                val enrichedParams = baseParams.toMutableMap().apply {
                    if (revenue != null) put("revenue", revenue)
                    if (currency != null) put("currency", currency)
                }
                // Both calls run only when the resolver invokes its callback. Until then, neither
                // the consumer nor onPostDispatch sees this event.
                callback?.invoke(mapped, enrichedParams)
                onPostDispatch(mapped)
            }
        } else {
            // onPostDispatch runs after the consumer callback, even when no callback is
            // registered.
            callback?.invoke(mapped, baseParams)
            onPostDispatch(mapped)
        }
    }

    /**
     * Types not listed map to null and are dropped by onEvent.
     */
    private fun mapEvent(event: PLYEvent): PaywallEvent? = when (event) {
        is PLYEvent.PurchaseTapped -> PaywallEvent.PURCHASE_STARTED
        is PLYEvent.ReceiptValidated -> PaywallEvent.PURCHASED
        is PLYEvent.PresentationOpened -> PaywallEvent.PRESENTATION_OPENED
        is PLYEvent.PresentationClosed -> PaywallEvent.PRESENTATION_CLOSED
        is PLYEvent.RestoreSucceeded -> PaywallEvent.RESTORED
        is PLYEvent.PresentationViewed -> PaywallEvent.PRESENTATION_VIEWED
        is PLYEvent.PlanSelected -> PaywallEvent.OPTIONS_SELECTED
        is PLYEvent.CarouselSlideSwiped -> PaywallEvent.CAROUSEL_SLIDE_SWIPED
        is PLYEvent.LinkOpened -> PaywallEvent.LINK_OPENED
        is PLYEvent.DeepLinkOpened -> PaywallEvent.DEEPLINK_OPENED
        else -> null
    }
}
