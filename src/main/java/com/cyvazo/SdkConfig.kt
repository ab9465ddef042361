/*
 * Describes a read-only SDK configuration that implementations expose as properties, plus a check
 * for whether a given numeric flag is set.
 */
package com.cyvazo

import android.app.Activity
import androidx.fragment.app.Fragment
import com.cyvazo.android.core.api.enumeration.Status
import com.cyvazo.android.core.video.annotation.RenderingMode

interface SdkConfig {
    val projectKey: String?
    val status: Status
    val frameRate: Int
    val renderingMode: RenderingMode
    val activityClasses: Set<Class<out Activity>>
    val fragmentClasses: Set<Class<out Fragment>>

    fun hasFlag(flag: Long): Boolean
}
