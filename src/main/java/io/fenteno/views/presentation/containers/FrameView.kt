/*
 * Lays out a Frame's components on top of one another inside a PLYFrameLayout, pinning each one to
 * the frame's edges with a ConstraintSet. Each child's alignment, size limits, proportion and
 * alpha decide its placement. setup posts the build so that the frame's measured size can be read.
 * The posted block clears the layout, creates one view per component, adds it with addChild,
 * collects all rules in one set and applies it at the end. draw later reapplies only each child's
 * alpha.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import io.fenteno.common.deviceType
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.isRightToLeft
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Frame
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Stack
import io.fenteno.views.presentation.models.Video
import io.fenteno.views.presentation.views.PLYFrameLayout
import io.fenteno.views.presentation.views.FentenoView

internal class FrameView(override val context: Context, override val component: Frame): ContainerView<Frame>(context, component) {
    override val view = PLYFrameLayout(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        // On TV, a frame whose first component is an Image or Video turns clipping back on,
        // overriding the base setup that turned it off.
        if (context.deviceType == "TV" && (component.components().firstOrNull() is Image || component.components().firstOrNull() is Video))
            view.clipChildren = true

        view.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)

        // Posting lets view.width and view.measuredHeight, read in applyConstraintsToChild, hold
        // values from a layout pass; the code falls back to other sizes while they are still 0 or
        // less.
        view.post {
            if(isRightToLeft)
            {
                view.layoutDirection =  View.LAYOUT_DIRECTION_RTL
            }

            val constraints = ConstraintSet()
            // Cloning copies the current constraints. The old views are removed next, and each
            // child's rules are rewritten from its component.
            constraints.clone(view)

            view.removeAllViews()
            // Components for which getComponentView returns null are skipped. The children list is
            // not cleared by removeAllViews.
            component.components().forEachIndexed { index, child ->
                val componentView = view.getComponentView(child) ?: return@forEachIndexed
                // All children of ConstraintLayout must have a valid ID
                if(componentView.componentView.id == View.NO_ID) {
                    componentView.componentView.id = View.generateViewId()
                }
                // The child is added to the layout before applyTo runs, so its ID exists when the
                // constraints are applied.
                addChild(componentView)

                applyConstraintsToChild(constraints, componentView.componentView, child)
                constraints.constrainMinWidth(componentView.componentView.id, componentView.componentView.minimumWidth)
                // A maximum of 0 or less is treated as no limit and leaves the constraint unset.
                if (componentView.componentMaxWidth > 0) {
                    constraints.constrainMaxWidth(componentView.componentView.id, componentView.componentMaxWidth)
                }
                constraints.constrainMinHeight(componentView.componentView.id, componentView.componentView.minimumHeight)
                if (componentView.componentMaxHeight > 0) {
                    constraints.constrainMaxHeight(componentView.componentView.id, componentView.componentMaxHeight)
                }
                child.style()?.proportion?.let {
                    // Example: proportion 1.5 gives the ratio "1.5:1", so the width is one and a
                    // half times the height. A proportion of 0 or less is ignored.
                    if (it > 0) constraints.setDimensionRatio(componentView.componentView.id, String.format("%s:1", it))
                }
                // Alpha defaults to 1. An alpha of exactly 0 also makes the child GONE, so it
                // takes no space.
                constraints.setAlpha(componentView.componentView.id, child.style()?.alpha ?: 1f)
                constraints.setVisibility(componentView.componentView.id, getVisibilityOfChild(child) )
            }
            constraints.applyTo(view)
        }
    }

    override fun draw() {
        super.draw()

        // Children are paired with components by index, which relies on setup having added one
        // view per component in the same order. Only alpha is refreshed here, not visibility.
        view.post {
            val visibilityConstraint = ConstraintSet()
            visibilityConstraint.clone(view)
            component.components().forEachIndexed { index, childComponent ->
                val child = view.getChildAt(index) ?: return@forEachIndexed
                visibilityConstraint.setAlpha(child.id, childComponent.style()?.alpha ?: 1f)
            }
            visibilityConstraint.applyTo(view)
        }
    }

    private fun applyConstraintsToChild(constraints: ConstraintSet, childView: View, child: Component) {
        // right/trailing pins only the end edge, left/leading pins only the start edge, and
        // center/middle pins both edges to center the child. Any other value, or null, also pins
        // both edges. The width comes from the style width, or maxWidth if that is missing, and
        // wraps content when neither is set.
        when (child.style()?.hAlign) {
            "right", "trailing" -> {
                constraints.connect(childView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                constraints.constrainWidth(childView.id, childView.computeWidth(child.style()?.width ?: child.style()?.maxWidth, ConstraintSet.WRAP_CONTENT))
            }
            "left", "leading" -> {
                constraints.connect(childView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                constraints.constrainWidth(childView.id, childView.computeWidth(child.style()?.width ?: child.style()?.maxWidth, ConstraintSet.WRAP_CONTENT))
            }
            "center", "middle" -> {
                constraints.connect(childView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                constraints.connect(childView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                constraints.constrainWidth(childView.id, childView.computeWidth(child.style()?.width ?: child.style()?.maxWidth, ConstraintSet.WRAP_CONTENT))
            }
            else -> {
                constraints.connect(childView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                constraints.connect(childView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                // When the frame has no style width and has not been laid out yet (width 0 or
                // less), the child wraps instead of filling between the edges.
                constraints.constrainWidth(childView.id, childView.computeWidth(child.style()?.width ?: child.style()?.maxWidth, if(component.style()?.width == null && view.width <= 0) ConstraintSet.WRAP_CONTENT else ConstraintSet.MATCH_CONSTRAINT))
            }
        }

        // Vertical rules follow the horizontal ones, using top and bottom. The frame's measured
        // height is passed as the reference size for computeHeight.
        when(child.style()?.vAlign) {
            "top" -> {
                constraints.connect(childView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraints.constrainHeight(childView.id, childView.computeHeight(child.style()?.height ?: child.style()?.maxHeight, ConstraintSet.WRAP_CONTENT, view.measuredHeight))
            }
            "bottom" -> {
                constraints.connect(childView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                constraints.constrainHeight(childView.id, childView.computeHeight(child.style()?.height ?: child.style()?.maxHeight, ConstraintSet.WRAP_CONTENT, view.measuredHeight))
            }
            "center", "middle" -> {
                constraints.connect(childView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraints.connect(childView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                constraints.constrainHeight(childView.id,  childView.computeHeight(child.style()?.height ?: child.style()?.maxHeight, ConstraintSet.WRAP_CONTENT, view.measuredHeight))
            }
            else -> {
                constraints.connect(childView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraints.connect(childView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

                // A frame with a style height stretches the child between top and bottom;
                // otherwise the default comes from getDefaultHeightForView.
                constraints.constrainHeight(childView.id, childView.computeHeight(child.style()?.height ?: child.style()?.maxHeight, if(component.style()?.height == null) getDefaultHeightForView(child) else ConstraintSet.MATCH_CONSTRAINT, view.measuredHeight))
            }
        }
    }

    private fun getDefaultHeightForView(child: Component): Int {
        // Images and videos fill the height. A Stack fills it only once the frame has a measured
        // height. Everything else wraps its content.
        return if (child is Image || child is Video || (child is Stack && view.measuredHeight > 0)) ConstraintSet.MATCH_CONSTRAINT else ConstraintSet.WRAP_CONTENT
    }

    private fun getVisibilityOfChild(childComponent: Component) : Int {
        // Only an alpha of exactly 0 hides the child; 0.01 stays VISIBLE.
        return if ((childComponent.style()?.alpha ?: 1f) == 0f) View.GONE else View.VISIBLE
    }
}
