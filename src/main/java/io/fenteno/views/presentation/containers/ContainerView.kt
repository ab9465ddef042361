/*
 * Builds a tree of FentenoViews: each container owns one ViewGroup and passes lifecycle, label and
 * state calls down to the children it has added. Subclasses supply the ViewGroup through view,
 * which componentView returns. addChild attaches the child's view, or a given group, to that
 * ViewGroup and records the child once in children. updateState stops at a container whose main
 * action is plan selection, purchase or restore when a presentation is selected. Otherwise it
 * passes the state only to children not bound to a different plan or presentation.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.fenteno.common.deviceType
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.views.isRightToLeft
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.children.LabelView
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.PresentationAction
import io.fenteno.views.presentation.views.FentenoView

/**
 * Base for views that hold child FentenoViews. Lifecycle calls, label refreshes and state
 * updates are passed on to every entry of children.
 */
abstract class ContainerView<T: Component>(
    override val context: Context,
    override val component: T
): FentenoView<T>(context, component) {

    /**
     * Kept in insertion order. Only addChild fills it, and its duplicate check means each child
     * gets each forwarded call once.
     */
    val children: MutableList<FentenoView<out Component>> = mutableListOf()

    abstract val view: ViewGroup

    override val componentView: View
        get() = view

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        // Runs after super.setup, so the mirrored layout direction is set once the base setup has
        // finished.
        if(isRightToLeft)
        {
            view.layoutDirection =  View.LAYOUT_DIRECTION_RTL
        }
        // On TV, clipping is turned off so children that draw beyond this group's bounds or
        // padding are not cut off; FrameView can turn clipping back on.
        if (context.deviceType == "TV") {
            view.clipChildren = false
            view.clipToPadding = false
        }
    }

    /**
     * If group is given and has no parent yet, group is attached instead of the child's
     * componentView. Otherwise the child's view is attached only if it has no parent. The parent
     * checks avoid the IllegalStateException Android throws when a view that already has a parent
     * is added again.
     */
    fun addChild(child: FentenoView<*>, group: ViewGroup? = null) {
        if(child is ContainerView<*>) {
            // Registration happens on every call, even when the child is already in children.
            PLYPresentationViewController.addContainer(child)
        }

        if(group != null && group.parent == null)
            view.addView(group)
        else if(child.componentView.parent == null)
            view.addView(child.componentView)

        // The contains check makes repeated addChild calls for the same child harmless to the
        // lifecycle forwarding below.
        if(!children.contains(child))
            children.add(child)
    }

    override fun onDestroy() {
        // The parent handles each event before its children, and nested containers forward again,
        // so the calls travel depth first through the tree.
        super.onDestroy()
        children.forEach {
            it.onDestroy()
        }
    }

    override fun onDisplayed() {
        super.onDisplayed()

        children.forEach {
            it.onDisplayed()
        }
    }

    override fun onHidden() {
        super.onHidden()

        children.forEach {
            it.onHidden()
        }
    }

    /**
     * Refreshes the text of all label children, recursing into nested containers.
     */
    fun updateLabels() {
        // Only nested containers and LabelView children are handled; all other children are
        // skipped.
        children.forEach { child ->
            if(child is ContainerView<*>) {
                child.updateLabels()
            } else if(child is LabelView) {
                child.updateText()
            }
        }
    }

    override fun updateState(componentState: ComponentState, action: PresentationAction?) {
        super.updateState(componentState, action)

        // This is true only for a SelectPresentation action on a component whose main action is
        // select_plan, purchase or restore. In that case no child receives the new state.
        val hasPlanSubscriber: (Boolean) =  if(action is PresentationAction.SelectPresentation) {
            component.hasMainAction(
                ActionType.select_plan,
                ActionType.purchase,
                ActionType.restore
            )

        }  else {
            false
        }

        if(hasPlanSubscriber)
            return

        children.forEach {
            // Skip children bound to another plan or presentation than the one targeted by the action
            val childAction = it.component.actions().firstOrNull()
            if(action is PresentationAction.SelectPlan && childAction?.type == ActionType.select_plan) {
                // Example: SelectPlan for plan "A" skips a child whose first action is select_plan
                // for "B". It still updates a select_plan child for "A" and every child whose
                // first action has another type.
                if(childAction.planVendorId !=  action.planVendorId)
                    return@forEach
            }

            if(action is PresentationAction.SelectPresentation && childAction?.type == ActionType.select_presentation) {
                if(childAction.presentationVendorId != action.presentationVendorId)
                    return@forEach
            }

            it.updateState(componentState, action)
        }
    }
}
