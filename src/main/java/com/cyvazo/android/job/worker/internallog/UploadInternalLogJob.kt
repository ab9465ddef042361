/*
 * Schedules and runs a daily JobScheduler job that uploads the stored internal log. buildJobInfo
 * stores a ProjectConfig in the job extras under "DATA". When the job runs, startUpload reads that
 * config back, fetches the log from frameCollector and sends it through apiService via upload.
 * upload deletes the log after success or a permanent failure. Its callback then reports to the
 * scheduler, asking for a retry only after a recoverable failure.
 */
package com.cyvazo.android.job.worker.internallog

import android.annotation.SuppressLint
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.cyvazo.TaskResult
import com.cyvazo.ProjectConfig
import com.cyvazo.ServiceLocator
import com.cyvazo.describeFailure
import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.common.utils.extensions.toJSONObject
import java.util.concurrent.TimeUnit

@SuppressLint("NewApi")
class UploadInternalLogJob : JobService() {

    companion object {

        /**
         * One day in milliseconds (86,400,000), passed to setPeriodic below.
         */
        private val periodMillis = TimeUnit.DAYS.toMillis(1) // daily

        /**
         * The config is stored as a JSON string because a PersistableBundle holds only simple
         * values such as strings.
         */
        fun buildJobInfo(
            context: Context,
            jobData: ProjectConfig
        ) = JobInfo.Builder(
            2147483646,
            ComponentName(context, UploadInternalLogJob::class.java)
        ).apply {
            // Any connected network satisfies the job, and charging is not required.
            setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            setRequiresCharging(false)
            setPeriodic(periodMillis)
            setExtras(PersistableBundle().apply {
                putString("DATA", jobData.toJson().toString())
            })
        }

    }

    /**
     * Both dependencies are resolved from ServiceLocator on first use, not when the service is
     * constructed.
     */
    private val uploaderProvider = lazy { ServiceLocator.apiService }
    private val logStorageProvider = lazy { ServiceLocator.frameCollector }

    private val uploader
        get() = uploaderProvider.value

    private val logStorage
        get() = logStorageProvider.value

    /**
     * Returning true tells the scheduler that the work continues asynchronously, so the job stays
     * active until jobFinished is called.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        Logger.d(8388608L, "UploadInternalLogJob") { "onStartJob() called with: params = $params" }

        startUpload(params)

        return true
    }

    /**
     * Returning true asks the scheduler to reschedule the job if it is stopped before it finishes.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        Logger.d(8388608L, "UploadInternalLogJob") { "onStopJob() called with: params = $params" }
        return true
    }

    /**
     * Each path leads to a single jobFinished call, made either by the upload callback or directly
     * here. The local flag records that the call was made or handed off.
     */
    private fun startUpload(params: JobParameters?) {
        var jobFinished = false

        if (params != null) {
            val dataExtras = params.extras
            if (dataExtras != null) {
                val dataJson = dataExtras.getString("DATA")
                if (dataJson != null) {
                    val jobData = ProjectConfig.fromJson(dataJson.toJSONObject())

                    // A null log means there is nothing to upload, so the job ends without a
                    // reschedule.
                    val logsJson = logStorage.internalLog
                    if (logsJson != null) {
                        Logger.d(8388608L, "UploadInternalLogJob") { "startUpload(): called with: logsJson = $logsJson" }

                        // A retry is requested only for a failure that is not permanent. Success
                        // or a permanent failure finishes the job without a retry.
                        upload(
                            jobData.url,
                            logsJson,
                            jobData.projectKey
                        ) { result ->
                            jobFinished(
                                params,
                                when (result) {
                                    is TaskResult.Failure -> !result.isPermanent()
                                    else -> false
                                }
                            )
                        }

                        // The upload callback now owns the jobFinished call, so the checks that
                        // follow must not call it again.
                        jobFinished = true
                    }

                    // No internal log to upload
                    if (!jobFinished) {
                        jobFinished(params, false)
                    }

                    // This is set on both paths, so the final check does not call jobFinished a
                    // second time.
                    jobFinished = true
                }
            }
        }

        // This is reached only when params, its extras or the DATA string is null.
        if (!jobFinished) {
            jobFinished(params, false)
        }
    }

    /**
     * The stored log is deleted before success is reported, and also after a permanent failure, so
     * an unrecoverable log is not retried every day. A recoverable failure keeps the log for the
     * next run.
     */
    private fun upload(url: String, logsJson: String, projectKey: String, callback: (TaskResult<Unit>) -> Unit) {
        uploader.uploadInternalLogs(url, logsJson, projectKey) { result ->
            when (result) {
                is TaskResult.Success -> {
                    Logger.d(8388608L, "UploadInternalLogJob") { "upload(): successful" }
                    logStorage.deleteLogs()

                    callback.invoke(result)
                }
                is TaskResult.Failure -> {
                    Logger.d(8388608L, "UploadInternalLogJob") { "upload(): failed: response = ${result.describeFailure()}" }

                    if (result.isPermanent()) {
                        Logger.d(8388608L, "UploadInternalLogJob") { "upload(): failed and cannot be recovered -> deleting internal logs" }

                        logStorage.deleteLogs()

                    }

                    callback.invoke(result)
                }
            }
        }
    }

}
