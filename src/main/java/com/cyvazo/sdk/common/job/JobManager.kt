/*
 * Wraps the system JobScheduler behind IJobManager, with one shared instance handed out by attach.
 * The scheduler is looked up on first use. scheduleJob builds a JobInfo from the JobType, asks the
 * type whether another job fits beside the pending ones, and logs instead of throwing when the job
 * is refused, fails or raises an exception.
 */
package com.cyvazo.sdk.common.job

import android.app.job.JobScheduler
import android.content.Context
import com.cyvazo.sdk.common.logger.Logger

internal class JobManager(private val context: Context) : IJobManager {

    companion object {
        private var instance: IJobManager? = null

        fun attach(context: Context): IJobManager {
            Logger.privateV(16777216L, "JobManager", AttachMessageProvider.instance)
            // The first caller's context is kept, and later calls get that same instance whatever
            // context they pass.
            return instance ?: JobManager(context).also { instance = it }
        }
    }

    private val jobSchedulerLazy = lazy {
        context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    }

    private val jobScheduler: JobScheduler by jobSchedulerLazy

    override fun cancel(id: Int) {
        // Any exception here is swallowed, so cancel never throws to callers.
        try {
            jobScheduler.cancel(id)
        } catch (e: Exception) {
        }
    }

    override fun cancelAll() {
        jobScheduler.cancelAll()
    }

    override fun isJobScheduled(id: Int): Boolean {
        return jobScheduler.getPendingJob(id) != null
    }

    override fun scheduleJob(jobType: JobType) {
        jobType
            .createJobInfo(context)
            .let {
                try {
                    // The count covers every job this app has pending, not only jobs of this type.
                    if (jobType.canSchedule(jobScheduler.allPendingJobs.size)) {
                        if (jobScheduler.schedule(it) == JobScheduler.RESULT_FAILURE) {
                            Logger.privateD(16777216L, "JobManager", ScheduleFailureMessageProvider.instance)
                        }
                    } else {
                        Logger.privateD(16777216L, "JobManager", ScheduleLimitMessageProvider.instance)
                    }
                } catch (e: Exception) {
                    Logger.privateD(16777216L, "JobManager", ScheduleExceptionMessageProvider.instance)
                }
            }
    }
}
