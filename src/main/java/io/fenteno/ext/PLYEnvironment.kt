package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The store environment a purchase was made in.
 */
@Serializable
enum class PLYEnvironment {
    @SerialName("PRODUCTION") PRODUCTION,
    @SerialName("SANDBOX") SANDBOX
}
