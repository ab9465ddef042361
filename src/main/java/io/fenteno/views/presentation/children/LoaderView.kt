/*
 * Shows a progress indicator for a Loader component: each draw passes the component's size limits
 * to PLYProgressBar and tints it from the style color.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import io.fenteno.views.parseColor
import io.fenteno.views.presentation.models.Loader
import io.fenteno.views.presentation.views.PLYProgressBar

class LoaderView(override val context: Context, override val component: Loader) : ChildView<Loader>(context, component) {

    override val view: PLYProgressBar = PLYProgressBar(context)

    override fun draw() {
        super.draw()
        view.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)

        // Set color
        component.style().color()?.let { color ->
            if (color.length >= 7 && color.startsWith("#")) {
                try {
                    view.indeterminateTintList = ColorStateList.valueOf(color.parseColor(Color.GRAY))
                } catch (ex: Exception) {
                    view.indeterminateTintList = ColorStateList.valueOf(Color.GRAY)
                }
            }
        }
    }
}
