/*
 * Receives display-stage interstitial events: click, dismissal, impression, not ready.
 */
package com.library.misano.ads

interface InterstitialAdCallback {
    fun onAdClick()
    fun onAdDismissed()
    fun onAdImpression()
    fun onAdNotReady()
}
