/*
 * Decoded configuration response: the JSON key "config" fills configuration, and products becomes
 * an empty list when its key is absent.
 */
package io.fenteno.models

import io.fenteno.common.ExcludeGenerated
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@ExcludeGenerated
data class PLYConfigurationResponse(
    /**
     * Application configuration
     */
    @SerialName("config")
    val configuration: PLYConfiguration? = null,
    val products: List<PLYProduct>? = emptyList()
)
