/*
 * Holds a video component decoded with kotlinx.serialization, mapping snake_case keys onto
 * properties and filling absent keys with defaults; videoUrl() picks which URL to play from the
 * presentation manager's dark-mode flag.
 */
package io.fenteno.views.presentation.models

import io.fenteno.ext.ComponentState
import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as unmuted, "fill" content mode and repeating playback.
 */
@Serializable
@SerialName("video")
data class Video(

    @SerialName("video_url")
    val videoUrl: String? = null,
    @SerialName("dark_video_url")
    val videoUrlDark: String? = null,
    @SerialName("is_muted")
    val isMuted: Boolean = false,
    @SerialName("content_mode")
    val contentMode: String = "fill",
    @SerialName("repeat")
    val repeat: Boolean = true

    ): Component() {

    // Uses the dark variant only when one is set and dark mode is enabled
    fun videoUrl(): String? {
            return when (videoUrlDark ) {
                // With no dark URL the dark-mode flag is never queried, and the result is null
                // when videoUrl is also unset.
                null -> videoUrl
                else -> if(PLYPresentationManager.isDarkModeEnabled()) videoUrlDark ?: videoUrl else videoUrl
            }
        }

}
