package com.cyvazo.sdk.capturer

import android.app.Activity
import android.app.Application
import com.cyvazo.sdk.common.utils.adapters.ActivityLifecycleCallbacksAdapter
import com.cyvazo.sdk.screenshot.model.Screenshot
import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * Captures the frames of the resumed activity for the recording. It keeps the last screenshots
 * (frameHolder), the frame rate limit, the mode and the masks provider; attach makes it follow the
 * application's activities. The capture itself (screenshots and wireframes) belongs to the capture
 * part of the SDK.
 */
internal object FrameCapturer {

    enum class Mode {
        NONE,
        WIREFRAME,
        WIREFRAME_SCREENSHOT
    }

    class FrameHolder {
        var screenshotsCountLimit: Int = 1

        private val screenshots = LinkedList<Screenshot>()

        val lastScreenshot: Screenshot?
            get() = synchronized(screenshots) { screenshots.peekLast() }

        fun add(screenshot: Screenshot) = synchronized(screenshots) {
            screenshots.addLast(screenshot)
            while (screenshots.size > screenshotsCountLimit) screenshots.removeFirst()
        }
    }

    val frameHolder = FrameHolder()

    var screenMasksProvider: ScreenMasksProvider? = null

    var mode: Mode = Mode.NONE

    @Volatile
    var maxFrameRate: Int = 2
        private set

    private var resumedActivity: WeakReference<Activity>? = null

    val activity: Activity?
        get() = resumedActivity?.get()

    fun setMaxFrameRate(value: Int) {
        maxFrameRate = value
    }

    fun attach(application: Application) {
        application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter {
            override fun onActivityResumed(activity: Activity) {
                resumedActivity = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                if (resumedActivity?.get() === activity) resumedActivity = null
            }
        })
    }
}
