/*
 * Wraps the video recording options as a set of mutable settings: plain properties forward
 * straight to the options object, while EventTracking groups on/off switches that all map to bits
 * of one flag value through hasFlag and setFlag. The nested Navigation and Interaction objects
 * reach the same options through the outer instance, so a change made through one is seen by all
 * of them.
 */
package com.cyvazo.android.core.api

import android.app.Activity
import androidx.fragment.app.Fragment
import com.cyvazo.VideoRecordingOptions
import com.cyvazo.android.core.video.annotation.RenderingMode

@Suppress("unused")
class Preferences internal constructor(private val api: VideoRecordingOptions) {

    // Event tracking flag bits: 1 activity, 2 fragment, 4 selector, 8 rage click, 16 touch.
    inner class EventTracking {

        inner class Navigation {

            /**
             * Read from the options once, when this Navigation is built, rather than on every
             * access.
             */
            val disabledActivityClasses = api.activityClasses
            val disabledFragmentClasses = api.fragmentClasses

            var isActivityEnabled: Boolean
                get() = api.hasFlag(1L)
                set(value) {
                    api.setFlag(1L, value)
                }

            var isFragmentEnabled: Boolean
                get() = api.hasFlag(2L)
                set(value) {
                    api.setFlag(2L, value)
                }

            fun disableAll() {
                // Mask 3 is bits 1 and 2, so this switches activity and fragment tracking
                // together.
                api.setFlag(
                    3L,
                    false
                )
            }

            fun enableAll() {
                api.setFlag(
                    3L,
                    true
                )
            }
        }

        inner class Interaction {

            var isRageClickEnabled: Boolean
                get() = api.hasFlag(8L)
                set(value) {
                    api.setFlag(8L, value)
                }

            var isSelectorEnabled: Boolean
                get() = api.hasFlag(4L)
                set(value) {
                    api.setFlag(4L, value)
                }

            var isTouchEnabled: Boolean
                get() = api.hasFlag(16L)
                set(value) {
                    api.setFlag(16L, value)
                }

            fun disableAll() {
                // Mask 124 is 4 + 8 + 16 + 32 + 64: the selector, rage click and touch bits plus
                // the two higher bits 32 and 64.
                api.setFlag(
                    124L,
                    false
                )
            }

            fun enableAll() {
                api.setFlag(
                    124L,
                    true
                )
            }
        }

        val navigation = Navigation()
        val interaction = Interaction()

        /**
         * Mask 127 covers all seven low bits, 1 through 64.
         */
        fun disableAll() = api.setFlag(
            127L,
            false
        )

        fun enableAll() = api.setFlag(
            127L,
            true
        )

        /**
         * Mask 125 is 127 minus 2, so the fragment bit is left out of the mask while every other
         * bit is passed with true.
         */
        fun default() = api.setFlag(
            125L,
            true
        )
    }

    var frameRate: Int?
        get() = api.frameRate
        set(value) {
            api.frameRate = value
        }

    var projectKey: String?
        get() = api.projectKey
        set(value) {
            api.projectKey = value
        }

    val eventTracking = EventTracking()

    var renderingMode: RenderingMode?
        get() = api.renderingMode
        set(value) {
            api.renderingMode = value
        }
}
