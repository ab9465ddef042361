/*
 * Holds one log message with its level, time and optional exception.
 */
package io.fenteno.ext

import java.util.Date

data class PLYMessage(val message: String, val logLevel: LogLevel, val date: Date, val throwable: Throwable? = null)
