/*
 * Satisfies RecordingController while doing nothing: tracking and lifecycle calls return at once,
 * and recordingMask is a plain field that keeps what is set without logging metrics.
 */
package com.cyvazo

import com.cyvazo.android.core.api.model.Properties
import com.cyvazo.android.core.api.model.RecordingMask
import com.cyvazo.android.core.api.model.SmartlookNetworkRequest
import com.cyvazo.sdk.bridge.model.BridgeInterface

internal class NoOpTracker : RecordingController {

    /**
     * Each instance builds its own new Properties object.
     */
    override val properties = Properties()

    override var recordingMask: RecordingMask? = null

    override fun reset() {}

    override fun stop() {}

    override fun start() {}

    override fun trackEvent(name: String, properties: Properties?) {}

    override fun trackNavigationExit(name: String, properties: Properties?) {}

    override fun trackNavigationEnter(name: String, properties: Properties?) {}

    override fun sendNetworkRequest(request: SmartlookNetworkRequest, properties: Properties?) {}

    private var bridgeInterfaces: Set<BridgeInterface> = mutableSetOf()
}
