/*
 * Waits for attach: once it runs, each activity that resumes has its window callback wrapped in a
 * TouchCallback, which passes every touch event to a GestureDetector and then on unchanged. The
 * gesture callbacks and the window's focus listener all end in report. report drops kinds not in
 * allowedInteractions, finds the view under the event and hands the listener an Interaction with
 * its LegacyData. allowedInteractions is a copy-on-write set, so it can change while reports read
 * it. Rage-tap state belongs to each window's callback, so taps in different windows never count
 * together.
 */
package com.cyvazo.sdk.interactions

import android.app.Activity
import android.app.Application
import android.graphics.Rect
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import androidx.appcompat.view.WindowCallbackWrapper
import com.cyvazo.sdk.common.utils.adapters.ActivityLifecycleCallbacksAdapter
import com.cyvazo.sdk.common.utils.extensions.getSmartlookId
import com.cyvazo.sdk.interactions.model.Interaction
import com.cyvazo.sdk.interactions.model.LegacyData
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.hypot
import kotlin.reflect.KClass

/**
 * The user's interactions with the application's screens: the kinds that are recorded (set from
 * the tracking preferences) and the application they are taken from. The touches of each resumed
 * activity's window are read as taps, double taps, long presses and swipes (three taps close to
 * each other within a second make a rage tap), focus changes as focus; the listener gets each
 * allowed one with the view it happened on.
 */
internal object Interactions {

    /**
     * Three taps, each within 1000 ms and 100 raw screen pixels of the newest, make a rage tap;
     * e.g. taps at 0, 300 and 700 ms on one spot report a RageTap at the third.
     */
    private const val RAGE_TAP_COUNT = 3
    private const val RAGE_TAP_TIME = 1000L
    private const val RAGE_TAP_DISTANCE = 100.0

    /**
     * report matches the exact class, so adding a parent such as Touch.Gesture allows none of its
     * subclasses.
     */
    val allowedInteractions: MutableSet<KClass<out Interaction>> = CopyOnWriteArraySet()

    var application: Application? = null
        private set

    var listener: ((Interaction, LegacyData) -> Unit)? = null

    /**
     * Callbacks are installed only on resume, so an activity already resumed before this call is
     * not wrapped until it resumes again.
     */
    fun attach(application: Application) {
        this.application = application
        application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter {
            override fun onActivityResumed(activity: Activity) {
                val window = activity.window ?: return
                // The type check keeps a window from being wrapped again on each later resume,
                // which would report every gesture twice.
                if (window.callback !is TouchCallback) window.callback = TouchCallback(activity, window.callback)
            }
        })
    }

    /**
     * With no view the frame stays an empty Rect at 0,0, and the view id and name are null.
     */
    private fun report(interaction: Interaction, activity: Activity, view: View?) {
        if (interaction::class !in allowedInteractions) return
        val frame = Rect()
        view?.let {
            val location = IntArray(2).also { view.getLocationOnScreen(it) }
            frame.set(location[0], location[1], location[0] + view.width, location[1] + view.height)
        }
        // The app-given id wins; otherwise the resource entry name, with runCatching covering ids
        // the resources cannot name, which getResourceEntryName rejects with an exception.
        val viewId = view?.let { it.getSmartlookId() ?: if (it.id == View.NO_ID) null else runCatching { it.resources.getResourceEntryName(it.id) }.getOrNull() }
        listener?.invoke(interaction, LegacyData(activity.javaClass.simpleName, frame, viewId, view?.javaClass?.simpleName))
    }

    /** The deepest shown view at the screen point, preferring one that takes clicks. */
    private fun viewAt(root: View, x: Int, y: Int): View? {
        // One array serves the whole recursion; each call reads it right after filling it.
        val location = IntArray(2)
        fun find(view: View): View? {
            if (view.visibility != View.VISIBLE) return null
            view.getLocationOnScreen(location)
            if (!Rect(location[0], location[1], location[0] + view.width, location[1] + view.height).contains(x, y)) return null
            if (view is ViewGroup) {
                // Children are tried last to first, since later children are drawn on top.
                for (index in view.childCount - 1 downTo 0) find(view.getChildAt(index))?.let { return it }
            }
            // A non-clickable group with no hit child gives null, so the search goes on to earlier
            // siblings or back to an ancestor that may itself be clickable.
            return view.takeIf { it.isClickable || view !is ViewGroup }
        }
        return find(root)
    }

    private class TouchCallback(private val activity: Activity, callback: Window.Callback) : WindowCallbackWrapper(callback) {

        /** Time and place of the recent taps that may make a rage tap. */
        private val recentTaps = ArrayList<Triple<Long, Float, Float>>()

        /**
         * The callbacks return false, and dispatchTouchEvent ignores the detector's result anyway,
         * so gestures never consume events.
         */
        private val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                onTap(e)
                return false
            }

            // The second tap of a double tap is a tap too.
            override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                if (e.actionMasked == MotionEvent.ACTION_UP) onTap(e)
                return false
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                report(Interaction.Touch.Gesture.DoubleTap(System.currentTimeMillis()), e)
                return false
            }

            override fun onLongPress(e: MotionEvent) {
                report(Interaction.Touch.Gesture.LongPress(System.currentTimeMillis()), e)
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // e1 can be null when the detector did not see the gesture's down event; the end
                // event then places the swipe.
                report(Interaction.Touch.Gesture.Swipe(System.currentTimeMillis()), e1 ?: e2)
                return false
            }
        })

        private fun onTap(e: MotionEvent) {
            val now = System.currentTimeMillis()
            report(Interaction.Touch.Gesture.Tap(now), e)
            // Drops taps older than 1000 ms or farther than 100 px from this one, so the taps that
            // remain are all close to it in time and place.
            recentTaps.removeAll { (time, x, y) ->
                now - time > RAGE_TAP_TIME || hypot((x - e.rawX).toDouble(), (y - e.rawY).toDouble()) > RAGE_TAP_DISTANCE
            }
            recentTaps += Triple(now, e.rawX, e.rawY)
            if (recentTaps.size >= RAGE_TAP_COUNT) {
                // Clearing makes a fourth quick tap start a new count rather than report another
                // rage tap at once.
                recentTaps.clear()
                report(Interaction.Touch.Gesture.RageTap(now), e)
            }
        }

        init {
            // Registered once per wrapped window. Losing focus gives null, which reports OTHER
            // with no id and an empty frame; a view without an id reports "-1" (View.NO_ID).
            activity.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
                val type = if (newFocus is EditText) Interaction.Focus.TargetType.EDIT_TEXT else Interaction.Focus.TargetType.OTHER
                report(Interaction.Focus(System.currentTimeMillis(), type, newFocus?.let { it.getSmartlookId() ?: it.id.toString() }), activity, newFocus)
            }
        }

        private fun report(interaction: Interaction, event: MotionEvent) {
            // Raw coordinates are screen coordinates, the same space as getLocationOnScreen in
            // viewAt.
            report(interaction, activity, viewAt(activity.window.decorView, event.rawX.toInt(), event.rawY.toInt()))
        }

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // The detector sees each event before the window does; the event then goes on
            // unchanged.
            detector.onTouchEvent(event)
            return super.dispatchTouchEvent(event)
        }
    }
}
