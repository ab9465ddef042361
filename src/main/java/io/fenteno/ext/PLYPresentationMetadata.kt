/*
 * Wraps a JSON object of presentation metadata and reads its values by key, either through typed
 * getters or by probing what each primitive parses as. The untyped readers get, type and log share
 * one probe order: boolean, then string, then int, long, double and float. Strings come in two
 * forms: getStringWithoutTags returns the raw content, while getString passes it through the
 * suspending PlanTagHelper.parse. Date and Instant reads parse the raw, untagged string.
 */
package io.fenteno.ext

import androidx.annotation.RequiresApi
import io.fenteno.common.PlanTagHelper
import io.fenteno.common.fentenoScope
import io.fenteno.views.toDate
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.json.JSONObject

@Serializable
class PLYPresentationMetadata internal constructor(private val content: JsonObject) {

    fun get(key: String): Any? {
        // jsonPrimitive throws when the stored value is a nested object or array, so get only
        // works for primitive entries.
        return when (val it = content[key]?.jsonPrimitive) {
            null -> null
            else -> when {
                // Boolean is tested before isString, so a quoted "true" comes back as the Boolean
                // true rather than a String.
                it.booleanOrNull != null -> it.booleanOrNull
                it.isString -> it.contentOrNull
                // Numbers take the narrowest type that fits. For example, 42 gives an Int,
                // 5000000000 fails intOrNull and gives a Long, and 1.5 falls through to Double.
                it.intOrNull != null -> it.intOrNull
                it.longOrNull != null -> it.longOrNull
                it.doubleOrNull != null -> it.doubleOrNull
                it.floatOrNull != null -> it.floatOrNull
                else -> null
            }
        }
    }

    fun getBoolean(key: String): Boolean? = content[key]?.jsonPrimitive?.booleanOrNull

    /**
     * Uses the raw string, so tags are not resolved before toDate parses it.
     */
    fun getDate(key: String): Date? = getStringWithoutTags(key)?.toDate()

    fun getDouble(key: String): Double? = content[key]?.jsonPrimitive?.doubleOrNull

    fun getFloat(key: String): Float? = content[key]?.jsonPrimitive?.floatOrNull

    @RequiresApi(26)
    fun getInstant(key: String): Instant? {
        val value = getStringWithoutTags(key) ?: return null
        return try {
            Instant.parse(value)
        } catch (e: Throwable) {
            // A malformed value is logged and read as absent instead of throwing to the caller.
            PLYLogger.log("Error parsing $key: $value", e)
            null
        }
    }

    fun getInt(key: String): Int? = content[key]?.jsonPrimitive?.intOrNull

    fun getJsonObject(key: String): JSONObject? {
        // The element is turned back into JSON text. A primitive such as a number or string fails
        // to build a JSONObject, and the catch turns that into null.
        return content[key]?.toString()?.let {
            try {
                JSONObject(it)
            } catch (e: Throwable) {
                null
            }
        }
    }

    fun getLong(key: String): Long? = content[key]?.jsonPrimitive?.longOrNull

    suspend fun getString(key: String): String? {
        // contentOrNull is null for a JSON null, so the tag parser never sees it.
        return content[key]?.jsonPrimitive?.contentOrNull?.let {
            PlanTagHelper.parse(it)
        }
    }

    /**
     * The callback runs in fentenoScope, not on the caller's thread. The returned Job can
     * cancel it.
     */
    fun getString(key: String, callback: (String?) -> Unit): Job {
        return fentenoScope.launch {
            callback(getString(key))
        }
    }

    fun getStringWithoutTags(key: String): String? {
        return content[key]?.jsonPrimitive?.contentOrNull
    }

    fun keys(): Set<String> = content.keys

    internal suspend fun log() {
        PLYLogger.log("Metadata", logLevel = LogLevel.DEBUG)
        for (key in content.keys) {
            // The safe cast lets nested objects and arrays be logged as they are instead of
            // throwing. Strings go through the tag-parsing getString, which is why log suspends.
            val value = when (val it = content[key] as? JsonPrimitive) {
                null -> content[key]
                else -> when {
                    it.booleanOrNull != null -> getBoolean(key)
                    it.isString -> getString(key)
                    it.intOrNull != null -> getInt(key)
                    it.longOrNull != null -> getLong(key)
                    it.doubleOrNull != null -> getDouble(key)
                    it.floatOrNull != null -> getFloat(key)
                    else -> null
                }
            }
            PLYLogger.log("$key: $value", logLevel = LogLevel.DEBUG)
        }
    }

    fun type(key: String): String? {
        return when (val it = content[key]?.jsonPrimitive) {
            null -> null
            else -> when {
                // javaPrimitiveType gives lowercase names such as "boolean" and "int", while
                // strings report "String".
                it.booleanOrNull != null -> Boolean::class.javaPrimitiveType?.simpleName
                it.isString -> String::class.java.simpleName
                it.intOrNull != null -> Int::class.javaPrimitiveType?.simpleName
                it.longOrNull != null -> Long::class.javaPrimitiveType?.simpleName
                it.doubleOrNull != null -> Double::class.javaPrimitiveType?.simpleName
                it.floatOrNull != null -> Float::class.javaPrimitiveType?.simpleName
                else -> null
            }
        }
    }
}
