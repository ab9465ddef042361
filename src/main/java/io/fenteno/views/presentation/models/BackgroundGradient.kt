/*
 * Serializable gradient of color strings and an angle, both nullable.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.Serializable

@Serializable
data class BackgroundGradient(
    val colors: List<String>? = null,
    val angle: Float? = null,
)
