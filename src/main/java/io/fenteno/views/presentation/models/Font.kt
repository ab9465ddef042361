/*
 * Serializable font settings where size, weight and name may each be absent, defaulting to null.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.Serializable

@Serializable
data class Font(
    val size: Float? = null,
    val weight: String? = null,
    val name: String? = null,
)
