/*
 * Lets callers translate a Canvas by integer offsets, converted to floats.
 */
package com.cyvazo.sdk.wireframe

import android.graphics.Canvas

internal object CanvasUtils {

    fun Canvas.translateCanvas(tx: Int, ty: Int) {
        translate(tx.toFloat(), ty.toFloat())
    }
}
