/*
 * Defines the closed set of states and one-off commands the presentation view model emits. These
 * include loading results, alerts, purchase confirmations, opening links, PDFs, web views or other
 * presentations, and closing.
 */
package io.fenteno.views.presentation

import io.fenteno.ext.PLYAlertMessage
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer

internal sealed class PresentationViewState {
    /**
     * Carries the other store's display name plus the plan, offer and cancel callback needed to
     * resume or cancel the purchase.
     */
    class ConfirmPurchase(val name: String, val plan: PLYPlan, val offer: PLYPromoOffer?, val onCancelled: (() -> Unit)?): PresentationViewState()
    object DefaultPlanLoaded: PresentationViewState()
    class DisplayAlert(val alert: PLYAlertMessage, val block: (() -> Unit)? = null): PresentationViewState()
    object Empty: PresentationViewState()
    object LoadFailure: PresentationViewState()
    object Loaded: PresentationViewState()
    class OpenExternalDeepLink(val url: String): PresentationViewState()
    /**
     * The title is private, so only url can be read from outside.
     */
    class OpenPDF(private val title: String?, val url: String): PresentationViewState()
    class OpenPlacement(val id: String?): PresentationViewState()
    class OpenPresentation(val id: String?): PresentationViewState()
    object OpenPromoCode: PresentationViewState()
    class OpenWebView(val title: String?, val url: String): PresentationViewState()
    class Purchase(val plan: PLYPlan, val offer: PLYPromoOffer?): PresentationViewState()
    object RefreshPresentation: PresentationViewState()
    object RestoreState: PresentationViewState()
    class SelfClose(val all: Boolean): PresentationViewState()
}
