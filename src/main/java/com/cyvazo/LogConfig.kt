/*
 * Supplies the VideoRecordingOptions used before initialization, which stores nothing: each setter
 * drops its value, so the properties keep reading null, no flag reads set, and the class sets stay
 * empty.
 */
package com.cyvazo

import android.app.Activity
import androidx.fragment.app.Fragment
import com.cyvazo.android.core.video.annotation.RenderingMode

/**
 * The preferences before the SDK is initialized: nothing is kept.
 */
internal object LogConfig {
    class Stub : VideoRecordingOptions {
        override fun hasFlag(flags: Long) = false
        override fun setFlag(mask: Long, value: Boolean) {}
        override val fragmentClasses: Set<Class<out Fragment>> = emptySet()
        override val activityClasses: Set<Class<out Activity>> = emptySet()
        /**
         * An empty setter keeps the backing field null, so a write is lost without any error.
         */
        override var renderingMode: RenderingMode? = null
            set(value) {}
        override var projectKey: String? = null
            set(value) {}
        override var frameRate: Int? = null
            set(value) {}
    }
}
