/*
 * Wraps tasks given to executors so that any Throwable they throw is caught and logged as an error
 * under aspect 1 shl 25 instead of escaping.
 */
package com.cyvazo.sdk.common.utils.extensions

import com.cyvazo.sdk.common.logger.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Submits [task]; an exception it throws is logged instead of being kept in the future.
 */
internal fun ExecutorService.safeSubmit(task: () -> Unit): Future<*> = submit {
    try {
        task()
    } catch (e: Throwable) {
        Logger.e(1L shl 25, "Executor") { "safeSubmit(): task failed: $e" }
    }
}

/**
 * A periodic task that throws is not run again, so the catch keeps the schedule repeating. Both
 * delays are in milliseconds.
 */
internal fun ScheduledExecutorService.safeScheduleWithFixedDelay(
    initialDelay: Long,
    delay: Long,
    task: () -> Unit
): Future<*> = scheduleWithFixedDelay({
    try {
        task()
    } catch (e: Throwable) {
        Logger.e(1L shl 25, "Executor") { "safeScheduleWithFixedDelay(): task failed: $e" }
    }
}, initialDelay, delay, TimeUnit.MILLISECONDS)
