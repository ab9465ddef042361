/*
 * Binds a Component model to an Android View. It styles the view (minimum sizes, padding, alpha,
 * and a ripple background with border and gradient), installs touch, click and TV focus handlers,
 * and sends the component's actions to PLYPresentationViewController. setup must run first: it
 * stores the parent and marks the view as set up, then its updateState call triggers the first
 * draw and handleAction installs the listeners. Every later state change goes through updateState,
 * which records the previous state and redraws. Actions run in coroutines on the main dispatcher,
 * under a job that onDestroy cancels.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import io.fenteno.common.coroutinesExceptionHandler
import io.fenteno.common.deviceType
import io.fenteno.common.isTV
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.managers.PLYEventManager
import io.fenteno.views.getProperDimensions
import io.fenteno.views.onClick
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.Action
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Label
import io.fenteno.views.presentation.models.PresentationAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.TreeSet
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt

abstract class FentenoView<T: Component>(open val context: Context, open val component: T): CoroutineScope {

    /**
     * A SupervisorJob keeps one failed action coroutine from cancelling the others; onDestroy
     * cancels it, which also cancels any action still running.
     */
    private val job = SupervisorJob()

    /**
     * The main dispatcher is needed because launched actions update views and component state.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job + coroutinesExceptionHandler

    /**
     * Holds the state that was current before the latest accepted updateState; the click handler
     * restores it after a highlight or when an invisible component is tapped.
     */
    internal var previousState: ComponentState? = null
        private set

    /**
     * These four limits are recomputed on every draw from the parent's free space; applyForView
     * skips a minimum that is 0.
     */
    var componentMaxHeight = 0
        private set
    var componentMaxWidth = 0
        private set
    var componentMinHeight = 0
        private set
    var componentMinWidth = 0
        private set

    /**
     * Until setup sets this flag, draw and updateState do nothing, so parent is never read before
     * it is assigned.
     */
    private var isSetup = false
    lateinit var parent: ViewGroup

    abstract val componentView: View

    /**
     * Padding is applied to start and end only, with top and bottom set to 0. A null alpha becomes
     * 1, and an alpha of exactly 0 sets the view to GONE so it takes no layout space.
     */
    private fun applyForView(view: View) {
        if (componentMinHeight > 0) view.minimumHeight = componentMinHeight
        if (componentMinWidth > 0) view.minimumWidth = componentMinWidth
        component.style().padding?.let {
            if (it > 0) view.setPaddingRelative(it.px().roundToInt(), 0, it.px().roundToInt(), 0)
        }
        component.style().alpha.let { alpha ->
            view.alpha = alpha ?: 1f
        }
        view.visibility = if(view.alpha == 0f) View.GONE else View.VISIBLE
        displayBackground(view)
    }

    /**
     * Each property falls back from style() to defaultStyle(). The method builds the normal
     * drawable, then a mask that limits the ripple's bounds and shape, and wraps both in a
     * RippleDrawable.
     */
    private fun displayBackground(view: View) {
        val radius = component.style().cornerRadius ?: component.defaultStyle().cornerRadius
        val height = component.style().height ?: component.defaultStyle().height
        val color = component.style().backgroundColor() ?: component.defaultStyle().backgroundColor()
        val borderWidth = component.style().borderWidth ?: component.defaultStyle().borderWidth
        val gradient = component.style().backgroundGradient() ?: component.defaultStyle().backgroundGradient()

        val normalState = GradientDrawable()
        // Background
        if (color != null) {
            normalState.color = ColorStateList.valueOf(color.parseColor())
        }

        // Gradient
        gradient?.let {
            // When a gradient is present its colors replace the solid color set above, because
            // both are written to the same drawable.
            normalState.colors = it.colors?.map {
                it.parseColor()
            }?.toIntArray()
            normalState.orientation = getGradientOrientation(it.angle)
        }

        // With no border width, the stroke is 0 px wide. The first gradient color, or else the
        // background color, is passed to the parseColor overload along with the border color
        // string.
        getBorderColor()?.let {
            val width = borderWidth?.let { it.px().roundToInt() } ?: 0
            val colorValue = gradient?.colors?.map {
                it.parseColor()
            }?.firstOrNull() ?: color.parseColor()
            normalState.setStroke(width, it.parseColor(colorValue))
        }

        // Corner radius is applied only when it is positive, so 0 or a negative value leaves
        // square corners.
        radius?.let {
            if (it > 0) normalState.cornerRadius = radius.px()
        }

        // The mask gets the same radius and fill as the background, with alpha forced to 255, so a
        // translucent background still gives an opaque mask covering the whole shape.
        val mask = GradientDrawable()
        radius?.let {
            if (it > 0) mask.cornerRadius = radius.px()
        }
        mask.color = ColorStateList.valueOf(ColorUtils.setAlphaComponent(color.parseColor(), 255))
        gradient?.let {
            mask.colors = it.colors?.map {
                it.parseColor()
            }?.toIntArray()
            mask.orientation = getGradientOrientation(it.angle)
        }
        // The ripple color is the last gradient color when one exists. For example, colors [A, B]
        // give B; without a gradient the background color is used.
        val maskColor = if (gradient != null && gradient.colors?.lastOrNull() != null) (gradient!!.colors?.lastOrNull()!!).parseColor() else color.parseColor()
        val rippleColor = ColorStateList.valueOf(maskColor)
        val rippleDrawable = RippleDrawable(rippleColor, normalState, mask)
        view.background = rippleDrawable
        // Clipping to the outline keeps the content and the ripple inside the rounded background.
        view.clipToOutline = true
    }

    /**
     * An explicit style borderColor wins. Otherwise the first color of the border gradient wins
     * over the default border color. Example: style has no borderColor, default is C, gradient is
     * [G1, G2]: the result is G1.
     */
    private fun getBorderColor(): String? {
        val borderColor = component.style().borderColor() ?: component.defaultStyle().borderColor()
        val borderGradient = component.style().borderGradient() ?: component.defaultStyle().borderGradient()
        val (gradient, color) = if (component.style().borderColor() != null) {
            Pair(borderColor, borderGradient?.colors?.firstOrNull())
        } else {
            Pair(borderGradient?.colors?.firstOrNull(), borderColor)
        }

        return gradient ?: color
    }

    /**
     * Snaps the angle to the nearest of -90, 0, 90 or 180, and a tie goes to the lower one.
     * Example: 50 gives ceiling 90 and floor 0; 40 < 50, so 90 (LEFT_RIGHT). 45 ties and gives 0
     * (TOP_BOTTOM). Above 180 it clamps to 180, below -90 to -90.
     */
    private fun getGradientOrientation(angle: Float?): GradientDrawable.Orientation {
        if (angle == null) return GradientDrawable.Orientation.TOP_BOTTOM

        val available = listOf(-90.toFloat(), 90.toFloat(), 0.toFloat(), 180.toFloat())
        val orientationsAngles = mapOf<Float, GradientDrawable.Orientation>(-90.toFloat() to GradientDrawable.Orientation.RIGHT_LEFT,
            90.toFloat() to GradientDrawable.Orientation.LEFT_RIGHT,
            0.toFloat() to GradientDrawable.Orientation.TOP_BOTTOM,
            180.toFloat() to GradientDrawable.Orientation.BOTTOM_TOP)
        val sortedAvailable = TreeSet(available)
        val ceil = sortedAvailable.ceiling(angle) ?: 180.toFloat()
        val floor = sortedAvailable.floor(angle) ?: -90.toFloat()
        val boundary = if (ceil - angle < angle - floor) ceil else floor

        return orientationsAngles[boundary] ?: GradientDrawable.Orientation.TOP_BOTTOM
    }

    /**
     * Nothing is installed for components without actions, so those views get no click, touch or
     * TV focus handling from here.
     */
    private fun handleAction() {
        if (component.actions().isNotEmpty()) {
            // Set click listener running the component actions
            componentView.onClick(1000) {
                // A tapped invisible component only restores its state and runs no actions.
                if (component.style().alpha == 0f) {
                    updateState(previousState ?: ComponentState.normal)
                    return@onClick
                }

                // The highlight set on ACTION_DOWN is undone before the actions run, so they start
                // from the state the component had before the press.
                if (component.state == ComponentState.highlighted) updateState(previousState ?: ComponentState.normal)

                // All actions run one after another, in list order, inside a single coroutine on
                // this view's scope.
                launch {
                    component.actions().forEach { action ->
                        startAction(action)
                    }
                }
            }

            // Set On Touch Listener to simulate press effect
            componentView.setOnTouchListener { view, motionEvent ->

                if (component.style().alpha == 0f) return@setOnTouchListener true
                // Like the alpha check above, returning true while loading consumes every event,
                // so the component cannot be pressed or clicked again until its state changes.
                if (component.state == ComponentState.loading) return@setOnTouchListener true

                // This listener consumes every event, so the view's own click detection never
                // runs; ACTION_UP always clicks through performClick, even if the finger moved
                // away, and CANCEL undoes a highlight.
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (component.state != ComponentState.selected && component.state != ComponentState.highlighted) updateState(ComponentState.highlighted)
                    }
                    MotionEvent.ACTION_UP -> view.performClick()
                    MotionEvent.ACTION_CANCEL -> {
                        if (component.state == ComponentState.highlighted) updateState(ComponentState.normal)
                    }
                }
                true
            }

            // The initial selection is read from the current controller. A matching plan id is
            // checked before a matching presentation id.
            val selectedPlanId = PLYPresentationViewController.current?.selectedPlanId
            val selectedPresentationId = PLYPresentationViewController.current?.selectedPresentationId

            if (selectedPlanId != null && component.actions().any { it.planVendorId == selectedPlanId })
                updateState(ComponentState.selected)
            else if (selectedPresentationId != null && component.actions().any { it.presentationVendorId == selectedPresentationId })
                updateState(ComponentState.selected)

            // TV focus handling is installed only here, so only components with actions get it.
            if (context.deviceType == "TV") {
                handleFocusForTv(component)
            }
        }
    }

    /**
     * Focusable only when visible, has actions, and focusable is not explicitly false (null counts
     * as allowed).
     */
    private fun isFocusable(): Boolean {
        return component.style().alpha != 0f &&
                component.actions().isNotEmpty() &&
                component.focusable != false
    }

    /**
     * Does nothing before setup. Available space is the parent's measured size minus its padding;
     * before the parent is measured this can be 0 or negative.
     */
    open fun draw() {
        if (!isSetup) return

        parent.let { localParent ->
            val availableHeight = (localParent.measuredHeight - localParent.paddingTop - localParent.paddingBottom)
            val availableWidth = (localParent.measuredWidth - localParent.paddingLeft - localParent.paddingRight)

            componentMaxWidth = componentView.getProperDimensions(component.style().maxWidth, availableWidth)
            componentMinWidth = componentView.getProperDimensions(component.style().minWidth, availableWidth)
            componentMaxHeight = componentView.getProperDimensions(component.style().maxHeight, availableHeight)
            componentMinHeight = componentView.getProperDimensions(component.style().minHeight, availableHeight)
        }

        applyForView(componentView)

        if (context.isTV) {
            val drawnComponent = component
            // Labels with highlights are skipped, so they keep the non-focusable setting from
            // setup.
            if (drawnComponent !is Label || drawnComponent.highlights.isNullOrEmpty()) {
                componentView.isFocusable = isFocusable()
                componentView.isFocusableInTouchMode = isFocusable()
            }
        }

        // On TV, a selected plan or presentation component takes focus, so remote navigation
        // starts from the current selection.
        if (context.deviceType == "TV" && component.state == ComponentState.selected && component.hasAction(ActionType.open_presentation, ActionType.select_plan)) {
            componentView.requestFocus()
        }
    }

    open fun applyDimensionsConstraints() {
    }

    /**
     * Ignored before setup or when the component does not support the state. A SelectPresentation
     * change is also ignored when the component's main action is select_plan, purchase or restore.
     * Repeating the same state overwrites previousState with that same value.
     */
    open fun updateState(state: ComponentState, action: PresentationAction? = null) {
        if (isSetup && component.hasState(state)) {
            if (action is PresentationAction.SelectPresentation && component.hasMainAction(ActionType.select_plan, ActionType.purchase, ActionType.restore)) return
            previousState = component.state
            component.state = state
            draw()
        }
    }

    /**
     * The order matters: parent and isSetup must be set before updateState, otherwise that call
     * and its draw are no-ops. Focus is off by default and draw turns it back on for TV.
     */
    open fun setup(parent: ViewGroup) {
        this.parent = parent
        componentView.tag = component.type
        isSetup = true
        componentView.isFocusableInTouchMode = false
        componentView.isFocusable = false

        // A generated id is assigned only when the view has none, so an existing id is kept.
        if (componentView.id == View.NO_ID) {
            componentView.id = View.generateViewId()
        }
        updateState(ComponentState.normal)
        handleAction()
    }

    open fun onDestroy() {
        job.cancel()
    }

    open fun onHidden() {
    }

    open fun onDisplayed() {
    }

    /**
     * An unknown plan id logs a warning and stops before any state change. Otherwise the view is
     * registered with selected, switched to loading, and the purchase runs with the promo offer
     * and its subscription offer, or with nulls when there is no offerVendorId.
     */
    private fun purchase(action: Action) {
        val plan = PLYPresentationViewController.getPlanToPurchase(action.planVendorId)
        if (plan == null) {
            PLYLogger.w("Plan was not found for purchase with ${action.planVendorId}")
            return
        }

        val offer = if (action.offerVendorId != null) {
            plan.getPromoOffer(action.offerVendorId)
        } else {
            null
        }

        PLYPresentationViewController.viewWithAction = Pair(this, ComponentState.selected)
        updateState(ComponentState.loading)
        PLYPresentationViewController.processAction(
                io.fenteno.ext.PLYPresentationAction.PURCHASE,
                parameters = PLYPresentationActionParameters(
                        plan = plan,
                        subscriptionOffer = plan.getSubscriptionOffer(offer?.storeOfferId),
                        offer = offer
                )
        )
    }

    /**
     * Unlike purchase, restore pairs the view with its current state instead of selected before
     * switching to loading.
     */
    private fun restore() {
        sendEvent(PLYEvent.RestoreTapped())
        PLYPresentationViewController.viewWithAction = Pair(this, component.state)
        updateState(ComponentState.loading)
        PLYPresentationViewController.processAction(
                io.fenteno.ext.PLYPresentationAction.RESTORE,
                parameters = PLYPresentationActionParameters()
        )
    }

    /**
     * Dispatches one action by type. Types not listed are ignored, and navigate without a url does
     * nothing.
     */
    internal suspend fun startAction(action: Action) {
        when(action.type) {
            ActionType.restore -> restore()
            ActionType.navigate -> {
                action.url?.let {
                    sendEvent(PLYEvent.LinkOpened(it))
                    PLYPresentationViewController.processAction(
                            io.fenteno.ext.PLYPresentationAction.NAVIGATE,
                            PLYPresentationActionParameters(
                                    url = Uri.parse(it),
                                    title = action.title
                            )
                    )
                }
            }
            ActionType.purchase -> {
                purchase(action)
            }
            ActionType.close -> PLYPresentationViewController.processAction(
                    io.fenteno.ext.PLYPresentationAction.CLOSE,
                    PLYPresentationActionParameters()
            )
            ActionType.login -> {
                sendEvent(PLYEvent.LoginTapped())
                PLYPresentationViewController.processAction(
                        io.fenteno.ext.PLYPresentationAction.LOGIN,
                        PLYPresentationActionParameters()
                )
            }
            ActionType.open_presentation -> {
                PLYPresentationViewController.viewWithAction = Pair(this, component.state)
                PLYPresentationViewController.processAction(
                        io.fenteno.ext.PLYPresentationAction.OPEN_PRESENTATION,
                        PLYPresentationActionParameters(presentation = action.presentationVendorId)
                )
            }
            ActionType.open_placement -> {
                PLYPresentationViewController.viewWithAction = Pair(this, component.state)
                PLYPresentationViewController.processAction(
                        io.fenteno.ext.PLYPresentationAction.OPEN_PLACEMENT,
                        PLYPresentationActionParameters(placement = action.presentationVendorId)
                )
            }
            ActionType.promo_code -> {
                PLYPresentationViewController.viewWithAction = Pair(this, component.state)
                sendEvent(PLYEvent.PromocodeTapped())
                PLYPresentationViewController.processAction(
                        io.fenteno.ext.PLYPresentationAction.PROMO_CODE,
                        PLYPresentationActionParameters()
                )
            }
            ActionType.select_plan -> {
                // The event is sent only when the plan actually changes, and it carries the
                // selection read before applySelectedForPlan runs.
                if (action.planVendorId != null && action.planVendorId != PLYPresentationViewController.current?.selectedPlanId)
                    sendEvent(PLYEvent.PlanSelected(PLYPresentationViewController.current?.selectedPlanId))
                PLYPresentationViewController.applySelectedForPlan(component, action.planVendorId)
            }
            ActionType.select_presentation -> {
                // The event carries both the new presentation id and the one selected before
                // applySelectedForPresentation runs.
                if (action.presentationVendorId != null && action.presentationVendorId != PLYPresentationViewController.current?.selectedPresentationId)
                    sendEvent(PLYEvent.PresentationSelected(action.presentationVendorId, PLYPresentationViewController.current?.selectedPresentationId))
                PLYPresentationViewController.applySelectedForPresentation(component, action.presentationVendorId)
            }
            else -> {}
        }
    }

    /**
     * Sends the event to PLYEventManager.newEvent.
     */
    internal fun sendEvent(event: PLYEvent) = PLYEventManager.newEvent(event)


    /**
     * Does nothing when focusable is explicitly false. Turning off the parent's clipToPadding
     * keeps the enlarged, elevated view from being clipped by the parent's padding.
     */
    protected fun handleFocusForTv(component: T) {
        if (component.focusable == false) return
        (componentView.parent as? ViewGroup)?.clipToPadding = false
        componentView.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus && component.style().alpha != 0f) {
                // Only normal becomes focused, so a selected or loading component keeps its state
                // but still gets the scale and elevation.
                if (component.state == ComponentState.normal) updateState(ComponentState.focused)
                componentView.animate().scaleX(1.05F).scaleY(1.05F).start()
                componentView.elevation = 8f.px()
            } else {
                // Only focused goes back to normal; other states stay as they are when focus
                // leaves.
                if (component.state == ComponentState.focused) updateState(ComponentState.normal)
                componentView.animate().scaleX(1.0F).scaleY(1.0F).start()
                componentView.elevation = 0F
            }
        }
    }

    /**
     * Exposes the private setup flag, since the property and this function share the name isSetup.
     */
    fun isSetup() = isSetup
}
