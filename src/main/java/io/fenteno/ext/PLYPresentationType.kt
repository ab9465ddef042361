package io.fenteno.ext

/**
 * Kind of a fetched presentation: a regular paywall, one the app shows itself (client), the
 * fallback one, or none (deactivated).
 */
enum class PLYPresentationType {
    NORMAL,
    FALLBACK,
    DEACTIVATED,
    CLIENT
}
