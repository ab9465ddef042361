package com.cyvazo

import com.cyvazo.android.analytic.automatic.model.NavigationEvent
import com.cyvazo.android.core.api.enumeration.Status
import com.cyvazo.android.core.api.model.Properties
import com.cyvazo.android.core.api.model.RecordingMask
import com.cyvazo.android.core.api.model.SmartlookNetworkRequest
import com.cyvazo.sdk.common.utils.validation.extensions.validate
import com.cyvazo.sdk.metrics.Metrics
import com.cyvazo.sdk.metrics.model.ApiCallMetric

/**
 * Tracks custom events, navigation events and network requests while the session is recording.
 */
internal class EventTracker(private val trackingHandler: TrackingHandler,
                            private val sessionEventHandler: NavigationTracker,
                            private val metrics: Metrics,
                            private val recordingStateHandler: SdkController,
                            private val bridgeHandler: BridgeInfoRegistry) : RecordingController {

    /**
     * Evaluated once at construction, exposing whatever trackingHandler.properties returned then.
     */
    override val properties = trackingHandler.properties

    /**
     * The mask is held only in this field. Each read logs a metric before returning, and each
     * write logs after storing.
     */
    override var recordingMask: RecordingMask? = null
        get() {
            metrics.log(ApiCallMetric.GetRecordingMask)
            return field
        }
        set(value) {
            field = value
            metrics.log(ApiCallMetric.SetRecordingMask)
        }

    override fun reset() {
        recordingStateHandler.reset()
    }

    override fun stop() {
        recordingStateHandler.stop()
    }

    override fun start() {
        recordingStateHandler.start()
    }

    /**
     * Tracks the exit navigation event. Nothing is tracked unless the session is recording.
     *
     * @param name The name of the exit navigation event
     * @param properties The properties of the exit navigation event
     */
    override fun trackNavigationExit(name: String, properties: Properties?) {
        // The callback's flag is the value trackIfRecording reports, which can be true even when
        // nothing was tracked.
        validateAndTrack(
                name = name,
                action = { sessionEventHandler.trackNavigation(
                        name = name,
                        state = NavigationEvent.State.EXIT,
                        properties = properties
                ) },
                metricsCallback = { metrics.log(ApiCallMetric.TrackNavigationExit(it)) }
        )
    }

    /**
     * Tracks the enter navigation event. Nothing is tracked unless the session is recording.
     *
     * @param name The name of the enter navigation event
     * @param properties The properties of the enter navigation event
     */
    override fun trackNavigationEnter(name: String, properties: Properties?) {
        validateAndTrack(
                name = name,
                action = { sessionEventHandler.trackNavigation(
                        name = name,
                        state = NavigationEvent.State.ENTER,
                        properties = properties
                ) },
                metricsCallback = { metrics.log(ApiCallMetric.TrackNavigationEnter(it)) }
        )
    }

    /**
     * Tracks a custom event. Nothing is tracked unless the session is recording.
     *
     * @param name The name of a custom event
     * @param properties The properties of a custom event
     */
    override fun trackEvent(name: String, properties: Properties?) {
        validateAndTrack(
                name = name,
                action = { trackingHandler.trackCustomEvent(
                        eventName = name,
                        eventProperties = properties
                ) },
                metricsCallback = { metrics.log(ApiCallMetric.TrackEvent(it)) }
        )
    }

    /**
     * Tracks the network request. Nothing is tracked unless the session is recording.
     *
     * @param request The network request to be tracked
     * @param properties The properties to be attached to request.
     */
    override fun sendNetworkRequest(request: SmartlookNetworkRequest, properties: Properties?) {
        // Network requests skip name validation and go straight to the recording check.
        trackIfRecording(
                action = { sessionEventHandler.trackNetworkRequest(NetworkRequestEvent(request, properties)) },
                metricsCallback = { metrics.log(ApiCallMetric.TrackNetworkRequest(it)) }
        )
    }

    private fun validateAndTrack(name: String, action: () -> Unit, metricsCallback: (Boolean) -> Unit) {
        // A name that fails LogTagRuleset is dropped before the recording check, and no metric is
        // logged for it.
        if (name.validate(LogTagRuleset)) {
            trackIfRecording(action, metricsCallback)
        }
    }

    /**
     * Runs action only while recording. NOT_STARTED or STOPPED logs a warning and reports false to
     * metrics. Any other not-recording cause drops the event without a warning yet reports true.
     */
    private fun trackIfRecording(action: () -> Unit, metricsCallback: (Boolean) -> Unit) {
        when (val status = recordingStateHandler.status) {
            Status.Recording -> {
                // The metric is logged only after action returns, so if action throws, no metric
                // is recorded.
                action()
                metricsCallback(true)
            }
            is Status.NotRecording -> {
                // The else branch covers every cause other than NOT_STARTED and STOPPED.
                when (status.cause) {
                    Status.NotRecording.Cause.NOT_STARTED,
                    Status.NotRecording.Cause.STOPPED -> {
                        ApiLogger.logEventsWhenNotStarted()
                        metricsCallback(false)
                    }
                    else -> {
                        metricsCallback(true)
                    }
                }
            }
        }
    }
}
