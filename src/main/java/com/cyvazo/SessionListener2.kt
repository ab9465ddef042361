/*
 * Callback receiving record events and visitor URL templates through two onEventReceived
 * overloads.
 */
package com.cyvazo

interface SessionListener2 {

    fun onEventReceived(event: RecordEvent)
    fun onEventReceived(template: VisitorUrlTemplate)
}
