/*
 * Function object holding the message JobManager.scheduleJob logs when scheduling throws an
 * exception.
 */
package com.cyvazo.sdk.common.job

internal class ScheduleExceptionMessageProvider : () -> String {

    override fun invoke(): String =
        "scheduleJob(): job was not scheduled, limit was reached"

    companion object {
        val instance = ScheduleExceptionMessageProvider()
    }
}
