package com.cyvazo

/**
 * Tracks the screen's orientation changes as events of the active record.
 */
internal class AnalyticsTracker(
    private val sessionHandler: SessionHandler,
    private val navigationTracker: NavigationTracker
) {
    private var lastOrientation: Orientation? = null

    fun detectOrientationChange() {
        if (!sessionHandler.hasActiveSession()) return
        val orientation = sessionHandler.getOrientation()
        if (orientation != lastOrientation) {
            lastOrientation = orientation
            navigationTracker.trackOrientation(orientation)
        }
    }
}
