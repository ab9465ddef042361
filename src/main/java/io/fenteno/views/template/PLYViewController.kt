/*
 * A process-wide singleton that coordinates presentation screens. It keeps a stack of
 * PresentationProperties and a list of Listener hosts, and sends each user action either to an
 * app-supplied interceptor or to the SDK's own handling. processAction is the entry point: it
 * builds a PLYPresentationInfo from the current presentation, passes the action to the
 * interceptor, and may fall through to continueAction, which calls the most recently added
 * listener. getCurrent finds a presentation only after currentPresentationId has been assigned and
 * a matching entry has been added through addPresentation. All of this state is shared by every
 * screen.
 */
package io.fenteno.views.template

import android.app.Activity
import android.net.Uri
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.views.template.containers.ContainerView
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.views.FentenoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object PLYViewController {

    /**
     * Implemented by hosting screens. Most callbacks reach only the last-added listener, which is
     * treated as the foreground screen. hideProgress reaches every listener, and so does close(all
     * = true).
     */
    internal interface Listener {
        fun restoreState()
        val activity: Activity
        fun onClose()
        fun onDisplayError(alertMessage: PLYAlertMessage)
        fun onOpenWebView(title: String, url: String)
        fun onOpenPdfFile(title: String, url: String)
        fun onOpenExternalDeepLink(url: String)
        fun onOpenPresentation(presentationId: String)
        fun onOpenPromoCode()
        fun onContainersLoaded()
        fun hideProgress()
        fun onPurchase(plan: PLYPlan)
        fun onRestore()
        fun onRefresh()
    }

    var purchaseResult: PLYProductViewResult? = null
    var defaultCallbackResultHandler: ((PLYProductViewResult, PLYPlan) -> Unit)? = null
    /**
     * Reading this before it is assigned throws, which is why getCurrent checks isInitialized
     * first.
     */
    lateinit var currentPresentationId: String
    /**
     * Receives the presentation info, the action, its parameters and a completion callback.
     * processAction acts on the Boolean passed to that callback.
     */
    var paywallActionHandler: ((PLYPresentationInfo, PLYPresentationAction, PLYPresentationActionParameters, ((Boolean) -> Unit)) -> Unit)? =
        null
    /**
     * Pairs the view that triggered an action with the state to restore afterwards.
     * resetToNormalState consumes this pair and clears it.
     */
    var viewWithAction: Pair<FentenoView<*>, ComponentState>? =
        null
    var planToBuy: PLYPlan? = null
    internal val listeners = mutableListOf<Listener>()

    /**
     * Stack of opened presentations, with the newest last. addPresentation skips an entry only
     * when it repeats the id of the entry directly on top.
     */
    private val presentations = mutableListOf<PresentationProperties>()

    fun lastPresentation() =
        presentations.lastOrNull()

    fun addContainer(containerView: ContainerView<*>) {
        getCurrent()?.addContainer(containerView)
    }

    /**
     * The order of the checks matters. A URL ending in "pdf" (any case) opens the PDF viewer even
     * when it starts with http. The "http" prefix is case-sensitive and also matches https. Any
     * other non-null URI is treated as an external deep link, and a null URI does nothing.
     */
    private fun navigate(title: String, uri: Uri?) {
        when {
            uri != null && uri.toString()
                .endsWith("pdf", true) -> {
                listeners.lastOrNull()?.onOpenPdfFile(title, uri.toString())
            }
            uri != null && uri.toString()
                .startsWith("http") -> {
                listeners.lastOrNull()?.onOpenWebView(title, uri.toString())
            }
            uri != null -> {
                listeners.lastOrNull()?.onOpenExternalDeepLink(uri.toString())
            }
        }
    }

    /**
     * Falls back to the current presentation's selectedPresentationId. If both are null, nothing
     * happens and no event is recorded. When an id is found, the PresentationOpened event is
     * recorded before the listener is called.
     */
    private fun openPresentation(presentationId: String?) {
        (presentationId ?: getCurrent()?.selectedPresentationId)?.let { presentationId ->
            PLYManager.newEvent(PLYEvent.PresentationOpened(presentationId))
            listeners.lastOrNull()?.onOpenPresentation(presentationId)
        }
    }

    fun close(all: Boolean = false) {
        // When closing all, the most recently added listener is closed first
        if (!all) {
            listeners.lastOrNull()?.onClose()
        } else {
            // Iterates over a copy, so the loop stays valid even if an onClose implementation
            // removes its own listener.
            listeners.toList().reversed().forEach {
                it.onClose()
            }
        }
    }

    internal fun getCurrentActivity(): Activity? {
        return listeners.lastOrNull()?.activity
    }

    fun updateAllLabels() {
        getCurrent()?.containers?.forEach {
            it.updateLabels()
        }
    }

    /**
     * Runs the SDK's default handling for an action. LOGIN refreshes the screen only when the user
     * is no longer anonymous. Actions without a branch fall into the empty else and are ignored.
     */
    internal fun continueAction(action: PLYPresentationAction, parameters: PLYPresentationActionParameters) {
        when (action) {
            PLYPresentationAction.CLOSE -> {
                close()
            }
            PLYPresentationAction.LOGIN -> {
                if (Fenteno.isAnonymous()) {
                    PLYLogger.e("Your loginTappedHandler returned that you loggedIn your user but Fenteno is still in anonymous mode. Make sure you called `Fenteno.userLogin()` before calling back the handler.")
                } else {
                    listeners.lastOrNull()?.onRefresh()
                }
            }
            PLYPresentationAction.PURCHASE -> {
                val plan = parameters.plan
                // Both conditions are required: a missing plan and a running mode that cannot
                // validate transactions both take the error path. That path returns components to
                // their normal state, so the tapped view does not stay in its action state.
                if (plan != null && Fenteno.runningMode.checkCanValidateTransaction()) {
                    listeners.lastOrNull()?.onPurchase(plan)
                } else {
                    PLYLogger.e("You are currently in ${Fenteno.runningMode.name} mode that doesn't handle transactions and you don't listen to purchase action using the purchase interceptor.\nYou should do one of the following:\n- use the interceptor and handle the purchase actions\n- set Fenteno to handle transactions using one of the following mode: transactionOnly or full")
                    resetToNormalState()
                }
            }
            PLYPresentationAction.RESTORE -> {
                if (Fenteno.runningMode.checkCanValidateTransaction()) {
                    listeners.lastOrNull()?.onRestore()
                } else {
                    resetToNormalState()
                }
            }
            PLYPresentationAction.OPEN_PRESENTATION -> {
                openPresentation(parameters.presentation)
            }
            PLYPresentationAction.NAVIGATE -> {
                navigate(parameters.title, parameters.url)
            }
            PLYPresentationAction.PROMO_CODE -> {
                listeners.lastOrNull()?.onOpenPromoCode()
            }
            else -> {
            }
        }
    }

    fun setupFocus() {
        getCurrent()?.setupFocus()
    }

    /**
     * The callback's flag works like this: false logs that the SDK skipped the action and hides
     * progress on all listeners, while true runs continueAction unless required is set. The
     * "Passing action" log line is written after the handler is invoked, so it may come after the
     * callback's own logs.
     */
    fun processAction(
        action: PLYPresentationAction,
        parameters: PLYPresentationActionParameters,
        required: Boolean = false
    ) {
        paywallActionHandler?.let { actionHandler ->
            actionHandler.invoke(
                PLYPresentationInfo(
                    activity = getCurrentActivity(),
                    id = PLYStoreManager.contentId,
                    vendorId = this@PLYViewController.getCurrent()?.presentation?.vendorId,
                    placementVendorId = getCurrent()?.presentation?.placementVendorId,
                    audienceVendorId = getCurrent()?.presentation?.audienceVendorId,
                    abTestVendorId = getCurrent()?.presentation?.abTestVendorId,
                    abTestVariantVendorId = getCurrent()?.presentation?.abTestVariantVendorId,
                ),
                action,
                parameters
            ) { handled ->
                if (!handled) {
                    // A purchase vetoed by the interceptor is recorded as cancelled by the app,
                    // but only when the running mode could have validated it.
                    if (action == PLYPresentationAction.PURCHASE && Fenteno.runningMode.checkCanValidateTransaction()) {
                        PLYManager.newEvent(PLYEvent.PurchaseCancelledByApp(parameters.plan?.vendorId))
                    }
                    PLYLogger.i("Interceptor executed action ${action.value}. Skipping SDK execution.")
                    hideProgress()
                } else {
                    if (required) {
                        PLYLogger.i("Cannot execute action ${action.value} as it must be handled by application")
                    } else {
                        PLYLogger.i("Executing action ${action.value} as it wasn't handled by interceptor.")
                        continueAction(action, parameters)
                    }
                }
            }
            PLYLogger.i("Passing action ${action.value} to interceptor")
        } ?: run {
            // With no interceptor, a required action is never executed and is only logged.
            if (required) {
                PLYLogger.i("Cannot execute action ${action.value} as it must be handled by application")
            } else {
                PLYLogger.d("Executing action ${action.value} as no interceptor was declared.")
                continueAction(action, parameters)
            }
        }
    }

    suspend fun applyDimensionsConstraints() {
        // The current presentation's dimensions are applied on the main dispatcher, and the caller
        // suspends until that finishes.
        withContext(Dispatchers.Main) {
            getCurrent()?.applyDimensionsConstraints()
        }
    }

    suspend fun applySelectedForPresentation(
        component: Component,
        presentationVendorId: String?,
        reset: Boolean = false
    ) {
        // Runs on the IO dispatcher. A null vendor id skips the call entirely.
        withContext(Dispatchers.IO) {
            presentationVendorId?.let {
                getCurrent()?.applySelectedForPresentation(component, presentationVendorId, reset)
            }
        }
    }

    suspend fun applySelectedForPlan(component: Component, planVendorId: String?, reset: Boolean = false) {
        withContext(Dispatchers.IO) {
            planVendorId?.let {
                getCurrent()?.applySelectedForPlan(component, planVendorId, reset)
            }
        }
    }

    /**
     * Only the top entry is compared. Adding A, A gives one entry, but adding A, B, A keeps three.
     */
    fun addPresentation(properties: PresentationProperties) {
        val lastId = presentations.lastOrNull()?.presentation?.id
        if (lastId == properties.presentation.id) {
            return
        }
        presentations.add(properties)
    }

    suspend fun restoreState() {
        this.getCurrent()?.restoreState()
    }

    /**
     * Does not change currentPresentationId, so afterwards getCurrent may return an earlier entry
     * with the same id, or null.
     */
    fun removeLastPresentation(): PresentationProperties? {
        return this.presentations.removeLastOrNull()
    }

    fun addListener(listener: Listener) {
        // Duplicates by equality are ignored, so a host is never registered twice.
        if (!listeners.contains(listener))
            listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun getCurrent(): PresentationProperties? {
        return if (this::currentPresentationId.isInitialized) {
            // findLast returns the newest entry whose id matches, which is not necessarily the top
            // of the stack.
            presentations.findLast {
                it.presentation.id == currentPresentationId
            }
        } else {
            null
        }
    }

    /**
     * Uses the given vendor id, or else the current presentation's selected plan, and searches
     * every stored product's plans. If no plan matches, it shows ProductNotFound on the foreground
     * listener and returns null. On success, it records the selected plan and a PurchaseTapped
     * event before returning.
     */
    internal fun getPlanToPurchase(planVendorId: String?): PLYPlan? {
        val vendorId = planVendorId ?: getCurrent()?.selectedPlanId
        val plan = PLYManager.storage.products.flatMap { it.plans }.find { it.vendorId == vendorId }
        if (plan == null) {
            listeners.lastOrNull()?.onDisplayError(PLYAlertMessage.InAppError(PLYError.ProductNotFound))
            return null
        }
        PLYEvent.setSelectedPlan(plan.vendorId)
        PLYManager.newEvent(PLYEvent.PurchaseTapped())
        return plan
    }

    fun onContainersLoaded() {
        this.listeners.lastOrNull()?.onContainersLoaded()
    }

    internal fun hideProgress() {
        this.listeners.forEach {
            it.hideProgress()
        }
    }

    fun resetToNormalState() {
        viewWithAction?.let {
            // The view is first set to normal and then given the saved state, so it passes through
            // normal even when the saved state is normal too.
            it.first.updateState(ComponentState.normal)
            it.first.updateState(it.second)
            viewWithAction = null
        } ?: run {
            // With no pending view, every container of the current presentation is reset instead.
            getCurrent()?.containers?.forEach {
                it.updateState(ComponentState.normal)
            }
        }
    }

    fun hasPresentations(): Boolean {
        return presentations.isNotEmpty()
    }

    fun presentations(): List<PresentationProperties> {
        // Returns a snapshot copy, so callers cannot change the internal stack.
        return presentations.toList()
    }
}
