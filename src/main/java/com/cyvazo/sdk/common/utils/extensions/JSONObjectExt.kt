/*
 * Reads JSONObject values, giving null where the name is missing or JSON null.
 */
package com.cyvazo.sdk.common.utils.extensions

import org.json.JSONObject

internal fun JSONObject.optStringNull(name: String): String? = if (isNull(name)) null else optString(name)

internal fun JSONObject.optBooleanNull(name: String): Boolean? = if (isNull(name)) null else optBoolean(name)

/**
 * Throws like getDouble when the value is missing or not a number.
 */
internal fun JSONObject.getFloat(name: String): Float = getDouble(name).toFloat()
