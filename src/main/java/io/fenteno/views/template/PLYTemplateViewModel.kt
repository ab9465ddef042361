/*
 * Acts as the model behind a paywall template view, turning controller callbacks and store
 * purchase states into `TemplateViewState` values on one `StateFlow` that the view collects.
 * `PLYViewController` calls it as a listener, and each callback launches a coroutine on the main
 * dispatcher that emits a state. Purchase outcomes arrive separately through
 * `Fenteno.purchaseState` and become alerts or progress resets. All coroutines share one
 * `SupervisorJob`, so `destroy()` must be called to stop collecting and to unregister from the
 * controller. `properties` should be set early, because purchase states are only handled when its
 * `presentationId` matches the current presentation.
 */
package io.fenteno.views.template

import android.app.Activity
import android.content.Context
import io.fenteno.common.getActivity
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class PLYTemplateViewModel(private val context: Context): CoroutineScope, PLYViewController.Listener {

    /**
     * Compared in `onPurchaseStateChanged` with the current presentation's `vendorId`; while both
     * are null they still count as a match.
     */
    var properties: PLYPresentationViewProperties? = null
    /**
     * A failure in one launched coroutine does not cancel the others. Cancelling this job in
     * `destroy()` stops all of them, including the purchase-state collector.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * `StateFlow` drops a value equal to the current one, so emitting `Loaded` twice in a row
     * notifies collectors once. Alerts carrying a new lambda always compare unequal.
     */
    private val _state = MutableStateFlow<TemplateViewState>(TemplateViewState.Empty)
    val state = _state.asStateFlow()

    /**
     * Registers for controller callbacks, then resets the store state to `Empty` and waits one
     * second. Only after that does it start collecting purchase states for as long as the job
     * lives.
     */
    init {
        PLYViewController.addListener(this)
        launch {
            PLYStoreManager.updateState(State.Empty)
            delay(1000)
            Fenteno.purchaseState.collect {
                onPurchaseStateChanged(it)
            }
        }
    }

    /**
     * Ignores states while another presentation is current in the shared controller.
     */
    private suspend fun onPurchaseStateChanged(state: State) {
        if (PLYViewController.current?.presentation?.vendorId != properties?.presentationId) {
            // we should handle this only in current presentation
            return
        }

        when (state) {
            is State.PurchaseComplete -> {
                // The result and plan are written to the shared controller before the alert. The
                // alert's action then closes with `true`.
                PLYViewController.purchaseResult = PLYProductViewResult.PURCHASED
                PLYViewController.planToBuy = state.plan
                // A stored vendor user id selects the authenticated success message; without one,
                // the unauthenticated variant is shown.
                val isAuthenticated = PLYManager.storage.getVendorUserId() != null
                _state.emit(TemplateViewState.DisplayAlert(if (isAuthenticated) PLYAlertMessage.InAppSuccess else PLYAlertMessage.InAppSuccessUnauthentified){
                    PLYViewController.close(true)
                })
            }
            is State.PurchaseDeferred -> {
                PLYManager.newEvent(PLYEvent.ReceiptValidated(state.planVendorId))
                // Finds the product whose plans include `planToBuy`, then a subscription on one of
                // that product's plans. If either lookup fails, the renewal date passed to the
                // alert is null.
                val product = PLYManager.storage.products.firstOrNull { it.plans.any { it.id == PLYViewController.planToBuy?.id } }
                val subscription = product?.let { product ->
                    PLYManager.storage.subscriptions.firstOrNull { product.plans.map { it.id }.contains(it.plan.id) }
                }

                _state.emit(
                    TemplateViewState.DisplayAlert(
                        PLYAlertMessage.InAppOptionChangedSuccess(
                            subscription?.data?.getFormattedRenewalDate(context)
                        )
                    ) { PLYViewController.close(true) })

                // When a `uiListener` is set, progress is not reset here.
                if (Fenteno.uiListener == null) {
                    hideProgress()
                }
            }
            is State.RestorationComplete -> {
                PLYViewController.purchaseResult = PLYProductViewResult.RESTORED
                PLYViewController.planToBuy = state.plan
                // A silent restore still records the result and plan, but shows no alert.
                if (state.isSilent) return  // do nothing if silent restore
                val isAuthenticated = PLYManager.storage.getVendorUserId() != null
                _state.emit(TemplateViewState.DisplayAlert(if (isAuthenticated) PLYAlertMessage.InAppRestorationSuccess else PLYAlertMessage.InAppSuccessUnauthentified) {
                    PLYViewController.close(true)
                })
            }
            is State.Error -> {
                state.error?.let {
                    // Five errors are kept out of this generic alert. For example,
                    // `PaymentCancelled` only sends an event below. `ProductNotFound` gets its
                    // single alert below. The three cloud-service errors show nothing.
                    if (it != PLYError.PaymentCancelled &&
                        it != PLYError.CloudServiceNetworkConnectionFailed &&
                        it != PLYError.CloudServicePermissionDenied &&
                        it != PLYError.CloudServiceRevoked &&
                        it != PLYError.ProductNotFound
                    ) {
                        _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(it)))
                    }
                }
                if (state.error == PLYError.PaymentCancelled) {
                    PLYManager.newEvent(PLYEvent.PurchaseCancelled())
                }
                if (state.error == PLYError.ProductNotFound) {
                    _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(state.error)))
                }
                // Progress is always reset on error, whether or not a `uiListener` is set.
                hideProgress()
            }
            is State.ConsumedError -> {
                // Wraps the consumed message in a `ValidationFailed` error so it can use the
                // generic error alert.
                _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(PLYError.ValidationFailed().apply {
                    this.message = state.message
                })))
                if (Fenteno.uiListener == null) {
                    hideProgress()
                }
            }
            is State.AlreadyPurchased -> {
                // No alert is shown here; `purchase()` reports duplicates itself.
                hideProgress()
            }
            is State.RestorationFailed -> {
                // Silent restore failures are dropped without resetting progress.
                if (state.isSilent) return  // do nothing if silent restore
                _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppRestorationError(state.error)))
                if (Fenteno.uiListener == null) {
                    hideProgress()
                }
            }
            is State.RestorationNoProducts -> {
                if (state.isSilent) return
                _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(PLYError.NoProductsToRestore)))
                if (Fenteno.uiListener == null) {
                    hideProgress()
                }
            }
            is State.PurchaseFailed -> {
                // A missing store product also sends a fetch-failed event before the alert.
                if (state.error == PLYError.StoreProductNotAvailable) {
                    PLYManager.newEvent(PLYEvent.StoreProductFetchFailed(PLYError.StoreProductNotAvailable.message))
                }
                _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(state.error)))
                if (Fenteno.uiListener == null) {
                    hideProgress()
                }
            }
            else -> {}
        }
    }

    /**
     * After cancellation, later `launch` calls from the callbacks do not run their bodies, so no
     * further states are emitted.
     */
    fun destroy() {
        job.cancel()
        PLYViewController.removeListener(this)
    }

    override fun onRestore() {
        // Preview presentations cannot restore. Progress is reset so the view is not left waiting.
        if (PLYViewController.current?.presentation?.preview == true) {
            PLYLogger.e("You cannot make purchases in preview mode")
            hideProgress()
            return
        }
        // The outcome of the restore comes back later as a restoration state through
        // `onPurchaseStateChanged`.
        PLYManager.run {
            newEvent(PLYEvent.RestoreStarted())
            restorePurchases(false)
        }
    }

    override fun onPurchase(plan: PLYPlan) {
        if (PLYViewController.current?.presentation?.preview == true) {
            PLYLogger.e("You cannot make purchases in preview mode")
            hideProgress()
            return
        }

        // No purchase starts here. The view receives `Purchase(plan)` and is expected to call
        // `purchase` with a host activity.
        launch {
            _state.emit(TemplateViewState.Purchase(plan))
        }
    }

    /**
     * Returns false after emitting `LoadFailure` followed by an alert whose action closes the
     * view. A null or blank API key fails immediately. Otherwise configuration is attempted once,
     * and a second failure names `isConfigured.second` in the message.
     */
    suspend fun verifyConfiguration(): Boolean {
        if (Fenteno.apiKey.isNullOrBlank()) {
            _state.emit(TemplateViewState.LoadFailure)
            PLYLogger.e("SDK configuration failed : API Key not set")
            _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(PLYError.Application("SDK configuration failed : API Key not set")),
                {
                    onClose()
                }))

            return false
        }

        if(PLYManager.isConfigured.first.not()) {
            PLYManager.setContext(context)
            PLYManager.configure()
            if(PLYManager.isConfigured.first.not()) {
                _state.emit(TemplateViewState.LoadFailure)
                PLYLogger.e("SDK configuration failed : ${PLYManager.isConfigured.second} not found")
                _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(PLYError.Application("SDK configuration failed : ${PLYManager.isConfigured.second} not found")),
                    {
                        onClose()
                    }))

                return false
            }
            return true
        }

        return true
    }

    /**
     * Each targeting field left null in the fetched presentation is filled from the controller's
     * current presentation. For example, a null `placementId` takes the current one's
     * `placementId`. A `PLYError` yields `LoadFailure`, a closing alert and null; other exceptions
     * propagate.
     */
    suspend fun getPresentation(template: String?, displayMode: PLYPresentationDisplayMode, ): PLYInternalPresentation? {
        return try {
            PLYPresentationManager.getPresentation(properties, displayMode, template).let { presentation ->
                val jsonPresentation = PLYViewController.current?.presentation
                presentation.copy(
                    abTestId = presentation.abTestId ?: jsonPresentation?.abTestId,
                    abTestVariantId = presentation.abTestVariantId ?: jsonPresentation?.abTestVariantId,
                    abTestVariantVendorId = presentation.abTestVariantVendorId ?: jsonPresentation?.abTestVariantVendorId,
                    abTestVendorId = presentation.abTestVendorId ?: jsonPresentation?.abTestVendorId,
                    placementId = presentation.placementId ?: jsonPresentation?.placementId,
                    placementVendorId = presentation.placementVendorId ?: jsonPresentation?.placementVendorId,
                    audienceId = presentation.audienceId ?: jsonPresentation?.audienceId,
                    audienceVendorId = presentation.audienceVendorId ?: jsonPresentation?.audienceVendorId
                )
            }
        } catch (e: PLYError) {
            _state.emit(TemplateViewState.LoadFailure)
            PLYLogger.e("Error fetching presentation ${e.message}", e)
            _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(e),
                {
                    onClose()
                }))
            return null
        }
    }

    internal fun purchase(activity: Activity?, plan: PLYPlan, onCancelled: (() -> Unit)? = null) = launch {
        // Any failure fetching live subscriptions falls back to the stored list.
        val subscriptions = try {
            PLYManager.getInternalUserSubscriptions()
        } catch (e: Exception) {
            PLYManager.storage.subscriptions
        }
        val product = PLYManager.productForPlan(plan)
        val subscription = subscriptions.firstOrNull { it.product.id == product?.id  }
        // `sub` matches the exact store product, while `subscription` matches any plan of the same
        // product.
        val sub = subscriptions.firstOrNull { it.plan.store_product_id == plan.store_product_id  }

        // An exact match blocks the purchase. Dismissing the alert resets progress.
        if (sub != null) {
            PLYLogger.d("Plan already purchased ${sub.plan.vendorId}")
            _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(PLYError.AlreadyPremium)) { hideProgress() })
            return@launch
        }

        // Example: the same product was bought through a store type other than the current one.
        // The view gets `ConfirmPurchase` with that store's name and `onCancelled` instead of a
        // direct purchase.
        if (subscription?.data?.storeType != null && subscription.data?.storeType != PLYStoreManager.getStoreType()) {
            _state.emit(
                TemplateViewState.ConfirmPurchase(subscription.data?.storeType?.displayName, plan, onCancelled)
            )
        } else if (activity != null) {
            // Set before buying so that `PurchaseDeferred` handling can find the product and its
            // subscription.
            PLYViewController.planToBuy = plan
            PLYManager.purchase(activity, plan)
        } else {
            // Without an activity nothing is bought and no state is emitted.
            PLYLogger.e("No activity found as host of Fenteno paywall view")
        }
    }

    override fun onOpenPresentation(id: String?) {
        launch {
            _state.emit(TemplateViewState.OpenPresentation(id))
        }
    }

    override fun onDisplayError(alertMessage: PLYAlertMessage) {
        launch {
            _state.emit(TemplateViewState.DisplayAlert(alertMessage))
        }
    }

    /**
     * Resolved from the constructor context on every read, and null when the context has no
     * activity.
     */
    override val activity: Activity?
        get() = context.getActivity()

    override fun onOpenWebView(title: String?, url: String) {
        launch {
            _state.emit(TemplateViewState.OpenWebView(title, url))
        }
    }

    override fun onOpenPdfFile(title: String?, url: String) {
        launch {
            _state.emit(TemplateViewState.OpenPDF(title, url))
        }
    }

    override fun onOpenExternalDeepLink(url: String) {
        launch {
            _state.emit(TemplateViewState.OpenExternalDeepLink(url))
        }
    }

    override fun onOpenPromoCode() {
        launch {
            _state.emit(TemplateViewState.OpenPromoCode)
        }
    }

    override fun hideProgress() {
        // Progress state lives in the shared controller, not in this model's flow.
        PLYViewController.resetToNormalState()
    }

    override fun onContainersLoaded() {
        launch {
            _state.emit(TemplateViewState.Loaded)
        }
    }

    override fun onRefresh() {
        launch {
            _state.emit(TemplateViewState.RefreshPresentation)
        }
    }

    override fun onClose() {
        launch {
            // The store is made ready to purchase before the view is told to close itself.
            PLYStoreManager.readyToPurchase()
            _state.emit(TemplateViewState.SelfClose)
        }
    }

    override fun restoreState() {
        launch {
            _state.emit(TemplateViewState.RestoreState)
        }
    }

}
