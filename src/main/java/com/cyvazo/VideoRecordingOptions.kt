/*
 * Declares recording settings: bit flags read and set by mask, sets of Fragment and Activity
 * classes, and nullable rendering mode, project key and frame rate.
 */
package com.cyvazo

import android.app.Activity
import androidx.fragment.app.Fragment
import com.cyvazo.android.core.video.annotation.RenderingMode

interface VideoRecordingOptions {

    fun hasFlag(flags: Long): Boolean
    fun setFlag(mask: Long, value: Boolean)

    val fragmentClasses: Set<Class<out Fragment>>
    val activityClasses: Set<Class<out Activity>>

    var renderingMode: RenderingMode?
    var projectKey: String?
    var frameRate: Int?
}
