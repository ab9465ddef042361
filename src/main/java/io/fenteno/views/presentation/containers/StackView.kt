package io.fenteno.views.presentation.containers

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import io.fenteno.views.getComponentView
import io.fenteno.views.presentation.models.HStack
import io.fenteno.views.presentation.models.Stack

/**
 * Lays out the children of a stack in a row (HStack) or a column (VStack), in component order.
 */
internal class StackView(override val context: Context, override val component: Stack) : ContainerView<Stack>(context, component) {
    override val view = LinearLayout(context).apply {
        orientation = if (component is HStack) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        view.removeAllViews()
        component.components().forEach { child ->
            view.getComponentView(child)?.let { addChild(it) }
        }
    }
}
