package com.library.misano.paywall.fenteno

import com.library.misano.paywall.PaywallEvent

/**
 * Picks the paywall name for an event: the selected presentation for PRESENTATION_OPENED
 * when present, otherwise the displayed presentation.
 */
internal fun resolvePaywallName(
    mapped: PaywallEvent,
    displayedPresentation: String?,
    selectedPresentation: String?,
): String? {
    // Only PRESENTATION_OPENED prefers the selected presentation. Every other event, or a null
    // selection, falls back to the displayed presentation, which may itself be null.
    val useSelected = mapped == PaywallEvent.PRESENTATION_OPENED
        && selectedPresentation != null
    return if (useSelected) selectedPresentation else displayedPresentation
}

/**
 * Returns true for PRESENTATION_OPENED events whose selected presentation is a
 * placement identifier (`plac_` prefix); such events are not forwarded.
 */
internal fun shouldDropPresentationOpened(
    mapped: PaywallEvent,
    selectedPresentation: String?,
): Boolean {
    // The prefix match is case-sensitive, and a null selection never drops the event.
    return mapped == PaywallEvent.PRESENTATION_OPENED
        && selectedPresentation != null
        && selectedPresentation.startsWith("plac_")
}
