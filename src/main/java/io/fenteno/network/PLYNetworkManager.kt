/*
 * Keeps the latest millisecond duration per network phase in one shared map. startRecording clears
 * the map and turns recording on, while stopRecording logs it, turns recording off and returns
 * that same map.
 */
package io.fenteno.network

import io.fenteno.ext.PLYLogger

internal object PLYNetworkManager {

    private val map = HashMap<String, Long>()
    internal var recordHttpCall: Boolean = true

    fun record(key: String, value: Long) {
        map[key] = value
    }

    fun startRecording() {
        map.clear()
        recordHttpCall = true
    }

    fun stopRecording(): HashMap<String, Long> {
        PLYLogger.internalLog("Network call duration")
        PLYLogger.internalLog(map.toString())
        recordHttpCall = false
        return map
    }
}
