/*
 * Builds a placeholder screenshot: a bitmap sized to the given rect, filled with one fixed color
 * and stamped with the given time.
 */
package com.cyvazo.sdk.screenshot.extension

import android.graphics.Bitmap
import android.graphics.Rect
import com.cyvazo.sdk.screenshot.model.Screenshot

internal fun Screenshot.Companion.createEmpty(
    rect: Rect,
    time: Long,
) = Screenshot(
    time,
    Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888).apply {
        eraseColor(0xff7c8697.toInt())
    }
)
