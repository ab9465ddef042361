/*
 * Tracks whether the SDK has been started and whether it is recording, and turns those flags into
 * lifecycle callbacks, metrics and a reported status. start and stop flip the recording flag and
 * call onStart or onFinish only on a real change, logging a false metric on a repeated call. reset
 * finishes any recording, clears configuration and disables session storage.
 */
package com.cyvazo

import android.os.Build
import com.cyvazo.android.core.api.enumeration.Status
import com.cyvazo.sdk.metrics.IMetrics
import com.cyvazo.sdk.metrics.model.ApiCallMetric
import java.util.concurrent.atomic.AtomicBoolean

internal class SdkController(
        private val sdkLifecycleHandler: SessionCallback,
        private val configurationHandler: ConfigurationHandler,
        private val sessionHandler: Storage2,
        private val metrics: IMetrics
) {
    private val recording = AtomicBoolean(false)

    private val started = AtomicBoolean(false)

    private val isSdkSupported
        get() = DeviceInfo.sdkInt >= Build.VERSION_CODES.LOLLIPOP

    /**
     * Checks run in order, so the first failing condition wins: on an old device
     * BELOW_MIN_SDK_VERSION is reported even if start was called, and a recording session with no
     * id or disabled storage reads as STOPPED.
     */
    val status: Status get() {
        return if (!isSdkSupported) {
            Status.NotRecording(Status.NotRecording.Cause.BELOW_MIN_SDK_VERSION)
        } else if (!started.get()) {
            Status.NotRecording(Status.NotRecording.Cause.NOT_STARTED)
        } else if (!recording.get()) {
            Status.NotRecording(Status.NotRecording.Cause.STOPPED)
        } else {
            val sessionId = sessionHandler.value
            val storageEnabled = sessionHandler.isEnabled
            if (sessionId == null || !storageEnabled) {
                Status.NotRecording(Status.NotRecording.Cause.STOPPED)
            } else {
                // The metric is logged only when the status is resolved from the session's
                // recording state.
                metrics.log(ApiCallMetric.GetStatusState)
                configurationHandler.getRecordingState(sessionId).toStatus()
            }
        }
    }

    fun reset() {
        if (recording.get()) {
            recording.set(false)
            sdkLifecycleHandler.onFinish()
        }

        configurationHandler.clear()
        started.set(false)
        sessionHandler.isEnabled = false
    }

    fun start() {
        // On unsupported devices started stays false and nothing is logged.
        if (!isSdkSupported) return

        started.set(true)

        if (recording.get()) {
            ApiLogger.logStartRecordingAlreadyStarted()
            metrics.log(ApiCallMetric.Start(false))
        } else {
            if (configurationHandler.keyValueTags.getPreference() == null) {
                ApiLogger.logStartedWithoutProjectKey()
            }

            recording.set(true)
            sdkLifecycleHandler.onStart()
            metrics.log(ApiCallMetric.Start(true))
        }
    }

    fun stop() {
        if (!recording.get()) {
            ApiLogger.logStopRecordingAlreadyStopped()
            metrics.log(ApiCallMetric.Stop(false))
        } else {
            recording.set(false)
            sdkLifecycleHandler.onFinish()
            metrics.log(ApiCallMetric.Stop(true))
        }
    }
}
