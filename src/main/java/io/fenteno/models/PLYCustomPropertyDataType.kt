package io.fenteno.models

import kotlinx.serialization.Serializable

/**
 * Type of the value of a custom property of the configuration, as the API names it in "data_type".
 */
@Serializable
enum class PLYCustomPropertyDataType {
    string,
    boolean,
    number,
    date
}
