/*
 * Shows a Scroll component's single child in a NestedScrollView when the direction is vertical, or
 * a HorizontalScrollView otherwise, with scroll bars hidden. setup sizes the scroll view from the
 * component's style and fills the parent by default. A posted block then builds the child view,
 * using an empty Frame when no child is set, and adds it only if that view is a ViewGroup. The
 * child's layout params fill the axis that does not scroll and size the scrolling axis from
 * content or style.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import androidx.core.widget.NestedScrollView
import io.fenteno.common.getScreenHeight
import io.fenteno.ext.Direction
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.isRightToLeft
import io.fenteno.views.presentation.models.Frame
import io.fenteno.views.presentation.models.Scroll
import io.fenteno.views.presentation.views.FentenoView

internal class ScrollContainerView(
    override val context: Context,
    private val direction: Direction,
    override val component: Scroll
): ContainerView<Scroll>(context, component) {
    /**
     * Both scroll views extend FrameLayout, so one field type covers either direction.
     */
    override val view: FrameLayout = if (direction == Direction.vertical) NestedScrollView(context)
        else HorizontalScrollView(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        view.layoutParams = ViewGroup.LayoutParams(
            view.computeWidth(component.style()?.width, ViewGroup.LayoutParams.MATCH_PARENT),
            view.computeHeight(component.style()?.height, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        view.isVerticalScrollBarEnabled = false
        view.isHorizontalScrollBarEnabled = false

        view.post {
            if(isRightToLeft)
            {
                view.layoutDirection =  View.LAYOUT_DIRECTION_RTL
            }

            val componentView = when(view) {
                is NestedScrollView -> {
                    // isFillViewport stretches the child to at least the viewport's size when its
                    // content is shorter.
                    view.isFillViewport = true
                    view.getComponentView(component.child ?: Frame())
                }
                is HorizontalScrollView -> {
                    view.isFillViewport = true
                    view.getComponentView(component.child ?: Frame())
                }
                else -> {
                    null
                }
            }
            val componentChildView = componentView?.componentView
            // A child whose view is not a ViewGroup is dropped and never added.
            if(componentView != null && componentChildView is ViewGroup) {
                componentChildView.layoutParams = computeChildLayoutParams(componentChildView, componentView)
                addChild(componentView)
            }
        }
    }

    private fun computeChildLayoutParams(childView: ViewGroup, child: FentenoView<*>) : FrameLayout.LayoutParams {
        // Vertical: the child matches the width, and its height comes from the style height
        // measured against the screen height, otherwise wrapping so the content can grow past the
        // viewport. Horizontal: the child wraps its width and matches the height.
        return if(view is NestedScrollView) FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            childView.computeHeight(child.component.style()?.height, ViewGroup.LayoutParams.WRAP_CONTENT, context.getScreenHeight())
        ) else FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
