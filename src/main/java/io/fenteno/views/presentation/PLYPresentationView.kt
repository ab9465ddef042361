/*
 * Loads a paywall presentation and draws its component tree inside a FrameLayout, and relays
 * activity lifecycle events to the shared controller. Attaching creates a
 * PLYPresentationViewModel, starts collecting its state flow into onStateChanged, and launches
 * refreshPresentation. That method takes a cached presentation or fetches one, then hands it to
 * display, which builds the root component view and asks the model to emit its loaded state. A
 * Loaded state runs onLoaded, which reveals the content, sets up the close button and records
 * session data. Detaching, or pausing a finishing activity, runs onViewDestroyed once to deliver
 * the purchase result and reset shared state.
 */
package io.fenteno.views.presentation

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.fenteno.R
import io.fenteno.common.coroutinesExceptionHandler
import io.fenteno.common.getActivity
import io.fenteno.common.deviceType
import io.fenteno.common.isTV
import io.fenteno.common.openPDFUrl
import io.fenteno.common.plyString
import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.views.PLYActivity
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.getComponentView
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.presentation.containers.ContainerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date
import kotlin.coroutines.CoroutineContext

class PLYPresentationView @JvmOverloads constructor(
    context: Context,
    private val arguments: Bundle? = null,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), DefaultLifecycleObserver, CoroutineScope {

    /**
     * Created anew on each attach, so any code that reaches it before onAttachedToWindow throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: PLYPresentationViewModel
    /**
     * Becomes true once refreshPresentation has obtained a presentation. It stays false if the
     * fetch returned null.
     */
    var isReady = false
    /**
     * Set only at the end of the onLoaded coroutine. While it is false, the viewed event, the
     * session counters and the loaded callback run, so they run on the first load only.
     */
    var isLoaded = false
    /**
     * Guards display and onLoaded against running twice. refreshPresentation sets it back to false
     * so that a refreshed presentation can be drawn and loaded again.
     */
    private var viewLoaded = false
    /**
     * Set by close(true) and read in onDetachedFromWindow, which then calls selfClose(true) after
     * the teardown.
     */
    private var sendCloseAction = false
    /**
     * Start time for the elapsed-millisecond values in the internal timing logs.
     */
    private var launchedTimeMs: Long = 0
    /**
     * onViewDestroyed can be reached from both onPause and onDetachedFromWindow, and this flag
     * makes its body run once.
     */
    private var closed = false
    /**
     * Filled in onCreate when the lifecycle owner is an Activity and cleared in onDestroy.
     * getActivity prefers it to a lookup through the context.
     */
    private var lifecycleActivity: Activity? = null

    /**
     * Fires with true on the first load or with false on LoadFailure, then is set to null, so each
     * assigned callback fires at most once.
     */
    var callbackPaywallLoaded: ((Boolean) -> Unit)? = null
    /**
     * When set, closing calls it instead of removing this view from its parent.
     */
    var callbackPaywallClose: (() -> Unit)? = null
    var callbackResultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null

    /**
     * A supervisor job, so one failing child does not cancel its siblings. It is cancelled in
     * onViewDestroyed, and any later launch on this scope does not run.
     */
    private val job = SupervisorJob()
    /**
     * Every launch in this class runs on the main thread unless it switches context, and it shares
     * the common exception handler.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + coroutinesExceptionHandler

    /**
     * Looked up on first use, which is always after init has inflated the layout.
     */
    private val contentLoadingProgress: ProgressBar by lazy {
        findViewById(R.id.contentLoadingProgress)
    }

    /**
     * Both layouts are expected to contain the content FrameLayout and the progress bar, because
     * both are looked up without a null check. The close button is looked up as nullable.
     */
    init {
        id = ViewCompat.generateViewId()
        if (context.isTV) {
            inflate(context, R.layout.ply_template_tv_view, this)
        } else {
            inflate(context, R.layout.ply_template_view, this)
        }
    }

    /**
     * Clears the current selection, then applies the selection for the presentation's default plan
     * vendor id. The reset flag is passed through unchanged, and DefaultPlanLoaded passes true.
     */
    private suspend fun applySelectedForPlan(reset: Boolean) {
        PLYPresentationViewController.current?.selectedPlanId = null
        PLYPresentationViewController.applySelectedForPlan(null, PLYPresentationViewController.current?.presentation?.defaultPlanVendorId, reset)
    }

    /**
     * With all = true, the detach path also calls selfClose(true). Without a close callback, the
     * view removes itself from its parent, which detaches it and starts the teardown in
     * onDetachedFromWindow.
     */
    private fun close(all: Boolean) {
        if (all) sendCloseAction = true

        if (callbackPaywallClose != null) {
            this.callbackPaywallClose?.invoke()
        } else {
            (parent as? ViewGroup)?.removeView(this)
        }
    }

    /**
     * Shows a dialog asking whether to continue a plan change made from a different store, with
     * name formatted into the message. Continue purchases only while the activity is not
     * finishing; cancel runs cancelled. With no activity, nothing is shown and cancelled is not
     * called.
     */
    private fun confirmPurchase(name: String, plan: PLYPlan, offer: PLYPromoOffer?, cancelled: (()->Unit)?) {
        val activity = getActivity() ?: return

        AlertDialog.Builder(activity)
            .setTitle( context.plyString( io.fenteno.R.string.ply_modal_change_plan_different_store_title ) )
            .setMessage( String.format( context.plyString( io.fenteno.R.string.ply_modal_change_plan_different_store_content ), name ) )
            .setPositiveButton( context.plyString( io.fenteno.R.string.ply_modal_change_plan_different_store_continue_button ) ) { dialogInterface, _ ->

                if( !activity.isFinishing ) {
                    PLYManager.purchase(activity, plan, offer)
                } else {
                    PLYLogger.e("No activity found as host of Fenteno paywall view")
                }

                dialogInterface.dismiss()
            }.setNegativeButton( context.plyString( io.fenteno.R.string.ply_modal_change_plan_different_store_cancel_button ) ) { dialogInterface, _ ->

                cancelled?.invoke()

                dialogInterface.dismiss()

            }.create().show()
    }

    /**
     * Runs on the main scope. It does nothing if the view is detached or already loaded.
     */
    private fun display(presentation: PLYInternalPresentation) = launch {

        if (!isAttachedToWindow || viewLoaded) return@launch
        PLYLogger.internalLog("Display called in ${System.currentTimeMillis()-launchedTimeMs}")

        val layout = findViewById<FrameLayout>(R.id.content)

        // The same colour goes on this view and on the content layout, with white passed to
        // parseColor as the fallback.
        setBackgroundColor(presentation.backgroundColor().parseColor(Color.WHITE))

        layout.setBackgroundColor(presentation.backgroundColor().parseColor(Color.WHITE))
        // Clears the old tree so that a refresh replaces the content instead of stacking on top of
        // it.
        layout.removeAllViews()

        // If there is no root component or it yields no view, nothing is added and
        // notifyComponentDisplayed is never called. The progress bar then stays visible.
        presentation.rootComponent()?.let {
            val componentView = layout.getComponentView(it)
            componentView?.componentView?.let {  container ->
                container.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                // Add containers to be notify they have been displayed
                if (componentView is ContainerView) PLYPresentationViewController.addContainer(componentView)

                layout.addView(container)
                // Launched as a child of this view's job, so it is cancelled along with the view.
                launch(Dispatchers.Default) { notifyComponentDisplayed() }
            }
        }

        if (Fenteno.isAnonymous()) {
            if (PLYPresentationViewController.paywallActionHandler == null) {
                PLYLogger.w("Your app is showing paywalls to anonymous users but doesn't listen to Login tapped button event. You shall use `Fenteno.setPaywallActionsInterceptor() to listen to that event and display your login view or identify your user using `Fenteno.userLogin()`")
            }
        }
    }

    /**
     * Does nothing unless the view is attached and VISIBLE. With a custom UI listener, the
     * progress is hidden and the listener gets the alert, and block is not run here. Otherwise the
     * built-in dialog prefers contentMessage over contentKey, and block runs on the button only if
     * the view is still attached and visible.
     */
    private fun displayAlert(alert: PLYAlertMessage, block: (() -> Unit)?) {

        if (isAttachedToWindow && visibility == VISIBLE) {

            // CUSTOM UI
            Fenteno.uiListener.let {
                if( it != null ) {

                    model.hideProgress()

                    it.onAlert( alert )
                } else {
                    displayMessage(
                        context.plyString(alert.titleKey),
                        alert.contentMessage ?: context.plyString(alert.contentKey),
                        context.plyString(alert.buttonKey)
                    ) {
                        if (isAttachedToWindow && visibility == VISIBLE) {
                            block?.invoke()
                        }
                    }
                }
            }
        }
    }

    /**
     * Both conditions must hold. For example, if the presentation allows the button but
     * viewProperties has displayCloseButton = false, the button is hidden. If viewProperties is
     * null, the presentation flag alone decides.
     */
    private fun displayCloseButton(): Boolean {
        val presentationAllowsClose = PLYPresentationViewController.current?.presentation?.isCloseButtonVisible == true
        return presentationAllowsClose && (model.viewProperties?.displayCloseButton ?: true)
    }

    /**
     * The dialog cannot be cancelled, so the only way out is the button, which runs block. The
     * button label falls back to the platform OK string.
     */
    private fun displayMessage(title: String, message: String?, buttonText: String?, block: (() -> Unit)?) {

        val activity = getActivity()
        if (!isAttachedToWindow || activity == null) return

        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(buttonText ?: context.plyString(android.R.string.ok)) { dialogInterface, _ ->
                block?.invoke()
                dialogInterface.dismiss()
            }
            .setCancelable(false)
            .create()
            .show()

    }

    /**
     * The lifecycle owner's activity comes first, with the context as the fallback.
     */
    private fun getActivity(): Activity? {
        return lifecycleActivity ?: context.getActivity()
    }

    /**
     * Runs off the main thread once the root container is in the layout: the presentation is
     * loaded, and onLoaded shows it.
     */
    private suspend fun notifyComponentDisplayed() = model.emitLoadedState()

    /**
     * Runs on Default before the content is shown: selects the presentation's default plan and
     * presentation.
     */
    private suspend fun prepareLoadedView() = PLYPresentationViewController.restoreDefaultSelectionState()

    /**
     * Runs on fentenoScope after the view is closed: the store state is put back to Empty.
     */
    private suspend fun releaseResources() = clearStoreState()

    /**
     * Before another placement opens on top, the component that ran the action leaves its loading
     * state.
     */
    private fun prepareOpenPlacement() = PLYPresentationViewController.resetToNormalState()

    /**
     * Before another presentation opens on top, the component that ran the action leaves its
     * loading state.
     */
    private fun prepareOpenPresentation() = PLYPresentationViewController.resetToNormalState()

    /**
     * The view counts as the root when the controller has no listeners. Any exception during the
     * check also counts as root, which decides whether onViewDestroyed delivers the result.
     */
    private fun isRootView(): Boolean {
        return try {
            PLYPresentationViewController.listeners.isEmpty()
        } catch (error: Throwable) {
            true
        }
    }

    /**
     * Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK. Any throwable is logged
     * with the description and not rethrown.
     */
    private fun launchIntent(intent: Intent, exceptionDescription: String? = null) {
        try {
            val activity = getActivity()
            if (activity != null) {
                activity.startActivity(intent)
            } else {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        } catch (error: Throwable) {
            PLYLogger.e("Unable to open $exceptionDescription", error)
        }
    }

    private fun onLoaded() {

        if (viewLoaded) return

        PLYLogger.internalLog("onLoaded called in ${System.currentTimeMillis()-launchedTimeMs}")

        // Recorded only if unset, so it keeps the time of the first display in the session.
        if (PLYSessionManager.displayedStartedAt == null) {
            PLYSessionManager.displayedStartedAt = Date()
        }

        // Set before the coroutine starts, so a second Loaded state that arrives meanwhile returns
        // at once.
        viewLoaded = true

        launch {

            // Set dimensions
            PLYPresentationViewController.applyDimensionsConstraints()

            PLYPresentationViewController.current?.onDisplayed()

            // The selection work runs off the main thread, and the view changes below resume on
            // Main.
            withContext(Dispatchers.Default) {
                prepareLoadedView()
            }

            // Display views
            contentLoadingProgress.visibility = GONE
            findViewById<FrameLayout>(R.id.content).visibility = VISIBLE

            PLYLogger.internalLog("View visible in ${System.currentTimeMillis()-launchedTimeMs}")

            // Handle display insets
            ViewCompat.requestApplyInsets(this@PLYPresentationView)
            // Nullable because a layout may have no close button. Each use below is null-safe.
            val closeButton: ImageView? = findViewById(R.id.buttonCloseTemplate)
            closeButton?.visibility = if (displayCloseButton()) VISIBLE else GONE

            // Handle display close button
            closeButton?.imageTintList = ColorStateList.valueOf(PLYPresentationViewController.current?.presentation?.closeButtonColor().parseColor(Color.BLACK))

            closeButton?.setOnApplyWindowInsetsListener { _, insets ->
                val top: Int
                val right: Int
                // From API 30, the top comes from the system bars and the right from the display
                // cutout. Older versions use the deprecated system-window insets. For example, a
                // top inset of 63 gives topMargin = 63 + 4.px().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    val displayCutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
                    top = systemBarsInsets.top
                    right = displayCutoutInsets.right
                } else {
                    @Suppress("DEPRECATION")
                    top = insets.systemWindowInsetTop
                    @Suppress("DEPRECATION")
                    right = insets.systemWindowInsetRight
                }
                (closeButton.layoutParams as LayoutParams).apply {
                    topMargin = top + 4.px()
                    rightMargin = right + 4.px()
                }.also { closeButton.layoutParams = it }
                // Returning the insets unconsumed lets other views receive them too.
                insets
            }

            // Closing goes through the controller and not this view's close, so the controller
            // decides what gets torn down.
            closeButton?.setOnClickListener {
                PLYPresentationViewController.close()
            }

            if (!isLoaded) {
                if (!PLYPresentationViewController.isChangingOrientation) {
                    PLYEventManager.newEvent(PLYEvent.PresentationViewed(PLYPresentationManager.networkRequestDuration))
                    PLYPresentationViewController.isChangingOrientation = false
                }

                // The session counters and last-displayed ids are updated only on the first load
                // of this view, not on a refresh.
                PLYSessionManager.numberOfPresentationsDisplayed++
                PLYSessionManager.lastPresentationDisplayedAt = Date()
                model.presentation?.id?.let {
                    PLYSessionManager.lastPresentationDisplayed = it
                }
                model.presentation?.placementId?.let {
                    PLYSessionManager.lastPlacementDisplayed = it
                }

                callbackPaywallLoaded?.invoke(true); callbackPaywallLoaded = null
            }

            // If no store products are cached, one more fetch is tried. Labels are refreshed if
            // products then exist; otherwise a StoreProductFetchFailed event is sent with null.
            if (!PLYProductsManager.hasStoreProducts()) {
                PLYLogger.w("Trying again to retrieve ${PLYStoreManager.getStoreType()} products to purchase")
                Fenteno.allProducts() // Fetch product again
                // if product are here we refresh labels
                if( PLYProductsManager.hasStoreProducts() ) {
                    PLYPresentationViewController.updateAllLabels()
                } else {
                    PLYLogger.w("No products were found in ${PLYStoreManager.getStoreType()} to purchase")
                    // If we can't retrieve products we send the failed event
                    PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(null))
                }
            }

            // The TV check here compares the deviceType string, whereas other places use isTV.
            if( context.deviceType == "TV" ) {
                PLYPresentationViewController.setupFocus()
            }

            isLoaded = true

            PLYLogger.internalLog("View loaded in ${System.currentTimeMillis()-launchedTimeMs}")
        }
    }

    /**
     * Called on the main thread for each state the model emits. It maps each state to one action,
     * and Empty does nothing.
     */
    private fun onStateChanged( state: PresentationViewState ) {

        when ( state) {
            is PresentationViewState.ConfirmPurchase -> {
                confirmPurchase(state.name, state.plan, state.offer, state.onCancelled)
            }
            is PresentationViewState.DisplayAlert -> {
                displayAlert(state.alert, state.block)
            }
            PresentationViewState.Loaded -> {
                onLoaded()
            }
            PresentationViewState.DefaultPlanLoaded -> {
                launch {
                    applySelectedForPlan(true)
                }
            }
            is PresentationViewState.OpenPresentation -> {
                openPresentation(state.id)
            }
            is PresentationViewState.OpenPlacement -> {
                openPlacement(state.id)
            }
            // Passing a null cache forces refreshPresentation to fetch through the model.
            PresentationViewState.RefreshPresentation -> {
                launch {
                    refreshPresentation(null)
                }
            }
            PresentationViewState.RestoreState -> {
                restoreState()
            }
            is PresentationViewState.SelfClose -> {
                close(state.all)
            }
            PresentationViewState.Empty -> {
                // Do nothing
            }
            PresentationViewState.LoadFailure -> {
                callbackPaywallLoaded?.invoke(false)
                callbackPaywallLoaded = null
            }
            is PresentationViewState.OpenExternalDeepLink -> {
                launchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(state.url)), state.url)
            }
            is PresentationViewState.OpenPDF -> {
                context.openPDFUrl(state.url)
            }
            PresentationViewState.OpenPromoCode -> {
                launchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(PLYStoreManager.getPromoCodeUrl())), "store for promo code")
            }
            is PresentationViewState.OpenWebView -> {
                // The title falls back to the URL's host name and then to an empty string.
                try {
                    if (context.isTV) {
                        launchIntent(PLYTVLinkActivity.newIntent(context, state.url, state.title ?: Uri.parse(state.url).host ?: ""), state.url)
                    } else {
                        launchIntent(PLYWebViewActivity.newIntent(context, state.url, state.title ?: Uri.parse(state.url).host ?: ""), state.url)
                    }
                } catch (error: ActivityNotFoundException) {
                    PLYLogger.e("Unable to display ${state.url}", error)
                }
            }
            is PresentationViewState.Purchase -> {
                // The activity may be null here, and it is passed on as it is.
                model.preparePurchase( getActivity(), state.plan, state.offer )
            }
        }
    }

    private fun onViewDestroyed() {

        if (closed) return
        closed = true

        // Runs on fentenoScope so the release still happens after `job.cancel()` further down.
        fentenoScope.launch {
            releaseResources()
        }

        // Only the root view delivers the result and resets the shared session state. Views
        // stacked above it skip this.
        if (isRootView()) {

            // With no recorded result, closing counts as CANCELLED and the plan to buy is cleared.
            if (PLYPresentationViewController.purchaseResult == null) {
                PLYPresentationViewController.purchaseResult = PLYProductViewResult.CANCELLED
                PLYPresentationViewController.planToBuy = null
            }

            // This view's handler comes first; otherwise the controller's default handler is used.
            val resultHandler = callbackResultHandler ?: PLYPresentationViewController.defaultCallbackResultHandler
            PLYPresentationViewController.purchaseResult?.let {
                resultHandler?.invoke(it, PLYPresentationViewController.planToBuy)
            }

            // The session is ended unless the activity is changing configurations. For example, on
            // rotation isChangingConfigurations is true and the session survives, while a missing
            // activity counts as a real close.
            val shouldClearComponent = getActivity()?.let {
                !it.isChangingConfigurations
            } ?: true
            if (shouldClearComponent) {
                PLYPresentationManager.sessionClosed()
            }

            PLYPresentationViewController.purchaseResult = null
            PLYPresentationManager.propertiesLoaded = null

            // Clears Coil's in-memory image cache once the root paywall is gone.
            PLYManager.coilImageLoader.memoryCache?.clear()
        }

        // Nulling the callbacks stops anything from calling back into the host after teardown.
        callbackPaywallClose = null
        callbackPaywallLoaded = null
        callbackResultHandler = null
        job.cancel()

        // If presentations remain beneath this one, the first listener's presentation becomes the
        // session's presentation again.
        if (PLYPresentationViewController.listeners.isNotEmpty()) {
            PLYPresentationViewController.listeners.firstOrNull()?.presentation()?.let {
                PLYPresentationManager.sessionStarted(PLYPresentationManager.toPublicPresentation(it))

                if( context.deviceType == "TV" && isAttachedToWindow ) {
                    PLYPresentationViewController.setupFocus()
                }

                // Launched on fentenoScope because this view's own job was cancelled just
                // above, and a launch on it would never run.
                fentenoScope.launch {
                    // restore state on next fragment exit
                    if (isAttachedToWindow) {
                        PLYPresentationViewController.restoreState()
                    }
                }
            }
        }
    }

    /**
     * Opens a placement in a new PLYActivity on top. On TV, this view stops taking focus, and
     * restoreState gives it back. An unknown displayMode name makes valueOf throw
     * IllegalArgumentException. The current background and close button colours become the new
     * activity's background and progress colours.
     */
    private fun openPlacement(id: String?) {

        if (!isAttachedToWindow) return

        if (context.isTV) {
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        }

        PLYPresentationViewController.current?.onHidden()

        launch {
            prepareOpenPlacement()
        }
        // The store state is set to Empty before the new screen starts.
        PLYStoreManager.updateState(State.Empty)

        val displayModeString = arguments?.getString("displayMode") ?: "DEFAULT"
        val displayMode = PLYPresentationDisplayMode.valueOf(displayModeString)
        val properties = PLYPresentationViewController.current?.presentation?.backgroundColor()
        val closeButton = PLYPresentationViewController.current?.presentation?.closeButtonColor()

        val intent = PLYActivity.newIntent(context, PLYActivity.Properties(placementId = id, displayMode = displayMode, backgroundColor = properties, progressColor = closeButton))
        launchIntent(intent)
    }

    /**
     * Same sequence as openPlacement, but it passes a presentation id instead of a placement id.
     */
    private fun openPresentation(id: String?) {

        if (!isAttachedToWindow) return

        if (context.isTV) {
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        }

        PLYPresentationViewController.current?.onHidden()

        launch {
            prepareOpenPresentation()
        }
        PLYStoreManager.updateState(State.Empty)

        val displayModeString = arguments?.getString("displayMode") ?: "DEFAULT"
        val displayMode = PLYPresentationDisplayMode.valueOf(displayModeString)
        val properties = PLYPresentationViewController.current?.presentation?.backgroundColor()
        val closeButton = PLYPresentationViewController.current?.presentation?.closeButtonColor()
        val intent = PLYActivity.newIntent(context, PLYActivity.Properties(presentationId = id, displayMode = displayMode, backgroundColor = properties, progressColor = closeButton))
        launchIntent(intent)
    }

    /**
     * Hides the content behind the progress bar, then obtains the presentation. If it is null, the
     * method returns with the progress still showing and isReady still false.
     */
    private suspend fun refreshPresentation(cache: PLYInternalPresentation?) {

        viewLoaded = false
        PLYLogger.internalLog("Refresh started in ${System.currentTimeMillis()-launchedTimeMs}")

        // Display progress view and hide content layout
        if (isAttachedToWindow) {
            findViewById<FrameLayout>(R.id.content).visibility = INVISIBLE
            contentLoadingProgress.visibility = VISIBLE
        }

        val displayModeString = arguments?.getString("displayMode") ?: "DEFAULT"

        val presentation = cache ?: model.getPresentation(
            arguments?.getString("template"),
            PLYPresentationDisplayMode.valueOf(displayModeString)
        ) ?: return
        isReady = true

        // Rebuilds the plan list used for events from the new presentation's plans.
        PLYEvent.clearPlans()
        for (plan in PLYPresentationManager.fetchAllPlans(presentation)) {
            PLYEvent.addPlan(plan, null)
        }

        model.presentation = presentation
        model.properties = PresentationProperties(presentation)
        // The copy is made only when viewProperties already exists; a null value stays null.
        model.viewProperties = model.viewProperties?.copy( presentationId = presentation.vendorId )
        PLYPresentationManager.sessionStarted(PLYPresentationManager.toPublicPresentation(presentation))

        // The companion's saved state is consumed once a presentation is in place.
        savedState = null

        display(presentation)
    }

    /**
     * Undoes the TV focus blocking set by openPlacement and openPresentation, takes focus back,
     * and marks the current presentation displayed again.
     */
    private fun restoreState() {

        if (!isAttachedToWindow) return

        if (context.isTV) {
            isFocusable = true
            isFocusableInTouchMode = true
            descendantFocusability = FOCUS_AFTER_DESCENDANTS
            requestFocus()
        }

        PLYPresentationViewController.current?.onDisplayed()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        (context as? LifecycleOwner)?.lifecycle?.addObserver(this)

        // The model keeps the application context, and it gets the activity separately so that
        // onDestroy can clear it.
        model = PLYPresentationViewModel(context.applicationContext)
        getActivity()?.let { model.setActivity(it) }

        launchedTimeMs = System.currentTimeMillis()

        // Properties saved on the controller take priority over the "properties" argument. They
        // are cleared right after so that they apply only once.
        model.viewProperties = PLYPresentationViewController.savedViewProperties ?: arguments?.getParcelable("properties")
        PLYPresentationViewController.savedViewProperties = null // Reset saved properties

        // Launched before the loading coroutine on the same main dispatcher, so collection starts
        // first.
        launch {
            model.state.collect { onStateChanged(it) }
        }

        val layout = findViewById<FrameLayout>(R.id.content)
        // Content stays hidden behind the progress bar until onLoaded.
        layout.visibility = INVISIBLE
        contentLoadingProgress.visibility = VISIBLE

        val backgroundColor = arguments?.getString("backgroundColor")
            ?: savedState?.backgroundColor
        if (backgroundColor != null) {
            setBackgroundColor( backgroundColor.parseColor(Color.WHITE) )
        }

        val progressColor = arguments?.getString("progressColor")
            ?: savedState?.progressColor

        // The progress tint uses the argument or saved colour, with the resource colour (resolved
        // against the activity theme) as the parse fallback and as the default.
        val defaultProgressColor = ResourcesCompat.getColor(resources, R.color.ply_presentation_loading_color, getActivity()?.theme)
        contentLoadingProgress.indeterminateTintList = ColorStateList.valueOf(progressColor?.let { it.parseColor(defaultProgressColor) } ?: defaultProgressColor)

        // Adjust layout padding for display insets
        layout.setOnApplyWindowInsetsListener { _, insets ->
            layout.setPaddingRelative(0, 0, 0, insets.systemWindowInsetBottom)
            layout.clipToPadding = false
            insets
        }

        // Callbacks set by the host before attach win. Otherwise the ones from the loaded
        // properties are used.
        callbackPaywallClose = callbackPaywallClose ?: PLYPresentationManager.propertiesLoaded?.onClose
        callbackPaywallLoaded = callbackPaywallLoaded ?: PLYPresentationManager.propertiesLoaded?.onLoaded
        callbackResultHandler = callbackResultHandler ?: PLYPresentationManager.propertiesLoaded?.resultHandler

        // An existing presentationId is kept. Otherwise cachedPresentationId is used, then the
        // saved state. For example, a null presentationId with cachedPresentationId "a" becomes
        // "a".
        val presentationId = model.viewProperties?.cachedPresentationId ?: savedState?.presentationId
        model.viewProperties = model.viewProperties?.copy(
            presentationId = model.viewProperties?.presentationId ?: presentationId
        )

        // Takes the last cached entry matching both the presentation id and the placement id. If
        // viewProperties is null, both are compared against null.
        val cache = PLYPresentationManager.cachedPresentations().lastOrNull {
            it.vendorId == model.viewProperties?.presentationId && it.placementVendorId == model.viewProperties?.placementId
        }

        launch {
            // If the configuration check fails, the view closes through the controller and nothing
            // is loaded.
            if (!model.verifyConfiguration()) {
                PLYPresentationViewController.close()
                return@launch
            }

            refreshPresentation(cache = cache)
        }
    }

    /**
     * Adding this observer on attach brings it up to the owner's current state, so this runs even
     * when the view attaches after the activity was created.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        if (owner is Activity) {
            lifecycleActivity = owner
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        lifecycleActivity = null
        model.setActivity(null)
    }

    /**
     * The order is: stop observing, destroy the model (noting whether it is a configuration
     * change), tear down once, send any requested close, and finally detach.
     */
    override fun onDetachedFromWindow() {

        (context as? LifecycleOwner)?.lifecycle?.removeObserver(this)

        model.destroy(getActivity()?.isChangingConfigurations ?: false)

        onViewDestroyed()

        if (sendCloseAction) PLYPresentationViewController.selfClose(true)

        super.onDetachedFromWindow()
    }

    /**
     * When the activity is finishing and there is no saved state, teardown runs early. The closed
     * flag keeps the later real detach from repeating onViewDestroyed.
     */
    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)

        if (getActivity()?.isFinishing == true && savedState == null) {
            onDetachedFromWindow()
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(): Parcelable? {
        return super.onSaveInstanceState()
    }

    /**
     * onStart and onStop mark the current presentation displayed or hidden with the host
     * lifecycle.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        PLYPresentationViewController.current?.onDisplayed()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        PLYPresentationViewController.current?.onHidden()
    }

    /**
     * Writes the superclass state first and then the three strings. createFromParcel reads them
     * back in that same order.
     */
    private class SavedState(
        private val parcelable: Parcelable?,
        val backgroundColor: String?,
        val progressColor: String?,
        val presentationId: String?
    ) : BaseSavedState(parcelable) {

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, i: Int) {
            out.writeParcelable(parcelable, i)
            out.writeString(backgroundColor)
            out.writeString(progressColor)
            out.writeString(presentationId)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel) = SavedState(
                    parcel.readParcelable(SavedState::class.java.classLoader),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )

                override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        /**
         * A companion property, so one value is shared by every instance of this view and survives
         * any single instance.
         */
        private var savedState: SavedState? = null
    }
}
