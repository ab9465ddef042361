/*
 * Turns strings into a class via Class.forName or into org.json objects.
 */
package com.cyvazo.sdk.common.utils.extensions

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.reflect.KClass

internal fun String.toKClass(): KClass<*>? {
    return try {
        Class.forName(this).kotlin
    } catch (e: Exception) {
        null
    }
}

internal fun String.toJSONObject(): JSONObject {
    // Malformed text throws JSONException here too.
    return JSONObject(this)
}

@Throws(JSONException::class)
internal fun String.toJSONArray(): JSONArray {
    return JSONArray(this)
}
