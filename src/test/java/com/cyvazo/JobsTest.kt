/*
 * Runs the SDK's scheduled jobs by hand and checks their effect on storage and on the upload
 * server. It covers the internal log upload, the upload of leftover sessions, and the processing
 * and upload of wireframe and native records. It also covers the retry rules and a new session on
 * a clock change. Jobs are found among the JobScheduler's pending jobs and run through runJob,
 * which cancels each one before starting it, so each call runs a job once.
 */
package com.cyvazo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import com.cyvazo.android.core.video.annotation.RenderingMode
import com.cyvazo.android.job.worker.internallog.UploadInternalLogJob
import com.cyvazo.android.job.worker.record.ProcessVideoDataJob
import com.cyvazo.android.job.worker.record.UploadRecordJob
import com.cyvazo.android.job.worker.session.UploadSessionJob
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class JobsTest {

    private val server get() = CyvazoTestSupport.server
    private val storage get() = ServiceLocator.recordingStorage

    /** Records one session in [mode] and returns its id; its processing job is left pending. */
    private fun recordSession(mode: RenderingMode): String {
        // The one tracked event gives the record a custom event, which the session upload test
        // checks by name.
        val recorder = CyvazoTestSupport.fresh(mode)
        recorder.start()
        val sessionId = ServiceLocator.sessionRecorder.getSessionId()!!
        recorder.trackEvent("job_test")
        // After stop, the processing job of record 0 is left pending, as the processing tests rely
        // on.
        recorder.stop()
        return sessionId
    }

    /** A session left from an earlier run: its jobs were never run. At the next start it is handled. */
    private fun leftoverSession(mode: RenderingMode = RenderingMode.WIREFRAME): String {
        val sessionId = recordSession(mode)
        // Writes a wireframe with known content, which the upload test compares with "wireframe".
        storage.writeWireframe(sessionId, 0, "wireframe".toByteArray())
        // No frame is kept, whatever the capture took before the stop: rendering a frame needs an
        // encoder, which only the native processing test registers.
        storage.deleteAllVideoFrames(sessionId, 0)
        // Clears the jobs that recording scheduled, so only the jobs the handler schedules below
        // are pending.
        CyvazoTestSupport.scheduler().cancelAll()
        // Handles closed sessions with "another-session" as the argument, which is not this
        // session's id.
        ClosedSessionRecordHandler(
            ServiceLocator.jobManager, ServiceLocator.configManager,
            TaskScheduler(ServiceLocator.eventBuffer, storage), storage,
            ServiceLocator.recordingTracker, ServiceLocator.videoRenderer, ServiceLocator.jobIdStorage
        ).processClosedSessions("another-session")
        // Handling runs asynchronously; this returns once an upload job for this session is
        // pending.
        CyvazoTestSupport.waitFor("session upload job") { sessionJobs(sessionId).isNotEmpty() }
        return sessionId
    }

    /**
     * Session jobs carry their session id in the JSON string extra "DATA", under "SESSION_ID". A
     * job without that extra makes the !! throw.
     */
    private fun sessionJobs(sessionId: String) = CyvazoTestSupport.pendingJobs(UploadSessionJob::class.java)
        .filter { JSONObject(it.extras.getString("DATA")!!).getString("SESSION_ID") == sessionId }

    @Test
    fun internalLogIsUploadedByItsJob() {
        val recorder = CyvazoTestSupport.fresh()
        // The internal log job must already be scheduled by fresh(), under that fixed id.
        val job = CyvazoTestSupport.scheduler().getPendingJob(2147483646)
        assertNotNull(job)
        // Events tracked while not recording are dropped, and each drop is expected to add at
        // least one internal log entry, so five drops give at least five.
        repeat(5) { recorder.trackEvent("not_started") }
        assertTrue(storage.isInternalLogFileAvailable())

        // false means the job finished without asking to be rescheduled.
        assertFalse(CyvazoTestSupport.runJob(job!!))
        val log = JSONObject(String(server.received("/rec/log").last().body))
        assertTrue(log.getJSONArray("logs").length() >= 5)
        // The log upload sends the project key set by fresh() as the "key" query parameter.
        assertEquals(CyvazoTestSupport.PROJECT_KEY, server.received("/rec/log").last().query["key"])
        // After a successful upload the log file is gone.
        assertFalse(storage.isInternalLogFileAvailable())
    }

    @Test
    fun closedSessionIsUploadedByTheSessionJob() {
        val sessionId = leftoverSession()
        // single fails unless exactly one upload job is pending for the session.
        assertFalse(CyvazoTestSupport.runJob(sessionJobs(sessionId).single()))

        val upload = server.received("/rec/record").last { it.query["sessionId"] == sessionId }
        // The wireframe part carries the bytes written by leftoverSession, and the record part
        // carries the event tracked by recordSession.
        assertEquals("wireframe", upload.part("wireframe"))
        assertEquals("job_test", JSONObject(upload.part("record")).getJSONArray("customEvents").getJSONObject(0).getString("name"))
        // After the upload, all data of the session are removed.
        assertFalse(storage.hasSessionData(sessionId))
    }

    @Test
    fun leftoverNativeSessionIsQueuedOnceItsRecordIsRendered() {
        // No frames were kept, so the render fails: the record is dropped and the session queued.
        val sessionId = leftoverSession(RenderingMode.NATIVE)
        // Record 0 is already deleted when leftoverSession returns.
        assertNull(storage.readRecord(sessionId, 0))
    }

    @Test
    fun uploadIsRetriedOnlyAfterANonPermanentFailure() {
        val sessionId = leftoverSession()
        // A 503 makes the job ask to be rescheduled, and the record stays for the retry.
        server.failUploadsWith(503)
        assertTrue(CyvazoTestSupport.runJob(sessionJobs(sessionId).single()))
        assertNotNull(storage.readRecord(sessionId, 0))

        val again = leftoverSession()
        // A 400 gives no reschedule, and the record is deleted.
        server.failUploadsWith(400)
        assertFalse(CyvazoTestSupport.runJob(sessionJobs(again).single()))
        assertNull(storage.readRecord(again, 0))
    }

    @Test
    fun processingJobHandsAWireframeRecordToItsUpload() {
        val sessionId = recordSession(RenderingMode.WIREFRAME)
        // Exactly one processing job must be pending after recordSession, for record 0.
        val processing = CyvazoTestSupport.pendingJobs(ProcessVideoDataJob::class.java).single()
        CyvazoTestSupport.runJob(processing)

        val upload = CyvazoTestSupport.pendingJobs(UploadRecordJob::class.java).single()
        // The processing job leaves one upload job. Running it sends record index 0 and deletes
        // the stored record.
        assertFalse(CyvazoTestSupport.runJob(upload))
        assertTrue(server.received("/rec/record").any { it.query["sessionId"] == sessionId && it.query["recordIndex"] == "0" })
        assertNull(storage.readRecord(sessionId, 0))
    }

    @Test
    fun processingJobRendersANativeRecordsFramesIntoItsVideo() {
        // An encoder for the renderer to use: it passes the frame bytes through.
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
                while (input.hasRemaining() && output.hasRemaining()) output.put(input.get())
            }
        )
        val sessionId = recordSession(RenderingMode.NATIVE)
        // The frames as the capture writes them: JPEGs and their config.
        val frames = JSONArray()
        // Three 32x48 frames with red values 0, 40 and 80. The third FrameInfo argument runs 1000,
        // 1500 and 2000.
        repeat(3) { index ->
            val bitmap = Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40 * index, 90, 200)) }
            storage.writeVideoFrame(sessionId, 0, index, bitmap)
            frames.put(FrameInfo(index, 500L, 1000L + 500 * index, Orientation.PORTRAIT).toJson())
        }
        // The config lists the frames in index order, as the capture writes it.
        storage.writeVideoConfig(sessionId, 0, frames.toString())

        CyvazoTestSupport.runJob(CyvazoTestSupport.pendingJobs(ProcessVideoDataJob::class.java).single())
        // Rendering produced the video file and removed every JPEG frame.
        assertTrue(storage.isVideoFileAvailable(sessionId, 0))
        assertTrue(storage.getVideoImageDir(sessionId, 0).listFiles()!!.none { it.name.endsWith(".jpg") })

        CyvazoTestSupport.runJob(CyvazoTestSupport.pendingJobs(UploadRecordJob::class.java).single())
        // The upload includes the rendered video as its "video" part.
        assertTrue(server.received("/rec/record").last { it.query["sessionId"] == sessionId }.parts.containsKey("video"))
    }

    @Test
    fun nativeRecordWithoutFramesIsDroppedByProcessing() {
        val sessionId = recordSession(RenderingMode.NATIVE)
        // With no frames, processing deletes the record and schedules no upload.
        CyvazoTestSupport.runJob(CyvazoTestSupport.pendingJobs(ProcessVideoDataJob::class.java).single())
        assertNull(storage.readRecord(sessionId, 0))
        assertTrue(CyvazoTestSupport.pendingJobs(UploadRecordJob::class.java).isEmpty())
    }

    @Test
    fun processingJobsRunningTogetherInOneServiceEachHandleTheirOwnRecord() {
        // Without frames each render fails, and its job drops its own record.
        val sessions = List(2) { recordSession(RenderingMode.NATIVE).also { storage.deleteAllVideoFrames(it, 0) } to
            CyvazoTestSupport.pendingJobs(ProcessVideoDataJob::class.java).single() }
        // Each recordSession starts from fresh(), which cancels all jobs, so single picks the
        // processing job just scheduled. One service instance then gets both jobs, so their work
        // overlaps within it.
        val service = Robolectric.buildService(ProcessVideoDataJob::class.java).create().get()
        sessions.forEach { (_, job) -> service.onStartJob(CyvazoTestSupport.parametersOf(job)) }
        // Waits until record 0 of both sessions is gone.
        CyvazoTestSupport.waitFor("both records handled") { sessions.all { (sessionId, _) -> storage.readRecord(sessionId, 0) == null } }
    }

    @Test
    fun timeChangeClosesTheSessionAndStartsANewOne() {
        val recorder = CyvazoTestSupport.fresh()
        recorder.start()
        val first = ServiceLocator.sessionRecorder.getSessionId()!!
        // The time change broadcast must close the running session and open a new one.
        SmartlookManager.application.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        CyvazoTestSupport.waitFor("new session") { ServiceLocator.sessionRecorder.getSessionId().let { it != null && it != first } }

        // The record of the closed session stays in storage.
        assertNotNull(storage.readRecord(first, 0))
        assertNotEquals(first, ServiceLocator.sessionRecorder.getSessionId())
        // Stops the second session.
        recorder.stop()
    }
}
