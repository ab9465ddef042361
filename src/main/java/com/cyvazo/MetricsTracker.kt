package com.cyvazo

import android.app.Activity
import com.cyvazo.android.analytic.automatic.model.NavigationEvent
import com.cyvazo.sdk.capturer.FrameCapturer
import java.lang.ref.WeakReference

/**
 * The automatic event detection: a change of the resumed activity becomes navigation events (exit
 * of the old one, enter of the new one), and orientation changes and the application's settling are
 * detected on the same tick.
 */
internal class MetricsTracker(
    private val navigationTracker: NavigationTracker,
    private val uploadManager: UploadManager,
    private val analyticsTracker: AnalyticsTracker
) : AutomaticEventDetectionHandler {

    private var lastActivity: WeakReference<Activity>? = null

    override fun detectEvents() {
        val current = FrameCapturer.activity
        val last = lastActivity?.get()
        if (current !== last) {
            last?.let { navigationTracker.trackActivityNavigation(it, NavigationEvent.State.EXIT) }
            current?.let { navigationTracker.trackActivityNavigation(it, NavigationEvent.State.ENTER) }
            lastActivity = current?.let { WeakReference(it) }
        }
        analyticsTracker.detectOrientationChange()
        uploadManager.detectSettled(current != null)
    }
}
