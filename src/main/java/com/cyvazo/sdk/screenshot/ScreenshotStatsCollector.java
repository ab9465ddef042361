/*
 * Holds screenshot pipeline timing totals and frame and skip counts in static fields, which other
 * code reads and writes through plain getters and setters. drainStats copies every field into a
 * ScreenshotStats, dividing the times by one million, and then zeroes them all. Each drain
 * therefore reports only what was recorded since the previous drain. The state is process-wide,
 * and every caller shares it.
 */
package com.cyvazo.sdk.screenshot;

import com.cyvazo.sdk.screenshot.stats.ScreenshotStats;

public final class ScreenshotStatsCollector {

    public static long captureTime;

    public static long saveTime;

    public static long totalTime;

    public static long copyTime;

    public static int skippedCount;

    public static long encodeTime;

    public static long drawTime;

    public static int frameCount;

    public static final long getCaptureTime() {
        return captureTime;
    }

    public static final long getSaveTime() {
        return saveTime;
    }

    public static final long getTotalTime() {
        return totalTime;
    }

    public static final long getCopyTime() {
        return copyTime;
    }

    public static final int getSkippedCount() {
        return skippedCount;
    }

    public static final long getEncodeTime() {
        return encodeTime;
    }

    public static final long getDrawTime() {
        return drawTime;
    }

    public static final int getFrameCount() {
        return frameCount;
    }

    /**
     * The snapshot is built before any field is reset; doing it in the other order would report
     * all zeros.
     */
    public static ScreenshotStats drainStats() {
        // Each time is divided by 1,000,000 as a float, so a stored 2,500,000 becomes 2.5, while
        // the two counts pass through unchanged; the argument order follows the ScreenshotStats
        // constructor, not the field declaration order.
        ScreenshotStats stats = new ScreenshotStats(
                encodeTime / (float) 1000000,
                captureTime / (float) 1000000,
                drawTime / (float) 1000000,
                copyTime / (float) 1000000,
                saveTime / (float) 1000000,
                frameCount,
                skippedCount,
                totalTime / (float) 1000000

                );

        // Zeroing every field, including the counts, starts the next reporting window from empty.
        encodeTime = 0L;
        captureTime = 0L;
        drawTime = 0L;
        copyTime = 0L;
        saveTime = 0;
        frameCount = 0;
        skippedCount = 0;
        totalTime = 0L;
        return stats;
    }

    public static final void setSkippedCount(int value) {
        skippedCount = value;
    }

    public static final void setFrameCount(int value) {
        frameCount = value;
    }

    public static final void setTotalTime(long value) {
        totalTime = value;
    }

    public static final void setCopyTime(long value) {
        copyTime = value;
    }

    public static final void setEncodeTime(long value) {
        encodeTime = value;
    }

    public static final void setDrawTime(long value) {
        drawTime = value;
    }

    public static final void setCaptureTime(long value) {
        captureTime = value;
    }

    public static final void setSaveTime(long value) {
        saveTime = value;
    }


}
