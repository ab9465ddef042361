package com.misano.core.screen

import kotlinx.serialization.json.Json

/**
 * Parses a JSON array of screen-name mappings into a flat screen-name lookup map.
 *
 * The JSON string looks like:
 * ```json
 * [
 *   { "screenName": "Home", "mappedName": "home" },
 *   { "screenName": "Cart", "mappedName": "cart" }
 * ]
 * ```
 *
 * This parser deserializes that into `Map<String, String>` where
 * `screenName → mappedName` (e.g. `"Home" → "home"`).
 *
 * `Json { ignoreUnknownKeys = true }` means any fields beyond `screenName`
 * and `mappedName` in the JSON are silently ignored, not an error.
 */
internal object ScreenMappingParser {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Parses [jsonString] into a `Map<screenName, mappedName>`.
     *
     * @throws SerializationException if the string is not valid JSON or
     *   does not match the expected array-of-objects structure.
     */
    fun parse(jsonString: String): Map<String, String> {
        // Blank or whitespace-only input yields an empty map instead of a decoding exception.
        if (jsonString.isBlank()) return emptyMap()

        val mappings = json.decodeFromString<List<ScreenNameMapping>>(jsonString)
        // associate keeps the last entry for a duplicated screenName, so a later mapping silently
        // overrides an earlier one.
        return mappings.associate { it.screenName to it.mappedName }
    }
}
