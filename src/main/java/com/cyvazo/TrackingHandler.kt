/*
 * Buffers custom events, merged with handler-wide internal properties, until a caller drains them,
 * and answers tracking questions from configuration. trackCustomEvent creates a timed event,
 * merges in the shared properties, and appends the event under the handler's lock. drainEvents
 * returns everything collected so far and starts a new list. The flag, activity and fragment
 * checks read limits and exclusion sets from configurationHandler on every call.
 */
package com.cyvazo

import android.app.Activity
import androidx.fragment.app.Fragment
import com.cyvazo.android.core.api.model.Properties
import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.common.utils.extensions.areFlagsEnabled

internal class TrackingHandler(private val configurationHandler: ConfigurationHandler) {

    val properties = Properties(Properties.Scope.INTERNAL_EVENT)

    private var events: ArrayList<TimedEvent> = ArrayList()

    /**
     * Returns a copy and swaps in a fresh list, so the caller owns the returned events. It locks
     * the handler, as the add does, since the list itself is swapped.
     */
    fun drainEvents(): ArrayList<TimedEvent> {
        synchronized(this) {
            val result = ArrayList(events)
            events = ArrayList()
            return result
        }
    }

    fun trackCustomEvent(eventName: String, eventProperties: Properties?) {
        Logger.d(131072L, Tag, TrackEventMessage(eventName, eventProperties))
        TimedEvent(eventName, eventProperties).also {
            mergeGlobalProperties(it)
            // The merge happens outside the lock; only the append to the shared list is
            // synchronized.
            synchronized(this) { events += it }
        }
    }

    fun isFlagEnabled(flag: Long): Boolean = configurationHandler.limits.getState().areFlagsEnabled(flag)

    /**
     * The check compares the activity's exact runtime class against the excluded set.
     */
    fun isActivityTracked(activity: Activity): Boolean =
            !configurationHandler.ignoredActivities.getExcluded().contains(activity.javaClass)

    fun isFragmentTracked(fragment: Fragment): Boolean =
            !configurationHandler.ignoredFragments.getExcluded().contains(fragment.javaClass)

    /**
     * Replaces the event's properties with a new INTERNAL_EVENT-scoped set, built by merging the
     * handler's map with the event's own map, which may be null.
     */
    fun mergeGlobalProperties(event: EventBase) {
        event.properties = Properties(
                properties.map.mergeWith(event.properties?.map),
                Properties.Scope.INTERNAL_EVENT
        )
    }

    companion object {

        private const val Tag = "TrackingHandler"
    }

    private class TrackEventMessage(private val eventName: String, private val eventProperties: Properties?) : () -> String {

        override fun invoke() = "trackCustomEvent() called with: eventName = $eventName, eventProperties = ${eventProperties?.describeProperties()}"
    }
}
