package com.library.misano.ads

import android.app.Activity

/**
 * AdsManager expects each loadAd call to end in exactly one callback. If neither fires, isLoading
 * stays true and blocks all later loads.
 */
interface AdsProvider {
    /**
     * Loads an ad for the given ad unit ID.
     *
     * @param adUnitId The ad unit identifier
     * @param interstitialLoadCallback Callback to handle ad load success or failure
     */
    fun loadAd(adUnitId: String, interstitialLoadCallback: InterstitialLoadCallback)

    /**
     * Shows a previously loaded interstitial ad.
     *
     * @param activity The current Activity context
     * @param callback Callback to handle ad lifecycle events
     */
    fun showAd(activity: Activity, callback: InterstitialAdCallback)
}
