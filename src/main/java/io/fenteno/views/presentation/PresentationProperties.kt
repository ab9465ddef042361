/*
 * Tracks which views in one rendered presentation are selected for a plan or for a presentation,
 * and forwards lifecycle, layout and focus calls to the containers that report themselves set up.
 * At construction it walks the component tree to count the containers it expects. As each
 * container registers through addContainer, that count decides when the controller is told the
 * containers have loaded. The apply methods record the new selection and compute the matching
 * views from a snapshot of the set-up containers. They then switch to the main dispatcher to clear
 * the old selection and mark the new one, so they must be called from a coroutine.
 */
package io.fenteno.views.presentation

import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.views.presentation.containers.CarouselView
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.models.Carousel
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.ParentComponent
import io.fenteno.views.presentation.models.PresentationAction
import io.fenteno.views.presentation.models.Scroll
import io.fenteno.views.presentation.views.FentenoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Holds the selection and container registry for one presentation; equality and hashing use the
 * presentation, the container list and both selected ids, but not the expected container count.
 */
class PresentationProperties(
    val presentation: PLYInternalPresentation,
    val containers: MutableList<ContainerView<out Component>> = mutableListOf(),
    var selectedPlanId: String? = null,
    selectedPresentationId: String? = null
) {

    /**
     * Only this class sets this value, in applySelectedForPresentation and restoreState.
     */
    var selectedPresentationId: String? = selectedPresentationId
        private set

    /**
     * Expected number of containers, fixed by the tree walk in init and read by addContainer to
     * decide when loading is complete.
     */
    private var numberOfContainers = 0

    init {
        countNumberOfContainers(presentation.rootComponent())
    }

    /**
     * Works on a copy of the list, so a container added during a pass is not seen by it;
     * containers whose isSetup() is false are skipped by every method that forwards work to
     * containers.
     */
    private fun containersSetup() = containers.toList().filter {
        it.isSetup()
    }

    /**
     * Counts each ParentComponent and each Scroll once, recursing into children; for example a
     * root parent holding a Scroll that wraps a Carousel of three items gives 3, because carousel
     * items are not visited.
     */
    private fun countNumberOfContainers(component: Component?) {
        if (component is ParentComponent) {
            numberOfContainers++
            if (component is Carousel) {
                //We do not want to count the children of the carousel
                return
            }
            component.components().forEach {
                countNumberOfContainers(it)
            }
        } else if (component is Scroll) {
            numberOfContainers++
            countNumberOfContainers(component.child)
        }
    }

    /**
     * Resets to normal every set-up container, and every child of one, whose first action targets
     * this plan id or is a purchase action with no plan id.
     */
    fun removeSelectedForPlan(planVendorId: String?) {
        // Only the first action of each component is checked; later actions never affect the
        // match.
        val fentenoViews = containersSetup()
            .map { container ->
                container.children.filter { fentenoView ->
                    fentenoView.component.actions().firstOrNull().let { action ->
                        (action?.planVendorId == planVendorId || (action?.type == ActionType.purchase && action.planVendorId == null))
                    }
                }
            }
            .flatten()

        // The containers themselves are matched by the same rule as their children, so a container
        // can be reset even when none of its children match.
        val containerViews = containersSetup().filter { container ->
            container.component.actions().firstOrNull().let { action ->
                (action?.planVendorId == planVendorId || (action?.type == ActionType.purchase && action.planVendorId == null))
            }
        }

        fentenoViews.onEach { fentenoView ->
            fentenoView.updateState(ComponentState.normal)
        }

        containerViews.onEach { fentenoView ->
            fentenoView.updateState(ComponentState.normal)
        }
    }

    /**
     * Same as removeSelectedForPlan, but matches on presentation ids and treats an
     * open_presentation action with no presentation id as a match.
     */
    fun removeSelectedForPresentation(presentationVendorId: String?) {
        val fentenoViews = containersSetup()
            .map { container ->
                container.children.filter { fentenoView ->
                    fentenoView.component.actions().firstOrNull().let { action ->
                        (action?.presentationVendorId == presentationVendorId || (action?.type == ActionType.open_presentation && action.presentationVendorId == null))
                    }
                }
            }
            .flatten()

        val containerViews = containersSetup().filter { container ->
            container.component.actions().firstOrNull().let { action ->
                (action?.presentationVendorId == presentationVendorId || (action?.type == ActionType.open_presentation && action.presentationVendorId == null))
            }
        }

        fentenoViews.onEach { fentenoView ->
            fentenoView.updateState(ComponentState.normal)
        }

        containerViews.onEach { fentenoView ->
            fentenoView.updateState(ComponentState.normal)
        }
    }

    /**
     * Duplicates are ignored, so registering the same container again neither grows the list nor
     * triggers the loaded callback twice.
     */
    fun addContainer(containerView: ContainerView<out Component>) {
        if (!containers.contains(containerView)) {
            containers.add(containerView)
            // The target is 99% of the expected count, rounded: 10 expected gives 9.9, which
            // rounds to 10, and 100 expected gives 99. The check is an exact equality, so the
            // callback fires at most once per growth past that size.
            if (containers.size == (0.99 * numberOfContainers).roundToInt()) {
                PLYPresentationViewController.onContainersLoaded()
            }
        }
    }

    /**
     * Runs on the main dispatcher because each container changes its view layout.
     */
    suspend fun applyDimensionsConstraints() {
        withContext(Dispatchers.Main) {
            containersSetup().forEach { it.applyDimensionsConstraints() }
        }
    }

    /**
     * Records the new plan id both here and in PLYEvent.selectedPlan before touching any view, so
     * both hold the new id even while the view updates are still pending.
     */
    suspend fun applySelectedForPlan(component: Component?, planVendorId: String?, reset: Boolean) {
        val previousSelectedPlanId = selectedPlanId
        selectedPlanId = planVendorId
        PLYEvent.selectedPlan = planVendorId

        // With reset set, every container whose first action names a different non-null plan is
        // sent back to normal; containers with no plan id on their first action are left alone.
        val resetFentenoViews : List<FentenoView<*>> = if (reset) {
            containersSetup().filter { container ->
                container.component.actions().firstOrNull().let { action ->
                    (action?.planVendorId != planVendorId && action?.planVendorId != null)
                }
            }
        } else {
            emptyList()
        }

        val carousels: List<CarouselView>
        val containersForPlan: List<ContainerView<*>>
        val purchaselies: List<FentenoView<*>>

        // A null plan id selects nothing new, so only the clearing and reset steps below have any
        // effect.
        if (planVendorId != null) {
            carousels = containersSetup().filterIsInstance<CarouselView>()
            purchaselies = containersSetup().map { container ->
                container.children.filter { fentenoView ->
                    fentenoView.component.actions().firstOrNull().let { action ->
                        (action?.planVendorId == planVendorId || (action?.type == ActionType.purchase && action.planVendorId == null))
                    }
                }
            }.flatten()

            containersForPlan = containersSetup().filter { container ->
                container.component.actions().firstOrNull().let { action ->
                    (action?.planVendorId == planVendorId || (action?.type == ActionType.purchase && action.planVendorId == null))
                }
            }
        } else {
            carousels = emptyList()
            purchaselies = emptyList()
            containersForPlan = emptyList()
        }

        // coroutineScope returns only after both the launched clearing of the previous plan and
        // the selection pass have finished. When reset is false the previous plan's views are
        // cleared by id, rather than by the mismatch filter above.
        coroutineScope {
            launch(Dispatchers.Main) {
                if (!reset && previousSelectedPlanId != null) {
                    removeSelectedForPlan(previousSelectedPlanId)
                }
            }

            withContext(Dispatchers.Main) {
                resetFentenoViews.forEach {
                    it.updateState(ComponentState.normal)
                }

                purchaselies.forEach {
                    it.updateState(ComponentState.selected, action = PresentationAction.SelectPlan(planVendorId))
                }

                containersForPlan.forEach {
                    it.updateState(ComponentState.selected, action = PresentationAction.SelectPlan(planVendorId))
                }

                carousels.forEach {
                    it.selectedPlan(planVendorId)
                }
            }
        }
    }

    /**
     * Returns at once when the id is unchanged, so repeating a selection causes no view updates;
     * unlike the plan variant, no global event field is updated.
     */
    suspend fun applySelectedForPresentation(component: Component?, presentationVendorId: String?, reset: Boolean) {
        if (selectedPresentationId == presentationVendorId) {
            return
        }

        val previousSelectedPresentationId = selectedPresentationId
        selectedPresentationId = presentationVendorId

        // Mirrors the plan reset: containers whose first action names a different non-null
        // presentation are put back to normal.
        val resetFentenoViews : List<FentenoView<*>> = if (reset) {
            containersSetup().filter { container ->
                container.component.actions().firstOrNull().let { action ->
                    (action?.presentationVendorId != presentationVendorId && action?.presentationVendorId != null)
                }
            }
        } else {
            emptyList()
        }

        val carousels: List<CarouselView>
        val containersForPresentation: List<ContainerView<*>>
        val purchaselies: List<FentenoView<*>>

        if (presentationVendorId != null) {
            carousels = containersSetup().filterIsInstance<CarouselView>()
            purchaselies = containersSetup().map { container ->
                container.children.filter { fentenoView ->
                    fentenoView.component.actions().firstOrNull().let { action ->
                        (action?.presentationVendorId == presentationVendorId || (action?.type == ActionType.open_presentation && action.presentationVendorId == null))
                    }
                }
            }.flatten()

            containersForPresentation = containersSetup().filter { container ->
                container.component.actions().firstOrNull().let { action ->
                    (action?.presentationVendorId == presentationVendorId || (action?.type == ActionType.open_presentation && action.presentationVendorId == null))
                }
            }

            if (purchaselies.isEmpty() && containersForPresentation.isEmpty()) {
                // No matching view found yet, wait before applying the selection
                delay(500)
            }
        } else {
            carousels = emptyList()
            purchaselies = emptyList()
            containersForPresentation = emptyList()
        }

        // The order matches applySelectedForPlan: the previous selection is cleared by id unless
        // reset is true, then the reset, matched children, matched containers and carousels are
        // updated on the main dispatcher.
        coroutineScope {
            launch(Dispatchers.Main) {
                if (!reset && previousSelectedPresentationId != null) {
                    removeSelectedForPresentation(previousSelectedPresentationId)
                }
            }

            withContext(Dispatchers.Main) {
                resetFentenoViews.forEach {
                    it.updateState(ComponentState.normal)
                }

                purchaselies.forEach {
                    it.updateState(ComponentState.selected, action = PresentationAction.SelectPresentation(presentationVendorId))
                }

                containersForPresentation.forEach {
                    it.updateState(ComponentState.selected, action = PresentationAction.SelectPresentation(presentationVendorId))
                }

                carousels.forEach {
                    it.selectedPresentation(presentationVendorId)
                }
            }
        }
    }

    /**
     * Compares the same four values that hashCode mixes, keeping equal objects' hashes equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PresentationProperties) return false

        if (presentation != other.presentation) return false
        if (containers != other.containers) return false
        if (selectedPlanId != other.selectedPlanId) return false
        if (selectedPresentationId != other.selectedPresentationId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = presentation.hashCode()
        result = 31 * result + containers.hashCode()
        result = 31 * result + (selectedPlanId?.hashCode() ?: 0)
        result = 31 * result + (selectedPresentationId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PresentationProperties(presentation=$presentation, containers=$containers, selectedPlanId=$selectedPlanId, selectedPresentationId=$selectedPresentationId)"
    }

    /**
     * Like onDisplayed and onHidden below, this reaches only containers that are set up at the
     * time of the call.
     */
    fun onDestroy() {
        containersSetup().forEach { it.onDestroy() }
    }
    
    fun onDisplayed() {
        containersSetup().forEach { it.onDisplayed() }
    }
    
    fun onHidden() {
        containersSetup().forEach { it.onHidden() }
    }

    /**
     * Plan defaults are applied before presentation defaults, each with reset true, so stale
     * selections from other ids are cleared as the defaults are marked.
     */
    suspend fun restoreDefaultSelectionState() {
        applySelectedForPlan(null, presentation.defaultPlanVendorId, true)
        applySelectedForPresentation(null, presentation.defaultPresentationVendorId, true)
    }

    /**
     * Clears the local ids first, then passes the previous ids to the controller with reset true.
     * It returns the first listener's restoreState result, run on the main dispatcher, or null
     * when no listener is registered.
     */
    suspend fun restoreState(): Unit? {
        val previousSelectedPlanId = selectedPlanId
        selectedPlanId = null
        PLYPresentationViewController.applySelectedForPlan(null, previousSelectedPlanId, true)
        val previousSelectedPresentationId = selectedPresentationId
        selectedPresentationId = null
        PLYPresentationViewController.applySelectedForPresentation(null, previousSelectedPresentationId, true)

        return withContext(Dispatchers.Main) {
            PLYPresentationViewController.listeners.firstOrNull()?.restoreState()
        }
    }

    /**
     * Focus requests go first to the first set-up container whose first action is
     * select_presentation, then to the first such child; when both exist the child's request is
     * made last.
     */
    fun setupFocus() {
        val firstNavigationContainer = containersSetup().filter { it.component.actions().isNotEmpty() }.find { it.component.actions().firstOrNull()?.type == ActionType.select_presentation }
        firstNavigationContainer?.componentView?.requestFocus()

        val firstNavigationChild = containersSetup()
            .flatMap { it.children }
            .filter { it.component.actions().isNotEmpty() }
            .find { fentenoView ->
                fentenoView.component.actions().firstOrNull().let { action ->
                    (action?.type == ActionType.select_presentation)
                }
            }
        firstNavigationChild?.componentView?.requestFocus()
    }

}
