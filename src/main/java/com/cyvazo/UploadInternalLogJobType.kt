/*
 * Describes the job that uploads internal logs for a ProjectConfig, building its JobInfo from
 * UploadInternalLogJob.
 */
package com.cyvazo

import android.app.job.JobInfo
import android.content.Context
import com.cyvazo.android.job.worker.internallog.UploadInternalLogJob
import com.cyvazo.sdk.common.job.JobType

internal data class UploadInternalLogJobType(
    private val data: ProjectConfig
) : JobType {

    override val jobNumberLimit: Long? = null

    override fun createJobInfo(context: Context): JobInfo =
        UploadInternalLogJob.buildJobInfo(context, data).build()

    /**
     * Replaces the data-class default with a fixed label around the config.
     */
    override fun toString(): String = "UploadInternalLog(data=$data)"
}
