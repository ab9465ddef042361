package com.cyvazo.sdk.common.utils.extensions

import org.json.JSONArray

/**
 * A JSON array that [put] fills with the list's items.
 */
internal fun <T> List<T>.toJSONArray(put: (JSONArray, T) -> Unit): JSONArray =
    JSONArray().also { array -> forEach { put(array, it) } }
