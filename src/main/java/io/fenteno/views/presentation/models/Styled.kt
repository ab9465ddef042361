package io.fenteno.views.presentation.models

import io.fenteno.ext.ComponentState
import kotlinx.serialization.Serializable

@Serializable
abstract class Styled {

    @Serializable
    var styles: Map<String, Style>? = null

    var state: ComponentState = ComponentState.normal

    // We access style per default state no matter the component state
    open fun defaultStyle() = styles?.get(ComponentState.normal.value) ?: DefaultStyle()

    // We access style related to current component state
    open fun style() = styles?.get(state.value) ?: defaultStyle()

    /**
     * Checks the raw map only, so the defaultStyle fallback never makes a state count as present.
     */
    fun hasState(state: ComponentState) = styles?.get(state.value) != null
}
