/*
 * A serializable dark/light color pair, resolved against the presentation manager's dark-mode
 * flag.
 */
package io.fenteno.views.presentation.models

import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.Serializable

@Serializable
data class Colors(
    val dark: String? = null,
    val light: String? = null,
) {
    fun color(): String? {
        // In dark mode a null dark value falls back to light.
        return if (PLYPresentationManager.isDarkModeEnabled()) dark ?: light else light
    }
}
