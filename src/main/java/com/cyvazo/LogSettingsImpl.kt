/*
 * Holds log settings in plain local fields, so changes here do not reach the shared Logger.
 */
package com.cyvazo

import com.cyvazo.sdk.log.LogListener

class LogSettingsImpl : LogConfiguration {

    private var allowedLogAspects: Long = 0
    private val listeners: HashSet<LogListener> = HashSet()

    /**
     * Reads and writes allowedLogAspects directly.
     */
    override var logInterval: Long
        get() = allowedLogAspects
        set(value) {
            allowedLogAspects = value
        }

    override val logListeners: HashSet<LogListener>
        get() = listeners

}
