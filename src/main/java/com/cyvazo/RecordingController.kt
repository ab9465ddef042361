package com.cyvazo

import com.cyvazo.android.core.api.model.Properties
import com.cyvazo.android.core.api.model.RecordingMask
import com.cyvazo.android.core.api.model.SmartlookNetworkRequest

/**
 * Recording entry points: event and network-request tracking with properties, starting, stopping
 * and pausing recording, and the recording mask.
 */
internal interface RecordingController {

    fun trackEvent(name: String, properties: Properties?)
    fun trackScreenEvent(name: String, properties: Properties?)
    fun trackCustomEvent(name: String, properties: Properties?)
    fun sendNetworkRequest(request: SmartlookNetworkRequest, properties: Properties?)

    fun startRecording()
    fun stopRecording()
    fun pauseRecording()

    var recordingMask: RecordingMask?
    val properties: Properties
}
