/*
 * Decodes a "scroll" component that wraps an optional child read from the "component" key; the
 * direction falls back to vertical when the key is absent.
 */
package io.fenteno.views.presentation.models

import io.fenteno.ext.Direction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("scroll")
internal data class Scroll(
    @SerialName("component")
    val child: Component? = null,

    @SerialName("direction")
    val direction: Direction? = Direction.vertical
): Component()
