package io.fenteno.ext

/**
 * Outcome of a presentation shown to the user.
 */
enum class PLYProductViewResult {
    PURCHASED,
    CANCELLED,
    RESTORED
}
