/*
 * Serializable event with an id and a name; properties defaults to null.
 */
package io.fenteno.network

import io.fenteno.models.PLYEventProperties
import kotlinx.serialization.Serializable

@Serializable
internal class EventDto(
    val id: String,
    val name: String,
    val properties: PLYEventProperties? = null
)
