/*
 * Supplies the SdkConfig read before initialization: no project key, a NOT_STARTED status, frame
 * rate 0, native rendering, no activity or fragment classes.
 */
package com.cyvazo

import android.app.Activity
import androidx.fragment.app.Fragment
import com.cyvazo.android.core.api.enumeration.Status
import com.cyvazo.android.core.video.annotation.RenderingMode

/**
 * The state before the SDK is initialized: not started.
 */
internal object EventBuffer {
    class Stub : SdkConfig {
        override val projectKey: String? = null
        override val status: Status = Status.NotRecording(Status.NotRecording.Cause.NOT_STARTED)
        override val frameRate: Int = 0
        override val renderingMode: RenderingMode = RenderingMode.NATIVE
        override val activityClasses: Set<Class<out Activity>> = emptySet()
        override val fragmentClasses: Set<Class<out Fragment>> = emptySet()
        /**
         * Every flag reads as off, whatever bits are asked for.
         */
        override fun hasFlag(flag: Long) = false
    }
}
