package com.cyvazo

import org.json.JSONObject

class SerializableMap : HashMap<String, JsonEntry>() {

    fun toJson() = JSONObject().apply {
        this@SerializableMap.forEach {
            put(it.key, it.value.toJson())
        }
    }

    companion object SerializableMapFactory {
        fun fromJson(jsonObject: JSONObject) = SerializableMap().also {
            // Every member must be a JSONObject, or the cast throws ClassCastException.
            jsonObject.keys().forEach { key: String ->
                it[key] = JsonEntry.fromJson(jsonObject.get(key) as JSONObject)
            }
        }
    }

}
