/*
 * Transfer result whose transferred flag defaults to null when missing, which is distinct from
 * false.
 */
package io.fenteno.models

import io.fenteno.common.ExcludeGenerated
import kotlinx.serialization.Serializable

@Serializable
@ExcludeGenerated
data class PLYUserTransferResponse(
    val transferred: Boolean? = null
)
