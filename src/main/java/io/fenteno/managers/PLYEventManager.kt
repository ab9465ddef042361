/*
 * Persists tracked events in a queue and sends them to the analytics service in batches from a
 * repeating coroutine. newEvent passes each event to the listener on the main thread, stores it if
 * its name is tracked, and starts the send loop if none is running. init reloads events stored
 * earlier and, if any exist, starts the loop after a 5 s delay. The loop sends one batch per
 * interval and cancels itself after two empty checks in a row. periodicTaskJob is checked and
 * replaced while holding this object's lock, so newEvent and init do not both start a loop.
 */
package io.fenteno.managers

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.network.AnalyticsService
import io.fenteno.network.PLYAnalyticsRepository
import io.fenteno.network.toEventDto
import io.fenteno.storage.PLYEventStorage
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object PLYEventManager : PLYCoroutineScope, DefaultLifecycleObserver {

    override val job: CompletableJob = SupervisorJob()

    /**
     * Example: with a 60 s interval and no new events, the checks at 60 s and 120 s both find the
     * queue empty, and the loop stops after the second one.
     */
    private const val MAX_CONSECUTIVE_EMPTY_QUEUE_COUNT = 2
    /**
     * Read once when the object is first used, so later configuration changes do not affect the
     * batch size.
     */
    internal val eventsBatchSize = PLYManager.storage.configuration.eventsBatchMaxSize
    /**
     * Treated as seconds, since every caller multiplies it by 1000 to get the interval in
     * milliseconds.
     */
    internal val eventsBatchFrequency = PLYManager.storage.configuration.eventsBatchFrequency

    /**
     * Shared with the loop and reset only after a check finds queued events and sends a batch.
     */
    private var consecutiveEmptyQueueCount = 0

    internal var periodicTaskJob: Job? = null

    private fun shouldStopTasks(): Boolean = consecutiveEmptyQueueCount >= MAX_CONSECUTIVE_EMPTY_QUEUE_COUNT

    private val analyticsService: AnalyticsService by lazy {
        AnalyticsService(PLYManager.networkInterceptor, PLYManager.analyticsInterceptor)
    }

    private val analyticsRepository: PLYAnalyticsRepository by lazy {
        PLYAnalyticsRepository(analyticsService)
    }

    internal val eventStorage: PLYEventStorage by lazy {
        PLYEventStorage(PLYManager.context)
    }

    init {
        // Resume sending events that were stored before
        eventStorage.loadEvents()
        if (eventStorage.eventsQueue.isNotEmpty()) {
            launch {
                // Waits 5 s, then starts the loop (sending a stored batch at once) unless newEvent
                // already started one.
                delay(5000)
                synchronized(this@PLYEventManager) {
                    if (periodicTaskJob == null || periodicTaskJob?.isActive == false) {
                        startPeriodicTasks(eventsBatchFrequency * 1000, true)
                    }
                }
            }
        }
    }

    fun newEvent(event: PLYEvent) = launch(Dispatchers.Default) {

        PLYLogger.d("Event ${event.name}")



        withContext(Dispatchers.Main) {
            Fenteno.eventListener?.onEvent(event)
        }

        // A null tracked list counts as not tracked, so the event still reaches the listener but
        // is not queued or sent.
        if (PLYManager.storage.trackedEvents?.contains(event.name) == true) {
            eventStorage.addEvent(event.toEventDto())

//            Last event launch periodic task to send queue events
            synchronized(this@PLYEventManager) {
                if (periodicTaskJob == null || periodicTaskJob?.isActive == false) {
                    if (eventStorage.eventsQueue.isNotEmpty()) {
                        startPeriodicTasks(1000 * eventsBatchFrequency, false)
                    }
                }
            }
        }
    }

    fun reset() {
        analyticsService.reset()
    }

    suspend fun sendEventsBatch() {
        if (eventStorage.eventsQueue.isEmpty()) return // No events to send

        // Take a batch of events
        val batch = eventStorage.eventsQueue.take(eventsBatchSize)

        // Send the batch
        val response =
            PLYManager.network { analyticsRepository.sendEvents(batch) }
        // On failure nothing is removed, so the same events are sent again on the next interval.
        if (response.isSuccessful) {
            eventStorage.removeEvents(batch.toSet())
            Log.i(
                "Fenteno",
                "Sent ${batch.size} events successfully, ${eventStorage.eventsQueue.size} events left in queue."
            )
        } else {
            Log.e(
                "Fenteno",
                "Failed to send ${batch.size} events: ${response.errorBody()}"
            )
        }
    }

    fun startPeriodicTasks(
        interval: Long = 60000,
        startImmediately: Boolean = false
    ) {
        Log.i("Fenteno", "Starting periodic task to send events every $interval ms.")
        periodicTaskJob = launch {

            // Used by init to send the stored queue right away instead of waiting one full
            // interval.
            if (startImmediately) {
                sendEventsBatch()
            }

            while (this.isActive) {
                delay(interval)
                if (eventStorage.eventsQueue.isEmpty()) {
                    consecutiveEmptyQueueCount++
                    Log.i("Fenteno", "Queue is empty: $consecutiveEmptyQueueCount/$MAX_CONSECUTIVE_EMPTY_QUEUE_COUNT iterations.")
                    if (shouldStopTasks()) {
                        Log.i("Fenteno", "Queue is empty for $MAX_CONSECUTIVE_EMPTY_QUEUE_COUNT consecutive iterations, stopping periodic task.")
                        synchronized(this@PLYEventManager) {
                            // This cancels the loop's own job, so the while condition turns false
                            // and the loop ends.
                            periodicTaskJob?.cancel() // Stop the job
                            periodicTaskJob = null // Reset the job
                        }
                    }
                } else {
                    Log.i("Fenteno", "Queue is not empty (${eventStorage.eventsQueue.size} events), sending batch.")
                    sendEventsBatch()
                    consecutiveEmptyQueueCount = 0 // Reset counter
                }
            }
        }
    }

}
