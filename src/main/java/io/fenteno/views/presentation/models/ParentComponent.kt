/*
 * Sealed serializable base for components that hold children, read through the null-free
 * components() view.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.Serializable

@Serializable
sealed class ParentComponent : Component() {
    /**
     * May be null or hold null entries; components() turns both into an empty or filtered list.
     */
    internal var components: List<Component?>? = null

    // Child components with null entries removed.
    fun components(): List<Component> = components?.filterNotNull() ?: emptyList()
}
