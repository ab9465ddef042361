package com.cyvazo

import android.app.Activity
import android.app.Application
import com.cyvazo.sdk.capturer.FrameCapturer

/**
 * The SDK's life cycle: setup (on initialization) starts the internal log; start opens a session
 * and the frame capture, finish stops the capture and closes the session.
 */
internal class SdkLifecycle : SessionCallback {

    val currentActivity: Activity?
        get() = FrameCapturer.activity

    fun setup(application: Application) {
        ServiceLocator.frameCollector
    }

    override fun onStart() {
        ServiceLocator.sessionRecorder.startSession(false)
        // The session's capture starts with a first record, also after an earlier stop.
        ServiceLocator.screenRecorder.invalidateLastRecordStartTimestamp()
        ServiceLocator.screenRecorder.scheduleVideoSave()
    }

    override fun onError(error: Throwable) {
        ServiceLocator.sessionRecorder.closeSession(SessionEndReason.CRASH) {}
    }

    override fun onFinish() {
        ServiceLocator.sessionRecorder.getSession()?.let {
            ServiceLocator.screenRecorder.stopVideoCaptureAndCreateVideo(it, true, true, true, false)
        }
        ServiceLocator.sessionRecorder.closeSession(SessionEndReason.RECORDING_STOPPED) {}
    }
}
