package com.cyvazo.sdk.wireframe.extension

import com.cyvazo.sdk.wireframe.stats.WireframeStats

/**
 * Every field starts at zero.
 */
fun WireframeStats.Companion.createEmpty() =
    WireframeStats(
        fps = 0f,
        waitingTasksCount = 0,
        avgTime = 0f,
        droppedFrames = 0,
        missedTimeSum = 0f,
        missedFramesCount = 0,
        activityTransitionTime = 0f,
        memoryRecords = 0,
        lastRecordedMemoryUsage = 0,
    )
