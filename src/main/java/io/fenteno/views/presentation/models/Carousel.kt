/*
 * Describes a carousel component for kotlinx.serialization. Every property is nullable and
 * defaults to null, so keys missing from the input decode to null rather than failing.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In polymorphic decoding, the serial name "carousel" is the type value that selects this class.
 */
@Serializable
@SerialName("carousel")
data class Carousel(
    @SerialName("page_control")
    val pageControl: PageControl? = null,
    @SerialName("space_between_tiles")
    val spaceBetweenTiles: Int? = null,
    @SerialName("bounces")
    val bounces: Boolean? = null,
    @SerialName("page_control_position")
    val pageControlPosition: String? = null,
    @SerialName("tile_width")
    val tileWidth: String? = null,
    @SerialName("autoplay")
    val autoplay: Boolean? = null,
    @SerialName("interval")
    val interval: Long? = null,
    @SerialName("infinite")
    val infinite: Boolean? = null
): ParentComponent()
