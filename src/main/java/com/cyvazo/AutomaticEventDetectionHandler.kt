package com.cyvazo

/**
 * Looks for events that the SDK detects by itself; called on every capture tick.
 */
internal interface AutomaticEventDetectionHandler {
    fun detectEvents()
}
