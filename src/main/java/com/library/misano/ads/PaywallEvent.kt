package com.library.misano.ads

/**
 * Paywall event types
 */
enum class PaywallEvent {
    PURCHASED,
    RESTORED,
    CLOSED
}
