/*
 * Wraps an AppLovin MAX interstitial behind AdsProvider. loadAd builds a fresh MaxInterstitialAd
 * with one listener, and showAd displays it only after that listener has marked it loaded. The
 * listener sends load results to the stored load callback, and display, click and dismissal events
 * to the show callback stored by the latest showAd. Callers must load and wait for onAdLoaded
 * before showing, then reload after each dismissal or display failure.
 */
package com.library.misano.ads

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.library.misano.utils.SdkLogger

class AppLovin(private val context: Context) : AdsProvider {

    private var mInterstitialAd: MaxInterstitialAd? = null
    private var loadCallback: InterstitialLoadCallback? = null
    private var showCallback: InterstitialAdCallback? = null
    /**
     * Set only by a successful load and cleared on dismissal or display failure, so after a
     * dismissal showAd reports not ready until another load succeeds.
     */
    private var isAdLoaded: Boolean = false

    override fun loadAd(adUnitId: String, interstitialLoadCallback: InterstitialLoadCallback) {
        // Validate ad unit ID
        if (adUnitId.isEmpty()) {
            SdkLogger.w("MISANO", "Cannot load AppLovin ad: empty ad unit ID")
            // Fails synchronously and leaves the previous ad, callbacks and flag untouched.
            interstitialLoadCallback.onAdFailedToLoad()
            return
        }

        SdkLogger.d("MISANO", "Loading AppLovin interstitial ad with unit ID: $adUnitId")
        
        this.loadCallback = interstitialLoadCallback
        // Cleared so showAd reports not ready until this new load finishes.
        this.isAdLoaded = false
        
        // Create interstitial ad
        mInterstitialAd = MaxInterstitialAd(adUnitId)
        
        // The listener reads the loadCallback and showCallback fields when each event fires, so it
        // reports to the callbacks stored most recently, not those stored when it was attached.
        mInterstitialAd?.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                SdkLogger.i("MISANO", "AppLovin: Ad loaded successfully - AdUnitId: $adUnitId")
                isAdLoaded = true
                loadCallback?.onAdLoaded()
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                SdkLogger.e("MISANO", "AppLovin: Ad failed to load - AdUnitId: $adUnitId, ErrorCode: ${error.code}, ErrorMessage: ${error.message}")
                isAdLoaded = false
                loadCallback?.onAdFailedToLoad()
            }

            override fun onAdDisplayed(ad: MaxAd) {
                SdkLogger.i("MISANO", "AppLovin: Ad displayed successfully")
                showCallback?.onAdImpression()
            }

            override fun onAdHidden(ad: MaxAd) {
                SdkLogger.i("MISANO", "AppLovin: Ad hidden/dismissed")
                isAdLoaded = false
                showCallback?.onAdDismissed()
            }

            override fun onAdClicked(ad: MaxAd) {
                SdkLogger.d("MISANO", "AppLovin: Ad clicked")
                showCallback?.onAdClick()
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                SdkLogger.e("MISANO", "AppLovin: Ad failed to display - ErrorCode: ${error.code}, ErrorMessage: ${error.message}")
                isAdLoaded = false
                showCallback?.onAdNotReady()
            }
        })
        
        mInterstitialAd?.loadAd()
    }

    override fun showAd(activity: Activity, callback: InterstitialAdCallback) {
        SdkLogger.i("MISANO", "AppLovin: showAd called - isAdLoaded: $isAdLoaded, isReady: ${mInterstitialAd?.isReady()}")
        
        // Stored before the readiness check so that the listener's display events reach this
        // caller.
        this.showCallback = callback
        
        // Both the local flag and the SDK's isReady must agree; otherwise the caller gets
        // onAdNotReady at once and no show is attempted.
        if (isAdLoaded && mInterstitialAd?.isReady() == true) {
            SdkLogger.d("MISANO", "AppLovin: Showing interstitial ad")
            mInterstitialAd?.showAd()
        } else {
            SdkLogger.w("MISANO", "AppLovin: Cannot show ad - ad not ready (isAdLoaded: $isAdLoaded, isReady: ${mInterstitialAd?.isReady()})")
            callback.onAdNotReady()
        }
    }
}
