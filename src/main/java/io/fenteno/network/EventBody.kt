/*
 * Serializable wrapper that carries a batch of events under the key events.
 */
package io.fenteno.network

import kotlinx.serialization.Serializable

@Serializable
internal class EventBody(
    val events: List<EventDto>
)
