/*
 * Every public method funnels into one private log method, which decides per call whether the
 * message lambda runs at all. It runs only when the aspect is allowed, or when a warning or error
 * has an internal listener. Aspects are bit flags. allowedLogAspects and both listener sets may be
 * changed from any thread.
 */
package com.cyvazo.sdk.common.logger

import android.util.Log
import com.cyvazo.sdk.log.LogListener
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

/**
 * The SDK's log: a message goes out when its aspect is among allowedLogAspects (printed, and
 * handed to the listeners); the private variants only print. Warnings and errors also go to the
 * internal log listeners, whatever the allowed aspects.
 */
internal object Logger {

    interface InternalLogListener {
        fun onLog(
            severity: Int,
            id: String,
            key: String,
            message: String,
            data: JSONObject?,
            tags: Map<String, String>?
        )
    }

    @Volatile
    var allowedLogAspects: Long = 0L

    val listeners: MutableSet<LogListener> = CopyOnWriteArraySet()

    val internalLogListeners: MutableSet<InternalLogListener> = CopyOnWriteArraySet()

    private val printer = LogPrinter()

    fun v(aspect: Long, tag: String, message: () -> String) = log(Log.VERBOSE, aspect, tag, message, true)
    fun d(aspect: Long, tag: String, message: () -> String) = log(Log.DEBUG, aspect, tag, message, true)
    fun i(aspect: Long, tag: String, message: () -> String) = log(Log.INFO, aspect, tag, message, true)
    fun w(aspect: Long, tag: String, message: () -> String) = log(Log.WARN, aspect, tag, message, true)
    fun e(aspect: Long, tag: String, message: () -> String) = log(Log.ERROR, aspect, tag, message, true)

    fun privateV(aspect: Long, tag: String, message: () -> String) = log(Log.VERBOSE, aspect, tag, message, false)
    fun privateD(aspect: Long, tag: String, message: () -> String) = log(Log.DEBUG, aspect, tag, message, false)
    fun privateI(aspect: Long, tag: String, message: () -> String) = log(Log.INFO, aspect, tag, message, false)
    fun privateE(aspect: Long, tag: String, message: () -> String) = log(Log.ERROR, aspect, tag, message, false)

    private fun log(priority: Int, aspect: Long, tag: String, message: () -> String, public: Boolean) {
        // This is a bitwise test. Aspect 1 shl 24 (16777216) passes only when that bit is set in
        // allowedLogAspects, and an aspect with several bits passes if any one of them is set.
        val allowed = aspect and allowedLogAspects != 0L
        // Android priorities rise from VERBOSE to ERROR, so only WARN and ERROR reach internal
        // listeners, even when the aspect is not allowed.
        val internal = priority >= Log.WARN && internalLogListeners.isNotEmpty()
        if (!allowed && !internal) return
        val text = message()
        if (allowed) {
            printer.print(priority, System.currentTimeMillis(), tag, text)
            if (public) {
                // Listeners get the text in the last argument only for ERROR. Messages from the
                // private variants are printed but never reach these listeners.
                listeners.forEach { it.onLog(aspect, tag, text, if (priority >= Log.ERROR) text else null) }
            }
        }
        if (internal) {
            // Each internal log gets a fresh random UUID as its id. Data and tags are always null
            // here.
            internalLogListeners.forEach { it.onLog(priority, UUID.randomUUID().toString(), tag, text, null, null) }
        }
    }
}
