/*
 * Uses the recording SDK's public API from start to end under Robolectric and holds the helpers
 * both examples share. The test points the SDK at a local upload server and waits for the
 * configuration check and a user URL. It records on an activity while tracking events, a
 * navigation, a network request and user details, then stops, lists the SDK's files and runs its
 * scheduled jobs so that their uploads reach the server. The helpers poll: waitFor idles the main
 * looper until a condition holds or 15 s pass, runJob starts one job service and waits for it to
 * finish, and runScheduledJobs repeats that over the pending one-shot jobs.
 */
import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import com.cyvazo.SmartlookManager
import com.cyvazo.android.core.api.Smartlook
import com.cyvazo.android.core.api.enumeration.Status
import com.cyvazo.android.core.api.model.Properties
import com.cyvazo.android.core.api.model.SmartlookNetworkRequest
import com.cyvazo.android.core.video.annotation.RenderingMode
import java.io.File
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import replacement.android.AndroidKeyStoreProvider
import replacement.cyvazo.UploadServer

/**
 * The session-recording SDK used as an app uses it: initialize on the Application, point it at the
 * replacement server (relay proxy host), set a project key, record on an activity, track events,
 * a navigation and the user, stop, and run the jobs the SDK scheduled so that the record reaches the
 * server. Run: mvn -q test -Dtest=CyvazoExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CyvazoExample {

    @Test
    fun run() {
        AndroidKeyStoreProvider.install()
        val server = UploadServer()
        val app = RuntimeEnvironment.getApplication()
        // The device's storage: 4 GB free.
        ShadowStatFs.registerStats(app.noBackupFilesDir, 1_000_000, 1_000_000, 1_000_000)

        SmartlookManager.initialize(app)
        val recorder = Smartlook.instance
        println("initialized; status = ${recorder.state.status.text()}")

        recorder.setupConfiguration.relayProxyHost = server.url()
        recorder.preferences.renderingMode = RenderingMode.WIREFRAME
        recorder.preferences.projectKey = "0123456789abcdef0123456789abcdef01234567"
        // Waits for two things: the server has logged a /rec/check request and the SDK has a user
        // URL, which is printed later.
        waitFor("recording configuration") { server.received("/rec/check").isNotEmpty() && recorder.user.url != null }
        println("project key = ${recorder.state.projectKey}, rendering mode = ${recorder.state.renderingMode}")

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Recording starts after the activity is set up and resumed, so it has a screen to record.
        recorder.start()
        println("started on ${activity::class.java.simpleName}; status = ${recorder.state.status.text()}")

        recorder.trackEvent("checkout_started", Properties().putString("plan", "pro"))
        recorder.trackEvent("checkout_finished")
        recorder.trackNavigationEnter("Cart")
        recorder.trackNavigationExit("Cart")
        recorder.trackNetworkRequest(
            SmartlookNetworkRequest(
                120, URL("https://shop.example/api/cart"), "GET", "h2", "okhttp",
                SmartlookNetworkRequest.Status.OK, 200, false, null, "{\"items\":2}"
            )
        )
        // User details are set while recording, before stop().
        recorder.user.identifier = "user-42"
        recorder.user.name = "Ada"
        recorder.user.properties.putString("tier", "gold")
        println("user = ${recorder.user.identifier} / ${recorder.user.name}, url = ${recorder.user.url}")
        println("session url = ${recorder.user.session.url}")

        recorder.stop()
        println("stopped; status = ${recorder.state.status.text()}")

        // The walk lists every file under the folder, including those the SDK wrote while
        // recording.
        val sdkDir = app.noBackupFilesDir
        println("files under the app's no-backup folder:")
        sdkDir.walk().filter { it.isFile }.forEach { println("  " + it.relativeTo(sdkDir)) }

        // Runs after stop(), so any job the stop scheduled is included.
        runScheduledJobs(app)

        println("the server received:")
        server.received().forEach { println("  $it") }
        // Only requests to /rec/record are expanded; each one prints its identification and record
        // parts.
        server.received("/rec/record").forEach {
            println("  identification: " + it.part("identification"))
            println("  record: " + it.part("record"))
        }
        server.stop()
    }
}

/**
 * Only NotRecording carries a cause to print; every other status prints as recording.
 */
internal fun Status.text() = if (this is Status.NotRecording) "not recording ($cause)" else "recording"

/**
 * Runs the jobs pending in the JobScheduler as the system would, until none is left.
 */
internal fun runScheduledJobs(context: Context) {
    val scheduler = context.getSystemService(JobScheduler::class.java)!!
    // At most 10 rounds. A job that schedules another is picked up in the next round, and anything
    // still pending after the tenth round is left unrun.
    repeat(10) {
        // Periodic jobs are skipped, so the loop can end while they stay scheduled.
        val jobs = scheduler.allPendingJobs.filter { !it.isPeriodic }
        if (jobs.isEmpty()) return
        jobs.forEach { job ->
            scheduler.cancel(job.id)
            println("running job ${job.service.shortClassName}")
            runJob(job)
        }
    }
}

internal fun runJob(job: JobInfo) {
    @Suppress("UNCHECKED_CAST")
    val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
    // Only the job id and extras are filled in; the other fields are null, 0 or false.
    val params = JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null)
    service.onStartJob(params)
    // Waits for the service to call jobFinished; a job that never calls it makes waitFor throw
    // after 15 s.
    waitFor("job ${job.service.shortClassName}") { shadowOf(service).isJobFinished }
}

internal fun waitFor(what: String, condition: () -> Boolean) {
    // 15 s of real time; check throws an IllegalStateException naming what was awaited.
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        // Runs the main looper's due tasks, and the sleep gives the SDK's threads time between
        // checks.
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
