package io.fenteno.storage

import android.content.Context
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.network.EventDto
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Bounded queue of [EventDto] persisted across process restarts via SharedPreferences.
 *
 * Drop-oldest on overflow: when [MAX_QUEUE_SIZE] events are queued, the oldest one is
 * discarded silently before a new one is added.
 */
internal class PLYEventStorage(private val context: Context) {

    val eventsQueue = ConcurrentLinkedQueue<EventDto>()

    val preferences by lazy {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    fun addEvent(event: EventDto) {
        synchronized(eventsQueue) {
            // The size check, poll and add share one lock, so concurrent addEvent calls cannot all
            // see room and push the queue past the cap.
            if (eventsQueue.size >= MAX_QUEUE_SIZE) {
                // Drop-oldest to reserve space for the newer event.
                eventsQueue.poll()
            }
            eventsQueue.add(event)
            // Every add rewrites the whole queue. apply() updates the in-memory preferences at
            // once and writes to disk asynchronously.
            saveEvents()
        }
    }

    fun loadEvents() {
        synchronized(preferences) {
            val eventsJson = preferences.getString(KEY_EVENTS, null)
            if (eventsJson != null) {
                try {
                    val json = Json.Default
                    val array = json.decodeFromString<List<EventDto>>(eventsJson)
                    // Clearing happens only after a successful decode, so unreadable JSON keeps
                    // the events already in memory.
                    eventsQueue.clear()
                    eventsQueue.addAll(array)
                } catch (e: Exception) {
                    PLYLogger.e("Error decoding JSON: ${e.message}", e)
                }
            }
        }
    }

    fun removeEvents(events: Set<EventDto>) {
        synchronized(eventsQueue) {
            eventsQueue.removeAll(events)
            saveEvents()
        }
    }

    fun saveEvents() {
        synchronized(preferences) {
            val json = Json.Default
            val eventsList: List<EventDto?> = eventsQueue.toList()
            val eventsJson = json.encodeToString(eventsList)
            preferences.edit().putString(KEY_EVENTS, eventsJson).apply()
        }
    }

    /**
     * MAX_QUEUE_SIZE is read once, when the companion is first used. A batch size of 20 gives 200,
     * and later configuration changes do not resize it.
     */
    companion object {
        const val PREFERENCES_NAME = "io.fenteno.preferences.events"
        const val KEY_EVENTS = "events"

        // Ten batches deep, computed from the configured batch size.
        val MAX_QUEUE_SIZE: Int = PLYManager.storage.configuration.eventsBatchMaxSize * 10
    }
}
