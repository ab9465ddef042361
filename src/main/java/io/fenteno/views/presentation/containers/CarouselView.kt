/*
 * Shows a horizontal carousel of child components in a RecyclerView with a LinearSnapHelper and an
 * optional PagerIndicator, laid out with a ConstraintSet inside a PLYFrameLayout. After the first
 * layout pass, setup fills the adapter. When the carousel is infinite and has more than one tile,
 * a copy of the last tile goes in front and a copy of the first goes at the end. Each time
 * scrolling settles, the scroll listener maps the snapped adapter position to a tile index and
 * updates the indicator, child visibility and analytics. It then launches applySelectionOfChild,
 * which passes the selected tile's plan and presentation to PLYPresentationViewController.
 * Autoplay runs as a coroutine Job that restarts on each touch release and is cancelled on hide
 * and destroy. selectedPlan and selectedPresentation do the reverse: they scroll to the tile that
 * carries an externally chosen plan or presentation.
 */
package io.fenteno.views.presentation.containers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import io.fenteno.common.deviceType
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.managers.PLYEventManager
import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.isRightToLeft
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.children.ImageView
import io.fenteno.views.presentation.children.LabelView
import io.fenteno.views.presentation.children.LottieView
import io.fenteno.views.presentation.children.VideoView
import io.fenteno.views.presentation.models.Carousel
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Label
import io.fenteno.views.presentation.views.PLYFrameLayout
import io.fenteno.views.presentation.views.PagerIndicator
import io.fenteno.views.presentation.views.FentenoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CarouselView(
    override val context: Context,
    override val component: Carousel
) : ContainerView<Carousel>(context, component) {
    override val view = PLYFrameLayout(context = context)
    private lateinit var viewPager: RecyclerView
    private lateinit var pagerIndicator: PagerIndicator
    private lateinit var adapter: Adapter
    /**
     * Adapter position of the last settled snap. It starts at -1 so the first idle settle is never
     * skipped as a repeat.
     */
    private var lastPosition: Int = -1
    /**
     * Set by startRotation just before it scrolls, so the next settle does not log a
     * CarouselSlideSwiped event. It is cleared after every settle.
     */
    private var isAutomaticRotation = false
    private var rotationJob: Job? = null
    /**
     * Tile last applied by applySelectionOfChild. It lets selectedPlan and selectedPresentation
     * skip scrolls to the current tile, and it finds the child to hide on the next settle.
     */
    private var selectedChild: Component? = null

    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    private val snapHelper = LinearSnapHelper()

    /**
     * Reads the indicator's current item as an index into component.components(), the real tiles
     * without the infinite-mode copies. The indicator must therefore be updated before this runs.
     * Tile-selected actions apply first, then the first plan and first presentation found among
     * the tile's actions.
     */
    private suspend fun applySelectionOfChild(component: Carousel) {
        withContext(context = Dispatchers.Main) {
            // getOrNull gives null for an out-of-range index. In that case selectedChild is
            // cleared and the later calls receive a null component.
            val selectedChild = component.components().getOrNull(pagerIndicator.getCurrentItem())
            this@CarouselView.selectedChild = selectedChild

            selectedChild?.tileSelectedActions?.forEach {
                when (it.type) {
                    ActionType.select_plan -> {
                        it.planVendorId?.let { planVendorId ->
                            PLYPresentationViewController.applySelectedForPlan(
                                component = selectedChild,
                                planVendorId = planVendorId
                            )
                        }
                    }
                    ActionType.select_presentation -> {
                        it.presentationVendorId?.let { presentationVendorId ->
                            PLYPresentationViewController.applySelectedForPresentation(
                                component = selectedChild,
                                presentationVendorId = presentationVendorId
                            )
                        }
                    }
                    else -> { }
                }
            }

            PLYPresentationViewController.applySelectedForPresentation(
                component = selectedChild,
                presentationVendorId = selectedChild?.actions()?.firstOrNull { it.presentationVendorId != null }
                    ?.presentationVendorId
            )

            PLYPresentationViewController.applySelectedForPlan(
                component = selectedChild,
                planVendorId = selectedChild?.actions()
                    ?.firstOrNull { it.planVendorId != null }?.planVendorId
            )
        }
    }

    /**
     * With "outside", the indicator sits 10 px below the pager and the pager's bottom ends at the
     * indicator. Otherwise the pager reaches the parent's bottom and the indicator overlaps it, 10
     * px from the bottom edge.
     */
    private fun displayPagerIndicator(constraintSet: ConstraintSet) {
        val isOutside = component.pageControlPosition == "outside"
        if (isOutside) {
            constraintSet.connect(pagerIndicator.id, ConstraintSet.TOP, viewPager.id, ConstraintSet.BOTTOM, 10.px())
            constraintSet.connect(viewPager.id, ConstraintSet.BOTTOM, pagerIndicator.id, ConstraintSet.TOP)
        } else {
            constraintSet.connect(viewPager.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        }
        constraintSet.connect(pagerIndicator.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        constraintSet.connect(pagerIndicator.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        constraintSet.connect(
            pagerIndicator.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM,
            10.px()
        )
        constraintSet.constrainWidth(pagerIndicator.id, ViewGroup.LayoutParams.MATCH_PARENT)
        constraintSet.constrainHeight(pagerIndicator.id, ConstraintSet.WRAP_CONTENT)
        // The indicator is added here while the constraint set is still unapplied, so
        // drawViewPager's applyTo call also positions the indicator.
        view.addView(pagerIndicator)
    }

    /**
     * Runs inside the view.post block of setup, after the adapter list is filled. The constraint
     * set is cloned from the current children so it includes the pager that was already added.
     */
    private fun drawViewPager(viewPager: RecyclerView, component: Carousel) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(view)
        constraintSet.connect(viewPager.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        constraintSet.connect(viewPager.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        constraintSet.connect(viewPager.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraintSet.constrainWidth(viewPager.id, ConstraintSet.MATCH_CONSTRAINT)
        constraintSet.constrainHeight(viewPager.id, ViewGroup.LayoutParams.MATCH_PARENT)

        pagerIndicator = PagerIndicator(context).also {
            it.id = View.generateViewId()
        }
        pagerIndicator.recyclerView = viewPager
        // pageCount counts real tiles only, not the two copies added in infinite mode.
        pagerIndicator.pageCount = component.components().size
        pagerIndicator.snapHelper = snapHelper

        // Without a pageControl, the indicator is still built and used for getCurrentItem but is
        // never added to the view. The pager's bottom is tied to the parent instead.
        component.pageControl?.let { pageControl ->
            pagerIndicator.selectedColor = (pageControl.style().selectedColor()).parseColor(Color.WHITE)
            pagerIndicator.unselectedColor = (pageControl.style().unSelectedColor()).parseColor(Color.LTGRAY)
            displayPagerIndicator(constraintSet)
        } ?: kotlin.run {
            constraintSet.connect(viewPager.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        }

        constraintSet.applyTo(view)
    }

    /**
     * Called from Holder.bind on every bind; the contains check keeps each view in children only
     * once. Only the first child schedules the initial selection, 200 ms later.
     * applySelectionOfChild then switches to Main.
     */
    private fun onChildCreated(view: FentenoView<*>, carousel: Carousel) {
        if (children.contains(view).not()) {
            children.add(view)
            if (children.size == 1) {
                launch(context = Dispatchers.Default) {
                    delay(200)
                    applySelectionOfChild(carousel)
                }
            }
        }
    }

    /**
     * Tile-click handler: jumps without animation to the adapter position of the first tile equal
     * to the clicked one. A tile not found (index -1) is ignored.
     */
    private fun selectComponent(component: Component) {
        val index = this.component.components().indexOf(component)
        if (index >= 0) {
            viewPager.scrollToPosition(adapterPosition(index))
        }
    }

    /**
     * In infinite mode, position 0 holds the copy of the last tile, so real tile i sits one slot
     * later. With 3 tiles the list is [C, A, B, C, A], and tile B (index 1) is at position 2.
     */
    private fun adapterPosition(index: Int): Int =
        if (component.infinite == true && component.components().size > 1) index + 1 else index

    /**
     * Replaces the shared carousel property with a single entry. selectedSlide is 1-based, so
     * index 0 reports slide 1.
     */
    private fun updateEvents(index: Int) {
        PLYEvent.carousels.clear()
        PLYEvent.carousels.add(
            PLYEventPropertyCarousel(
                selectedSlide = index + 1,
                numberOfSlides = component.components().size,
                isCarouselAutoPlaying = component.autoplay == true
            )
        )
    }

    /**
     * Every interval (default 5000 ms), steps one adapter position past the snapped one, wrapping
     * to 0 after the last. Without infinite, reaching the last tile makes nextPosition 0, so the
     * job cancels itself and autoplay stops.
     */
    private fun startRotation(): Job {
        return launch(context = Dispatchers.Main) {
            val interval = component.interval ?: 5000L
            val infinite = component.infinite == true

            while (isActive) {
                delay(interval)
                // No snap view means no laid-out child to step from, so the loop ends.
                val snapView = snapHelper.findSnapView(layoutManager) ?: break
                val currentPosition = layoutManager.getPosition(snapView)
                val nextPosition = if (currentPosition < layoutManager.itemCount - 1) {
                    currentPosition + 1
                } else {
                    0
                }

                if (isActive && (nextPosition != 0 || infinite)) {
                    withContext(context = Dispatchers.Main) {
                        isAutomaticRotation = true
                        // A wrap to 0 jumps instead of animating, and the indicator is set
                        // directly. In infinite mode the step onto the trailing copy is handled by
                        // the scroll listener instead.
                        if (nextPosition == 0) {
                            viewPager.scrollToPosition(nextPosition)
                            pagerIndicator.setCurrentItem(0)
                        } else {
                            viewPager.smoothScrollToPosition(nextPosition)
                        }
                    }
                } else {
                    cancel()
                }
            }
        }
    }

    override fun draw() {
        super.draw()
        view.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)
    }

    /**
     * Cancels and drops the job so a later touch release starts a fresh one.
     */
    override fun onDestroy() {
        super.onDestroy()

        rotationJob?.cancel()
        rotationJob = null
    }

    override fun onHidden() {
        super.onHidden()

        // The job is cancelled but not restarted here. Only the touch listener starts it again.
        rotationJob?.cancel()
    }

    /**
     * Does nothing for a null id or on a TV device, or when the current tile already carries this
     * plan. Otherwise every matching tile issues a smooth scroll, and later matches replace
     * earlier scroll targets.
     */
    fun selectedPlan(planVendorId: String?) {
        if (planVendorId == null) return
        if (context.deviceType == "TV") return
        val found = selectedChild?.actions()?.any { it.planVendorId == planVendorId } ?: false
        if (found) { return }
        this@CarouselView.component.components().forEachIndexed { index, component ->
            val isSelected = component.actions().any { it.planVendorId == planVendorId }
            if (isSelected) {
                viewPager.smoothScrollToPosition(adapterPosition(index))
            }
        }
    }

    /**
     * Same rules as selectedPlan, matched on presentationVendorId instead.
     */
    fun selectedPresentation(presentationVendorId: String?) {
        if (presentationVendorId == null) return
        if (context.deviceType == "TV") return
        val found = selectedChild?.actions()?.any { it.presentationVendorId == presentationVendorId } ?: false
        if (found) { return }
        this@CarouselView.component.components().forEachIndexed { index, component ->
            val isSelected = component.actions().any { it.presentationVendorId == presentationVendorId }
            if (isSelected) {
                viewPager.smoothScrollToPosition(adapterPosition(index))
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        viewPager = RecyclerView(context)
        viewPager.layoutManager = layoutManager
        viewPager.id = View.generateViewId()
        adapter = Adapter(
            carousel = this@CarouselView.component,
            scope = this,
            childCreated = { onChildCreated(it, component) },
            childClicked = { selectComponent(it) }
        )
        snapHelper.attachToRecyclerView(viewPager)
        viewPager.adapter = adapter
        // Caching as many views as there are real tiles keeps bound tiles from being rebound on
        // swipe, which would rebuild their component views.
        viewPager.setItemViewCacheSize(this@CarouselView.component.components().size)
        view.addView(viewPager)
        view.layoutParams = ViewGroup.LayoutParams(
            view.computeWidth(component.style().width, ViewGroup.LayoutParams.MATCH_PARENT),
            view.computeHeight(component.style().height, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        // Captured once, so the scroll listener uses the value at setup time.
        val infinite = this@CarouselView.component.infinite ?: false
        view.post {
            if (isRightToLeft) {
                view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }

            // spaceBetweenTiles becomes per-tile margins in Holder.bind. Clipping is disabled so
            // the margins and neighbouring tiles stay visible.
            this@CarouselView.component.spaceBetweenTiles?.let {
                viewPager.clipChildren = false
                viewPager.clipToPadding = false
                adapter.space = it
            }
            adapter.containerWidth = view.width
            adapter.list.clear()
            adapter.list.addAll(this@CarouselView.component.components())
            if (infinite && this@CarouselView.component.components().size > 1) {
                // Surround the tiles with a copy of the last and first ones so the carousel can wrap around
                adapter.list.add(0, this@CarouselView.component.components().last())
                adapter.list.add(this@CarouselView.component.components().first())
                // Starts on position 1, the first real tile, rather than on the leading copy.
                viewPager.scrollToPosition(1)
            }
            adapter.notifyDataSetChanged()
            drawViewPager(viewPager, this@CarouselView.component)
        }
        // Reports slide 1 before any layout or scroll has happened.
        updateEvents(0)
        viewPager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // A settle without a snapped child, or on the same position as before, does
                    // nothing.
                    val snapView = snapHelper.findSnapView(layoutManager) ?: return
                    val position = layoutManager.getPosition(snapView)
                    if (position == lastPosition) return

                    // Taken before selectedChild changes, so this is the position within children
                    // of the tile shown before this settle. It is the value the swipe event
                    // reports.
                    val index = children.indexOfFirst { it.component == selectedChild }
                    // With 3 tiles [C, A, B, C, A]: settling on 0 jumps to 3 with indicator 2,
                    // settling on 4 jumps to 1 with indicator 0, and settling on 2 sets indicator
                    // 1. When not infinite, the indicator is not set here.
                    if (infinite) {
                        // Jump from a copied edge tile back to the matching real tile
                        if (position == 0) {
                            viewPager.scrollToPosition(adapter.list.lastIndex - 1)
                            pagerIndicator.setCurrentItem(component.components().lastIndex)
                        } else if (position == adapter.list.lastIndex) {
                            viewPager.scrollToPosition(1)
                            pagerIndicator.setCurrentItem(0)
                        } else {
                            pagerIndicator.setCurrentItem(position - 1)
                        }
                    }

                    // Hides the previously selected tile before the launched coroutine replaces
                    // selectedChild.
                    children.find { it.component == selectedChild }?.onHidden()

                    // children is indexed by the indicator, so this relies on children being in
                    // creation order.
                    children.getOrNull(pagerIndicator.getCurrentItem())?.onDisplayed()

                    launch {
                        applySelectionOfChild(component)
                    }
                    updateEvents(pagerIndicator.getCurrentItem())
                    // Only user swipes are logged. Rotation-driven settles just reset the flag.
                    if (isAutomaticRotation.not()) {
                        PLYEventManager.newEvent(PLYEvent.CarouselSlideSwiped(index + 1))
                    }
                    isAutomaticRotation = false
                    lastPosition = position
                }
            }
        })

        // Each release restarts autoplay so a full interval passes after user interaction.
        // Returning false leaves the touch to the RecyclerView.
        viewPager.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && component.autoplay == true) {
                rotationJob?.cancel()
                rotationJob = startRotation()
            }
            false
        }

        if (component.autoplay == true) {
            rotationJob = startRotation()
        }
    }

    /**
     * Holds the display list, which includes the infinite-mode copies. setup sets containerWidth
     * and space before notifyDataSetChanged.
     */
    class Adapter(
        private val carousel: Carousel,
        private val scope: CoroutineScope,
        val list: MutableList<Component> = mutableListOf(),
        private val childCreated: (FentenoView<*>) -> Unit,
        private val childClicked: (Component) -> Unit,
    ) : RecyclerView.Adapter<Holder>() {
        var containerWidth: Int = 0
        var space: Int = 0

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(
                component = list[position],
                islast = position == list.lastIndex,
                containerWidth = containerWidth,
                space = space,
                scope = scope,
                childCreated = childCreated,
                childClicked = childClicked,
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = FrameLayout(parent.context)
            return Holder(
                frameLayout = view,
                carousel = carousel,
            )
        }
    }

    class Holder(
        private val frameLayout: FrameLayout,
        private val carousel: Carousel,
    ) : RecyclerView.ViewHolder(frameLayout) {
        /**
         * Each bind builds a new component view for the tile, falling back to an empty LabelView
         * when getComponentView returns null. It then replaces the frame's content and reports the
         * view to childCreated before setting it up.
         */
        fun bind(
            component: Component,
            islast: Boolean,
            containerWidth: Int,
            space: Int,
            scope: CoroutineScope,
            childCreated: (FentenoView<*>) -> Unit,
            childClicked: (Component) -> Unit,
        ) {
            val context = frameLayout.context
            val componentView = frameLayout.getComponentView(component) ?: LabelView(context, Label())
            val view = componentView.componentView
            // A tileWidth that computes to zero or less is treated as an offset from the container
            // width. For example, -120 in a 1080 container gives a tile 960 wide, and 0 gives the
            // full container width.
            val width = carousel.tileWidth?.let { width ->
                val width = view.computeWidth(carousel.tileWidth)
                if (width <= 0) {
                    containerWidth + width
                } else {
                    width
                }
            } ?: view.computeWidth(component.style().width, ViewGroup.LayoutParams.MATCH_PARENT)
            val height =
                view.computeHeight(component.style().height, ViewGroup.LayoutParams.MATCH_PARENT)
            val params = RecyclerView.LayoutParams(
                width,
                height
            )
            // Every tile gets the start margin. Together with the last tile's end margin, this
            // keeps equal gaps at both ends.
            params.marginStart = space.px()
            params.marginEnd = if (islast) space.px() else 0
            frameLayout.layoutParams = params
            frameLayout.removeAllViews()
            frameLayout.addView(view)
            childCreated(componentView)
            view.layoutParams = FrameLayout.LayoutParams(
                width,
                view.computeHeight(component.style().height, ViewGroup.LayoutParams.MATCH_PARENT)
            )

            // Only these component types are set up here; other types are added to the frame
            // without a setup call.
            if (componentView is StackView || componentView is FrameView || componentView is LabelView || componentView is ImageView || componentView is LottieView || componentView is VideoView) {
                componentView.setup(frameLayout)
            }

            // On TV, tiles with actions become focusable unless focusable is false. Gaining focus
            // scales the tile to 1.05 with 8 px elevation and runs its actions. Fully transparent
            // tiles neither scale nor run actions.
            if (context.deviceType == "TV" && component.actions().isNotEmpty() && component.focusable != false) {
                view.isFocusable = true
                view.isFocusableInTouchMode = true
                (view.parent as? ViewGroup)?.clipToPadding = false
                view.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus && component.style().alpha != 0f) {
                        view.animate().scaleX(1.05f).scaleY(1.05f).start()
                        view.setElevation(8.px().toFloat())
                    } else {
                        view.animate().scaleX(1f).scaleY(1f).start()
                        view.setElevation(0f)
                    }

                    if (hasFocus && component.style().alpha != 0f) scope.launch {
                        component.actions().forEach {
                            componentView.startAction(it)
                        }
                    }
                }
            }

            // A tap on a fully transparent tile only resets it to the normal state. Otherwise the
            // tile's actions run in the carousel scope and the pager scrolls to the tapped tile.
            if (component.actions().isNotEmpty()) {
                view.setOnClickListener {
                    if (component.style().alpha == 0.0f) {
                        componentView.updateState(ComponentState.normal)
                        return@setOnClickListener
                    }
                    scope.launch {
                        component.actions().forEach { componentView.startAction(it) }
                    }
                    childClicked(component)
                }
            }
        }
    }
}
