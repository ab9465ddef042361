package com.misano.core.screen

import kotlinx.serialization.Serializable

/**
 * A single screen-name-to-mapped-name entry from the JSON payload.
 *
 * Example payload:
 * ```json
 * { "screenName": "Home", "mappedName": "home" }
 * ```
 */
@Serializable
internal data class ScreenNameMapping(
    val screenName: String,
    val mappedName: String,
)
