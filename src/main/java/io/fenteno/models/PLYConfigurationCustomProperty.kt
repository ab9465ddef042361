/*
 * Holds a custom property's key and data type, read from JSON fields key and data_type; the type
 * defaults to string when data_type is absent.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PLYConfigurationCustomProperty(
    @SerialName("key")
    val key: String? = null,
    @SerialName("data_type")
    val dataType: PLYCustomPropertyDataType? = PLYCustomPropertyDataType.string,
)
