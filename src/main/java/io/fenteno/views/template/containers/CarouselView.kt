/*
 * Shows a Carousel's child components as horizontally paging tiles in a RecyclerView, with an
 * optional page indicator and optional timed rotation. setup builds the pager, adapter and snap
 * helper, then a posted block fills the adapter list and creates the indicator and constraints. In
 * infinite mode with more than one component, that list repeats the last component in front and
 * the first at the end. Holder builds a view for each component and reports it through
 * childCreated, so the container collects its children. Scroll-idle events keep
 * pagerIndicator.currentItem, selectedChild and lastPosition in step and push the selection to
 * PLYViewController.
 */
package io.fenteno.views.template.containers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.constraintlayout.widget.e_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.j_2

import io.fenteno.common.getDeviceType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.isRightToLeft
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.children.ImageView
import io.fenteno.views.template.children.LabelView
import io.fenteno.views.template.children.LottieView
import io.fenteno.views.template.children.VideoView
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.views.PLYFrameLayout
import io.fenteno.views.template.views.PagerIndicator
import io.fenteno.views.template.views.FentenoView

import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.b2_2
import kotlinx.coroutines.f1_2
import kotlinx.coroutines.p0_2

class CarouselView(private val context: Context, private val component: Carousel) :
    ContainerView<Carousel>(context = context, component = component) {

    private val view = PLYFrameLayout(context)
    /**
     * Starts at -1 so the first idle settle, at any position, differs from it and is processed.
     */
    private var lastPosition = -1

    /**
     * Set true just before each rotation move and reset after the next idle settle, so that settle
     * is not reported as CarouselSlideSwiped.
     */
    var isAutomaticRotation = false
    /**
     * Cancelled and replaced on each touch release when autoplay is on.
     */
    private var rotationJob: b2_2? = null
    lateinit var viewPager: RecyclerView
    lateinit var pagerIndicator: PagerIndicator
    private lateinit var adapter: Adapter
    private val layoutManager = LinearLayoutManager(context, androidx.recyclerview.widget.RecyclerView.HORIZONTAL, false)
    private val snapHelper = j_2()
    /**
     * Component last passed to PLYViewController; the scroll listener uses it to find the view to
     * hide, and selectedPlan/selectedPresentation use it to skip redundant moves.
     */
    private var selectedChild: Component? = null

    /**
     * Indexes the real component list, not the adapter list with repeats, by
     * pagerIndicator.currentItem. It then passes the first presentationVendorId and the first
     * planVendorId found among that child's actions. An index out of range gives a null child, and
     * actions without ids give null ids. pagerIndicator must already exist when this runs.
     */
    private suspend fun applySelectionOfChild(component: Carousel) {
        val child = component.components().getOrNull(pagerIndicator.currentItem)
        selectedChild = child
        val selectedPresentationId = child?.actions()
            ?.firstOrNull { it.presentationVendorId != null }
            ?.presentationVendorId
        PLYViewController.applySelectedForPresentation(child, selectedPresentationId)
        val selectedPlanId = child?.actions()
            ?.firstOrNull { it.planVendorId != null }
            ?.planVendorId
        PLYViewController.applySelectedForPlan(child, selectedPlanId)
    }

    /**
     * Holder calls this on every bind; views already present are ignored, so children holds each
     * view once in first-bind order. Only the first addition schedules the initial selection, 200
     * ms later; pagerIndicator is created in setup's posted block, and applySelectionOfChild reads
     * it.
     */
    private fun onChildCreated(view: FentenoView<*>, component: Carousel) {
        if (!children.contains(view)) {
            children.add(view)
            if (children.size == 1) {
                launch {
                    delay(200)
                    applySelectionOfChild(component)
                }
            }
        }
    }

    /**
     * indexOf matches by equality, so equal components map to the first one; a component not in
     * the list gives -1 and is ignored.
     */
    private fun selectComponent(component: Component) {
        val position = getComponent().components().indexOf(component)
        if (position >= 0) {
            viewPager.k1(adapterPosition(position))
        }
    }

    /**
     * With a repeat of the last component at adapter position 0, real index i sits at i + 1.
     * Example: components [A, B, C] give the list [C, A, B, C, A], so index 2 maps to position 3,
     * which holds C.
     */
    private fun adapterPosition(index: Int): Int =
        if (getComponent().getInfinite() == true && getComponent().components().size > 1) index + 1 else index

    /**
     * Each loop waits one interval, finds the snapped view's position and targets the next one.
     * After the last position it targets 0 instead; if layoutManager.Z() returns 5, position 3
     * targets 4 and position 4 targets 0.
     */
    private fun startRotation() = launch(f1_2.c()) {
        // Falls back to 5000 ms when the carousel sets no interval.
        val interval: Long = getComponent().getInterval() ?: 5000
        val isInfinite = getComponent().getInfinite() ?: false

        while (isActive) {
            delay(interval)

            // With no snapped view the rotation ends.
            val snapView = snapHelper.f(layoutManager) ?: return@launch
            val currentItem = layoutManager.i0(snapView)
            val targetPosition =
                if (currentItem < layoutManager.Z() - 1) currentItem + 1
                else 0

            // A carousel that is not infinite stops at its last page instead of wrapping; cancel
            // plus return ends this coroutine.
            if (!isActive || (targetPosition == 0 && !isInfinite)) {
                cancel()
                return@launch
            }

            withContext(f1_2.c()) {
                // Both branches raise isAutomaticRotation before moving; the wrap to 0 also resets
                // the indicator directly.
                if (targetPosition == 0) {
                    isAutomaticRotation = true
                    viewPager.k1(0)
                    pagerIndicator.currentItem = 0
                } else {
                    isAutomaticRotation = true
                    viewPager.s1(targetPosition)
                }
            }
        }
    }

    override fun getContext(): Context {
        return context
    }

    override fun getComponent(): Carousel {
        return component
    }

    override fun getView(): PLYFrameLayout {
        return view
    }

    /**
     * viewPager and adapter are lateinit, so setup must have run before this. The adapter list is
     * emptied and the adapter notified, so no tiles stay bound.
     */
    override fun onDestroy() {
        super.onDestroy()
        rotationJob?.cancel()
        rotationJob = null
        viewPager.t()
        adapter.list.clear()
        adapter.notifyDataSetChanged()
    }

    /**
     * rotationJob stays set after cancel; the next touch release with autoplay starts a new job.
     */
    override fun onHidden() {
        super.onHidden()
        rotationJob?.cancel()
    }

    /**
     * Does nothing on "TV". It also does nothing if the selected child already carries the plan.
     * Otherwise it calls s1 at the adapter position of every component with a matching action, so
     * with two matches the later one is the last call.
     */
    fun selectedPlan(planId: String) {

        if (context.getDeviceType() == "TV") return

        // Select child containing plan
        if (selectedChild?.actions()?.any { it.planVendorId == planId } == true) return

        getComponent().components().forEachIndexed { index, component ->
            if (component.actions().any { it.planVendorId == planId }) {
                viewPager.s1(adapterPosition(index))
            }
        }
    }

    /**
     * Mirrors selectedPlan, matching presentationVendorId instead.
     */
    fun selectedPresentation(presentationId: String) {

        if (context.getDeviceType() == "TV") return

        // Select child containing presentation
        if (selectedChild?.actions()?.any { it.presentationVendorId == presentationId } == true) return

        getComponent().components().forEachIndexed { index, component ->
            if (component.actions().any { it.presentationVendorId == presentationId }) {
                viewPager.s1(adapterPosition(index))
            }
        }
    }

    /**
     * Order matters: pagerIndicator and the adapter list are filled only in the posted block,
     * while listeners and autoplay are attached at once.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        viewPager = RecyclerView(context)
        viewPager.layoutManager = layoutManager
        viewPager.id = View.generateViewId()

        // This CarouselView is passed as the coroutine scope that tiles launch their actions in.
        adapter = Adapter(getComponent(), this, childCreated = {
            onChildCreated(it, getComponent())
        }, childClicked = {
            selectComponent(it)
        })

        snapHelper.b(viewPager)
        viewPager.adapter = adapter
        // The cache holds as many item views as there are real components.
        viewPager.setItemViewCacheSize(getComponent().components().size)
        getView().addView(viewPager)

        // Width defaults to MATCH_PARENT and height to WRAP_CONTENT when the style gives none.
        getView().layoutParams = ViewGroup.LayoutParams(
            view.computeWidth(getComponent().style().getWidth(), ViewGroup.LayoutParams.MATCH_PARENT),
            view.computeHeight(getComponent().style().getHeight(), ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        val isInfinite = getComponent().getInfinite() ?: false

        getView().post {

            if (isRightToLeft()) view.layoutDirection = View.LAYOUT_DIRECTION_RTL

            // Without spacing, children stay clipped and tiles get zero margins.
            getComponent().getSpaceBetweenTiles()?.let { space ->
                viewPager.clipChildren = false
                viewPager.clipToPadding = false
                adapter.space = space
            }

            // Adapter reads containerWidth when a tile width is not positive; it is set before the
            // data change is notified.
            adapter.containerWidth = getView().getWidth()
            adapter.list.clear()
            adapter.list.addAll(getComponent().components())
            // Example: [A, B, C] becomes [C, A, B, C, A], and k1(1) targets the real first tile A.
            if (isInfinite && getComponent().components().size > 1) {
                adapter.list.add(0, getComponent().components().last())
                adapter.list.add(getComponent().components().first())

                viewPager.k1(1)
            }

            adapter.notifyDataSetChanged()
            drawViewPager(viewPager, getComponent())
        }

        // Records page 1 before any scroll happens.
        updateEvents(0)

        viewPager.j(object :
            androidx.recyclerview.widget.RecyclerView.u_2() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                super.onScrollStateChanged(recyclerView, newState)

                // Only settled scrolls are handled; landing again on lastPosition is ignored.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val snapView = snapHelper.f(layoutManager) ?: return
                    val currentItem = layoutManager.i0(snapView)
                    if (currentItem == lastPosition) return
                    val previousItemIndex = children.indexOfFirst { it.getComponent() ==  selectedChild }
                    // When selectedChild has no view, previousItemIndex is -1 and the swipe event
                    // reports 0.
                    val currentItemIndex = previousItemIndex + 1

                    // Landing on a repeat jumps to the real tile it mirrors. With [C, A, B, C, A],
                    // settling at 4 targets 1 and the indicator becomes 0, and settling at 0
                    // targets 3 and the indicator becomes 2. When the carousel is not infinite,
                    // the indicator is left as it is here.
                    if (isInfinite) {
                        if (currentItem == 0) {
                            viewPager.k1(adapter.list.lastIndex - 1)
                            pagerIndicator.currentItem = getComponent().components().lastIndex
                        } else if (currentItem == adapter.list.lastIndex) {
                            viewPager.k1(1)
                            pagerIndicator.currentItem = 0
                        } else {
                            pagerIndicator.currentItem = currentItem - 1
                        }
                    }

                    // children are in first-bind order, so the indicator index selects the view to
                    // display from that list.
                    val previousItem =
                        children.firstOrNull { it.getComponent() ==  selectedChild }
                    previousItem?.onHidden()
                    val currentChild =
                        children.getOrNull(pagerIndicator.currentItem)
                    currentChild?.onDisplayed()

                    // Selection is updated in a coroutine, after the events and flag below.
                    launch {
                        applySelectionOfChild(getComponent())
                    }

                    updateEvents(pagerIndicator.currentItem)

                    // Only settles not caused by rotation emit the swipe event; the flag is
                    // cleared after every settle.
                    if (!isAutomaticRotation) {
                        PLYManager.newEvent(PLYEvent.CarouselSlideSwiped(currentItemIndex))
                    }
                    isAutomaticRotation = false
                    lastPosition = currentItem
                }
            }
        })

        // Releasing a touch restarts rotation, so the full interval runs again. Returning false
        // leaves the touch to the RecyclerView.
        viewPager.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    if (getComponent().getAutoplay() == true) {
                        rotationJob?.cancel()
                        rotationJob = startRotation()
                    }
                }
            }
            false
        }

        if (getComponent().getAutoplay() == true) {
            rotationJob = startRotation()
        }
    }

    /**
     * The indicator is created here, so constraint calls using its id come after it. The page
     * count is the number of real components, excluding repeats. Without a page control, the
     * pager's bottom goes to the parent.
     */
    private fun drawViewPager(pager: RecyclerView, component: Carousel) {

        // Constraint sides: 3 = top, 4 = bottom, 6 = start, 7 = end; target 0 = parent
        val constraints = e_2()
        constraints.f(getView())
        constraints.h(pager.id, 6, 0, 6)
        constraints.h(pager.id, 7, 0, 7)
        constraints.h(pager.id, 3, 0, 3)

        constraints.o(pager.id, 0)
        constraints.j(pager.id, -1)

        pagerIndicator = PagerIndicator(context)
        pagerIndicator.id = View.generateViewId()
        pagerIndicator.setRecyclerView(pager)
        pagerIndicator.setPageCount(component.components().size)
        pagerIndicator.setSnapHelper(snapHelper)

        // Missing or unparsable colors fall back to white for selected and light gray for
        // unselected.
        component.getPageControl()?.let { pageControl ->
            pagerIndicator.setSelectedColor(pageControl.style().getSelectedColor().parseColor(Color.WHITE))
            pagerIndicator.setUnselectedColor(pageControl.style().getUnSelectedColor().parseColor(Color.LTGRAY))

            displayPagerIndicator(constraints)
        } ?: kotlin.run {
            constraints.h(pager.id, 4, 0, 4)
        }

        constraints.c(getView())
    }

    /**
     * With "outside", the indicator sits 10.px() below the pager, and the pager's bottom is tied
     * to the indicator's top. Otherwise both bottoms go to the parent, so the indicator overlays
     * the pager's lower edge. In both cases the indicator's bottom keeps a 10.px() margin from the
     * parent.
     */
    private fun displayPagerIndicator(constraints: e_2) {
        // Constraint sides: 3 = top, 4 = bottom, 6 = start, 7 = end; target 0 = parent
        val isOutside = getComponent().pageControlPosition == "outside"
        if (isOutside) {
            constraints.i(
                pagerIndicator.id,
                3,
                viewPager.id,
                4,
                10.px()
            )

            constraints.h(viewPager.id, 4, pagerIndicator.id, 3)
        } else {
            constraints.h(viewPager.id, 4, 0, 4)
        }

        constraints.h(pagerIndicator.id, 6, 0, 6)
        constraints.h(pagerIndicator.id, 7, 0, 7)

        constraints.i(
            pagerIndicator.id,
            4,
            0,
            4,
            10.px()
        )

        constraints.o(pagerIndicator.id, -1)
        constraints.j(pagerIndicator.id, -2)

        getView().addView(pagerIndicator)
    }

    /**
     * Replaces the global PLYEvent.carousels list with one entry, so the last carousel to call
     * wins. The position is 1-based; indicator item 2 of 3 is recorded as 3 of 3, with the
     * autoplay flag and 1.
     */
    private fun updateEvents(
      currentPosition: Int
    ) {
        PLYEvent.carousels.clear()
        PLYEvent.carousels.add(
            PLYEventPropertyCarousel(
                currentPosition + 1,
                getComponent().components().size,
                getComponent().getAutoplay() == true,
                1
            )
        )
    }

    /**
     * Applies the component's min and max bounds to the frame after the base draw.
     */
    override fun draw() {
        super.draw()

        view.setParams(
            minWidth = getComponentMinWidth(),
            maxWidth = getComponentMaxWidth(),
            minHeight = getComponentMinHeight(),
            maxHeight = getComponentMaxHeight()
        )
    }

    /**
     * A component with no matching view type falls back to an empty LabelView. A tile width is
     * used when it is positive; otherwise it is added to containerWidth, so a computed -120 in a
     * 1080 container gives 960. The start margin is applied to every tile and the end margin only
     * to the last. The frame is emptied before reuse. childCreated runs before setup, and only the
     * six listed view types get setup.
     */
    class Holder(private val frameLayout: FrameLayout, private val carousel: Carousel): RecyclerView.e0_2(frameLayout) {

        fun bind(
            component: Component,
            isLast: Boolean,
            containerWidth: Int,
            space: Int,
            scope: p0_2,
            childCreated: (component: FentenoView<*>) -> Unit,
            childClicked: (component: Component) -> Unit
        ) {
            val context = frameLayout.context
            val componentView = frameLayout.getComponentView(component) ?: LabelView(context, Label())
            val innerView = componentView.getComponentView()

            val width = carousel.getTileWidth()?.let {
                val width = innerView.computeWidth(carousel.getTileWidth())
                if (width > 0) width else containerWidth + width
            } ?: innerView.computeWidth(component.style().getWidth(), ViewGroup.LayoutParams.MATCH_PARENT)
            val height = innerView.computeHeight(component.style().getHeight(), ViewGroup.LayoutParams.MATCH_PARENT)

            frameLayout.layoutParams = RecyclerView.q_2(width, height).apply {
                marginStart = space.px()
                marginEnd = if (isLast) space.px() else 0
            }
            frameLayout.removeAllViews()
            frameLayout.addView(innerView)

            childCreated(componentView)

            val computeHeight = innerView.computeHeight(component.style().getHeight(), ViewGroup.LayoutParams.MATCH_PARENT)
            innerView.layoutParams = FrameLayout.LayoutParams(width, computeHeight)
            when (componentView) {
                is StackView -> {
                    componentView.setup(frameLayout)
                }
                is FrameView -> {
                    componentView.setup(frameLayout)
                }
                is LabelView -> {
                    componentView.setup(frameLayout)
                }
                is ImageView -> {
                    componentView.setup(frameLayout)
                }
                is LottieView -> {
                    componentView.setup(frameLayout)
                }
                is VideoView -> {
                    componentView.setup(frameLayout)
                }
            }

            // Focus handling applies only on "TV", for tiles with actions whose focusable flag is
            // not false.
            if (context.getDeviceType() == "TV" && component.actions().isNotEmpty() && (component.getFocusable() != false)) {
                innerView.isFocusable = true
                innerView.isFocusableInTouchMode = true
                (innerView.parent as? ViewGroup)?.clipToPadding = false

                // Focus scales the tile to 1.05 and raises it 8 px unless it is fully transparent.
                // The actions run when a visible tile gains focus.
                innerView.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus && component.style().getAlpha() != 0f) {
                        innerView.animate()
                            .scaleX(1.05f)
                            .scaleY(1.05f)
                            .start()

                        innerView.elevation = 8.px().toFloat()
                    } else {
                        innerView.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .start()

                        innerView.elevation = 0f
                    }
                    if (hasFocus && component.style().getAlpha() != 0f) scope.launch {
                        component.actions().forEach { action ->
                            componentView.startAction(action)
                        }
                    }
                }
            }

            // Tapping a fully transparent tile only resets its state to normal. Otherwise its
            // actions run in order in one coroutine, and the carousel moves to the tile.
            if (component.actions().isNotEmpty()) {
                innerView.setOnClickListener {
                    if (component.style().getAlpha() == 0f) {
                        componentView.updateState(ComponentState.normal)
                        return@setOnClickListener
                    }
                    scope.launch {
                        component.actions().forEach { action ->
                            componentView.startAction(action)
                        }
                    }
                    childClicked(component)
                }
            }
        }
    }

    /**
     * list holds what is displayed, including repeats. In infinite mode the trailing repeat is
     * therefore the one treated as last for margins. containerWidth and space must be set before
     * binding, which setup's posted block does before notifying.
     */
    class Adapter(
        private val carousel: Carousel,
        private val scope: p0_2,
        val list: MutableList<Component> = mutableListOf(),
        private val childCreated: (component: FentenoView<*>) -> Unit,
        private val childClicked: (component: Component) -> Unit
    ): RecyclerView.h_2<Holder>() {

        var containerWidth: Int = 0
        var space: Int = 0

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(
                list[position],
                position == list.lastIndex,
                containerWidth,
                space,
                scope,
                childCreated,
                childClicked
            )
        }

        /**
         * Each holder gets a fresh FrameLayout; the adapter declares a single view type.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(FrameLayout(parent.context), carousel)
        }
    }
}
