/*
 * Closed set of actions: select or open a presentation, select a plan, purchase, or restore.
 */
package io.fenteno.views.presentation.models

sealed class PresentationAction {
    /**
     * Vendor ids default to null, so an action can be built without one.
     */
    data class SelectPresentation(val presentationVendorId: String? = null) : PresentationAction()
    data class SelectPlan(val planVendorId: String? = null) : PresentationAction()
    data class OpenPresentation(val presentationVendorId: String? = null) : PresentationAction()
    object Purchase : PresentationAction()
    object Restore : PresentationAction()
}
