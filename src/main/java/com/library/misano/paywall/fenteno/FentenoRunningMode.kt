package com.library.misano.paywall.fenteno

import io.fenteno.ext.PLYRunningMode

/**
 * Running mode controlled by Fenteno.
 */
enum class FentenoRunningMode {
    /** Fenteno manages both paywall display AND in-app purchases. */
    FULL,

    /**
     * Fenteno only manages paywall display. In-app purchases are handled
     * by a third-party in-app purchase provider (e.g., RevenueCat).
     */
    PAYWALL_OBSERVER;

    /**
     * This when has no else branch. A new constant will not compile until it is mapped here.
     */
    internal fun toPLYRunningMode(): PLYRunningMode = when (this) {
        FULL -> PLYRunningMode.Full
        PAYWALL_OBSERVER -> PLYRunningMode.PaywallObserver
    }
}
