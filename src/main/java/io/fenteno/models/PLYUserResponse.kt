/*
 * Response wrapper whose user defaults to null when the field is missing.
 */
package io.fenteno.models

import io.fenteno.common.ExcludeGenerated
import kotlinx.serialization.Serializable

@Serializable
@ExcludeGenerated
data class PLYUserResponse(
    val user: PLYUser? = null
)
