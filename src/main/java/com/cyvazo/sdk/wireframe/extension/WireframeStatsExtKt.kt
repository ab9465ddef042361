package com.cyvazo.sdk.wireframe.extension

import com.cyvazo.sdk.wireframe.stats.WireframeStats

/**
 * waitingTasksCount and droppedFrames start at 1, while every other field starts at zero.
 */
fun WireframeStats.Companion.createEmpty() =
    WireframeStats(
        fps = 0f,
        waitingTasksCount = 1,
        avgTime = 0f,
        droppedFrames = 1,
        missedTimeSum = 0f,
        missedFramesCount = 0,
        activityTransitionTime = 0f,
        memoryRecords = 0,
        lastRecordedMemoryUsage = 0,
    )
