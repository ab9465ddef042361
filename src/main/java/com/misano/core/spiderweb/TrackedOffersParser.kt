/*
 * Reads the entries of the "offers" array from a JSON document as strings. Null, blank or
 * malformed input, or a missing key, gives an empty list.
 */
package com.misano.core.spiderweb

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

object TrackedOffersParser {

    private const val KEY_OFFERS = "offers"

    private val json = Json { ignoreUnknownKeys = true }

    fun parse(jsonString: String?): List<String> {
        if (jsonString.isNullOrBlank()) return emptyList()
        return try {
            val offers = json.parseToJsonElement(jsonString).jsonObject[KEY_OFFERS] ?: return emptyList()
            // Nested objects and arrays are skipped, and a JSON null comes back as "null".
            offers.jsonArray.mapNotNull { (it as? JsonPrimitive)?.content }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
