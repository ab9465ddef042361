/*
 * Describes a job that processes one recording's SessionInfo. Its JobInfo is built by
 * ProcessVideoDataJob with an id taken from jobIdStorage, and jobNumberLimit is 80.
 */
package com.cyvazo

import android.app.job.JobInfo
import android.content.Context
import com.cyvazo.android.job.worker.record.ProcessVideoDataJob
import com.cyvazo.sdk.common.job.JobType

internal data class ProcessVideoData(
    val data: SessionInfo
) : JobType {

    override val jobNumberLimit: Long = 80

    override fun createJobInfo(context: Context): JobInfo {
        // The storage key joins sessionId and recordIndex with no separator. For example, session
        // "ab" with index 3 gives the key "ab3".
        return ProcessVideoDataJob.createJobInfo(
            context,
            ServiceLocator.jobIdStorage.getOrCreateId("${data.sessionId}${data.recordIndex}").jobId,
            data
        ).build()

    }
}
