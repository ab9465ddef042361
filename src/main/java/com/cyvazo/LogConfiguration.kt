/*
 * Exposes a mutable log interval alongside a read-only set of log listeners.
 */
package com.cyvazo

import com.cyvazo.sdk.log.LogListener

interface LogConfiguration {
    var logInterval: Long
    val logListeners: Set<LogListener>
}
