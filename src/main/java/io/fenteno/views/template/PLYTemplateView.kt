/*
 * Hosts a paywall presentation inside a FrameLayout. On creation it reads view properties from the
 * arguments Bundle, resolves a presentation id from them or from the companion's saved state, and
 * loads the presentation through PLYTemplateViewModel, reusing PLYPresentationManager's cached
 * copy when the ids match. Once attached, it collects the model's state flow and turns each
 * TemplateViewState into UI work: dialogs, activity launches, purchases or refreshes. display
 * builds the component tree into the content frame and registers it with PLYViewController, whose
 * shared presentation stack drives onLoaded, the close button and the teardown in onViewDestroyed.
 * The view also observes its host's lifecycle to forward displayed and hidden signals and to clean
 * up when the activity finishes.
 */
package io.fenteno.views.template

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import io.fenteno.R
import io.fenteno.common.getActivity
import io.fenteno.common.getDeviceType
import io.fenteno.common.isTV
import io.fenteno.common.openPDFUrl
import io.fenteno.common.plyString
import io.fenteno.views.getComponentView
import io.fenteno.views.getCurrentDate
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.views.PLYActivity
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.template.containers.ContainerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

/**
 * Represents the Fenteno Paywall (called presentation)
 */
class PLYTemplateView(
    context: Context,
    private val arguments: Bundle? = null,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), DefaultLifecycleObserver, CoroutineScope {

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings. Cancelling
     * it in onDetachedFromWindow ends every coroutine launched through this scope.
     */
    private val job = SupervisorJob()

    /**
     * Every launch in this class runs on the main thread, so coroutine bodies can touch views
     * directly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    // Has no effect
    fun setReady(value: Boolean) {}

    /** @suppress */
    var callbackPaywallClose: (() -> Unit)? = null

    /** @suppress */
    var callbackPaywallLoaded: ((success: Boolean) -> Unit)? = null

    /** @suppress */
    var callbackResultHandler: ((result: PLYProductViewResult, plan: PLYPlan?) -> Unit)? = null

    /** @suppress */
    var isLoaded = false

    /**
     * Makes onViewDestroyed run at most once, even though both onPause and onDetachedFromWindow
     * can reach it.
     */
    private var closed = false

    /**
     * refreshPresentation sets this to false and onLoaded sets it to true. While it is true,
     * display skips building and onLoaded returns early, so the load sequence runs once per
     * presentation.
     */
    internal var viewLoaded = false

    /**
     * Resolved lazily on first access, which comes after init has inflated the layout that
     * contains the progress bar.
     */
    internal val contentLoadingProgress by lazy {
        findViewById<ProgressBar>(R.id.contentLoadingProgress)
    }

    private val model: PLYTemplateViewModel

    /**
     * Set only when the observed lifecycle owner is an Activity, and cleared on destroy or detach.
     * While it is null, activity falls back to looking up the activity from the context.
     */
    private var lifecycleActivity: Activity? = null
    val activity: Activity?
        get() = lifecycleActivity ?: this.context.getActivity()

    /**
     * The observer is registered first so that onCreate can capture the host activity. The
     * launched block below is dispatched on Main rather than run inline, so its body runs after
     * construction has finished.
     */
    init {
        (context as? LifecycleOwner)?.lifecycle?.addObserver(this)

        // A generated id is needed because Android only calls onSaveInstanceState for views that
        // have an id.
        id = ViewCompat.generateViewId()
        model = PLYTemplateViewModel(context)

        // Later code looks up content and contentLoadingProgress by id without null checks, so
        // both layouts must provide them. buttonCloseTemplate is handled as optional.
        if (context.isTV()) {
            View.inflate(context, R.layout.ply_template_tv_view, this)
        } else {
            View.inflate(context, R.layout.ply_template_view, this)
        }

        launch {
            // Early exit if configuration is broken
            if (!model.verifyConfiguration()) return@launch
            // When the Bundle has no "properties" entry, model.properties stays null and the copy
            // below does nothing.
            model.properties = arguments?.getParcelable<PLYPresentationViewProperties>("properties")
            // An explicit presentationId in the properties wins. Otherwise the cached id is used,
            // then the id from the last saved state. Example: presentationId null and
            // cachedPresentationId "abc" gives presentationId "abc".
            val presentationId =
                model.properties?.cachedPresentationId ?: savedState?.presentationId
            model.properties = model.properties?.copy(
                presentationId = model.properties?.presentationId ?: presentationId
            )
            // The cached presentation is passed only when its vendorId matches. Otherwise null
            // makes refreshPresentation fetch through the model.
            refreshPresentation(
                presentation = PLYPresentationManager.cachedPresentation
                    ?.takeIf { it.vendorId == presentationId }
            )
        }
    }

    /**
     * Shows the button only when the presentation enables it and the properties don't explicitly
     * turn it off. Null properties or a null displayCloseButton both count as allowed.
     */
    private fun displayCloseButton(): Boolean =
        PLYViewController.current?.presentation?.isCloseButtonVisible == true &&
                model.properties?.displayCloseButton != false

    // Lifecycle (Activity part only)

    override fun onCreate(owner: LifecycleOwner) {
        if (owner is Activity) {
            lifecycleActivity = owner
        }
    }

    override fun onResume(owner: LifecycleOwner) {}

    /**
     * onStart and onStop forward the host's visibility to the current view controller as displayed
     * and hidden signals.
     */
    override fun onStart(owner: LifecycleOwner) {
        PLYViewController.current?.onDisplayed()
    }

    override fun onStop(owner: LifecycleOwner) {
        PLYViewController.current?.onHidden()
    }

    override fun onPause(owner: LifecycleOwner) {
        // A finishing host with no saved state is treated as final teardown. The later real detach
        // still runs onDetachedFromWindow, but onViewDestroyed then returns early because closed
        // is already set.
        if (activity?.isFinishing == true && savedState == null) {
            // Clean up as if detached when the host activity is finishing
            onDetachedFromWindow()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        lifecycleActivity = null
    }

    // View lifecycle

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // State collection starts at attach and ends when job is cancelled at detach.
        launch {
            model.state.collect { onStateChanged(it) }
        }

        // The content stays invisible behind the spinner until onLoaded reveals it.
        findViewById<FrameLayout>(R.id.content).visibility = View.INVISIBLE
        contentLoadingProgress.visibility = View.VISIBLE

        (arguments?.getString("backgroundColor") ?: savedState?.backgroundColor)?.let {
            setBackgroundColor(it.parseColor(Color.WHITE))
        }

        (arguments?.getString("progressColor") ?: savedState?.progressColor)?.let {
            // parseColor falls back to black for an unparsable value. With no color at all, the
            // tint comes from the ply_white_tv resource.
            contentLoadingProgress.indeterminateTintList =
                ColorStateList.valueOf(it.parseColor(Color.BLACK))
        } ?: run {
            contentLoadingProgress.indeterminateTintList = ColorStateList.valueOf(
                ResourcesCompat.getColor(resources, R.color.ply_white_tv, null)
            )
        }

        val content = findViewById<FrameLayout>(R.id.content)

        // Pads the content's bottom by the system window inset so it clears the navigation area.
        // clipToPadding false still lets children draw into that padding. The insets are returned
        // unconsumed.
        content.setOnApplyWindowInsetsListener { _, insets ->
            content.setPaddingRelative(0, 0, 0, insets.systemWindowInsetBottom)
            content.clipToPadding = false
            insets
        }

        // Display the cached presentation if it is the one requested
        PLYPresentationManager.cachedPresentation?.let { cachedPresentation ->
            if (cachedPresentation.vendorId == model.properties?.presentationId) {
                display(cachedPresentation)
            }
        }
    }

    /**
     * The order matters: stop observing, destroy the model, and cancel job so no coroutine touches
     * the view afterwards, then run the one-time teardown.
     */
    override fun onDetachedFromWindow() {
        (context as? LifecycleOwner)?.lifecycle?.removeObserver(this)
        model.destroy()

        job.cancel()
        lifecycleActivity = null

        onViewDestroyed()

        super.onDetachedFromWindow()
    }

    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(): Parcelable? {
        val state = super.onSaveInstanceState()
        savedState = SavedState(
            parcelable = state,
            backgroundColor = PLYViewController.current?.presentation?.backgroundColor,
            progressColor = PLYViewController.current?.presentation?.closeButtonColor,
            presentationId = model.properties?.presentationId
        )
        return savedState
    }

    // Event

    private fun onStateChanged(event: TemplateViewState) {
        when (event) {
            TemplateViewState.Empty -> {}
            // The load callback fires false once and is then cleared, so a later successful load
            // cannot invoke it again.
            TemplateViewState.LoadFailure -> {
                callbackPaywallLoaded?.invoke(false)
                callbackPaywallLoaded = null
            }
            TemplateViewState.Loaded -> onLoaded()
            // invoke returns Unit, which is non-null, so the view removes itself from its parent
            // only when no close callback is set.
            TemplateViewState.SelfClose -> {
                callbackPaywallClose?.invoke()
                    ?: (parent as? ViewGroup)?.removeView(this)
            }
            TemplateViewState.RestoreState -> restoreState()
            is TemplateViewState.OpenExternalDeepLink ->
                launchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(event.url)), event.url)
            is TemplateViewState.OpenPDF -> context.openPDFUrl(event.url)
            TemplateViewState.OpenPromoCode ->
                launchIntent(
                    Intent(Intent.ACTION_VIEW, Uri.parse(PLYStoreManager.promoCodeUrl)),
                    "store for promo code"
                )
            is TemplateViewState.OpenWebView -> {
                try {
                    if (context.isTV()) {
                        // The title falls back to the URL's host, then to an empty string when the
                        // URL has no host.
                        val title = event.title ?: Uri.parse(event.url).host ?: ""
                        launchIntent(
                            PLYTVLinkActivity.newIntent(context, event.url, title),
                            event.url
                        )
                    } else {
                        val title = event.title ?: Uri.parse(event.url).host ?: ""
                        launchIntent(
                            PLYWebViewActivity.newIntent(context, event.url, title),
                            event.url
                        )
                    }
                } catch (e: ActivityNotFoundException) {
                    PLYLogger.e("Unable to display ${event.url}", e)
                }
            }
            is TemplateViewState.OpenPresentation -> openPresentation(event.id)
            is TemplateViewState.ConfirmPurchase -> {
                confirmPurchase(event.name, event.plan, event.onCancelled)
            }
            is TemplateViewState.DisplayAlert -> displayAlert(event.alert, event.block)
            is TemplateViewState.Purchase -> {
                // activity may be null here; the model receives it as is.
                model.purchase(activity, event.plan)
            }
            // onStateChanged is not a suspend function, so the refresh gets its own coroutine.
            // Passing null forces a fetch through the model.
            TemplateViewState.RefreshPresentation -> launch {
                refreshPresentation(presentation = null)
            }
        }
    }

    private fun displayAlert(alert: PLYAlertMessage, block: (() -> Unit)?) {
        // Alerts are dropped while the view is detached or not visible.
        if (!isAttachedToWindow || visibility != View.VISIBLE) return

        if (Fenteno.uiListener != null) {
            // When an app-level listener handles alerts, the progress is hidden first so the UI
            // isn't left waiting. The block is not run on this path.
            model.hideProgress()

            Fenteno.uiListener?.onAlert(alert)
        } else {
            val title = context.plyString(alert.titleKey)
            // A literal contentMessage takes priority over the localized contentKey.
            val message = alert.contentMessage ?: context.plyString(alert.contentKey)
            val buttonTitle = context.plyString(alert.buttonKey)
            displayMessage(title, message, buttonTitle) {
                // The check is repeated on tap because the view may have been detached or hidden
                // while the dialog was open.
                if (!isAttachedToWindow || visibility != View.VISIBLE) return@displayMessage

                block?.invoke()
            }
        }
    }

    private fun displayMessage(
        title: String?,
        message: String?,
        buttonText: String?,
        block: (() -> Unit)?
    ) {
        val activity = this.activity
        if (!isAttachedToWindow || activity == null) return

        // The dialog is not cancelable, so the button is the only way out, and the block runs
        // before the dismiss.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(buttonText ?: context.plyString(android.R.string.ok)) { dialog, _ ->
                block?.invoke()
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .show()
    }

    private fun confirmPurchase(
        product: String,
        plan: PLYPlan,
        onCancelled: (() -> Unit)?
    ) {
        // Without a host activity, no dialog is shown and onCancelled is not called.
        val activity = this.activity ?: return

        val message = String.format(
            context.plyString(R.string.ply_modal_change_plan_different_store_content),
            product
        )
        AlertDialog.Builder(activity)
            .setTitle(context.plyString(R.string.ply_modal_change_plan_different_store_title))
            .setMessage(message)
            .setPositiveButton(
                context.plyString(R.string.ply_modal_change_plan_different_store_continue_button)
            ) { dialog, _ ->
                if (!activity.isFinishing) {
                    // planToBuy is set before purchasing so that onViewDestroyed can report the
                    // plan to the result handler.
                    PLYViewController.planToBuy = plan
                    PLYManager.purchase(activity, plan)
                } else {
                    PLYLogger.e("No activity found as host of Fenteno paywall view")
                }
                dialog.dismiss()
            }
            .setNegativeButton(
                context.plyString(R.string.ply_modal_change_plan_different_store_cancel_button)
            ) { dialog, _ ->
                onCancelled?.invoke()
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Runs when the view goes away: it records a close event, resets the store state, reports the
     * result if this is the root presentation, and reactivates the previous presentation on the
     * stack.
     */
    private fun onViewDestroyed() {
        if (closed) return
        closed = true

        PLYManager.newEvent(PLYEvent.PresentationClosed())

        // job is already cancelled by the time this runs, because both callers cancel it first.
        // That is why this work is launched on GlobalScope instead of this scope.
        GlobalScope.launch {
            PLYStoreManager.updateState(State.Empty)
        }

        PLYViewController.current?.onDestroy()

        // isRootView is checked before removeLastPresentation, so a stack holding only this
        // presentation counts as the root.
        if (isRootView()) {
            // No purchase result means the user left without buying: the result becomes CANCELLED
            // and planToBuy is cleared.
            if (PLYViewController.purchaseResult == null) {
                PLYViewController.purchaseResult = PLYProductViewResult.CANCELLED
                PLYViewController.planToBuy = null
            }
            // The view's own handler takes priority over the controller's default.
            val resultHandler =
                callbackResultHandler ?: PLYViewController.defaultCallbackResultHandler
            PLYViewController.purchaseResult?.let { result ->
                resultHandler?.invoke(
                    result,
                    PLYViewController.planToBuy
                )
            }

            PLYPresentationManager.sessionClosed()

            // Keep the cached presentation when a state has been saved
            if (savedState == null) {
                PLYPresentationManager.cachedPresentation = null
            }
            PLYViewController.purchaseResult = null
        }

        // After the closing presentation is popped, the previous one becomes current again. Its id
        // is set, its session is restarted, focus is set up on TV, and its state is restored.
        if (PLYViewController.hasPresentations()) {
            PLYViewController.removeLastPresentation()
            PLYViewController.lastPresentation()?.presentation?.let { presentation ->
                PLYViewController.currentPresentationId = presentation.id
                PLYPresentationManager.toPublicPresentation(presentation).let {
                    PLYPresentationManager.sessionStarted(it)
                }

                if (context.getDeviceType() == "TV") {
                    PLYViewController.setupFocus()
                }

                GlobalScope.launch {
                    PLYViewController.restoreState()
                }
            }
        }
    }

    internal fun onLoaded() {
        // Guards against the double call from display's 700 ms fallback and the Loaded state.
        if (viewLoaded) return

        // Only the first load in a session records the display start time.
        if (PLYSessionManager.displayedStartedAt == null) {
            PLYSessionManager.displayedStartedAt = getCurrentDate()
        }

        viewLoaded = true

        launch {
            PLYViewController.applyDimensionsConstraints()

            // The nested launch is dispatched rather than run inline. It runs once the outer block
            // suspends at delay(50), so default selection and the content reveal happen before the
            // close button setup below.
            launch {
                // Select the default presentation and plan
                PLYViewController.applySelectedForPresentation(
                    null,
                    PLYViewController.current?.presentation?.defaultPresentationVendorId
                )

                PLYViewController.applySelectedForPlan(
                    null,
                    PLYViewController.current?.presentation?.defaultPlanVendorId,
                    true
                )

                PLYViewController.current?.onDisplayed()

                contentLoadingProgress.visibility = View.GONE
                findViewById<FrameLayout>(R.id.content).visibility = View.VISIBLE
            }

            delay(50)
            // requestApplyInsets only schedules an insets pass, so the listener installed below in
            // the same run still receives it.
            ViewCompat.requestApplyInsets(this@PLYTemplateView)

            val buttonClose = findViewById<ImageView>(R.id.buttonCloseTemplate)
            buttonClose?.visibility = if (displayCloseButton()) View.VISIBLE else View.GONE
            buttonClose?.imageTintList = ColorStateList.valueOf(
                PLYViewController.current?.presentation?.closeButtonColor.parseColor(Color.BLACK)
            )
            buttonClose?.setOnApplyWindowInsetsListener { _, insets ->
                buttonClose.updateLayoutParams<FrameLayout.LayoutParams> {
                    // Example: 4.px() of margin plus a top inset of 24 px puts the button 4.px() +
                    // 24 px below the top edge.
                    topMargin = 4.px() + insets.systemWindowInsetTop
                    rightMargin = 4.px() + insets.systemWindowInsetRight
                }
                insets
            }
            buttonClose?.setOnClickListener {
                PLYViewController.processAction(
                    PLYPresentationAction.CLOSE,
                    PLYPresentationActionParameters()
                )
            }

            // isLoaded limits the viewed event and the success callback to the first load. Later
            // reloads through refreshPresentation skip them.
            if (!isLoaded) {
                PLYManager.newEvent(PLYEvent.PresentationViewed(PLYPresentationManager.networkRequestDuration))
                callbackPaywallLoaded?.invoke(true)
                callbackPaywallLoaded = null
            }
            isLoaded = true
        }
    }

    // Actions

    private fun restoreState() {
        if (!isAttachedToWindow) return

        // On TV this restores the focusability that openPresentation blocked, so this view can
        // take focus back.
        if (context.isTV()) {
            isFocusable = true
            isFocusableInTouchMode = true
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            requestFocus()
        }

        PLYViewController.current?.onDisplayed()
    }

    private fun openPresentation(id: String?) {
        if (!isAttachedToWindow) return

        // On TV, focus is blocked here so the presentation opening on top does not lose focus to
        // this view.
        if (context.isTV()) {
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        PLYViewController.current?.onHidden()

        PLYStoreManager.updateState(State.Empty)

        // valueOf throws for a name that is not a PLYPresentationDisplayMode constant.
        val displayMode = PLYPresentationDisplayMode
            .valueOf(arguments?.getString("displayMode") ?: PLYPresentationDisplayMode.DEFAULT.name)
        val bgColor = PLYViewController.current?.presentation?.backgroundColor
        val progressColor = PLYViewController.current?.presentation?.closeButtonColor
        launchIntent(
            PLYActivity.newIntent(
                context,
                PLYActivity.Properties(null, id, displayMode, bgColor, progressColor)
            )
        )
    }

    private fun isRootView(): Boolean {
        return try {
            // If the presentation list throws, the view is treated as the root.
            PLYViewController.presentations().size == 1
        } catch (e: Exception) {
            true
        }
    }

    private suspend fun refreshPresentation(presentation: PLYInternalPresentation?) {
        // Resetting this lets display build the new presentation and onLoaded run again.
        viewLoaded = false

        if (isAttachedToWindow) {
            findViewById<FrameLayout>(R.id.content).visibility = View.INVISIBLE
            contentLoadingProgress.visibility = View.VISIBLE
        }

        // Fall back to the callbacks of the loaded properties
        callbackPaywallClose = callbackPaywallClose
            ?: PLYPresentationManager.propertiesLoaded?.onClose
        // A callback already set on the view wins over the one from propertiesLoaded.
        callbackPaywallLoaded = callbackPaywallLoaded
            ?: PLYPresentationManager.propertiesLoaded?.onLoaded
        callbackResultHandler = callbackResultHandler
            ?: PLYPresentationManager.propertiesLoaded?.resultHandler

        val displayMode = arguments?.getString("displayMode") ?: PLYPresentationDisplayMode.DEFAULT.name

        // If the model returns no presentation, the method returns here and the spinner stays
        // visible.
        val p = presentation ?: model.getPresentation(
            arguments?.getString("template"),
            PLYPresentationDisplayMode.valueOf(displayMode)
        ) ?: return

        // Fetch all plans
        PLYPresentationManager.fetchAllPlans(p).forEach { plan ->
            PLYEvent.addPlan(plan)
        }

        // Clearing the saved state means a later teardown also clears the cached presentation.
        savedState = null
        PLYPresentationManager.sessionStarted(PLYPresentationManager.toPublicPresentation(p))

        // The properties now hold the fetched vendorId, so onAttachedToWindow and
        // onSaveInstanceState see the loaded presentation.
        model.properties = model.properties?.copy(presentationId = p.vendorId)

        if (isAttachedToWindow) {
            display(p)
        }
    }

    private fun display(presentation: PLYInternalPresentation): Job {
        return launch {
            if (!isAttachedToWindow || viewLoaded) return@launch

            // Only the first stack entry is compared. A presentation already at the bottom is not
            // pushed again, and the current id is left unchanged.
            if (PLYViewController
                    .presentations()
                    .firstOrNull()
                    ?.presentation
                    ?.id != presentation.id) {
                PLYViewController.addPresentation(PresentationProperties(presentation))
                PLYViewController.currentPresentationId = presentation.id
            }

            val content = findViewById<FrameLayout>(R.id.content)

            // The same parsed color is applied to this view and the content, with white as the
            // fallback for unparsable values.
            setBackgroundColor(presentation.backgroundColor.parseColor(Color.WHITE))
            content.setBackgroundColor(presentation.backgroundColor.parseColor(Color.WHITE))

            // Removing the old views first keeps a rebuild from stacking a second component tree.
            content.removeAllViews()

            presentation.root?.let { component ->
                val fentenoView = content.getComponentView(component)
                fentenoView?.componentView?.let { view ->
                    view.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )

                    (fentenoView as? ContainerView)?.let {
                        // Container views are registered so the controller can reach them for
                        // focus and selection.
                        PLYViewController.addContainer(it)
                    }

                    content.addView(view)

                    // This is a fallback that marks the view loaded after 700 ms if no Loaded
                    // state has arrived.
                    launch {
                        // Mark the view as loaded after a delay if not done yet
                        delay(700)
                        if (!viewLoaded) onLoaded()
                    }
                }
            }

            if (Fenteno.isAnonymous() && PLYViewController.paywallActionHandler == null) {
                PLYLogger.w("Your app is showing paywalls to anonymous users but doesn't listen to Login tapped button event. You shall use `Fenteno.setPaywallActionsInterceptor() to listen to that event and display your login view or identify your user using `Fenteno.userLogin()`")
            }

            // When no store products are known yet, the fetch is retried once. Labels are
            // refreshed on success, and a fetch-failure event is sent otherwise.
            if (!PLYProductsManager.hasStoreProducts()) {
                PLYLogger.w("Trying again to retrieve ${PLYStoreManager.storeType} products to purchase")
                Fenteno.allProducts()

                if (PLYProductsManager.hasStoreProducts()) {
                    PLYViewController.updateAllLabels()
                } else {
                    PLYLogger.w("No products were found in ${PLYStoreManager.storeType} to purchase")
                    PLYManager.newEvent(PLYEvent.StoreProductFetchFailed(null))
                }
            }

            if (context.getDeviceType() == "TV") {
                PLYViewController.setupFocus()
            }
        }
    }

    private fun launchIntent(intent: Intent, link: String? = null) {
        try {
            // The host activity is preferred. Starting from a plain context needs
            // FLAG_ACTIVITY_NEW_TASK. Any exception is logged along with the link.
            this.activity?.startActivity(intent) ?: run {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            PLYLogger.e("Unable to open $link", e)
        }
    }

    /**
     * Carries the superclass state plus the colors and presentation id that init and
     * onAttachedToWindow read back.
     */
    class SavedState: BaseSavedState {

        private val parcelable: Parcelable?
        val backgroundColor: String?
        val progressColor: String?
        val presentationId: String?

        constructor(
            parcelable: Parcelable?,
            backgroundColor: String?,
            progressColor: String?,
            presentationId: String?
        ) : super(parcelable) {
            this.parcelable = parcelable
            this.backgroundColor = backgroundColor
            this.progressColor = progressColor
            this.presentationId = presentationId
        }

        override fun describeContents(): Int = 0

        /**
         * The write order must match the read order in createFromParcel: parcelable, background,
         * progress, then id.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeParcelable(parcelable, flags)
            out.writeString(backgroundColor)
            out.writeString(progressColor)
            out.writeString(presentationId)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState = SavedState(
                    parcel.readParcelable<Parcelable>(SavedState::class.java.classLoader),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
                override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
            }
        }

    }

    /**
     * The companion holds this state, so it is shared by every instance and lasts only as long as
     * the process.
     */
    companion object {
        // Last saved view state, used to restore the presentation
        private var savedState: SavedState? = null
    }

}
