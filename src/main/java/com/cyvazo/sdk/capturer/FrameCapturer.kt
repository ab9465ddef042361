package com.cyvazo.sdk.capturer

import android.app.Activity
import android.app.Application
import android.graphics.Rect
import com.cyvazo.sdk.common.utils.adapters.ActivityLifecycleCallbacksAdapter
import com.cyvazo.sdk.common.utils.extensions.contentView
import com.cyvazo.sdk.screenshot.ScreenshotConstructor
import com.cyvazo.sdk.screenshot.extension.isInvisibleForScreenshot
import com.cyvazo.sdk.screenshot.model.Screenshot
import com.cyvazo.sdk.screenshot.stats.ScreenshotStats
import com.cyvazo.sdk.wireframe.WireframeExtractor
import com.cyvazo.sdk.wireframe.extension.create
import com.cyvazo.sdk.wireframe.model.Wireframe
import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * Captures the frames of the resumed activity for the recording. It keeps the last screenshots
 * (frameHolder), the frame rate limit, the mode and the masks provider; attach makes it follow the
 * application's activities. Each capture describes the resumed activity's window as a wireframe
 * frame (kept until the record takes them) and, in WIREFRAME_SCREENSHOT mode, makes a screenshot of
 * it with the sensitive views and the screen masks painted over (kept in frameHolder).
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

    private val wireframeFrames = ArrayList<Wireframe.Frame>()

    private val screenshotConstructor by lazy {
        ScreenshotConstructor(object : ScreenshotConstructor.Listener {
            override fun onNewScreenshot(screenshot: Screenshot, stats: ScreenshotStats, context: Any?) {
                frameHolder.add(screenshot)
            }
        })
    }

    val activity: Activity?
        get() = resumedActivity?.get()

    fun setMaxFrameRate(value: Int) {
        maxFrameRate = value
    }

    /**
     * Captures the resumed activity in [mode]; runs on the main thread.
     */
    fun capture(mode: Mode) {
        this.mode = mode
        if (mode == Mode.NONE) return
        val activity = activity ?: return
        val frame = WireframeExtractor.extract(activity, System.currentTimeMillis()) ?: return
        synchronized(wireframeFrames) { wireframeFrames += frame }

        if (mode == Mode.WIREFRAME_SCREENSHOT) {
            val masks = screenMasksProvider?.onScreenMasksRequested().orEmpty().toMutableList()
            activity.contentView?.takeIf { it.isInvisibleForScreenshot }?.let { content ->
                val location = IntArray(2).also { content.getLocationOnScreen(it) }
                masks += Rect(location[0], location[1], location[0] + content.width, location[1] + content.height)
            }
            screenshotConstructor.capture(activity.window.decorView, frame, masks, null)
        }
    }

    /**
     * The wireframe of the frames captured from [startTime] to [endTime], times counted from
     * [startTime]; null when none was captured. The frames are given up.
     */
    fun takeWireframe(startTime: Long, endTime: Long): Wireframe? = synchronized(wireframeFrames) {
        if (wireframeFrames.isEmpty()) return null
        Wireframe.create(ArrayList(wireframeFrames), startTime, endTime).also { wireframeFrames.clear() }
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
