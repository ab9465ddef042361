/*
 * Offers a read-only view of the current SDK configuration, where each getter asks the config
 * again on every access so values reflect the latest state. Event tracking reuses the bit layout
 * of Preferences, reading bits 1 and 2 for navigation and bits 4, 8 and 16 for interaction. Unlike
 * in Preferences, frame rate and rendering mode are non-null here.
 */
package com.cyvazo.android.core.api

import android.app.Activity
import androidx.fragment.app.Fragment
import com.cyvazo.SdkConfig
import com.cyvazo.android.core.api.enumeration.Status
import com.cyvazo.android.core.video.annotation.RenderingMode

@Suppress("unused")
class State internal constructor(private val api: SdkConfig) {
    // Event tracking flag bits: 1 activity, 2 fragment, 4 selector, 8 rage click, 16 touch.
    inner class EventTracking {
        inner class Navigation {

            /**
             * Taken from the config once, when Navigation is created.
             */
            val disabledActivityClasses = api.activityClasses
            val disabledFragmentClasses = api.fragmentClasses

            val isActivityEnabled: Boolean
                get() = api.hasFlag(1L)
            val isFragmentEnabled: Boolean
                get() = api.hasFlag(2L)
        }

        inner class Interaction {

            val isRageClickEnabled: Boolean
                get() = api.hasFlag(8L)

            val isSelectorEnabled: Boolean
                get() = api.hasFlag(4L)

            val isTouchEnabled: Boolean
                get() = api.hasFlag(16L)
        }

        val navigation = Navigation()
        val interaction = Interaction()
    }

    val frameRate: Int
        get() = api.frameRate

    val projectKey: String?
        get() = api.projectKey

    val eventTracking = EventTracking()

    val renderingMode: RenderingMode
        get() = api.renderingMode

    val status: Status
        get() = api.status
}
