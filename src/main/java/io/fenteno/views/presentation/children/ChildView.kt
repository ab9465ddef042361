/*
 * Base for components backed by a single Android view: each subclass supplies that view, and it
 * becomes the componentView that FentenoView works with.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.view.View
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.views.FentenoView

abstract class ChildView<T : Component>(context: Context, component: T) : FentenoView<T>(context, component) {
    abstract val view: View
    override val componentView: View
        get() = view
}
