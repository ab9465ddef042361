/*
 * Serializable model pairing an optional range with an optional tap action; both default to null.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The action is read from and written to the serialized key on_tap.
 */
@Serializable
@SerialName("highlight")
data class Highlight(
    val range : HighlightRange? = null,
    @SerialName("on_tap")
    val action: Action? = null
) : Styled()
