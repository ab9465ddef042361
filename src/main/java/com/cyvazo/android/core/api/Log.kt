/*
 * Exposes the log configuration to callers, reading and writing its logInterval value and
 * returning its listener set live on each access.
 */
package com.cyvazo.android.core.api

import com.cyvazo.LogConfiguration
import com.cyvazo.sdk.log.LogListener

@Suppress("unused")
class Log internal constructor(private val api: LogConfiguration) {

    var allowedLogAspects: Long
        get() = api.logInterval
        set(value) {
            api.logInterval = value
        }

    val listeners: Set<LogListener>
        get() = api.logListeners
}
