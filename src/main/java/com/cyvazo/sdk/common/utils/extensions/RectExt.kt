/*
 * Converts an integer Rect to a RectF with the same edges.
 */
package com.cyvazo.sdk.common.utils.extensions

import android.graphics.Rect
import android.graphics.RectF

internal fun Rect.toRectF(): RectF = RectF(
    left.toFloat(),
    top.toFloat(),
    right.toFloat(),
    bottom.toFloat()
)
