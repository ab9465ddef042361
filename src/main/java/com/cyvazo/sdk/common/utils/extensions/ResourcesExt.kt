/*
 * Wraps Resources.getValue by name, returning a fresh TypedValue; resolveRefs defaults to false.
 */
package com.cyvazo.sdk.common.utils.extensions

import android.content.res.Resources
import android.util.TypedValue

internal fun Resources.getValue(
    name: String,
    resolveRefs: Boolean = false
): TypedValue
{
    val outValue = TypedValue()
    getValue(name, outValue, resolveRefs)
    return outValue
}
