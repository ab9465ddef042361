/*
 * Runs each scheduled recording job in the background: the session info stored in the job's extras
 * names a stored record, and the record's renderer modes decide the path. A native record goes to
 * the video renderer, and the job stays open until the render listener reports back through the
 * shared parameter map. A wireframe record goes straight to upload scheduling. Both paths end in
 * prepareRecordForUpload, which builds a session request from the setup configuration and
 * schedules an upload job; a failed render deletes the record instead.
 */
package com.cyvazo.android.job.worker.record

import android.annotation.SuppressLint
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.cyvazo.VideoRenderer
import com.cyvazo.SessionRecord
import com.cyvazo.RecordData
import com.cyvazo.RecordRenderingData
import com.cyvazo.ServiceLocator
import com.cyvazo.SessionInfo
import com.cyvazo.SetupConfiguration
import com.cyvazo.UploadRecordJobType
import com.cyvazo.containsNative
import com.cyvazo.containsWireframe
import com.cyvazo.createSessionRequest
import com.cyvazo.describeRecordData
import com.cyvazo.describeRecordRenderingData
import com.cyvazo.describeSetupConfiguration
import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.common.utils.extensions.safeSubmit
import com.cyvazo.sdk.common.utils.extensions.toJSONObject
import com.cyvazo.sdk.storage.ISessionRecordingStorage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@SuppressLint("NewApi")
internal class ProcessVideoDataJob : JobService() {

    companion object {
        fun createJobInfo(
            context: Context,
            jobId: Int,
            jobData: SessionInfo
        ): JobInfo.Builder {
            val component = ComponentName(context, ProcessVideoDataJob::class.java)
            // Writes the session info as JSON under the DATA key, the same key that processRecord
            // and handleVideoRendered parse back. The builder is returned unbuilt, so the caller
            // can add more constraints before building it.
            val builder = JobInfo.Builder(jobId, component)
            val extras = PersistableBundle()
            extras.putString("DATA", jobData.toJson().toString())
            builder.setExtras(extras).setRequiresCharging(false)
            return builder
        }
    }

    private val videoRenderer by lazy { ServiceLocator.videoRenderer }
    private val recordRepository by lazy { ServiceLocator.recordingTracker }
    private val recordingStorage: ISessionRecordingStorage by lazy { ServiceLocator.recordingStorage }
    private val setupConfig by lazy { ServiceLocator.configManager }
    private val jobManager by lazy { ServiceLocator.jobManager }
    /**
     * Started jobs and render results run here; onStartJob is called on the main thread, so the
     * work is moved off it.
     */
    private val executors: ExecutorService = Executors.newCachedThreadPool()
    // One service runs every job at once, so each job's parameters wait here, under its session id
    // and record index, for the render that finishes it.
    private val jobParameters = ConcurrentHashMap<Pair<String, Int>, JobParameters>()

    override fun onStartJob(parameters: JobParameters): Boolean {
        Logger.d(16777216L, "ProcessVideoDataJob") { "onStartJob()" }
        executors.safeSubmit {
            processRecord(parameters)
        }
        // Returning true keeps the job open, so each path through processRecord or
        // handleVideoRendered has to call jobFinished for it.
        return true
    }

    /**
     * Returning true asks the system to reschedule a job that is stopped before it calls
     * jobFinished.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    private fun scheduleRecord(recordData: RecordData) {
        prepareRecordForUpload(recordData)
    }

    private fun renderVideo(data: RecordRenderingData) {
        Logger.privateD(
            4194304L,
            "ProcessVideoDataJob",
            { "renderVideo(): called with: data = ${data.describeRecordRenderingData()}" }
        )
        // The listener is added before the render starts, so the result of this render cannot
        // arrive before anyone listens for it.
        videoRenderer.renderListeners.add(renderListener)
        videoRenderer.render(data)
    }

    private fun processRecord(parameters: JobParameters?) {
        val recordJobData = parameters?.extras?.getString("DATA")?.toJSONObject()?.let { SessionInfo.parse(it) }

        // The job is finished here only when no stored record could be handled.
        recordJobData?.run {
            Logger.d(16777216L, "ProcessVideoDataJob") { "process(): called with: recordJobData = " }
            // A missing, blank or unparsable record becomes null, which makes the run block yield
            // null and so finishes the job below.
            val record = recordingStorage.readRecord(
                sessionId,
                recordIndex
            )?.takeIf { !it.isBlank() }?.let { runCatching { SessionRecord.fromJson(it.toJSONObject()) }.getOrNull() }

            record?.let {
                /**
                 * Native is checked first, so a record with both modes is rendered rather than
                 * sent straight to upload.
                 */
                when {
                    it.rendererModes.containsNative -> {
                        val renderingData = RecordRenderingData(
                            sessionId = sessionId,
                            recordIndex = recordIndex,
                            sessionIsClosed = false,
                            visitorId = visitorId
                        )
                        // Stored before rendering so that handleVideoRendered can find these
                        // parameters; this job is finished there, not here.
                        parameters?.let { jobParameters[sessionId to recordIndex] = it }
                        renderVideo(renderingData)
                    }
                    it.rendererModes.containsWireframe -> {
                        scheduleRecord(
                            RecordRenderingData(
                                sessionId = sessionId,
                                recordIndex = recordIndex,
                                sessionIsClosed = false,
                                visitorId = visitorId
                            ).withProjectKey(projectKey)
                        )
                        // No reschedule is asked for, even when no setup configuration was found
                        // and nothing was scheduled.
                        jobFinished(parameters, false)
                    }
                    else -> jobFinished(parameters, false)
                }
            }
        } ?: jobFinished(parameters, false)
    }

    private val renderListener = object : VideoRenderer.VideoRenderListener {
        override fun onVideoRendered(success: Boolean, data: RecordRenderingData) {
            // The result is handled on this service's executor rather than on the thread the
            // renderer calls back on.
            executors.safeSubmit {
                handleVideoRendered(success, data)
            }
        }
    }

    private fun handleVideoRendered(success: Boolean, data: RecordRenderingData) {
        // Removing the entry means a second result for the same session and record finds nothing
        // and is ignored.
        val parameters = jobParameters.remove(data.sessionId to data.recordIndex)
        val jobData = parameters?.extras?.getString("DATA")?.toJSONObject()?.let { SessionInfo.parse(it) }
        // The listener receives results for any render, so only a result for one of this service's
        // jobs, found by its session id and record index, is acted on.
        val shouldRenderListen = jobData != null
        if (shouldRenderListen) {
            // Other jobs of this service may still wait on the listener for their render.
            if (jobParameters.isEmpty()) videoRenderer.renderListeners.remove(renderListener)
            Logger.d(4194304L, "ProcessVideoDataJob") { "onVideoRendered() called with: success = $success, sessionId = ${data.sessionId}, recordIndex = ${data.recordIndex}" }
            if (success) {
                // The project key is taken from this job's own extras, the same way as on the
                // wireframe path.
                scheduleRecord(data.withProjectKey(jobData!!.projectKey))
            } else {
                Logger.d(4194304L, "ProcessVideoDataJob") { "onVideoRendered() deleting record: success = $success, sessionId = ${data.sessionId}, recordIndex = ${data.recordIndex}" }
                // A failed render drops the record instead of retrying it; the job still finishes
                // below without a reschedule.
                recordRepository.deleteRecord(data.sessionId, data.recordIndex)
            }
            jobFinished(parameters, false)
        }
    }

    private fun prepareRecordForUpload(recordData: RecordData) {
        val mobileData = setupConfig.serverMobileData.getState()
        val setupConfiguration = setupConfig.setupConfigurationFor(recordData.sessionId, recordData.visitorId)

        // Without a setup configuration for this session and visitor, nothing is scheduled and the
        // caller is not told.
        setupConfiguration?.let {
            scheduleRecordForUpload(recordData, it, mobileData)
        }
    }

    private fun scheduleRecordForUpload(
        recordData: RecordData,
        setupConfiguration: SetupConfiguration,
        mobileData: Boolean
    ) {
        Logger.privateD(
            4194304L,
            "ProcessVideoDataJob",
            { "scheduleRecordForUpload() called with: data = ${recordData.describeRecordData()}, setupConfiguration = ${setupConfiguration.describeSetupConfiguration()}, mobileData = $mobileData" }
        )
        // The upload runs as a separate job, whose request is built from the record data, the
        // setup configuration and the mobile-data flag.
        jobManager.scheduleJob(
            UploadRecordJobType(
                recordData.createSessionRequest(setupConfiguration, mobileData)
            )
        )
    }

}
