/*
 * Serializable device record: id must be present when decoding, while name defaults to null.
 */
package io.fenteno.models

import io.fenteno.common.ExcludeGenerated
import kotlinx.serialization.Serializable

@Serializable
@ExcludeGenerated
data class PLYDevice constructor(
    /**
     * Device identifier
     */
    val id: String,

    /**
     * Device name
     */
    val name: String? = null
)
