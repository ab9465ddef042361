/*
 * Describes one image variant's URL and optional pixel size, listed in Image.sizes.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so missing keys still deserialize.
 */
@Serializable
data class ImageSize(
    val url: String? = null,
    val width: Int? = null,
    val height: Int? = null
)
