package com.cyvazo.sdk.common.job

import android.app.job.JobInfo
import android.content.Context

/**
 * A kind of job for JobManager: how to build its JobInfo, and how many jobs may be pending when
 * one more is scheduled (null: no limit).
 */
internal interface JobType {
    val jobNumberLimit: Long?

    fun createJobInfo(context: Context): JobInfo

    fun canSchedule(pendingJobCount: Int): Boolean = jobNumberLimit?.let { pendingJobCount < it } ?: true
}
