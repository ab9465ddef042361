/*
 * Function object holding the message JobManager.scheduleJob logs when JobScheduler returns
 * RESULT_FAILURE.
 */
package com.cyvazo.sdk.common.job

internal class ScheduleFailureMessageProvider : () -> String {

    override fun invoke(): String =
        "scheduleJob(): job was not scheduled, failure"

    companion object {
        val instance = ScheduleFailureMessageProvider()
    }
}
