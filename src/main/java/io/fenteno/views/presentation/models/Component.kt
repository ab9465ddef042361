package io.fenteno.views.presentation.models

import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import kotlinx.serialization.Serializable

@Serializable
sealed class Component: Styled() {
    // "type" is the JSON class discriminator, which picks the subclass; it is not decoded again
    // into this property.
    @kotlinx.serialization.Transient
    var type: String = ""
    var focusable: Boolean? = null
    var action: Action? = null
    // Falls back to the single action when no action list is set
    var actions: List<Action>? = null
    get() {
        return field ?: listOfNotNull(action)
    }
    var tileSelectedActions: List<Action> = emptyList()
    var expandToFill: Boolean? = null


    fun hasAction(vararg actions: ActionType): Boolean {
        return actionTypes().toSet().intersect(actions.toSet()).isNotEmpty()
    }

    fun actionTypes(): List<ActionType> {
        return actions?.mapNotNull { it.type } ?: emptyList()
    }

    fun hasMainAction(vararg actions: ActionType): Boolean {
        // Only the first action's type counts, so an empty action list gives false.
        return actions.contains(actionTypes().firstOrNull())
    }

    fun actions(): List<Action> {
        // Unlike the property getter, an empty list also falls back to the single action.
        return if (actions.isNullOrEmpty()) listOfNotNull(action) else actions ?: emptyList()
    }

    /**
     * Size or thickness also count as a height.
     */
    open fun hasHeight(): Boolean {
        return style().height != null || style().size != null || style().thickness != null
    }

    open fun hasWidth(): Boolean {
        return style().width != null
    }
}
