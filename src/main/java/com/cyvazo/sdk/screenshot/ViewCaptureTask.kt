/*
 * Renders one root view into the root holder's bitmap through the constructor's capturer, passing
 * along the window and view descriptions. It then adds the elapsed nanoseconds to the collector's
 * draw time and counts down the shared barrier.
 */
package com.cyvazo.sdk.screenshot

import android.view.View
import com.cyvazo.sdk.common.utils.Barrier

internal class ViewCaptureTask(
    private val barrier: Barrier,
    private val screenshotConstructor: ScreenshotConstructor,
    private val view: View,
    private val root: ScreenshotConstructor.ViewHolder.Root
) : Function0<Unit> {
    override fun invoke() {
        // frameCount grows once per root capture, before drawing is attempted.
        ScreenshotStatsCollector.frameCount += 1

        val startTime = System.nanoTime()
        try {
            screenshotConstructor.bitmapCapturer.onViewCaptured(
                view,
                root.windowDescription,
                root.viewDescription,
                root.bitmap
            )
        } finally {
            // Draw time is recorded even when the capture throws.
            val endTime = System.nanoTime()

            ScreenshotStatsCollector.drawTime += endTime - startTime
        }
        barrier.decrease()
    }
}
