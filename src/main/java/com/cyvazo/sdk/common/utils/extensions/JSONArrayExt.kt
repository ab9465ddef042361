/*
 * Maps each index of a JSONArray into a list in index order; empty arrays give empty lists.
 */
package com.cyvazo.sdk.common.utils.extensions

import org.json.JSONArray

internal fun <T : Any> JSONArray.map(transformation: (JSONArray, Int) -> T): List<T?> {
    val result = ArrayList<T?>()
    repeat(length()) {
        result += transformation(this, it)
    }
    return result
}
