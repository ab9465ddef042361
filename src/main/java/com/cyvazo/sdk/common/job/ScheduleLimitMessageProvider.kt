/*
 * Function object holding the message JobManager.scheduleJob logs when the JobType's canSchedule
 * check refuses the job.
 */
package com.cyvazo.sdk.common.job

internal class ScheduleLimitMessageProvider : () -> String {

    override fun invoke(): String =
        "scheduleJob(): job was not scheduled, limit was reached"

    companion object {
        val instance = ScheduleLimitMessageProvider()
    }
}
