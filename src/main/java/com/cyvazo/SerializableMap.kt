/*
 * A string-keyed map of SetupConfiguration that serializes to one JSON object, each entry's value
 * nested as that configuration's own JSON.
 */
package com.cyvazo

import org.json.JSONObject

class SerializableMap : HashMap<String, SetupConfiguration>() {

    fun toJson() = JSONObject().apply {
        this@SerializableMap.forEach {
            put(it.key, it.value.toJson())
        }
    }

    companion object SerializableMapFactory {
        fun fromJson(jsonObject: JSONObject) = SerializableMap().also {
            // A value that is not a JSON object throws ClassCastException.
            jsonObject.keys().forEach { key: String ->
                it[key] = SetupConfiguration.fromJson(jsonObject.get(key) as JSONObject)
            }
        }
    }

}
