/*
 * Serializable event payload carrying an id, a name and optional properties, which default to
 * null.
 */
package io.fenteno.network

import io.fenteno.models.PLYEventProperties
import kotlinx.serialization.Serializable

@Serializable
class EventApi(private val id: String, private val name: String, private val properties: PLYEventProperties? = null)
