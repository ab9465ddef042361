/*
 * Holds the capture's timing and memory figures as one immutable value, with equality and copy
 * from the data class.
 */
package com.cyvazo.sdk.wireframe.stats

/**
 * Timing figures of the wireframe capture.
 */
data class WireframeStats(
    val fps: Float,
    val waitingTasksCount: Int,
    val avgTime: Float,
    val droppedFrames: Int,
    val missedTimeSum: Float,
    val missedFramesCount: Int,
    val activityTransitionTime: Float,
    val memoryRecords: Int,
    val lastRecordedMemoryUsage: Int,
) {
    companion object
}
