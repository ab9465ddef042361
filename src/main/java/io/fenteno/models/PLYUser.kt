/*
 * Serializable user with a required id; token, uuid and devices default to null when missing.
 */
package io.fenteno.models

import io.fenteno.common.ExcludeGenerated
import kotlinx.serialization.Serializable

@Serializable
@ExcludeGenerated
data class PLYUser(
    val id: String,
    val token: String? = null,
    val uuid: String? = null,
    val devices: List<PLYDevice>? = null
)
