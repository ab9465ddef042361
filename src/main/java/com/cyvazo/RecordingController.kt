package com.cyvazo

import com.cyvazo.android.core.api.model.Properties
import com.cyvazo.android.core.api.model.RecordingMask
import com.cyvazo.android.core.api.model.SmartlookNetworkRequest

/**
 * Recording entry points: event and network-request tracking with properties, resetting, starting
 * and stopping recording, and the recording mask.
 */
internal interface RecordingController {

    fun trackEvent(name: String, properties: Properties?)
    fun trackNavigationExit(name: String, properties: Properties?)
    fun trackNavigationEnter(name: String, properties: Properties?)
    fun sendNetworkRequest(request: SmartlookNetworkRequest, properties: Properties?)

    fun reset()
    fun stop()
    fun start()

    var recordingMask: RecordingMask?
    val properties: Properties
}
