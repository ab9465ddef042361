/*
 * Describes a scheduled job that uploads one record of a session. It builds the JobInfo through
 * UploadRecordJob, using a job id looked up or created from the session id and record index.
 */
package com.cyvazo

import android.app.job.JobInfo
import android.content.Context
import com.cyvazo.android.job.worker.record.UploadRecordJob
import com.cyvazo.sdk.common.job.JobType

class UploadRecordJobType(
        private val data: RecordJobData
) : JobType {

    override val jobNumberLimit: Long = 80

    /**
     * The key is plain concatenation, so session "abc" with record index 3 uses key "abc3".
     */
    override fun createJobInfo(context: Context): JobInfo =
            UploadRecordJob.createJobBuilder(
                    context,
                    ServiceLocator.jobIdStorage.getOrCreateId(data.sessionId + data.recordIndex).jobId,
                    data
            ).build()

    /**
     * Two job types are equal exactly when their record job data are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UploadRecordJobType) return false

        if (data != other.data) return false

        return true
    }

    override fun hashCode(): Int {
        return data.hashCode()
    }

    override fun toString(): String {
        return "UploadRecord(data=$data)"
    }

}
