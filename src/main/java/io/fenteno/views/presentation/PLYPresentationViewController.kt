/*
 * A process-wide singleton routes paywall actions and view callbacks to the most recently
 * registered Listener, which stands for the presentation on screen. processAction first offers
 * each action to the app's paywallActionHandler and runs continueAction when the handler answers
 * true, or straight away when no handler is set. continueAction checks the running mode, then
 * forwards the action to the top listener. The selection and dimension helpers switch to
 * Dispatchers.Default and share one Mutex, so their updates to the current presentation run one at
 * a time. resetToNormalState puts back the view stored in viewWithAction, or restores the default
 * selection when none is stored.
 */
package io.fenteno.views.presentation

import android.app.Activity
import android.net.Uri
import io.fenteno.common.fentenoScope
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.views.FentenoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object PLYPresentationViewController {

    var savedViewProperties: PLYPresentationViewProperties? = null
    var planToBuy: PLYPlan? = null
    /**
     * Holds a view and the state to reapply to it after an action; resetToNormalState consumes it
     * and removeListener clears it.
     */
    var viewWithAction: Pair<FentenoView<*>, ComponentState>? = null
    /**
     * Interceptor for actions; when it calls its callback with true, the SDK runs the action
     * itself unless the action was marked required, and with false the app is taken to have
     * handled it.
     */
    var paywallActionHandler: ((PLYPresentationInfo, PLYPresentationAction, PLYPresentationActionParameters, (Boolean) -> Unit) -> Unit)? = null
    var purchaseResult: PLYProductViewResult? = null
    var defaultCallbackResultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
    var isChangingOrientation: Boolean = false
    /**
     * Shared by applyDimensionsConstraints, both applySelected functions and
     * restoreDefaultSelectionState.
     */
    val mutex = Mutex()

    // The last registered listener is the currently displayed presentation
    internal val listeners: MutableList<Listener> = mutableListOf()

    /**
     * Implemented by each displayed presentation; most calls here reach only the last listener,
     * but hideProgress reaches every one.
     */
    interface Listener {
        fun getActivity(): Activity?
        fun presentation(): PLYInternalPresentation?
        fun properties(): PresentationProperties?
        fun selfClose(all: Boolean)
        fun onDefaultPlanLabelDisplayed()
        fun onContainersLoaded()
        fun restoreState()
        fun onOpenWebView(title: String?, url: String)
        fun onOpenPdfFile(title: String?, url: String)
        fun onOpenExternalDeepLink(url: String)
        fun onOpenPlacement(placementId: String?)
        fun onOpenPresentation(presentationId: String?)
        fun onPurchase(plan: PLYPlan, offer: PLYPromoOffer?)
        fun hideProgress()
        fun onRestore()
        fun onRefresh()
        fun onOpenPromoCode()
        fun onDisplayError(message: PLYAlertMessage)
    }

    /**
     * A null placement id returns early, so no PlacementOpened event is sent.
     */
    private fun openPlacement(placementId: String?) {
        placementId ?: return
        PLYEventManager.newEvent(PLYEvent.PlacementOpened(placementId))
        listeners.lastOrNull()?.onOpenPlacement(placementId)
    }

    private fun openPresentation(presentationId: String?) {
        // Falls back to the current presentation's selected id; when both are null nothing is
        // logged or opened.
        val id = presentationId ?: current?.selectedPresentationId ?: return
        PLYEventManager.newEvent(PLYEvent.PresentationOpened(id))
        listeners.lastOrNull()?.onOpenPresentation(id)
    }

    /**
     * Goes through processAction, so the interceptor also sees CLOSE and may keep the presentation
     * open.
     */
    internal fun close(all: Boolean = false) {
        processAction(
            PLYPresentationAction.CLOSE,
            PLYPresentationActionParameters(closeAll = all)
        )
    }

    /**
     * Runs the SDK's own handling of an action, after the interceptor declined it or when none is
     * set.
     */
    internal fun continueAction(action: PLYPresentationAction, parameters: PLYPresentationActionParameters) {
        when (action) {
            PLYPresentationAction.PURCHASE -> {
                // A purchase needs both a plan and a running mode that can validate transactions;
                // otherwise the error is logged and the tapped view is reset so it does not stay
                // in its action state. The plan check on this line is why the non-null assertion
                // below cannot throw.
                if (parameters.plan == null || !Fenteno.runningMode.checkCanValidateTransaction()) {
                    val mode = Fenteno.runningMode.name
                    PLYLogger.e("You are currently in $mode mode that doesn't handle transactions and you don't listen to purchase action using the purchase interceptor.\nYou should do one of the following:\n- use the interceptor and handle the purchase actions\n- set Fenteno to handle transactions using one of the following mode: transactionOnly or full")
                    resetToNormalState()
                } else {
                    listeners.lastOrNull()?.onPurchase(parameters.plan!!, parameters.offer)
                }
            }
            PLYPresentationAction.CLOSE -> selfClose(parameters.closeAll)
            PLYPresentationAction.RESTORE -> {
                // Restore follows the same mode check as purchase, without logging here.
                if (!Fenteno.runningMode.checkCanValidateTransaction()) {
                    resetToNormalState()
                } else {
                    listeners.lastOrNull()?.onRestore()
                }
            }
            PLYPresentationAction.LOGIN -> {
                // When the user is still anonymous only an error is logged; the view is not reset
                // and nothing is refreshed.
                if (Fenteno.isAnonymous()) {
                    PLYLogger.e("Your loginTappedHandler returned that you loggedIn your user but Fenteno is still in anonymous mode. Make sure you called `Fenteno.userLogin()` before calling back the handler.")
                } else {
                    listeners.lastOrNull()?.onRefresh()
                }
            }
            PLYPresentationAction.PROMO_CODE -> {
                listeners.lastOrNull()?.onOpenPromoCode()
            }
            PLYPresentationAction.NAVIGATE -> navigate(parameters.title, parameters.url)
            PLYPresentationAction.OPEN_PRESENTATION -> openPresentation(parameters.presentation)
            PLYPresentationAction.OPEN_PLACEMENT -> openPlacement(parameters.placement)
            else -> {}
        }
    }

    fun onContainersLoaded() {
        listeners.lastOrNull()?.onContainersLoaded()
    }

    fun removeListener(listener: Listener) {
        // Cleared for any removed listener, not only the top one.
        viewWithAction = null
        listeners.remove(listener)
    }

    fun addListener(listener: Listener) {
        // A duplicate add is ignored, so adding an existing listener again does not move it to the
        // top.
        if (!listeners.contains(listener))
            listeners.add(listener)
    }

    fun isCurrent(listener: Listener) = listeners.lastOrNull() == listener

    fun onDefaultPlanLabelDisplayed() {
        listeners.lastOrNull()?.onDefaultPlanLabelDisplayed()
    }

    internal fun selfClose(all: Boolean) {
        listeners.lastOrNull()?.selfClose(all)
    }

    /**
     * Read afresh on each access, so it follows whichever listener was added last.
     */
    val current: PresentationProperties?
        get() = listeners.lastOrNull()?.properties()

    internal val currentActivity: Activity?
        get() = listeners.lastOrNull()?.getActivity()

    fun updateAllLabels() {
        current?.containers?.forEach { it.updateLabels() }
    }

    suspend fun applyDimensionsConstraints() = withContext(Dispatchers.Default) {
        mutex.withLock {
            current?.applyDimensionsConstraints()
        }
    }

    suspend fun applySelectedForPresentation(component: Component?, presentationVendorId: String?, reset: Boolean = false): Unit = withContext(Dispatchers.Default) {
        // A null vendor id returns before the lock is taken, so nothing is applied.
        presentationVendorId ?: return@withContext
        mutex.withLock {
            current?.applySelectedForPresentation(
                component,
                presentationVendorId,
                reset
            )
        }
    }

    suspend fun applySelectedForPlan(component: Component?, planVendorId: String?, reset: Boolean = false): Unit = withContext(Dispatchers.Default) {
        planVendorId ?: return@withContext
        mutex.withLock {
            current?.applySelectedForPlan(
                component,
                planVendorId,
                reset
            )
        }
    }

    suspend fun restoreDefaultSelectionState() = withContext(Dispatchers.Default) {
        mutex.withLock {
            current?.restoreDefaultSelectionState()
        }
    }

    /**
     * Picks the plan to buy from every product in storage. For example, with planVendorId null and
     * a selected plan id "a", it returns the first plan whose vendorId is "a". With no match, an
     * error is shown and null is returned. A found plan is recorded as the selected plan, and a
     * PurchaseTapped event is sent.
     */
    internal fun getPlanToPurchase(planVendorId: String?): PLYPlan? {
        val defaultPlan = planVendorId ?: current?.selectedPlanId
        val plan = PLYManager.storage.products.flatMap { it.plans }.find { it.vendorId == defaultPlan }

        if (plan == null) {
            listeners.lastOrNull()?.onDisplayError(PLYAlertMessage.InAppError(PLYError.ProductNotFound))
            return null
        }

        PLYEvent.selectedPlan = plan.vendorId
        PLYEventManager.newEvent(PLYEvent.PurchaseTapped())
        return plan
    }

    /**
     * Entry point for actions. Passing required = true means the SDK never runs the action itself,
     * whatever the interceptor answers.
     */
    fun processAction(action: PLYPresentationAction, parameters: PLYPresentationActionParameters, required: Boolean = false) {
        paywallActionHandler?.let { handler ->
            val presentation = current?.presentation
            handler.invoke(
                PLYPresentationInfo(
                    currentActivity,
                    PLYStoreManager.getContentId(),
                    presentation?.vendorId,
                    presentation?.placementVendorId,
                    presentation?.audienceVendorId,
                    presentation?.abTestVendorId,
                    presentation?.abTestVariantVendorId
                ),
                action,
                parameters
            ) { remove: Boolean ->
                if (remove) {
                    // A required action that the interceptor declined is only logged and is not
                    // carried out.
                    if (required) {
                        PLYLogger.i("Cannot execute action ${action.value} as it must be handled by application")
                    } else {
                        PLYLogger.i("Executing action ${action.value} as it wasn't handled by interceptor.")
                        continueAction(action, parameters)
                    }
                } else {
                    // A cancellation event is sent only for purchases in a transaction-capable
                    // mode; displayLog = false keeps the mode check from logging.
                    if (action == PLYPresentationAction.PURCHASE
                        && Fenteno.runningMode.checkCanValidateTransaction(displayLog = false)
                    ) {
                        PLYEventManager.newEvent(PLYEvent.PurchaseCancelledByApp(parameters.plan?.vendorId, parameters.offer?.vendorId))
                    }
                    PLYLogger.i("Interceptor executed action ${action.value}. Skipping SDK execution.")
                    // Progress is hidden because the SDK will not finish the action itself.
                    hideProgress()
                }
            }
            // Logged after the handler is invoked, so the callback and its logs may already have
            // run by this point.
            PLYLogger.i("Passing action ${action.value} to interceptor")
        } ?: run {
            // With no interceptor, a required action is only logged.
            if (required) {
                PLYLogger.i("Cannot execute action ${action.value} as it must be handled by application")
            } else {
                PLYLogger.d("Executing action ${action.value} as no interceptor was declared.")
                continueAction(action, parameters)
            }
        }
    }

    private fun navigate(title: String?, url: Uri?) {
        if (url?.toString()?.contains("pdf", true) == true) {
            listeners.lastOrNull()?.onOpenPdfFile(title, url.toString())
        } else if (url?.toString()?.startsWith("http") == true) {
            listeners.lastOrNull()?.onOpenWebView(title, url.toString())
        } else if (url != null) listeners.lastOrNull()?.onOpenExternalDeepLink(url.toString())
    }

    /**
     * Passing through normal before reapplying the saved state makes the view take the saved state
     * again. When no view is stored, the default selection is restored asynchronously on
     * fentenoScope instead.
     */
    fun resetToNormalState() {
        viewWithAction?.let {
            it.first.updateState(ComponentState.normal)
            it.first.updateState(it.second)
            // Cleared so a later call does not reapply a stale state and instead takes the
            // default-selection path.
            viewWithAction = null
        } ?: fentenoScope.launch(Dispatchers.Default) {
            restoreDefaultSelectionState()
        }
    }

    internal fun hideProgress() {
        // Every stacked presentation is told, not only the current one.
        listeners.forEach { it.hideProgress() }
    }

    fun addContainer(containerView: ContainerView<*>) {
        current?.addContainer(containerView)
    }

    /**
     * Unlike the selection helpers, this neither takes the mutex nor switches dispatcher.
     */
    suspend fun restoreState() {
        current?.restoreState()
    }

    fun setupFocus() {
        current?.setupFocus()
    }

}
