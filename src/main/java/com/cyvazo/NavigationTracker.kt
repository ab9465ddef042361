/*
 * Turns activity, fragment and manual screen transitions into navigation events and adds them to
 * the active session record. Orientation, network and crash events are routed to the same record.
 * Each ENTER stores a start time per screen name, and the matching EXIT removes it to compute the
 * visit length.
 */
package com.cyvazo

import android.app.Activity
import androidx.fragment.app.Fragment
import com.cyvazo.android.analytic.automatic.model.NavigationEvent
import com.cyvazo.android.core.api.model.Properties
import com.cyvazo.sdk.common.utils.extensions.simpleClassName

internal class NavigationTracker(
        private val sessionHandler: SessionHandler,
        private val trackingHandler: TrackingHandler
) {

    /**
     * Screen name to ENTER timestamp in milliseconds; a second ENTER for the same name overwrites
     * the first time.
     */
    private var enterTimes = HashMap<String, Long>()

    fun trackActivityNavigation(activity: Activity, state: NavigationEvent.State) {
        // Both the flag bit and the per-activity check must pass; otherwise nothing is recorded.
        if (trackingHandler.isFlagEnabled(1L)
                && trackingHandler.isActivityTracked(activity)
        ) {
            trackNavigation(activity.simpleClassName, state, null)
        }
    }

    fun trackFragmentNavigation(fragment: Fragment, state: NavigationEvent.State) {
        if (trackingHandler.isFlagEnabled(2L)
                && trackingHandler.isFragmentTracked(fragment)
        ) {
            trackNavigation(fragment.simpleClassName, state, null)
        }
    }

    fun trackNavigation(name: String, state: NavigationEvent.State, properties: Properties?) {
        val now = System.currentTimeMillis()
        // ENTER at 1000 then EXIT at 4500 gives 3500. Every other case, including an EXIT with no
        // stored ENTER, gives -1.
        val visitLength: Long = when (state) {
            NavigationEvent.State.ENTER -> {
                enterTimes[name] = now
                -1 // visit length is known only on exit
            }
            NavigationEvent.State.EXIT -> {
                // Removing the entry means a repeated EXIT for the same name counts as unmatched.
                val enterTime = enterTimes.remove(name)
                if (enterTime != null) {
                    now - enterTime
                } else {
                    ApiLogger.logUnmatchedNavigationExit(name)
                    -1
                }
            }
            else -> -1
        }

        val navigationEvent = NavigationEvent(name, state, visitLength, now, properties)

        // Global properties are merged even when no session is active, and then the event is
        // dropped.
        trackingHandler.mergeGlobalProperties(navigationEvent)
        getActiveSessionListener()?.addEvent(navigationEvent)
    }

    fun trackOrientation(orientation: Orientation) {
        // Unlike the other events, orientation events get no global properties merged in.
        getActiveSessionListener()?.addEvent(OrientationEvent(orientation))
    }

    fun trackNetworkRequest(networkRequestEvent: NetworkRequestEvent) {
        getActiveSessionListener()?.let { record ->
            trackingHandler.mergeGlobalProperties(networkRequestEvent)
            record.addEvent(networkRequestEvent)
        }
    }

    fun trackCrash(crashEvent: ViewEvent) {
        getActiveSessionListener()?.let { record ->
            trackingHandler.mergeGlobalProperties(crashEvent)
            record.addEvent(crashEvent)
        }
    }

    private fun getActiveSessionListener(): SessionRecord? =
            sessionHandler.getActiveSessionListener()

}
