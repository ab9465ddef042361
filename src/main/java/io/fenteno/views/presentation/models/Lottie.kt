/*
 * Describes a serializable Lottie animation component with light and dark animation URLs, repeat
 * and fill options, choosing the URL by theme.
 */
package io.fenteno.views.presentation.models

import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("lottie")
data class Lottie(
    @SerialName("animation_url")
    val animationUrl: String? = null,
    @SerialName("dark_animation_url")
    val animationUrlDark: String? = null,
    @SerialName("repeat")
    val repeat: Boolean? = null,
    @SerialName("zoom_to_fill")
    val zoomToFill: Boolean? = null
) : Component() {
    /**
     * Returns the dark URL only when it is set and dark mode is on; otherwise returns the light
     * URL, which may be null.
     */
    fun animationUrl(): String? = animationUrlDark?.let {
        if (PLYPresentationManager.isDarkModeEnabled()) it else animationUrl
    } ?: animationUrl
}
