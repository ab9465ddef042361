/*
 * Converts a RectF to a Rect by adding 0.5 to each edge and truncating, so 2.5 becomes 3.
 */
package com.cyvazo.sdk.common.utils.extensions

import android.graphics.Rect
import android.graphics.RectF

internal fun RectF.toRect(): Rect {
    val left = (left + 0.5F).toInt()
    val top = (top + 0.5F).toInt()
    val right = (right + 0.5F).toInt()
    val bottom = (bottom + 0.5F).toInt()
    return Rect(left, top, right, bottom)
}
