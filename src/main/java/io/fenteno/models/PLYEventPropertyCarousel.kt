package io.fenteno.models

import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.toMap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import org.json.JSONObject

@Serializable
data class PLYEventPropertyCarousel(

    // Index of the currently selected slide.
    @SerialName("selected_slide")
    val selectedSlide: Int? = null,

    // Total amount of slides in carousel.
    @SerialName("number_of_slides")
    val numberOfSlides: Int? = null,

    // Whether carousel is auto playing.
    @SerialName("is_carousel_auto_playing")
    val isCarouselAutoPlaying: Boolean = false,

    // Index of the default slide.
    @SerialName("default_slide")
    val defaultSlide: Int? = null,

    // Index of slide that was selected right before selection of current one.
    @SerialName("previous_slide")
    val previousSlide: Int? = null,

    ) {
    /**
     * Returns null instead of throwing when encoding fails, so callers must handle a missing
     * payload.
     */
    fun toJson(): String? {
        return try {
            PLYJsonProvider.json.encodeToString(this)
        } catch (err: Throwable) {
            null
        }
    }

    fun toMap(): Map<String, Any?>? {
        return try {
            // Round-trips through the JSON encoding so the map keys are the serial names, such as
            // "selected_slide", not the Kotlin property names.
            val json = PLYJsonProvider.json.encodeToString(this)
            val jsonObject = JSONObject(json)
            jsonObject.toMap()
        } catch (err: Throwable) {
            null
        }
    }
}
