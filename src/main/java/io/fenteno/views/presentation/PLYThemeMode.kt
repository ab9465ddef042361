package io.fenteno.views.presentation

/**
 * Theme a presentation is shown in: the system's, or forced dark or light.
 */
enum class PLYThemeMode {
    SYSTEM,
    DARK,
    LIGHT
}
