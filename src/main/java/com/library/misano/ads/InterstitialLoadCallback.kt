/*
 * Receives the outcome of an interstitial load: loaded or failed.
 */
package com.library.misano.ads

interface InterstitialLoadCallback {
    fun onAdLoaded()
    fun onAdFailedToLoad()
}
