/*
 * Contract JobManager implements for checking, scheduling and cancelling jobs.
 */
package com.cyvazo.sdk.common.job

internal interface IJobManager {
    fun isJobScheduled(id: Int): Boolean
    fun scheduleJob(jobType: JobType)
    fun cancel(id: Int)
    fun cancelAll()
}
