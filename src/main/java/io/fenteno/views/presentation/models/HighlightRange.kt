/*
 * Serializable range given by two required integer bounds, start and end.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.Serializable

@Serializable
data class HighlightRange(
    val start: Int,
    val end: Int,
)
