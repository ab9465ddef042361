package io.fenteno.ext

/**
 * How a presentation is fetched: as published (DEFAULT) or its draft (PREVIEW).
 */
enum class PLYPresentationDisplayMode {
    DEFAULT,
    PREVIEW
}
