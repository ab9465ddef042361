package com.cyvazo

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import com.cyvazo.android.core.api.Smartlook
import com.cyvazo.android.core.video.annotation.RenderingMode
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import replacement.android.AndroidKeyStoreProvider
import replacement.cyvazo.UploadServer

/**
 * The SDK is a process-wide singleton (SmartlookManager, ServiceLocator), so the tests share one
 * initialized SDK and one replacement server, as one app process would; fresh() brings the SDK back
 * to a known state (reset, server configuration fetched, no pending jobs).
 */
object CyvazoTestSupport {

    const val PROJECT_KEY = "0123456789abcdef0123456789abcdef01234567"

    val server: UploadServer by lazy { UploadServer() }

    private var initialized = false

    fun fresh(renderingMode: RenderingMode = RenderingMode.WIREFRAME): Smartlook {
        AndroidKeyStoreProvider.install()
        if (!initialized) {
            SmartlookManager.initialize(RuntimeEnvironment.getApplication())
            initialized = true
        }
        // The device's storage (4 GB free); Robolectric forgets it after each test.
        ShadowStatFs.registerStats(SmartlookManager.application.noBackupFilesDir, 1_000_000, 1_000_000, 1_000_000)
        server.setRecordingAllowed(true)
        server.failUploadsWith(0)
        val recorder = Smartlook.instance
        recorder.reset()
        scheduler().cancelAll()
        recorder.setupConfiguration.relayProxyHost = server.url()
        recorder.preferences.renderingMode = renderingMode
        recorder.preferences.projectKey = PROJECT_KEY
        waitFor("recording configuration") { ServiceLocator.configManager.serverWriterHost.value != null }
        return recorder
    }

    fun scheduler(): JobScheduler = SmartlookManager.application.getSystemService(JobScheduler::class.java)!!

    fun pendingJobs(service: Class<*>): List<JobInfo> =
        scheduler().allPendingJobs.filter { it.service.className == service.name }

    /**
     * Runs a scheduled job as the system would; returns whether the job asked to be rescheduled.
     */
    fun runJob(job: JobInfo): Boolean {
        scheduler().cancel(job.id)
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
        service.onStartJob(parametersOf(job))
        waitFor("job ${job.service.shortClassName}") { shadowOf(service).isJobFinished }
        return shadowOf(service).isRescheduleNeeded
    }

    /** The parameters the system hands a service when it starts [job]. */
    fun parametersOf(job: JobInfo) = JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null)

    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
