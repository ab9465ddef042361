/*
 * SdkLogger puts a process-wide gate in front of android.util.Log. Every level method asks
 * shouldLog whether logging is switched on and whether its Android priority reaches the configured
 * threshold. Only then does it write, with the caller's tag prefixed as "MISANO/tag". Logging
 * starts disabled with a DEBUG threshold, so setLoggingEnabled(true) must be called before any
 * output appears.
 */
package com.library.misano.utils

import android.util.Log

/**
 * Internal logging utility for SDK debugging and diagnostics.
 * Uses Android's native Log class for simplicity and reliability.
 */
object SdkLogger {
    private const val TAG_PREFIX = "MISANO"

    private var isLoggingEnabled = false
    private var logLevel: LogLevel = LogLevel.DEBUG

    /**
     * Configure logging settings globally
     */
    fun setLoggingEnabled(enabled: Boolean) {
        isLoggingEnabled = enabled
    }

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }
    private fun shouldLog(priority: Int): Boolean {
        // Both conditions must hold. For example, with level WARN (5), w and e pass while d (3) is
        // dropped.
        return isLoggingEnabled && priority >= logLevel.priority
    }

    fun v(tag: String, message: String, throwable: Throwable? = null) {
        if (shouldLog(Log.VERBOSE)) {
            // Log.v returns a non-null Int, so the elvis branch runs only when throwable is null.
            // Each call therefore logs exactly once.
            throwable?.run {
                Log.v("$TAG_PREFIX/$tag", message, throwable)
            } ?: run {
                Log.v("$TAG_PREFIX/$tag", message)
            }
        }
    }

    fun d(tag: String, message: String, throwable: Throwable? = null) {
        if (shouldLog(Log.DEBUG)) {
            throwable?.run {
                Log.d("$TAG_PREFIX/$tag", message, throwable)
            } ?: run {
                Log.d("$TAG_PREFIX/$tag", message)
            }
        }
    }

    fun i(tag: String, message: String, throwable: Throwable? = null) {
        if (shouldLog(Log.INFO)) {
            throwable?.run {
                Log.i("$TAG_PREFIX/$tag", message, throwable)
            } ?: run {
                Log.i("$TAG_PREFIX/$tag", message)
            }
        }
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        if (shouldLog(Log.WARN)) {
            throwable?.run {
                Log.w("$TAG_PREFIX/$tag", message, throwable)
            } ?: run {
                Log.w("$TAG_PREFIX/$tag", message)
            }
        }
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        if (shouldLog(Log.ERROR)) {
            throwable?.run {
                Log.e("$TAG_PREFIX/$tag", message, throwable)
            } ?: run {
                Log.e("$TAG_PREFIX/$tag", message)
            }
        }
    }

    /**
     * Log levels for filtering log outputs
     */
    enum class LogLevel(val priority: Int) {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR),
        /**
         * Int.MAX_VALUE is above every Log priority, so with NONE shouldLog rejects every call
         * even while logging is enabled.
         */
        NONE(Int.MAX_VALUE)
    }
}
