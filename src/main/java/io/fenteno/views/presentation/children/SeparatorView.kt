/*
 * Draws a line for a Separator component by sizing a PLYSeparator in setup and filling it with the
 * style color.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.view.ViewGroup
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.presentation.models.Separator
import io.fenteno.views.presentation.views.PLYSeparator
import kotlin.math.roundToInt

class SeparatorView(override val context: Context, override val component: Separator) : ChildView<Separator>(context, component) {

    override val view: PLYSeparator = PLYSeparator(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        val thickness = component.style().thickness

        // Only isHorizontal == false makes a vertical line; null counts as horizontal. Thickness
        // sets the narrow side and falls back to 1.px() when absent, while the long side follows
        // the style height or width, or MATCH_PARENT when that is null.
        if (component.isHorizontal == false) {
            componentView.layoutParams = ViewGroup.LayoutParams(
                thickness?.let { it.px().roundToInt() } ?: 1.px(),
                component.style().height?.let { this.componentView.computeHeight(it, ViewGroup.LayoutParams.MATCH_PARENT) } ?: ViewGroup.LayoutParams.MATCH_PARENT
            )
        } else {

            componentView.layoutParams = ViewGroup.LayoutParams(
                component.style().width?.let { this.componentView.computeWidth(it, ViewGroup.LayoutParams.MATCH_PARENT) } ?: ViewGroup.LayoutParams.MATCH_PARENT,
                thickness?.let { it.px().roundToInt() } ?: 1.px(),
            )
        }

        // Without a style color, the background is left unset.
        component.style().color()?.let {
            componentView.setBackgroundColor(it.parseColor())
        }

    }
}
