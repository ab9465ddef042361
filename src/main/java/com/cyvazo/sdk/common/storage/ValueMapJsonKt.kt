/*
 * Converts a map of typed storage values to a JSON string and back. Each entry becomes a nested
 * object holding a "type" tag and a "value", and fromJson reads the tag to pick the wrapper class,
 * so both functions must use the same tag strings. fromJson fills the caller's map instead of
 * returning a new one, so keys already there but absent from the JSON stay untouched.
 */
package com.cyvazo.sdk.common.storage

import com.cyvazo.sdk.common.utils.extensions.getFloat
import org.json.JSONObject

internal fun toJson(map: HashMap<String, StorageValue>): String {
    val json = JSONObject()
    map.forEach { (key, value) ->
        val valueJson = JSONObject()
        when (value) {
            is StringValue -> {
                valueJson.put("type", "String")
                valueJson.put("value", value.value)
            }
            is IntValue -> {
                valueJson.put("type", "Int")
                valueJson.put("value", value.value)
            }
            is LongValue -> {
                valueJson.put("type", "Long")
                valueJson.put("value", value.value)
            }
            is FloatValue -> {
                valueJson.put("type", "Float")
                valueJson.put("value", value.value)
            }
            is BooleanValue -> {
                valueJson.put("type", "Boolean")
                valueJson.put("value", value.value)
            }
            is StringMapValue -> {
                valueJson.put("type", "StringMap")
                valueJson.put("value", JSONObject(value.value))
            }
        }
        // Entries keep the map key, so "a" -> IntValue(3) becomes {"a":{"type":"Int","value":3}}.
        json.put(key, valueJson)
    }
    return json.toString()
}

internal fun fromJson(jsonString: String, map: HashMap<String, StorageValue>) {
    val json = JSONObject(jsonString)
    // An unknown tag throws after earlier entries were already put into the map, so a failed load
    // can leave it partly filled.
    json.keys().forEach { key ->
        val valueJson = json.getJSONObject(key)
        when (valueJson.getString("type")) {
            "String" -> {
                val value = valueJson.getString("value")
                map[key] = StringValue(value)
            }
            "Int" -> {
                val value = valueJson.getInt("value")
                map[key] = IntValue(value)
            }
            "Long" -> {
                val value = valueJson.getLong("value")
                map[key] = LongValue(value)
            }
            "Float" -> {
                val value = valueJson.getFloat("value")
                map[key] = FloatValue(value)
            }
            "Boolean" -> {
                val value = valueJson.getBoolean("value")
                map[key] = BooleanValue(value)
            }
            "StringMap" -> {
                val value = mutableMapOf<String, String>()
                // A map saved as its toString() text, not an object, loads empty.
                valueJson.optJSONObject("value")?.let { entriesJson ->
                    entriesJson.keys().forEach { valueKey ->
                        (entriesJson.opt(valueKey) as? String)?.also { value[valueKey] = it }
                    }
                }
                map[key] = StringMapValue(value)
            }
            else -> throw IllegalArgumentException("Unsupported value type ${valueJson.getString("type")}")
        }
    }
}
