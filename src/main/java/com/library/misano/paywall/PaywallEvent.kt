/*
 * Lists the events a provider sends to the onEvent callback of showOffer: purchase and restore
 * outcomes, cancellation, the presentation opening, being viewed and closing, and user actions
 * inside it.
 */
package com.library.misano.paywall

/**
 * Lifecycle events reported by a paywall provider.
 */
enum class PaywallEvent {
    PURCHASE_STARTED,
    PURCHASED,
    PURCHASE_ERROR,
    RESTORED,
    RESTORE_ERROR,
    CANCELLED,
    PRESENTATION_OPENED,
    PRESENTATION_VIEWED,
    PRESENTATION_CLOSED,
    OPTIONS_SELECTED,
    OPTIONS_VALIDATED,
    CAROUSEL_SLIDE_SWIPED,
    LINK_OPENED,
    DEEPLINK_OPENED
}
