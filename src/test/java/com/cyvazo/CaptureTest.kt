/*
 * Drives the recording SDK under Robolectric with native graphics. It checks what a short
 * recording leaves in storage and what reaches the upload server. record() builds a small checkout
 * screen, starts recording and runs the main looper while the given action happens, then stops and
 * returns the session id with the views. Each test then reads record index 0 of that session: its
 * frames, wireframe or record JSON. One test also runs the pending processing and upload jobs for
 * it. capturedApplication outlives test instances, so capture is attached only once per
 * Robolectric application.
 */
package com.cyvazo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.cyvazo.android.core.api.Smartlook
import com.cyvazo.android.core.api.extension.setSensitive
import com.cyvazo.android.core.api.model.RecordingMask
import com.cyvazo.android.core.api.extension.smartlookId
import com.cyvazo.android.core.video.annotation.RenderingMode
import com.cyvazo.android.job.worker.record.ProcessVideoDataJob
import com.cyvazo.android.job.worker.record.UploadRecordJob
import com.cyvazo.sdk.capturer.FrameCapturer
import com.cyvazo.sdk.interactions.Interactions
import com.cyvazo.sdk.screenshot.PixelCopier
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec

/**
 * The capture jobs through the facade: frames in native mode, the wireframe in wireframe mode,
 * interactions as record events, and a captured record processed and uploaded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {

    /**
     * Holds the session id and the views a test needs to find in frames. record parses the stored
     * record of index 0 each time it is read, and the !! fails the test when none was written.
     */
    private class Recorded(val sessionId: String, val card: View, val pay: Button) {
        val record get() = JSONObject(ServiceLocator.recordingStorage.readRecord(sessionId, 0)!!)
    }

    /** Records a screen (a title, a sensitive card field, a pay button) for a second, doing [during]. */
    private fun record(mode: RenderingMode, during: (Activity, Button) -> Unit = { _, _ -> }): Recorded {
        // fresh resets the shared SDK and sets the rendering mode before anything is captured.
        val recorder = CyvazoTestSupport.fresh(mode)
        // The SDK was initialized on the first test's application; Robolectric gives each test its
        // own, whose activities the capture has to follow as it follows the app's.
        RuntimeEnvironment.getApplication().let { app ->
            if (app !== SmartlookManager.application && capturedApplication !== app) {
                // The check against capturedApplication keeps a second record call in the same
                // test from attaching capture and interaction tracking again.
                FrameCapturer.attach(app)
                Interactions.attach(app)
                capturedApplication = app
            }
        }
        // setup() takes the activity through create, start and resume, so it has a window and a
        // decor view.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pay = Button(activity).apply { text = "Pay"; smartlookId = "pay"; setBackgroundColor(Color.GREEN) }
        // The card is marked sensitive so the capture masks it. The tests find it in frames by
        // position and in the wireframe by the id "card".
        val card = EditText(activity).apply { setText("4111 1111"); smartlookId = "card"; setBackgroundColor(Color.YELLOW); setSensitive(true) }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(TextView(activity).apply { text = "Checkout"; smartlookId = "title" })
            addView(card, LinearLayout.LayoutParams(-1, 100))
            addView(pay)
        })
        // Lets the looper lay out the views so they have sizes and positions before recording
        // starts.
        runFor(50)
        val decor = activity.window.decorView
        // Draws the decor view once into a bitmap of its size. This needs the layout from the
        // previous step, since a zero width or height makes createBitmap throw.
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
        recorder.start()
        // A session id exists only once start has opened a session; the !! fails the test
        // otherwise.
        val sessionId = ServiceLocator.sessionRecorder.getSessionId()!!
        // About 700 ms of recording before the action and 500 ms after give the capture time to
        // take frames on both sides of it.
        runFor(700)
        during(activity, pay)
        runFor(500)
        recorder.stop()
        return Recorded(sessionId, card, pay)
    }

    @Test
    fun nativeModeWritesMaskedFramesWithTheirConfig() {
        // The recording mask covers the button's left half (screen coordinates), set once the
        // first frame is taken; two more frames follow it (one may have been taken before it).
        val recorded = record(RenderingMode.NATIVE) { _, pay ->
            val frames = ServiceLocator.recordingStorage.getVideoImageDir(ServiceLocator.sessionRecorder.getSessionId()!!, 0)
            // Counts the frame files in the image directory of record 0; a missing directory
            // counts as zero.
            fun taken() = frames.listFiles()?.size ?: 0
            CyvazoTestSupport.waitFor("the first frame") { taken() > 0 }
            val location = IntArray(2).also { pay.getLocationOnScreen(it) }
            // The rectangle covers the left half of the button's width, in the screen coordinates
            // the mask takes.
            val payLeft = Rect(location[0], location[1], location[0] + pay.width / 2, location[1] + pay.height)
            Smartlook.instance.recordingMask = RecordingMask(listOf(RecordingMask.Element(payLeft)))
            val before = taken()
            CyvazoTestSupport.waitFor("frames with the mask") { taken() >= before + 2 }
        }
        // The mask is a setting of the shared instance, so it is cleared before other tests run.
        Smartlook.instance.recordingMask = null
        // Each config entry names one frame file. At least three are expected: the first frame and
        // the two awaited after the mask was set.
        val config = JSONArray(ServiceLocator.recordingStorage.readVideoConfig(recorded.sessionId, 0)!!)
        assertTrue(config.length() >= 3)
        val dir = ServiceLocator.recordingStorage.getVideoImageDir(recorded.sessionId, 0)
        // frame(i) decodes the file named by the i-th config entry.
        fun frame(index: Int) = dir.resolve(config.getJSONObject(index).getString("fileName")).readBytes()
            .let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val frame = frame(0)

        val card = recorded.card
        val location = IntArray(2).also { card.getLocationInWindow(it) }
        // Frames are indexed with window coordinates, so this reads the pixel at the centre of the
        // sensitive card.
        val masked = frame.getPixel(location[0] + card.width / 2, location[1] + card.height / 2)
        // The card's yellow background would give a red value of 0xff, so these values show the
        // card is covered. The delta of 2 allows for small changes from compressing the frame.
        assertEquals(0x7c, Color.red(masked), 2f)
        assertEquals(0x86, Color.green(masked), 2f)
        // The button is shown as it is until the mask covers its left half.
        val pay = IntArray(2).also { recorded.pay.getLocationInWindow(it) }
        // In the first frame, a point 4 px inside the button's top-left corner still has the full
        // green of its background.
        assertEquals(0xff, Color.green(frame.getPixel(pay[0] + 4, pay[1] + 4)), 2f)
        val last = frame(config.length() - 1)
        // In the last frame, the same point lies under the mask on the left half. A point 4 px
        // from the right edge is outside the mask and stays green.
        assertEquals(0x7c, Color.red(last.getPixel(pay[0] + 4, pay[1] + 4)), 2f)
        assertEquals(0xff, Color.green(last.getPixel(pay[0] + recorded.pay.width - 4, pay[1] + 4)), 2f)
    }

    @Test
    fun wireframeModeWritesTheWireframeWithTheSensitiveViewMasked() {
        val recorded = record(RenderingMode.WIREFRAME)
        // Wireframe mode writes no video frames: the config is either absent or an empty array.
        assertTrue(ServiceLocator.recordingStorage.readVideoConfig(recorded.sessionId, 0).let { it == null || JSONArray(it).length() == 0 })
        val wireframe = JSONObject(String(ServiceLocator.recordingStorage.readWireframe(recorded.sessionId, 0)!!))
        val frames = wireframe.getJSONArray("frames")
        assertTrue(frames.length() >= 2)
        // Takes the subviews of the first window of the first scene in the second frame. Index 1
        // exists only because of the at-least-two check above.
        val views = frames.getJSONObject(1).getJSONArray("scenes").getJSONObject(0).getJSONArray("windows").getJSONObject(0).getJSONArray("subviews")

        val card = find(views, "card")!!
        // The sensitive card must come out as exactly one untyped skeleton in the mask colour,
        // with no subviews, so nothing inside it is described.
        val skeleton = card.getJSONArray("skeletons").single()
        assertEquals("#FF7C8697", skeleton.getJSONArray("colors").getJSONArray(0).getString(0))
        assertFalse(skeleton.has("type"))
        assertFalse(card.has("subviews"))
        val title = find(views, "title")!!
        // The title, which is not sensitive, is described with a text skeleton.
        assertEquals("text", title.getJSONArray("skeletons").single().getString("type"))
    }

    @Test
    fun tapsAndRageTapsBecomeEventsOfTheRecord() {
        val recorded = record(RenderingMode.WIREFRAME) { activity, pay ->
            repeat(3) { tap(activity, pay) }
        }
        val clicks = recorded.record.getJSONArray("clickEvents")
        // Each tap gives one click event; three taps give three. Each event is named by the
        // button's id and its simple class name.
        assertEquals(3, clicks.length())
        assertEquals("pay", clicks.getJSONObject(0).getString("viewId"))
        assertEquals("Button", clicks.getJSONObject(0).getString("viewName"))
        // Three taps about 50 ms apart count as one rage click.
        assertEquals(1, recorded.record.getJSONArray("rageClickEvents").length())
    }

    @Test
    fun aCapturedNativeRecordIsRenderedAndUploadedWithItsVideoAndWireframe() {
        // Registers an AVC encoder with Robolectric's ShadowMediaCodec that copies each input
        // buffer to its output, so a video can be rendered. 1 shl 20 is 1,048,576 bytes for the
        // input and output buffers.
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) }
        )
        val recorded = record(RenderingMode.NATIVE)
        // Processing runs first because it is what leaves the upload job pending.
        CyvazoTestSupport.pendingJobs(ProcessVideoDataJob::class.java).forEach { CyvazoTestSupport.runJob(it) }
        CyvazoTestSupport.pendingJobs(UploadRecordJob::class.java).forEach { CyvazoTestSupport.runJob(it) }

        // Takes the newest request to /rec/record whose sessionId query matches; last throws if
        // none came.
        val upload = CyvazoTestSupport.server.received("/rec/record").last { it.query["sessionId"] == recorded.sessionId }
        assertNotNull(upload.parts["video"])
        // A native record's upload also carries its wireframe, with at least two frames.
        assertTrue(JSONObject(String(upload.parts["wireframe"]!!)).getJSONArray("frames").length() >= 2)
    }

    /**
     * Asserts the array has exactly one element and returns it.
     */
    private fun JSONArray.single(): JSONObject {
        assertEquals(1, length())
        return getJSONObject(0)
    }

    /**
     * Searches nested subviews depth-first by id and returns the first match, or null.
     */
    private fun find(views: JSONArray, id: String): JSONObject? {
        for (i in 0 until views.length()) {
            val view = views.getJSONObject(i)
            if (view.optString("id") == id) return view
            // A match in a child array returns at once; otherwise the loop goes on with the next
            // sibling.
            view.optJSONArray("subviews")?.let { find(it, id) }?.let { return it }
        }
        return null
    }

    /**
     * Taps the centre of the view by dispatching a down event to the decor view, then an up event
     * at the same screen point stamped 30 ms later.
     */
    private fun tap(activity: Activity, view: View) {
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        val x = location[0] + view.width / 2f
        val y = location[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, x, y, 0))
        // Lets the looper handle the tap before the next one.
        runFor(50)
    }

    /**
     * Runs the main looper in 20 ms slices for about millis of wall time. The sleeps also give
     * capture work on other threads real time to run.
     */
    private fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    private companion object {
        /**
         * Kept in the companion because JUnit creates a new instance for each test, while the
         * application to compare with changes per test.
         */
        var capturedApplication: android.app.Application? = null
    }

    /**
     * Compares two ints as floats within delta, for the pixel channel checks.
     */
    private fun assertEquals(expected: Int, actual: Int, delta: Float) = assertEquals(expected.toFloat(), actual.toFloat(), delta)

    @Test
    fun aRefusedPixelCopyReportsFailureInsteadOfBlocking() {
        // A Surface backed by a new SurfaceTexture gives the copier a source.
        val surface = Surface(SurfaceTexture(false))
        var copied: Boolean? = null
        // PixelCopy refuses an empty source rectangle.
        thread { copied = PixelCopier().requestCopy(surface, Rect(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) }.join(5_000)
        // false, rather than null, shows the copy returned and reported failure.
        assertEquals(false, copied)
    }
}
