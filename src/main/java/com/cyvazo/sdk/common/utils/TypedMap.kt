package com.cyvazo.sdk.common.utils

import org.json.JSONObject

/**
 * The values behind Properties, by name. A later put under a name replaces the earlier value.
 */
internal class TypedMap(private val values: MutableMap<String, Any?> = LinkedHashMap()) {

    sealed interface Result {
        class Success<T>(val value: T) : Result
    }

    fun getString(name: String): Result = synchronized(values) { Result.Success(values[name] as? String) }

    fun putString(name: String, value: String?) {
        synchronized(values) { values[name] = value }
    }

    fun remove(name: String) {
        synchronized(values) { values.remove(name) }
    }

    fun clear() {
        synchronized(values) { values.clear() }
    }

    /**
     * A new map with these values and then [other]'s, so [other] wins on equal names.
     */
    fun mergeWith(other: TypedMap?): TypedMap {
        val merged = LinkedHashMap<String, Any?>()
        synchronized(values) { merged.putAll(values) }
        other?.let { synchronized(it.values) { merged.putAll(it.values) } }
        return TypedMap(merged)
    }

    fun toJSONObject(): JSONObject = synchronized(values) {
        JSONObject().also { json -> values.forEach { (key, value) -> json.put(key, value ?: JSONObject.NULL) } }
    }

    fun toFormattedString(): String = toJSONObject().toString()

    companion object {
        fun fromJSONObject(json: JSONObject?): TypedMap = TypedMap().also { map ->
            json?.keys()?.forEach { key -> map.values[key] = if (json.isNull(key)) null else json.get(key) }
        }
    }
}
