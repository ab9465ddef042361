package com.library.misano.analytics

import android.os.Handler
import android.os.Looper

import com.library.misano.paywall.PaywallEvent

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Simple observer bus for paywall events. Each `observe` registers a new
 * handler; emissions are dispatched on the main looper, so events can be
 * emitted from any thread.
 */
class PaywallEventEmitter {
    /**
     * Copy-on-write lets observe run while an emit is iterating.
     */
    private val handlers =
        CopyOnWriteArrayList<(PaywallEvent, Map<String, Any>?) -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun observe(handler: (PaywallEvent, Map<String, Any>?) -> Unit) {
        handlers.add(handler)
    }

    /** Fan out to every registered handler on the main looper. */
    fun emit(event: PaywallEvent, params: Map<String, Any>?) {
        // Handlers added after this point miss the current event.
        val snapshot = handlers.toList()
        // Main-thread emits run inline. They can reach handlers before events posted earlier from
        // other threads.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            snapshot.forEach { it(event, params) }
        } else {
            mainHandler.post { snapshot.forEach { it(event, params) } }
        }
    }
}
