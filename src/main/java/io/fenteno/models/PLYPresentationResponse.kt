package io.fenteno.models

import kotlinx.serialization.Serializable

/**
 * Body of the presentation endpoints.
 */
@Serializable
data class PLYPresentationResponse(
    val presentation: PLYInternalPresentation? = null
)
