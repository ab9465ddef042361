package io.fenteno.views.presentation.models

import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("image")
data class Image(
    @SerialName("image_url")
    val imageUrl: String? = null,
    @SerialName("dark_image_url")
    val imageUrlDark: String? = null,
    @SerialName("content_mode")
    val contentMode: String? = null,
    val sizes: List<ImageSize>? = null
): Component() {
    /**
     * Returns the dark image URL when dark mode is enabled and one is set,
     * otherwise the regular image URL.
     */
    fun imageUrl(): String? {
        // With no dark URL the dark-mode check is skipped; otherwise the dark URL is used only
        // when the manager reports exactly true.
        return if (imageUrlDark == null) {
            imageUrl
        } else if (PLYPresentationManager.isDarkModeEnabled() == true) {
            imageUrlDark ?: imageUrl
        } else imageUrl
    }
}
