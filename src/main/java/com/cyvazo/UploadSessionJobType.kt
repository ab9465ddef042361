/*
 * Describes a scheduled job that uploads a whole session. It builds the JobInfo through
 * UploadSessionJob, using a job id looked up or created from the session id with a fixed suffix.
 */
package com.cyvazo

import android.app.job.JobInfo
import android.content.Context
import com.cyvazo.android.job.worker.session.UploadSessionJob
import com.cyvazo.sdk.common.job.JobType

class UploadSessionJobType(
        private val data: SessionJobData
) : JobType {

    override val jobNumberLimit: Long = 80

    /**
     * Session "abc" uses the key "abc-1"; the suffix is constant, so a given session always maps
     * to the same stored job id.
     */
    override fun createJobInfo(context: Context): JobInfo =
            UploadSessionJob.buildJobInfo(
                    context,
                    ServiceLocator.jobIdStorage.getOrCreateId(data.sessionId + "-1").jobId,
                    data
            ).build()

    /**
     * Two job types are equal exactly when their session job data are equal, and hashCode follows
     * the same data.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UploadSessionJobType) return false

        if (data != other.data) return false

        return true
    }

    override fun hashCode(): Int {
        return data.hashCode()
    }

    override fun toString(): String {
        return "UploadSession(data=$data)"
    }

}
