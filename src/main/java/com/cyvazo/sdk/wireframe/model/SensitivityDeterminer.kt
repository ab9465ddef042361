package com.cyvazo.sdk.wireframe.model

import android.view.View

/**
 * Decides whether a view is hidden in recordings.
 */
interface SensitivityDeterminer {
    fun isViewSensitive(view: View): Boolean
}
