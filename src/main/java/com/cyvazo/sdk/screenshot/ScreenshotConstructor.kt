/*
 * capture gives ScreenshotQueue two steps. preprocess picks or makes the root holder, collects the
 * surface views that the wireframe knows and draws the root. process then copies those surfaces,
 * waits on a Barrier and composes the result. The two steps share state through the captured root
 * and location variables. The canvas and surfaceViews fields are shared too, so only one capture
 * may be in progress. Holders, with their bitmaps, are kept for the two most recent roots so their
 * bitmaps can be reused.
 */
package com.cyvazo.sdk.screenshot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.cyvazo.sdk.common.utils.Barrier
import com.cyvazo.sdk.screenshot.model.Screenshot
import com.cyvazo.sdk.screenshot.stats.ScreenshotStats
import com.cyvazo.sdk.wireframe.HardwareBitmapCopyCanvas
import com.cyvazo.sdk.wireframe.descriptor.ViewDescriptor
import com.cyvazo.sdk.wireframe.extension.calcSensitiveViewsVisibleRects
import com.cyvazo.sdk.wireframe.extension.findViewByInstance
import com.cyvazo.sdk.wireframe.model.Wireframe
import java.lang.ref.WeakReference
import java.util.LinkedList
import kotlin.jvm.internal.Ref

/**
 * Makes screenshots of a window: its views are drawn into a bitmap on the calling (UI) thread, then
 * on the queue's worker its surfaces are copied under them and the sensitive views of the window's
 * wireframe and the given masks are painted over; the listener gets the result.
 */
internal class ScreenshotConstructor(val listener: Listener) {

    interface Listener {
        fun onNewScreenshot(screenshot: Screenshot, stats: ScreenshotStats, context: Any?)
    }

    /**
     * Holders keep their views through weak references, so a cached root does not keep a closed
     * window alive; view turns null once it is collected.
     */
    sealed class ViewHolder {

        /** A window's root view with the bitmap that it is drawn into (kept for the next shot). */
        class Root(view: View, val bitmap: Bitmap) : ViewHolder() {
            private val viewRef = WeakReference(view)
            val view: View? get() = viewRef.get()
            /**
             * Both descriptions are set in preprocess on every capture, before anything reads
             * them.
             */
            lateinit var windowDescription: Wireframe.Frame.Scene.Window
            lateinit var viewDescription: Wireframe.Frame.Scene.Window.View
            /**
             * Cleared and refilled on each capture, holding only the surface views found in the
             * window's wireframe.
             */
            val surfaceViewHolders = mutableListOf<Surface>()
        }

        /**
         * The bitmap has the surface view's size at capture time; process copies the surface into
         * it.
         */
        class Surface(view: SurfaceView, val bitmap: Bitmap, val viewDescription: Wireframe.Frame.Scene.Window.View) : ViewHolder() {
            private val viewRef = WeakReference(view)
            val view: SurfaceView? get() = viewRef.get()
        }
    }

    /**
     * One canvas is reused for every composed result; setBitmap(null) at the end of process
     * detaches it.
     */
    val canvas: Canvas = HardwareBitmapCopyCanvas()
    val rectPaint = Paint().apply { color = ViewDescriptor.MASK_COLOR }
    val regionPaint = Paint()
    val surfaceViews = mutableListOf<SurfaceView>()
    val bitmapCapturer: ScreenshotListener = BitmapCapturer(PixelCopier())
    var screenshotContext: Any? = null
        private set

    /**
     * Most recent first, trimmed to two entries on each capture. A holder is reused only while its
     * bitmap matches the root's current size; after a rotation from 1080x1920 to 1920x1080 a new
     * bitmap is made.
     */
    private val roots = LinkedList<ViewHolder.Root>()
    private val queue = ScreenshotQueue()

    /**
     * Starts a screenshot of [rootView] as [frame] (its wireframe) describes it, with [masks]
     * (screen coordinates) painted over. False when the previous screenshot is still being made or
     * the frame does not hold the view.
     */
    fun capture(rootView: View, frame: Wireframe.Frame, masks: List<Rect>, context: Any?): Boolean {
        // Without a window and its first subview nothing describes the root, so no capture is
        // queued.
        val window = frame.scenes.firstOrNull()?.windows?.firstOrNull() ?: return false
        val description = window.subviews?.firstOrNull() ?: return false
        // The screenshot carries the scene's time, not the time it is composed.
        val time = frame.scenes.first().time
        // Set at the end of preprocess and read with !! in process, which depends on preprocess
        // having run first.
        var root: ViewHolder.Root? = null
        // The root's screen position. Masks are given in screen coordinates, so process shifts
        // them by it; a root at (0, 63) moves mask (10, 100, 50, 140) to (10, 37, 50, 77).
        val location = IntArray(2)

        // process counts a Barrier down once per surface holder, and a holder whose view was
        // collected counts down at once so the wait still ends. It then draws the surfaces, the
        // window bitmap over them, the wireframe's sensitive rects unshifted and finally the
        // shifted masks.
        return queue.offer(
            preprocess = {
                val startTime = System.nanoTime()
                val holder = roots.findFirst(RootViewMatcher(rootView))
                    ?.takeIf { it.bitmap.width == rootView.width && it.bitmap.height == rootView.height }
                    ?: ViewHolder.Root(rootView, Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888))
                roots.addFirst(holder)
                while (roots.size > 2) roots.removeLast()
                holder.windowDescription = window
                holder.viewDescription = description
                holder.surfaceViewHolders.clear()
                surfaceViews.clear()
                rootView.forEachView(SurfaceViewCollector(this))
                surfaceViews.forEach { surfaceView ->
                    window.findViewByInstance(surfaceView)?.let {
                        // Each surface gets a fresh bitmap on every capture, unlike the root
                        // bitmap, which is reused.
                        val bitmap = Bitmap.createBitmap(surfaceView.width, surfaceView.height, Bitmap.Config.ARGB_8888)
                        holder.surfaceViewHolders += ViewHolder.Surface(surfaceView, bitmap, it)
                    }
                }
                rootView.getLocationOnScreen(location)
                screenshotContext = context
                val barrier = Barrier(1)
                ViewCaptureTask(barrier, this, rootView, holder).invoke()
                ScreenshotStatsCollector.captureTime += System.nanoTime() - startTime
                root = holder
                true
            },
            process = {
                val holder = root!!
                val startTime = System.nanoTime()
                val barrier = Barrier(holder.surfaceViewHolders.size)
                holder.surfaceViewHolders.forEach { surface ->
                    surface.view?.let { SurfaceCaptureTask(barrier, this, it, surface).invoke() } ?: barrier.decrease()
                }
                barrier.waitToComplete()

                val result = Bitmap.createBitmap(holder.bitmap.width, holder.bitmap.height, Bitmap.Config.ARGB_8888)
                canvas.setBitmap(result)
                // Surfaces lie under the window, which leaves holes where they show.
                SurfaceDrawer(holder, this).invoke(ValidSurfaceFilter)
                canvas.drawBitmap(holder.bitmap, 0f, 0f, null)
                val drawMask = OffsetRectDrawer(0, 0, this)
                window.calcSensitiveViewsVisibleRects().values.forEach { rects -> rects.forEach(drawMask) }
                masks.map { Rect(it) }.forEach(OffsetRectDrawer(-location[0], -location[1], this))
                canvas.setBitmap(null)

                ScreenshotStatsCollector.totalTime += System.nanoTime() - startTime
                val screenshotRef = Ref.ObjectRef<Screenshot>()
                screenshotRef.element = Screenshot(time, result)
                ScreenshotNotifier(this, screenshotRef, ScreenshotStatsCollector.drainStats()).invoke()
            }
        )
    }

    /**
     * Visits the view first, then each child in index order, depth first.
     */
    private fun View.forEachView(action: (View) -> Unit) {
        action(this)
        if (this is ViewGroup) for (index in 0 until childCount) getChildAt(index).forEachView(action)
    }

    /**
     * Draws views and copies surfaces into bitmaps.
     */
    private class BitmapCapturer(private val copier: BitmapCopier) : ScreenshotListener {

        override fun onViewCaptured(
            view: View,
            windowObject: Wireframe.Frame.Scene.Window,
            viewObject: Wireframe.Frame.Scene.Window.View,
            bitmap: Bitmap
        ) {
            // Clearing to transparent keeps the previous shot's pixels out of the reused bitmap
            // wherever the view draws nothing.
            bitmap.eraseColor(0)
            // A new canvas per call, apart from the constructor's shared one.
            val canvas = HardwareBitmapCopyCanvas()
            canvas.setBitmap(bitmap)
            view.draw(canvas)
            canvas.setBitmap(null)
        }

        override fun onSurfaceCaptured(surfaceView: SurfaceView, bitmap: Bitmap) {
            // Copies the whole surface, from (0, 0) to the view's size, into the holder's bitmap.
            copier.requestCopy(surfaceView.holder.surface, Rect(0, 0, surfaceView.width, surfaceView.height), bitmap)
        }
    }
}
