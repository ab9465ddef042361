/*
 * Receives each log message that passes the configured level threshold.
 */
package io.fenteno.ext

interface PLYLogging {
    fun messageLogged(message: PLYMessage)
}
