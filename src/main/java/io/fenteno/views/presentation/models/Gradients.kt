/*
 * Holds optional dark and light gradients and picks one to match the current dark-mode setting.
 */
package io.fenteno.views.presentation.models

import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.Serializable

@Serializable
data class Gradients(
    val dark: BackgroundGradient? = null,
    val light: BackgroundGradient? = null
) {
    fun color() : BackgroundGradient? {
        // Dark is returned only when dark mode is on and it is set; otherwise light is returned,
        // which may itself be null.
        return if (PLYPresentationManager.isDarkModeEnabled() && dark != null)
            dark
        else
            light
    }
}
