/*
 * Closed set of paywall outcomes: purchased or restored with an optional plan, cancelled, or an
 * error message.
 */
package com.library.misano.paywall

sealed class PaywallResult {
    data class Purchased(val plan: String?) : PaywallResult()
    data class Restored(val plan: String?) : PaywallResult()
    object Cancelled : PaywallResult()
    data class Error(val message: String) : PaywallResult()
}
