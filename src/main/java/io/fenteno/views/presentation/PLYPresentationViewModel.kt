/*
 * Backs a presentation screen. It registers with PLYPresentationViewController as its listener and
 * turns that controller's callbacks, and the SDK's purchase-state updates, into
 * PresentationViewState values on a shared flow that the view collects. Its own scope runs
 * coroutines on Main with a supervisor job and the shared exception handler, so one failing child
 * does not cancel the others. Callers set the activity and properties, check configuration with
 * verifyConfiguration before loading through getPresentation, and end with destroy, which
 * unregisters the listener and cancels every coroutine still running in this scope.
 */
package io.fenteno.views.presentation

import android.app.Activity
import android.content.Context
import io.fenteno.common.getActivity
import io.fenteno.common.coroutinesExceptionHandler
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.storage.PLYActiveSubscriptionsStorage
import java.lang.ref.WeakReference
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PLYPresentationViewModel(
    private val context: Context,
) : PLYPresentationViewController.Listener, CoroutineScope {
    /**
     * The getter builds the context anew on each access. Because job is a SupervisorJob, a failure
     * in one launched child does not cancel its siblings or the scope.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + coroutinesExceptionHandler

    private val job: CompletableJob = SupervisorJob()

    /**
     * The shared flow has no replay or buffer. Each emit suspends until every current collector
     * has taken the value, and a value emitted while nobody collects is dropped.
     */
    internal val _state = MutableSharedFlow<PresentationViewState>()
    val state = _state.asSharedFlow()

    internal var properties: PresentationProperties? = null

    var presentation: PLYInternalPresentation? = null

    var viewProperties: PLYPresentationViewProperties? = null

    /**
     * A weak reference, so this model does not keep a finished activity alive. setActivity
     * replaces it and destroy clears it.
     */
    private var activity: WeakReference<Activity> = WeakReference(null)

    /**
     * Prefers the activity given to setActivity, then falls back to whatever activity the
     * construction context resolves to. The result is null when neither is available.
     */
    override fun getActivity(): Activity? = activity.get() ?: context.getActivity()

    /**
     * Property initializers and this block run in declaration order, so job is already set when
     * launch reads coroutineContext here. Moving this block above job's declaration would break
     * that.
     */
    init {
        PLYPresentationViewController.addListener(this)
        // Resets the controller on Main first, then waits one second before collecting purchase
        // states. The collection runs until job is cancelled in destroy.
        launch(Dispatchers.Default) {
            withContext(Dispatchers.Main) {
                PLYPresentationViewController.resetToNormalState()
            }
            delay(1000)
            Fenteno.purchaseState.collect { onPurchaseStateChanged(it) }
        }
    }

    /**
     * Returns false, after emitting LoadFailure and then an error alert, when the API key is
     * missing or the SDK stays unconfigured after one configure attempt. It returns true
     * otherwise.
     */
    suspend fun verifyConfiguration(): Boolean {
        // A null key gives null, and a blank key gives false. Both differ from true, so both count
        // as "not set".
        if (Fenteno.apiKey?.isNotBlank() != true) {
            if (!PLYManager.isInitialized) {
                PLYManager.context = context.applicationContext
            }
            _state.emit(PresentationViewState.LoadFailure)
            PLYLogger.e("SDK configuration failed : API Key not set")
            _state.emit(
                PresentationViewState.DisplayAlert(
                    PLYAlertMessage.InAppError(error = PLYError.Application(errorMessage = "SDK configuration failed : API Key not set")),
                    block = {}
                )
            )
            return false
        }

        // isConfigured returns a pair: first is compared with true, so false or null both trigger
        // a configure attempt, and second names what was not found in the message.
        if (PLYManager.isConfigured().first != true) {
            PLYManager.context = context.applicationContext
            PLYManager.configure()
            if (PLYManager.isConfigured().first != true) {
                _state.emit(PresentationViewState.LoadFailure)
                PLYLogger.e("SDK configuration failed : ${PLYManager.isConfigured().second} not found")
                _state.emit(
                    PresentationViewState.DisplayAlert(
                        PLYAlertMessage.InAppError(error = PLYError.Application("SDK configuration failed : ${PLYManager.isConfigured().second} not found")),
                        block = {}
                    )
                )
                return false
            }
        }

        return true
    }


    /**
     * Wraps even a null activity, which makes getActivity fall back to the context.
     */
    fun setActivity(currentActivity: Activity?) {
        activity = WeakReference(currentActivity)
    }

    fun setProperties(properties: PresentationProperties?) {
        this.properties = properties
    }

    override fun presentation(): PLYInternalPresentation? = presentation

    override fun properties(): PresentationProperties? = properties

    override fun onDisplayError(alertMessage: PLYAlertMessage) {
        launch {
            _state.emit(PresentationViewState.DisplayAlert(alertMessage))
        }
    }

    /**
     * Called directly, not launched, so the controller is reset on the calling thread.
     */
    override fun hideProgress() {
        PLYPresentationViewController.resetToNormalState()
    }

    internal fun purchase(
        activity: Activity,
        plan: PLYPlan,
        offer: PLYPromoOffer?,
    ) {
        // planToBuy is stored before the purchase starts because the PurchaseDeferred branch of
        // onPurchaseStateChanged looks up the product by this plan's id.
        PLYPresentationViewController.planToBuy = plan
        PLYManager.purchase(activity, plan, offer)
    }

    /**
     * Launched on Main, and returns the Job. The activity comes from the argument first, then
     * getActivity. If none is found, onCancelled runs and no purchase starts.
     */
    internal fun preparePurchase(
        activity: Activity?,
        plan: PLYPlan,
        offer: PLYPromoOffer?,
        onCancelled: (() -> Unit)? = null,
    ) = launch {
        val purchaseActivity = activity ?: getActivity()
        if (purchaseActivity == null) {
            onCancelled?.invoke()
            return@launch
        }
        purchase(purchaseActivity, plan, offer)
    }

    override fun onPurchase(plan: PLYPlan, offer: PLYPromoOffer?) {
        // In preview mode the purchase is refused and the progress state is reset. Otherwise a
        // Purchase state is only emitted, and this method starts no purchase itself.
        if ((PLYPresentationViewController.current?.presentation?.preview == true)) {
            PLYLogger.e("You cannot make purchases in preview mode")
            hideProgress()
        } else {
            launch {
                _state.emit(
                    PresentationViewState.Purchase(
                        plan,
                        offer,
                    )
                )
            }
        }
    }

    override fun restoreState() {
        launch {
            _state.emit(PresentationViewState.RestoreState)
        }
    }

    override fun onRestore() {
        // Same preview guard as onPurchase. Unlike a purchase, a restore is started here directly,
        // after logging RestoreStarted.
        if ((PLYPresentationViewController.current?.presentation?.preview == true)) {
            PLYLogger.e("You cannot make purchases in preview mode")
            hideProgress()
        } else {
            PLYEventManager.newEvent(PLYEvent.RestoreStarted())
            PLYManager.restorePurchases(false)
        }
    }

    override fun onOpenPdfFile(title: String?, url: String) {
        launch {
            _state.emit(
                PresentationViewState.OpenPDF(
                    title = title,
                    url = url
                )
            )
        }
    }

    override fun onOpenWebView(title: String?, url: String) {
        launch {
            _state.emit(
                PresentationViewState.OpenWebView(
                    title = title,
                    url = url
                )
            )
        }
    }

    /**
     * Waits 100 ms off the main thread, then resets progress on Main.
     */
    override fun onContainersLoaded() {
        launch(Dispatchers.Default) {
            delay(100)
            withContext(Dispatchers.Main) {
                hideProgress()
            }
        }
    }

    override fun onDefaultPlanLabelDisplayed() {
        launch {
            _state.emit(PresentationViewState.DefaultPlanLoaded)
        }
    }

    /**
     * Maps each purchase state to controller fields, events and alerts. States that do not match
     * this model's presentation are ignored.
     */
    internal suspend fun onPurchaseStateChanged(state: State) =
        withContext(Dispatchers.Main) {
            // A state is handled only when the controller's current presentation vendorId equals
            // viewProperties.presentationId. When both are null they are equal, so the state is
            // still handled.
            if (
                PLYPresentationViewController.current?.presentation?.vendorId != viewProperties?.presentationId
            ) {
                return@withContext
            }
            when (state) {
                is State.PurchaseComplete -> {
                    PLYPresentationViewController.apply {
                        purchaseResult = PLYProductViewResult.PURCHASED
                        planToBuy = state.plan
                    }

                    // The success alert depends on whether the storage holds a vendor user id.
                    // With null, the unauthenticated variant is shown.
                    val alert = if (PLYManager.storage.vendorUserId != null) {
                        PLYAlertMessage.InAppSuccess
                    } else {
                        PLYAlertMessage.InAppSuccessUnauthentified
                    }

                    _state.emit(
                        PresentationViewState.DisplayAlert(
                            alert,
                            block = {}
                        )
                    )
                }

                is State.PurchaseDeferred -> {
                    PLYEventManager.newEvent(
                        PLYEvent.ReceiptValidated(
                            state.planVendorId,
                            state.offerVendorId
                        )
                    )
                    // The renewal date is found in two steps: first the stored product whose plans
                    // include planToBuy's id, then the first active subscription whose plan id
                    // belongs to that product. If any step finds nothing, renewalDate is null and
                    // the alert is still emitted.
                    val renewalDate = PLYManager.storage.products.firstOrNull {
                        it.plans.any { matchingPlan ->
                            matchingPlan.id == PLYPresentationViewController.planToBuy?.id
                        }
                    }?.let { product ->
                        PLYActiveSubscriptionsStorage.subscriptions()?.firstOrNull {
                            product.plans.map { it.id }.contains(it.plan.id)
                        }
                    }?.data?.getFormattedRenewalDate(context)

                    _state.emit(
                        PresentationViewState.DisplayAlert(
                            PLYAlertMessage.InAppOptionChangedSuccess(renewalDate),
                            block = {}
                        )
                    )

                    // Progress is reset here only when no uiListener is set.
                    if (Fenteno.uiListener == null) hideProgress()
                }

                is State.PurchaseFailed -> {
                    if (state.error == PLYError.StoreProductNotAvailable) {
                        PLYEventManager.newEvent(
                            PLYEvent.StoreProductFetchFailed(
                                PLYError.StoreProductNotAvailable.message
                            )
                        )
                    }
                    _state.emit(
                        PresentationViewState.DisplayAlert(
                            PLYAlertMessage.InAppError(
                                error = state.error,
                            )
                        )
                    )
                    if (Fenteno.uiListener == null) hideProgress()
                }

                is State.Error -> {
                    // No alert is shown for a null error, a cancelled payment or any of the three
                    // cloud-service errors. ProductNotFound is left out here only because the
                    // block below shows its alert, so it still gets exactly one.
                    if (state.error != null
                        && state.error != PLYError.PaymentCancelled
                        && state.error != PLYError.CloudServiceNetworkConnectionFailed
                        && state.error != PLYError.CloudServicePermissionDenied
                        && state.error != PLYError.CloudServiceRevoked
                        && state.error != PLYError.ProductNotFound
                    ) {
                        _state.emit(
                            PresentationViewState.DisplayAlert(
                                PLYAlertMessage.InAppError(
                                    error = state.error,
                                )
                            )
                        )
                    }

                    if (state.error == PLYError.PaymentCancelled) {
                        PLYEventManager.newEvent(PLYEvent.PurchaseCancelled())
                    }

                    if (state.error == PLYError.ProductNotFound) {
                        _state.emit(
                            PresentationViewState.DisplayAlert(
                                PLYAlertMessage.InAppError(error = state.error)
                            )
                        )
                    }

                    // Unlike the other failure branches, Error resets progress whether or not a
                    // uiListener is set.
                    hideProgress()
                }

                is State.ConsumedError -> {
                    // The consumed-error message is carried as a ValidationFailed error so it
                    // reaches the same InAppError alert path.
                    val error = PLYError.ValidationFailed().apply {
                        message = state.message
                    }
                    _state.emit(
                        PresentationViewState.DisplayAlert(
                            PLYAlertMessage.InAppError(error = error)
                        )
                    )
                    if (Fenteno.uiListener == null) hideProgress()
                }

                is State.AlreadyPurchased -> {
                    hideProgress()
                }

                is State.RestorationComplete -> {
                    // The result and plan are recorded before the silent check, so a silent
                    // restore still updates the controller.
                    PLYPresentationViewController.apply {
                        purchaseResult = PLYProductViewResult.RESTORED
                        planToBuy = state.plan
                    }

                    // A silent restore returns before any alert is shown.
                    if (state.isSilent) {
                        return@withContext
                    }

                    val alert = if (PLYManager.storage.vendorUserId != null) {
                        PLYAlertMessage.InAppRestorationSuccess
                    } else {
                        PLYAlertMessage.InAppSuccessUnauthentified
                    }

                    _state.emit(
                        PresentationViewState.DisplayAlert(
                            alert,
                            block = {}
                        )
                    )
                }

                is State.RestorationFailed -> {
                    // A silent failure returns early, which also skips the progress reset below.
                    if (state.isSilent) {
                        return@withContext
                    }

                    _state.emit(
                        PresentationViewState.DisplayAlert(
                            PLYAlertMessage.InAppRestorationError(
                                error = state.error
                            )
                        )
                    )
                    if (Fenteno.uiListener == null) hideProgress()
                }

                is State.RestorationNoProducts -> {
                    if (state.isSilent) {
                        return@withContext
                    }

                    _state.emit(
                        PresentationViewState.DisplayAlert(
                            PLYAlertMessage.InAppError(
                                error = PLYError.NoProductsToRestore
                            )
                        )
                    )
                    if (Fenteno.uiListener == null) hideProgress()
                }

                else -> {
                    // do nothing
                }
            }
        }

    /**
     * Loads the presentation for viewProperties. A null displayMode becomes DEFAULT. Any throwable
     * is caught: LoadFailure is emitted and the error is logged, an alert follows only when the
     * throwable is a PLYError, and the method returns null.
     */
    suspend fun getPresentation(
        template: String?,
        displayMode: PLYPresentationDisplayMode?,
    ): PLYInternalPresentation? {
        return runCatching {
            PLYPresentationManager.getPresentation(
                viewProperties,
                displayMode ?: PLYPresentationDisplayMode.DEFAULT,
                template
            )
        }.onFailure {
            _state.emit(PresentationViewState.LoadFailure)
            PLYLogger.e("Error fetching presentation ${it.message}", it)

            if (it is PLYError) {
                _state.emit(
                    PresentationViewState.DisplayAlert(
                        PLYAlertMessage.InAppError(error = it),
                        block = {}
                    )
                )
            }
        }.getOrNull()
    }

    override fun onOpenPresentation(nextId: String?) {
        launch {
            _state.emit(
                PresentationViewState.OpenPresentation(
                    id = nextId
                )
            )
        }
    }

    override fun onOpenPlacement(nextId: String?) {
        launch {
            _state.emit(
                PresentationViewState.OpenPlacement(
                    id = nextId
                )
            )
        }
    }


    override fun onRefresh() {
        launch {
            _state.emit(PresentationViewState.RefreshPresentation)
        }
    }


    override fun onOpenExternalDeepLink(url: String) {
        launch {
            _state.emit(PresentationViewState.OpenExternalDeepLink(url))
        }
    }

    /**
     * readyToPurchase is called before SelfClose is emitted, so the store manager is notified
     * before the view reacts to closing.
     */
    override fun selfClose(all: Boolean) {
        launch {
            PLYStoreManager.readyToPurchase()
            _state.emit(PresentationViewState.SelfClose(all))
        }
    }

    /**
     * Does nothing unless the controller reports this model as current, so a stale model cannot
     * tear down the screen that replaced it.
     */
    fun destroy(changingOrientation: Boolean) {
        if (!PLYPresentationViewController.isCurrent(this)) {
            return
        }

        PLYPresentationViewController.isChangingOrientation = changingOrientation

        // A real close removes the cached presentation, updates the session dismissal count, last
        // id and time, and logs PresentationClosed. An orientation change instead keeps
        // viewProperties on the controller so the recreated screen can use them.
        if (!changingOrientation) {
            PLYPresentationManager.removeCachedPresentation(
                properties?.presentation?.vendorId,
                properties?.presentation?.placementId
            )
            PLYSessionManager.numberOfPresentationsDismissed++
            PLYSessionManager.lastPresentationDismissed = properties?.presentation?.id
            PLYSessionManager.lastPresentationDismissedAt = Date()

            PLYEventManager.newEvent(PLYEvent.PresentationClosed())
        } else {
            PLYPresentationViewController.savedViewProperties = viewProperties
        }

        PLYPresentationViewController.current?.onDestroy()
        PLYPresentationViewController.removeListener(this)
        activity.clear()
        // After the job is cancelled, any launch from this scope, including the listener callbacks
        // above, no longer runs, and pending emits are cancelled. That is why the listener is
        // removed first.
        job.cancel()

        presentation = null
        viewProperties = null
        properties = null
    }

    override fun onOpenPromoCode() {
        launch {
            _state.emit(PresentationViewState.OpenPromoCode)
        }
    }
}
