/*
 * Callbacks with empty defaults, so implementers override only those they need.
 */
package com.cyvazo

interface SessionListener {

    fun onKeyChanged(key: String) {}

    fun onRecordingStarted() {}

    fun onModeChanged(mode: CaptureMode) {}
}
