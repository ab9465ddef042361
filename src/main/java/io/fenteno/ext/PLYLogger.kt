/*
 * Central logging for the library. Each level method first records the message through saveLog
 * when Fenteno.recordLogs is on, which sends it to PLYLoggerManager and keeps it in a bounded
 * in-memory buffer. Only if the level passes Fenteno.logLevel does it then write to Logcat under
 * TAG and pass a timestamped PLYMessage to each registered PLYLogging. log routes to these methods
 * by level, and internalLog writes under a separate tag in debug mode only.
 */
package io.fenteno.ext

import android.util.Log

import io.fenteno.network.PLYLoggerManager

import java.util.Date

object PLYLogger {
    const val TAG = "Fenteno"
    const val TAG_INTERNE = "PLY"

    /**
     * In-memory history of recorded messages; writes in saveLog are synchronized on this list.
     */
    internal val logs = mutableListOf<String>()
    /**
     * Receivers notified by d, i, w and e for messages that pass the level threshold.
     */
    internal val loggers = mutableListOf<PLYLogging>()

    private val isDebug: Boolean
        get() = false

    private fun recordLogs(): Boolean = Fenteno.recordLogs

    private fun saveLog(message: String, exception: Throwable?, logLevel: LogLevel) {
        // Recording runs before the threshold check in the callers, so messages kept out of Logcat
        // are still sent and stored.
        if (!recordLogs()) return
        PLYLoggerManager.sendLogs(logLevel, message, exception)
        synchronized(logs) {
            // The oldest entry is dropped only when the size already exceeds 200, so the buffer
            // tops out at 201: at 201 entries one is removed and one is added.
            if (logs.size > 200) {
                logs.removeAt(0)
            }
            // Stored as "LEVEL: message" plus a second line with the exception message, which is
            // empty when there is no exception.
            logs.add(String.format("%s: %s\n%s", logLevel.name, message, exception?.message ?: ""))
        }
    }

    fun internalLog(message: String, exception: Throwable? = null, level: LogLevel = LogLevel.DEBUG) {
        // Writes under TAG_INTERNE, and only when isDebug is true.
        if (!isDebug) return

        when(level) {
            LogLevel.DEBUG -> Log.d(TAG_INTERNE, message, exception)
            LogLevel.INFO -> Log.i(TAG_INTERNE, message, exception)
            LogLevel.WARN -> Log.w(TAG_INTERNE, message, exception)
            LogLevel.ERROR -> Log.e(TAG_INTERNE, message, exception)
            else -> {}
        }
    }

    fun d(message: String, exception: Throwable? = null) {
        val logLevel = LogLevel.DEBUG
        saveLog(message, exception, logLevel)
        // Compares enum ordinals: the message goes on to Logcat and loggers only when its level's
        // ordinal is at least that of Fenteno.logLevel.
        if(Fenteno.logLevel.ordinal > logLevel.ordinal) return
        Log.d(TAG, message, exception)
        loggers.forEach {
            it.messageLogged(PLYMessage(message, LogLevel.DEBUG, Date(), exception))
        }
    }

    fun i(message: String, exception: Throwable? = null) {
        val logLevel = LogLevel.INFO
        saveLog(message, exception, logLevel)
        if(Fenteno.logLevel.ordinal > logLevel.ordinal) return
        Log.i(TAG, message, exception)
        loggers.forEach {
            it.messageLogged(PLYMessage(message, LogLevel.INFO, Date(), exception))
        }
    }

    fun w(message: String, exception: Throwable? = null) {
        val logLevel = LogLevel.WARN
        saveLog(message, exception, logLevel)
        if(Fenteno.logLevel.ordinal > logLevel.ordinal) return
        Log.w(TAG, message, exception)
        loggers.forEach {
            it.messageLogged(PLYMessage(message, LogLevel.WARN, Date(), exception))
        }
    }

    fun e(message: String, exception: Throwable? = null) {
        val logLevel = LogLevel.ERROR
        saveLog(message, exception, logLevel)
        if(Fenteno.logLevel.ordinal > logLevel.ordinal) return
        Log.e(TAG, message, exception)
        loggers.forEach {
            it.messageLogged(PLYMessage(message, LogLevel.ERROR, Date(), exception))
        }
    }

    /**
     * The level defaults to ERROR; any level other than the four handled is dropped without being
     * recorded.
     */
    fun log(message: String, exception: Throwable? = null, logLevel: LogLevel = LogLevel.ERROR) {
        when(logLevel) {
            LogLevel.DEBUG -> d(message, exception)
            LogLevel.INFO -> i(message, exception)
            LogLevel.WARN -> w(message, exception)
            LogLevel.ERROR -> e(message, exception)
            else -> {}
        }
    }
}
