package io.fenteno.network

import io.fenteno.ext.LogLevel

/**
 * Every level and throwable, including null, is accepted and discarded.
 */
object PLYLoggerManager {

    // Remote log sending is disabled; this does nothing.
    fun sendLogs(logLevel: LogLevel, message: String, e: Throwable?) {
    }
}
