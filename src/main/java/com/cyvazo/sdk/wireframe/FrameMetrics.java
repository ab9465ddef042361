/*
 * Process-wide static holder for a view width and height, an fps value, jank and dropped counts,
 * start, end and last timestamps, and a frame count, each exposed through a plain getter and
 * setter. Nothing here derives or checks any value. Every field starts at zero until a caller sets
 * it, and all callers share the single copy.
 */
package com.cyvazo.sdk.wireframe;

public final class FrameMetrics {

    public static int viewWidth;

    public static int viewHeight;

    /**
     * Only stored as given; nothing here recomputes it when frameCount or the timestamps change,
     * so writers must keep them consistent.
     */
    public static float fpsValue;

    public static int jankCount;

    public static int droppedCount;

    public static long startTime;

    public static long endTime;

    public static long lastTime;

    /**
     * Independent of ScreenshotStatsCollector.frameCount; updating one counter never touches the
     * other.
     */
    public static int frameCount;

    public static final int getViewWidth() {
        return viewWidth;
    }

    public static final int getViewHeight() {
        return viewHeight;
    }

    public static final float getFpsValue() {
        return fpsValue;
    }

    public static final int getJankCount() {
        return jankCount;
    }

    public static final int getDroppedCount() {
        return droppedCount;
    }

    public static final long getStartTime() {
        return startTime;
    }

    public static final long getEndTime() {
        return endTime;
    }

    public static final long getLastTime() {
        return lastTime;
    }

    public static final int getFrameCount() {
        return frameCount;
    }

    public static final void setViewWidth(int width) {
        viewWidth = width;
    }

    public static final void setViewHeight(int height) {
        viewHeight = height;
    }

    public static final void setFpsValue(float fps) {
        fpsValue = fps;
    }

    public static final void setJankCount(int count) {
        jankCount = count;
    }

    public static final void setDroppedCount(int count) {
        droppedCount = count;
    }

    public static final void setStartTime(long time) {
        startTime = time;
    }

    public static final void setEndTime(long time) {
        endTime = time;
    }

    public static final void setLastTime(long lastTimeArg) {
        lastTime = lastTimeArg;
    }

    public static final void setFrameCount(int count) {
        frameCount = count;
    }
}
