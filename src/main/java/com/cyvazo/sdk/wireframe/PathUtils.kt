/*
 * Builds a text description of a Path from its bounds, computed into one reused RectF.
 */
package com.cyvazo.sdk.wireframe

import android.graphics.Path
import android.graphics.RectF

internal object PathUtils {

    private val scratchBounds = RectF()

    fun Path.describePath(): String {
        val bounds = scratchBounds
        computeBounds(bounds, false)
        return "Path(bounds: $bounds)"
    }
}
