package com.cyvazo.sdk.capturer

import android.graphics.Rect

/**
 * The areas of the screen to mask in captured frames.
 */
interface ScreenMasksProvider {
    fun onScreenMasksRequested(): List<Rect>
}
