package io.fenteno.ext

import kotlinx.serialization.Serializable

/**
 * Direction of a scroll container, as the presentation JSON names it.
 */
@Serializable
enum class Direction {
    vertical,
    horizontal
}
