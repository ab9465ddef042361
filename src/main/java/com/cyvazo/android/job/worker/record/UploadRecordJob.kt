/*
 * Runs one record upload as a JobScheduler job. createJobBuilder stores the RecordJobData as JSON
 * under the DATA extra and picks the allowed network. onStartJob reads it back and hands it to
 * startRecordUpload, which works with the SessionRecordStore and SessionProcessor that this class
 * takes from ServiceLocator. The job ends through jobFinished once the upload's callback reports a
 * result.
 */
package com.cyvazo.android.job.worker.record

import android.annotation.SuppressLint
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.cyvazo.RecordJobData
import com.cyvazo.ServiceLocator
import com.cyvazo.SessionProcessor
import com.cyvazo.SessionRecordStore
import com.cyvazo.TaskResult
import com.cyvazo.UploadEnvironment
import com.cyvazo.sdk.common.logger.Logger
import org.json.JSONObject

/**
 * Uploads one processed record; the job is rescheduled when the upload failed for a reason that
 * may pass.
 */
@SuppressLint("NewApi")
internal class UploadRecordJob : JobService(), UploadEnvironment {

    companion object {
        fun createJobBuilder(context: Context, jobId: Int, data: RecordJobData): JobInfo.Builder =
            JobInfo.Builder(jobId, ComponentName(context, UploadRecordJob::class.java))
                .setExtras(PersistableBundle().apply { putString("DATA", data.toJson().toString()) })
                .setRequiredNetworkType(if (data.mobileData) JobInfo.NETWORK_TYPE_ANY else JobInfo.NETWORK_TYPE_UNMETERED)
                .setRequiresCharging(false)
    }

    override val jobConfig: SessionRecordStore
        get() = ServiceLocator.recordingTracker

    override val uploadEnvironment: SessionProcessor
        get() = ServiceLocator.writerApiHandler

    override fun onStartJob(params: JobParameters?): Boolean {
        // Missing params, extras or DATA give null, while a DATA string that is not valid JSON
        // throws here.
        val data = params?.extras?.getString("DATA")?.let { RecordJobData.fromJson(JSONObject(it)) }
        if (data == null) {
            // There is nothing to upload, so the job is finished without asking for a reschedule.
            jobFinished(params, false)
            return false
        }
        Logger.d(16777216L, "UploadRecordJob") { "onStartJob(): sessionId = ${data.sessionId}, recordIndex = ${data.recordIndex}" }
        // The reschedule flag is true only for a Failure that is not permanent, so a success or a
        // permanent failure ends the job for good.
        startRecordUpload(data) { result ->
            jobFinished(params, result is TaskResult.Failure && !result.isPermanent())
        }
        // True tells the system the work goes on until jobFinished is called.
        return true
    }

    /**
     * True asks the system to reschedule the job when it is stopped before finishing.
     */
    override fun onStopJob(params: JobParameters?): Boolean = true
}
