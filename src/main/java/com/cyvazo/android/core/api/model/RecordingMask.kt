/*
 * Describes a recording mask as a list of rectangles, each one covering or erasing.
 */
package com.cyvazo.android.core.api.model

import android.graphics.Rect

data class RecordingMask(val elements: List<Element>) {
    data class Element @JvmOverloads constructor(val rect: Rect, val type: Type = Type.COVERING) {
        enum class Type {
            COVERING,
            ERASING
        }
    }
}
