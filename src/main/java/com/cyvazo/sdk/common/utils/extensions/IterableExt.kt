/*
 * Builds a JSONArray by handing each element, in order, to a callback that appends it.
 */
package com.cyvazo.sdk.common.utils.extensions

import org.json.JSONArray

internal inline fun <T> Iterable<T>.toJSONArray(transformation: (JSONArray, T) -> Unit): JSONArray {
    val jsonArray = JSONArray()
    for (e in this)
        transformation(jsonArray, e)
    return jsonArray
}
