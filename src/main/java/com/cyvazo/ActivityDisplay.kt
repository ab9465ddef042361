/*
 * Activity helpers that find the current display, turn its rotation into degrees and defer work to
 * the decor view's message queue.
 */
package com.cyvazo

import android.app.Activity
import android.os.Build
import android.view.Display

internal fun Activity.getRotation(): Orientation? {
    // Rotation constants 0 to 3 become 0, 90, 180 and 270 degrees.
    return displayCompat?.rotation?.let { rotation ->
        Orientation.fromDegrees(rotation * 90)
    }
}

internal fun Activity.runWhenActivityIsMeasuredAndAttachedToWindow(toRun: Activity.() -> Unit) {
    window.decorView.post { toRun(this) }
}

internal val Activity.displayCompat: Display?
    get() {
        return when {
            Build.VERSION.SDK_INT >= 30 -> display
            else -> null
        } ?: windowManager.defaultDisplay
    }
