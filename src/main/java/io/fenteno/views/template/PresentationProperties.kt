/*
 * Keeps the container views built for one presentation and drives their selected or normal state
 * for plans and presentations. At construction it counts the containers the component tree should
 * produce; addContainer collects views as they arrive and notifies PLYViewController once about
 * 95% of that count is in. Every operation works only on containers whose isSetup() is true and on
 * their direct children, and matches each one by its first action. The two apply methods store the
 * new vendor id first, then update view states on the main thread, and restoreState replays the
 * stored ids through PLYViewController.
 */
package io.fenteno.views.template

import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.views.template.containers.CarouselView
import io.fenteno.views.template.containers.ContainerView
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.ParentComponent
import io.fenteno.views.template.models.Scroll

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the presentation, its registered container views and the currently selected plan and
 * presentation vendor ids.
 */
internal data class PresentationProperties(
    val presentation: PLYInternalPresentation,
    val containers: MutableList<ContainerView<*>> = mutableListOf(),
    var selectedPlanId: String? = null, // vendor_id
    var selectedPresentationId: String? = null, // vendor_id
) {

    /**
     * Expected container count, set once by init; for example, a Scroll wrapping a Carousel of
     * three items gives 2, because carousel items are not descended into.
     */
    private var numberOfContainers: Int = 0

    init {
        countNumberOfContainers(presentation.root)
    }

    /**
     * Recomputed on every access from a copy of containers, so later addContainer calls do not
     * change a list already being iterated.
     */
    private val containersSetup: List<ContainerView<*>>
        get() = containers.toList().mapNotNull { container ->
            container.takeIf {
                container.isSetup()
            }
        }

    /**
     * Walks the tree depth first, adding one for each ParentComponent or Scroll and recursing into
     * children, except those of a Carousel.
     */
    private fun countNumberOfContainers(component: Component) {
        when(component) {
            is ParentComponent -> {
                numberOfContainers++
                when(component) {
                    is Carousel -> {}
                    else -> {
                        component.components().forEach {
                            countNumberOfContainers(it)
                        }
                    }
                }
            }
            is Scroll -> {
                numberOfContainers++
                countNumberOfContainers(component.child)
            }
            else -> {}
        }
    }

    private fun hasComponent(component: Component?): Boolean {
        // A null component counts as present, so callers with no source component, such as
        // restoreState, are not stopped here.
        if (component == null) return true

        val container = containersSetup.find {
            it.component == component
        }

        val view = containersSetup.flatMap { it.children }.find {
            it.component == component
        }

        return if (container != null || view != null) {
            true
        } else {
            false
        }
    }

    /**
     * Sets to normal every set-up container and child whose first action names planId, or is a
     * purchase with no plan id; && binds tighter than ||.
     */
    internal fun removeSelectedForPlan(planId: String?) {
        val views = containersSetup.flatMap { it.children }.filter {
            val action = it.component.actions().firstOrNull()
            action?.planVendorId == planId || action?.type == ActionType.purchase && action.planVendorId == null
        }
        val containers = containersSetup.filter {
            val action = it.component.actions().firstOrNull()
            action?.planVendorId == planId || action?.type == ActionType.purchase && action.planVendorId == null
        }
        views.forEach {
            it.updateState(ComponentState.normal)
        }
        containers.forEach {
            it.updateState(ComponentState.normal)
        }
    }


    /**
     * Same as removeSelectedForPlan, but matching presentation vendor ids and open_presentation
     * actions without one.
     */
    internal fun removeSelectedForPresentation(presentationVendorId: String?) {
        val views = containersSetup.flatMap { it.children }.filter {
            val action = it.component.actions().firstOrNull()
            action?.presentationVendorId == presentationVendorId || action?.type == ActionType.open_presentation && action.presentationVendorId == null
        }
        val containers = containersSetup.filter {
            val action = it.component.actions().firstOrNull()
            action?.presentationVendorId == presentationVendorId || action?.type == ActionType.open_presentation && action.presentationVendorId == null
        }
        views.forEach {
            it.updateState(ComponentState.normal)
        }
        containers.forEach {
            it.updateState(ComponentState.normal)
        }
    }


    fun addContainer(containerView: ContainerView<*>) {
        // Duplicates are ignored, so the size only grows by one per new view.
        if (containers.contains(containerView) == false) {
            containers.add(containerView)

            // Fires once, when the size reaches the threshold; for example, 20 expected containers
            // gives (20 * 0.95).roundToInt() = 19. With 0 expected it never fires, since the size
            // is at least 1 here.
            if (containers.size  == (numberOfContainers * 0.95).roundToInt()) {
                PLYViewController.onContainersLoaded()
            }
        }
    }

    suspend fun applyDimensionsConstraints() {
        // View constraint work is switched to the main thread.
        withContext(Dispatchers.Main) {
            containersSetup.forEach {
                it.applyDimensionsConstraints()
            }
        }
    }

    suspend fun applySelectedForPlan(component: Component?, planVendorId: String?, reset: Boolean) {
        // Re-selecting the current id does nothing, which is why restoreState clears the id before
        // replaying it.
        if (selectedPlanId == planVendorId) return

        // Skips the change when the triggering component is not among the set-up containers or
        // their children.
        if (!hasComponent(component)) {
            return
        }

        // Kept so the old selection can still be cleared after selectedPlanId is overwritten.
        val previousSelectedPlanId = selectedPlanId

        selectedPlanId = planVendorId
        PLYEvent.setSelectedPlan(planVendorId)

        // With reset, containers (not children) whose first action names another non-null plan are
        // set back to normal; for example, selecting "b" resets a container whose first action
        // names plan "a".
        val containersToDeselect = if (reset) {
            containersSetup.filter {
                val action = it.component.actions().firstOrNull()
                action?.planVendorId != null && action.planVendorId != planVendorId
            }
        } else {
            emptyList()
        }
        val carousels = containersSetup.filterIsInstance<CarouselView>()
        val views = containersSetup.flatMap { it.children }.filter {
            val action = it.component.actions().firstOrNull()
            action?.planVendorId == planVendorId || action?.type == ActionType.purchase && action.planVendorId == null
        }
        val containersToSelect = containersSetup.filter {
            val action = it.component.actions().firstOrNull()
            action?.planVendorId == planVendorId || action?.type == ActionType.purchase && action.planVendorId == null
        }

        // coroutineScope returns only after both the launched clearing job and the main-thread
        // update have finished.
        coroutineScope {
            launch(Dispatchers.Main) {
                // Without reset the old plan's views are cleared by id here; with reset,
                // containersToDeselect does that work instead.
                if (!reset) previousSelectedPlanId?.let { removeSelectedForPlan(it) }
            }

            withContext(Dispatchers.Main) {
                containersToDeselect.forEach {
                    it.updateState(ComponentState.normal)
                }

                views.forEach {
                    it.updateState(ComponentState.selected, ActionType.select_plan)
                }
                containersToSelect.forEach {
                    it.updateState(ComponentState.selected, ActionType.select_plan)
                }

                // Carousels get the new plan id whether or not any of their views matched.
                carousels.forEach {
                    it.selectedPlan(planVendorId)
                }
            }

        }
    }

    suspend fun applySelectedForPresentation(component: Component?, presentationVendorId: String?, reset: Boolean) {
        if (selectedPresentationId == presentationVendorId) return

        if (!hasComponent(component)) {
            return
        }

        val oldSelectedPresentationId = selectedPresentationId

        // Unlike the plan path, no PLYEvent call is made for the presentation id.
        selectedPresentationId = presentationVendorId

        val containersToDeselect = if (reset) {
            containersSetup.filter {
                val action = it.component.actions().firstOrNull()
                action?.presentationVendorId != null && action.presentationVendorId != presentationVendorId
            }
        } else {
            emptyList()
        }
        val carousels = containersSetup.filterIsInstance<CarouselView>()
        val views = containersSetup.flatMap { it.children }.filter {
            val action = it.component.actions().firstOrNull()
            action?.presentationVendorId == presentationVendorId || action?.type == ActionType.open_presentation && action.presentationVendorId == null
        }
        val containersToSelect = containersSetup.filter {
            val action = it.component.actions().firstOrNull()
            action?.presentationVendorId == presentationVendorId || action?.type == ActionType.open_presentation && action.presentationVendorId == null
        }

        // When nothing matches, it waits 500 ms but then uses the lists already computed before
        // the wait.
        if (views.isEmpty() && containersToSelect.isEmpty()) {
            delay(500) // wait 0.5 sec
        }

        coroutineScope {
            launch(Dispatchers.Main) {
                if (!reset) oldSelectedPresentationId?.let { removeSelectedForPresentation(it) }
            }

            withContext(Dispatchers.Main) {
                containersToDeselect.forEach {
                    it.updateState(ComponentState.normal)
                }

                views.forEach {
                    // Views are marked selected with select_presentation as the action type, while
                    // matching used open_presentation.
                    it.updateState(ComponentState.selected, ActionType.select_presentation)
                }
                containersToSelect.forEach {
                    it.updateState(ComponentState.selected, ActionType.select_presentation)
                }

                carousels.forEach {
                    it.selectedPresentation(presentationVendorId)
                }
            }
        }
    }

    fun onDestroy() {
        containersSetup.forEach {
            it.onDestroy()
        }
    }

    fun onDisplayed() {
        containersSetup.forEach {
            it.onDisplayed()
        }
    }

    fun onHidden() {
        containersSetup.forEach {
            it.onHidden()
        }
    }

    /**
     * Clears each stored id before replaying it with reset true and a null component, so neither
     * the equal-id check nor hasComponent skips the update.
     */
    suspend fun restoreState(): Unit? {
        val saveSelectedPlanVendorId = selectedPlanId
        selectedPlanId = null
        PLYViewController.applySelectedForPlan(null, saveSelectedPlanVendorId, true)

        val saveSelectPresentationVendorId = selectedPresentationId
        selectedPresentationId = null
        PLYViewController.applySelectedForPresentation(null, saveSelectPresentationVendorId, true)

        // Returns the last listener's restoreState result, run on the main thread, or null when
        // there are no listeners.
        return withContext(Dispatchers.Main) {
            PLYViewController.listeners.lastOrNull()?.restoreState()
        }
    }

    /**
     * Looks for the first set-up container, then the first child, whose first action is
     * select_presentation.
     */
    fun setupFocus() {
        val container = containersSetup.filter { it.component.actions().isNotEmpty() }
            .firstOrNull { it.component.actions().firstOrNull()?.type == ActionType.select_presentation }

        container?.componentView?.requestFocus()

        val view = containersSetup.flatMap { it.children }
            .filter { it.component.actions().isNotEmpty() }
            .firstOrNull { it.component.actions().firstOrNull()?.type == ActionType.select_presentation }

        // Requested after the container, so a matching child is the last to request focus.
        view?.componentView?.requestFocus()
    }
}
