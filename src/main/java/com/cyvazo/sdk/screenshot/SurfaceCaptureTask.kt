/*
 * Copies one surface view's content into its holder's bitmap through the constructor's capturer.
 * It then adds the elapsed nanoseconds to the collector's copy time and counts down the shared
 * barrier.
 */
package com.cyvazo.sdk.screenshot

import android.view.SurfaceView
import com.cyvazo.sdk.common.utils.Barrier

internal class SurfaceCaptureTask(
    private val barrier: Barrier,
    private val screenshotConstructor: ScreenshotConstructor,
    private val surfaceView: SurfaceView,
    private val surface: ScreenshotConstructor.ViewHolder.Surface
) : Function0<Unit> {
    override fun invoke() {
        // skippedCount grows once per surface capture, before the copy is attempted.
        ScreenshotStatsCollector.skippedCount += 1

        val startTime = System.nanoTime()
        try {
            screenshotConstructor.bitmapCapturer.onSurfaceCaptured(
                surfaceView,
                surface.bitmap
            )
        } finally {
            // Copy time is recorded even when the capture throws.
            val endTime = System.nanoTime()

            ScreenshotStatsCollector.copyTime += endTime - startTime
        }
        barrier.decrease()
    }
}
