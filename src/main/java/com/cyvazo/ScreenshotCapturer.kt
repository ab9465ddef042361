package com.cyvazo

import android.annotation.SuppressLint
import com.cyvazo.sdk.capturer.FrameCapturer
import com.cyvazo.sdk.common.utils.runOnUiThreadSync
import com.cyvazo.sdk.screenshot.model.Screenshot
import java.util.concurrent.atomic.AtomicBoolean

internal class ScreenshotCapturer {

    private val capturing = AtomicBoolean(false)

    val isCapturing: Boolean
        get() = capturing.get()

    @SuppressLint("NewApi")
    fun captureScreenshot(
        renderingMode: CaptureMode
    ): Screenshot? = runCapture {
        var lastScreenshot: Screenshot? = null

        // Only these rendering modes reuse the last captured frame
        runOnUiThreadSync {
            lastScreenshot = when {
                renderingMode is CaptureMode.NoRendering -> FrameCapturer.frameHolder.lastScreenshot
                renderingMode is CaptureMode.NoRendering && renderingMode.nativeIncluded ->
                    FrameCapturer.frameHolder.lastScreenshot
                else -> null
            }
        }

        val screenshot = lastScreenshot

        val bitmap = screenshot?.bitmap

        // A missing or recycled bitmap gives null instead of a screenshot whose pixels can no
        // longer be drawn.
        if (bitmap == null || bitmap.isRecycled) null else screenshot
    }

    /**
     * Sets the capturing flag only while captureMethod runs, and finally clears it even when
     * captureMethod throws.
     */
    private fun runCapture(captureMethod: () -> Screenshot?): Screenshot? {
        capturing.set(true)

        try {
            return captureMethod()
        } catch (e: Exception) {
            throw e
        } finally {
            capturing.set(false)
        }
    }
}
