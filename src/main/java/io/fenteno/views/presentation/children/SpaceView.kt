/*
 * Fills space for a Spacer component. It uses a plain View when the style has any color, border or
 * gradient to draw, and a Space otherwise, then setup sizes it from the style.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.presentation.models.Spacer

class SpaceView(override val context: Context, override val component: Spacer) : ChildView<Spacer>(context, component) {

    private fun hasToDraw(): Boolean {
        return component.style().backgroundColor() != null || 
            component.style().color() != null || 
            component.style().borderColor() != null || 
            component.style().backgroundGradient() != null ||
            component.style().selectedColor() != null ||
            component.style().unSelectedColor() != null
    }

    /**
     * Space draws nothing, so the colors checked in hasToDraw only take effect when a plain View
     * is chosen.
     */
    override val view: View = if (hasToDraw()) View(context) else Space(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        // A style size takes priority and is applied to both sides; without it, width and height
        // are computed separately from their own style values.
        componentView.layoutParams = ViewGroup.LayoutParams(
            if(component.style().size != null) {
                this.componentView.computeWidth(component.style().size)
            } else {
                this.componentView.computeWidth(component.style().width)
            },
            if(component.style().size != null) {
                this.componentView.computeHeight(component.style().size)
            } else {
                this.componentView.computeHeight(component.style().height)
            }
        )
    }
}
