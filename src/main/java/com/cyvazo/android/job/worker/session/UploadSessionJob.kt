/*
 * Uploads every stored record of one recording session as a scheduled Android job. buildJobInfo
 * stores the SessionJobData as a JSON string in the job extras and chooses the network constraint.
 * onStartJob parses it back and starts one background thread, which keeps only records whose
 * required files exist and uploads them through runOnBackgroundThreadInParallel. It then calls
 * jobFinished, with a reschedule flag taken from the results. onStopJob interrupts that same
 * thread.
 */
package com.cyvazo.android.job.worker.session

import android.annotation.SuppressLint
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.cyvazo.TaskResult
import com.cyvazo.RecordJobData
import com.cyvazo.SessionJobData
import com.cyvazo.SessionProcessor
import com.cyvazo.SessionRecord
import com.cyvazo.SessionRecordStore
import com.cyvazo.ServiceLocator
import com.cyvazo.UploadEnvironment
import com.cyvazo.containsNative
import com.cyvazo.containsWireframe
import com.cyvazo.describeSessionJobData
import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.common.utils.Barrier
import com.cyvazo.sdk.common.utils.runOnBackgroundThread
import com.cyvazo.sdk.common.utils.runOnBackgroundThreadInParallel
import com.cyvazo.sdk.common.utils.extensions.toJSONObject
import com.cyvazo.sdk.storage.SessionRecordingStorage
import org.json.JSONObject

@SuppressLint("NewApi")
internal class UploadSessionJob : JobService(), UploadEnvironment {
    companion object {
        private const val JOB_PARAMS_DATA_EXTRA_KEY = "DATA"

        /**
         * When mobileData is true the job may run on any network; otherwise it waits for an
         * unmetered one.
         */
        fun buildJobInfo(context: Context, jobId: Int, jobData: SessionJobData): JobInfo.Builder {
            return JobInfo.Builder(jobId, ComponentName(context, UploadSessionJob::class.java))
                .setExtras(
                    PersistableBundle().apply {
                        // The data goes in as one JSON string, and startUpload reads it back under
                        // the same key.
                        putString(JOB_PARAMS_DATA_EXTRA_KEY, jobData.toJson().toString())
                    }
                )
                .setRequiredNetworkType(
                    if (jobData.mobileData) JobInfo.NETWORK_TYPE_ANY
                    else JobInfo.NETWORK_TYPE_UNMETERED
                )
                .setRequiresCharging(false)
        }
    }

    private var uploadThread: Thread? = null

    private val sessionStorage: SessionRecordingStorage
        get() = ServiceLocator.recordingStorage

    override val jobConfig: SessionRecordStore
        get() = ServiceLocator.recordingTracker

    override fun onStartJob(params: JobParameters?): Boolean {
        startUpload(params)

        // Returning true tells the system the work continues on another thread, so the job stays
        // open until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Returning true asks the system to reschedule the stopped job.
        uploadThread?.interrupt()

        return true
    }

    private fun hasVideoFile(sessionName: String, recordIndex: Int): Boolean {
        return sessionStorage.isVideoFileAvailable(sessionName, recordIndex)
    }

    private fun hasWireframeFile(sessionName: String, recordIndex: Int): Boolean {
        return sessionStorage.isWireframeFileAvailable(sessionName, recordIndex)
    }

    override val uploadEnvironment: SessionProcessor
        get() = ServiceLocator.writerApiHandler

    private fun startUpload(params: JobParameters?) {
        // If the extra is absent or fromJson yields null, the elvis branch ends the job at once
        // without a retry.
        params?.extras?.getString(JOB_PARAMS_DATA_EXTRA_KEY)?.let { JSONObject(it) }?.let(
            SessionJobData::fromJson
        )?.let { sessionJobData ->
            Logger.d(16777216L, "UploadSessionJob") { "startUpload(): called with: sessionJobData = ${sessionJobData.describeSessionJobData()}" }

            uploadThread = runOnBackgroundThread {
                // The job is retried only when a record failed with a non-permanent error. An
                // exception while uploading ends the job without a retry.
                val shouldRetry = try {
                    val results = uploadAllRecords(sessionJobData)

                    // Reschedule when any record failed with a non-permanent error
                    results.any { record -> record is TaskResult.Failure && !record.isPermanent() }
                } catch (e: Exception) {
                    Logger.privateE(16777216L, "UploadSessionJob", { "startUpload(): failed with exception: $e, recordJobData = ${sessionJobData.describeSessionJobData()}" })
                    false
                }

                // Called on the upload thread, only after uploadAllRecords has returned all its
                // results.
                jobFinished(params, shouldRetry)
            }
        } ?: jobFinished(params, false)
    }

    /**
     * Records that are absent, blank or unparseable are dropped. A record is kept only if its
     * needed files exist: native mode needs the video file and wireframe mode the wireframe file.
     * For example, a native-only record 3 with no video file is skipped with no result, so it
     * never causes a retry.
     */
    private fun uploadAllRecords(sessionJobData: SessionJobData): List<TaskResult<Unit>> {
        return sessionStorage.getRecordIndexes(sessionJobData.sessionId)
            .mapNotNull { index ->
                sessionStorage.readRecord(sessionJobData.sessionId, index)
                    ?.takeIf(String::isNotBlank)
                    ?.runCatching(String::toJSONObject)
                    ?.mapCatching(SessionRecord::fromJson)
                    ?.getOrNull()
            }
            .map { sessionRecord ->
                sessionRecord.takeIf { record ->
                    record.rendererModes.run {
                        val hasRequiredVideoFile =
                            if (containsNative) hasVideoFile(sessionJobData.sessionId, record.recordIndex) else true
                        val hasRequiredWireframeFile =
                            if (containsWireframe) hasWireframeFile(sessionJobData.sessionId, record.recordIndex) else true
                        hasRequiredVideoFile && hasRequiredWireframeFile
                    }
                }?.recordIndex
            }
            .mapNotNull { it }
            .map { index -> { uploadRecordAt(sessionJobData, index) } }
            .runOnBackgroundThreadInParallel(5)
    }

    private fun uploadRecordAt(sessionJobData: SessionJobData, recordIndex: Int): TaskResult<Unit> {
        var result: TaskResult<Unit>? = null

        // The count goes from 0 to 1 before the upload starts. The callback brings it back to 0,
        // so waitToComplete blocks this worker until the callback has run.
        val barrier = Barrier(0)
        barrier.increase()
        startRecordUpload(
            RecordJobData(
                sessionJobData.sessionId,
                recordIndex,
                sessionJobData.mobileData,
                sessionJobData.visitorId,
                sessionJobData.writerHost,
                sessionJobData.group,
                sessionJobData.projectKey
            )
        ) { httpResult ->
            result = httpResult
            // The decrease comes after result is set, so the result!! below sees the callback's
            // value.
            barrier.decrease()
        }
        barrier.waitToComplete()
        return result!!
    }
}
