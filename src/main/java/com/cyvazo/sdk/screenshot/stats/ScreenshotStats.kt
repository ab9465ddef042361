package com.cyvazo.sdk.screenshot.stats

/**
 * Timing figures of the screenshot capture in milliseconds, as ScreenshotStatsCollector drains
 * them.
 */
data class ScreenshotStats(
    val encodeTime: Float,
    val captureTime: Float,
    val drawTime: Float,
    val copyTime: Float,
    val saveTime: Float,
    val frameCount: Int,
    val skippedCount: Int,
    val totalTime: Float,
) {
    companion object
}
