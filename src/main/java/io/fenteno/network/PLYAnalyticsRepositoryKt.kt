/*
 * Maps a PLYEvent field by field to the EventDto that sendEvents posts.
 */
@file:JvmName("PLYAnalyticsRepositoryKt")

package io.fenteno.network

import io.fenteno.ext.PLYEvent

internal fun PLYEvent.toEventDto(): EventDto {
    return EventDto(
        id = this.id,
        name = this.name,
        properties = this.properties
    )
}
