/*
 * Drives the recording SDK under Robolectric with native graphics and checks what it captured.
 * Setup comes first: the upload server, storage stats, a pass-through H.264 encoder and SDK
 * initialization, then a wait until the server has seen the configuration check. Each rendering
 * mode gets one pass, in order: a fresh activity is built, recording starts, the button is tapped
 * between two waits and recording stops. The newest record is then read back through the SDK's
 * storage, and the pass prints the wireframe's views or decodes the last JPEG frame and samples it
 * at the sensitive field's centre. After both passes, the scheduled jobs run and the server's log
 * is printed.
 */
import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaFormat
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.cyvazo.ServiceLocator
import com.cyvazo.SmartlookManager
import com.cyvazo.android.core.api.Smartlook
import com.cyvazo.android.core.api.enumeration.Status
import com.cyvazo.android.core.api.extension.setSensitive
import com.cyvazo.android.core.api.extension.smartlookId
import com.cyvazo.android.core.video.annotation.RenderingMode
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowStatFs
import replacement.android.AndroidKeyStoreProvider
import replacement.cyvazo.UploadServer

/**
 * The session-recording SDK's capture: an activity with text, a button, an image, a list and a
 * card-number field marked sensitive is recorded in wireframe mode and in native mode (frames); the
 * button is tapped, recording stops, and the records on disk show the wireframe / frames with the
 * sensitive field masked and the tap as a click event; then the jobs process and upload them to the
 * replacement server. One captured frame is written as PNG to app/target/cyvazo-capture-frame.png.
 * Run: mvn -q test -Dtest=CyvazoCaptureExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CyvazoCaptureExample {

    @Test
    fun run() {
        AndroidKeyStoreProvider.install()
        val server = UploadServer()
        val app = RuntimeEnvironment.getApplication()
        // Registers block counts for the no-backup folder, which is the folder the record search
        // below walks, so that StatFs queries on it get these numbers.
        ShadowStatFs.registerStats(app.noBackupFilesDir, 1_000_000, 1_000_000, 1_000_000)

        // The device's H.264 encoder (Robolectric's codec passes the frames through).
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) }
        )
        SmartlookManager.initialize(app)
        val recorder = Smartlook.instance
        recorder.setupConfiguration.relayProxyHost = server.url()
        recorder.preferences.renderingMode = RenderingMode.WIREFRAME
        recorder.preferences.projectKey = "0123456789abcdef0123456789abcdef01234567"
        // Blocks until the server has logged a request to /rec/check; waitFor idles the main
        // looper every 20 ms and throws after 15 s.
        waitFor("recording configuration") { server.received("/rec/check").isNotEmpty() }

        val sdkDir = app.noBackupFilesDir
        for (mode in listOf(RenderingMode.WIREFRAME, RenderingMode.NATIVE)) {
            // The mode is set before start(), so each recording begins in it; the printed state
            // shows the mode the SDK actually reports.
            recorder.preferences.renderingMode = mode
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // Counts calls of the pay button's listener; the printout after the tap shows whether
            // the touch reached the button.
            var clicks = 0
            val button = screen(activity) { clicks++ }
            recorder.start()
            println("== recording in ${recorder.state.renderingMode} mode; status = ${recorder.state.status.text()}")

            // Real time, not looper time: 1200 ms of sleeping in 20 ms steps, about 60 rounds,
            // during which the SDK's threads capture before the tap.
            runFor(1200)
            tap(activity, button)
            runFor(1200)
            recorder.stop()
            println("tapped '${button.text}' ($clicks click); stopped; status = ${recorder.state.status.text()}")

            // Takes the newest record.txt by modification time, so the second pass finds its own
            // record and not the first one; !! throws if none exists.
            val recordDir = sdkDir.walk().filter { it.name == "record.txt" }.maxByOrNull { it.lastModified() }!!.parentFile
            println("record ${recordDir.relativeTo(sdkDir)}: ${recordDir.walk().filter { it.isFile }.map { it.relativeTo(recordDir) }.toList()}")
            // The SDK's storage encrypts what it writes, so the record is read through it.
            val storage = ServiceLocator.recordingStorage
            // The session id is the folder two levels above the record folder, and the record
            // folder's name is the index; toInt throws on a non-numeric name.
            val sessionId = recordDir.parentFile!!.parentFile!!.name
            val recordIndex = recordDir.name.toInt()
            val record = JSONObject(storage.readRecord(sessionId, recordIndex)!!)
            println("  rendererModes = ${record.getJSONArray("rendererModes")}, clickEvents = ${record.getJSONArray("clickEvents")}")

            // The block runs only when readWireframe returns bytes, so a record without a
            // wireframe skips this printout.
            storage.readWireframe(sessionId, recordIndex)?.let { bytes ->
                val wireframe = JSONObject(String(bytes))
                val frames = wireframe.getJSONArray("frames")
                println("  wireframe: ${frames.length()} frames")
                // Reads frames[1].scenes[0].windows[0].subviews, the top-level views of the second
                // frame's first window; it throws if fewer than two frames exist.
                val root = frames.getJSONObject(1).getJSONArray("scenes").getJSONObject(0)
                    .getJSONArray("windows").getJSONObject(0).getJSONArray("subviews")
                // These are the smartlookId values set in screen(). put swaps each found view's
                // subviews array for its length (a null length removes the key) so that the line
                // stays short. A missing view prints null.
                listOf("title", "pay", "logo", "items", "card").forEach { id ->
                    println("    $id: " + findView(root, id)?.let { it.put("subviews", it.optJSONArray("subviews")?.length()) })
                }
            }

            // The last JPEG by file name is taken; the chain yields null and skips the block when
            // the video folder is absent or holds none.
            File(recordDir, "video").listFiles { f -> f.name.endsWith(".jpg") }?.sortedBy { it.name }?.lastOrNull()?.let { jpg ->
                val frame = jpg.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                val png = File("target/cyvazo-capture-frame.png").absoluteFile
                // PNG is lossless, so the quality value 100 has no effect.
                png.outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("  frames: ${storage.readVideoConfig(sessionId, recordIndex)}")
                println("  frame ${jpg.name} ${frame.width}x${frame.height} written to $png")
                val card = activity.findViewById<View>(CARD_ID)!!
                // The field's window position plus half its size gives its centre, which is read
                // in the frame at the same coordinates; getPixel throws if the point falls outside
                // the frame.
                val location = IntArray(2).also { card.getLocationInWindow(it) }
                val pixel = frame.getPixel(location[0] + card.width / 2, location[1] + card.height / 2)
                println("  pixel in the middle of the sensitive field: #%08X (the mask is #FF7C8697)".format(pixel))
            }
            // Finished so the next pass builds a new activity of its own.
            activity.finish()
        }

        // Runs only after both passes, so the jobs from both recordings run together.
        runScheduledJobs(app)
        println("== the server received:")
        server.received().forEach { println("  $it") }
        server.stop()
    }

    /** The screen: a title, a pay button, a logo, a list and a card-number field marked sensitive. */
    private fun screen(activity: Activity, onPay: () -> Unit): Button {
        val title = TextView(activity).apply { text = "Checkout"; textSize = 24f; setTextColor(Color.BLACK); smartlookId = "title" }
        val pay = Button(activity).apply { text = "Pay"; setBackgroundColor(Color.rgb(0x2e, 0x7d, 0x32)); setTextColor(Color.WHITE); smartlookId = "pay"; setOnClickListener { onPay() } }
        val logo = ImageView(activity).apply { setImageDrawable(ColorDrawable(Color.rgb(0x15, 0x65, 0xc0))); smartlookId = "logo" }
        val items = ListView(activity).apply { adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, listOf("Coffee", "Tea", "Cake")); smartlookId = "items" }
        // CARD_ID lets the frame check find this field, and setSensitive(true) marks it for
        // masking.
        val card = EditText(activity).apply { id = CARD_ID; setText("4111 1111 1111 1111"); setBackgroundColor(Color.rgb(0xff, 0xf5, 0x9d)); smartlookId = "card"; setSensitive(true) }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(title)
            addView(card, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120))
            addView(logo, LinearLayout.LayoutParams(120, 120))
            addView(pay)
            addView(items, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300))
        })
        // Lets the layout pass run so that the decor view has a size; createBitmap throws when the
        // width or height is 0.
        runFor(100)
        // Robolectric lays the window out but does not draw it as a display would; the SDK
        // describes only views that have been drawn.
        val decor = activity.window.decorView
        decor.draw(android.graphics.Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
        return pay
    }

    private fun tap(activity: Activity, view: View) {
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        val x = location[0] + view.width / 2f
        val y = location[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        val decor = activity.window.decorView
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        // A button's click runs from a task posted on ACTION_UP, so the looper must run before the
        // listener has fired.
        runFor(100)
    }

    /**
     * Depth-first search that returns the first view in array order whose id matches, or null when
     * none does.
     */
    private fun findView(views: JSONArray, id: String): JSONObject? {
        for (i in 0 until views.length()) {
            val view = views.getJSONObject(i)
            if (view.optString("id") == id) return view
            view.optJSONArray("subviews")?.let { findView(it, id) }?.let { return it }
        }
        return null
    }

    /** Lets the main looper (and its clock) run for [millis] while the SDK's threads work. */
    private fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper clock 20 ms and runs what is due, so the looper clock
            // keeps pace with the real sleep.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    private companion object {
        const val CARD_ID = 0x7f0a0001
    }
}
