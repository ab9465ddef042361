/*
 * Wraps a Unity LevelPlay interstitial behind AdsProvider. loadAd creates a new
 * LevelPlayInterstitialAd, attaches a listener and starts loading, and showAd shows that ad in the
 * given Activity once the listener has set isAdLoaded. Load results go to the stored load
 * callback, while display, click and close events go to the show callback stored by the latest
 * showAd. After each close or display failure the ad must be loaded again before it can be shown.
 */
package com.library.misano.ads

import android.app.Activity
import android.content.Context
import com.library.misano.utils.SdkLogger
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

class IronSourceAdProvider(private val context: Context) : AdsProvider {
    
    private var mInterstitialAd: LevelPlayInterstitialAd? = null
    private var loadCallback: InterstitialLoadCallback? = null
    private var showCallback: InterstitialAdCallback? = null
    private var isAdLoaded = false
    /**
     * Used only in log lines, which print its first 30 characters followed by "...", so a
     * 40-character ID appears cut to 30 characters plus the ellipsis.
     */
    private var currentAdUnitId: String? = null
    
    init {
        setupIronSource()
    }
    
    private fun setupIronSource() {
    }
    
    override fun loadAd(adUnitId: String, interstitialLoadCallback: InterstitialLoadCallback) {
        // Validate ad unit ID
        if (adUnitId.isEmpty()) {
            SdkLogger.w("MISANO", "Cannot load IronSource ad: empty ad unit ID")
            interstitialLoadCallback.onAdFailedToLoad()
            return
        }

        SdkLogger.d("MISANO", "Loading IronSource interstitial ad with unit ID: $adUnitId")
        
        this.loadCallback = interstitialLoadCallback
        this.currentAdUnitId = adUnitId
        // Reset before the new load so that showAd reports not ready until this load's onAdLoaded
        // arrives.
        this.isAdLoaded = false
        
        // Create interstitial ad
        mInterstitialAd = LevelPlayInterstitialAd(adUnitId)
        
        mInterstitialAd?.setListener(object : LevelPlayInterstitialAdListener {
            override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
                SdkLogger.i("MISANO", "IronSource: Ad loaded successfully - AdUnitId: ${currentAdUnitId?.take(30)}...")
                isAdLoaded = true
                loadCallback?.onAdLoaded()
            }

            override fun onAdLoadFailed(error: LevelPlayAdError) {
                SdkLogger.e("MISANO", "IronSource: Ad failed to load - AdUnitId: ${currentAdUnitId?.take(30)}..., ErrorCode: ${error.getErrorCode()}, ErrorMessage: ${error.getErrorMessage()}")
                isAdLoaded = false
                loadCallback?.onAdFailedToLoad()
            }

            override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
                SdkLogger.i("MISANO", "IronSource: Ad displayed successfully")
                showCallback?.onAdImpression()
            }

            override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
                SdkLogger.e("MISANO", "IronSource: Ad failed to display - ErrorCode: ${error.getErrorCode()}, ErrorMessage: ${error.getErrorMessage()}")
                isAdLoaded = false
                // A display failure is reported as onAdNotReady, the same signal that showAd gives
                // when nothing is loaded, and the ad must be loaded again.
                showCallback?.onAdNotReady()
            }

            override fun onAdClicked(adInfo: LevelPlayAdInfo) {
                SdkLogger.d("MISANO", "IronSource: Ad clicked")
                showCallback?.onAdClick()
            }

            // Info updates change no state and reach no caller callback.
            override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
                SdkLogger.d("MISANO", "IronSource interstitial ad info changed")
            }

            override fun onAdClosed(adInfo: LevelPlayAdInfo) {
                SdkLogger.i("MISANO", "IronSource: Ad closed")
                isAdLoaded = false
                showCallback?.onAdDismissed()
            }
        })
        
        mInterstitialAd?.loadAd()
    }

    override fun showAd(activity: Activity, callback: InterstitialAdCallback) {
        SdkLogger.i("MISANO", "IronSource: showAd called - isAdLoaded: $isAdLoaded")
        
        this.showCallback = callback
        
        // Readiness here rests only on the local flag and a non-null ad object, with no SDK
        // readiness query as the AppLovin provider makes.
        if (isAdLoaded && mInterstitialAd != null) {
            SdkLogger.d("MISANO", "IronSource: Showing interstitial ad")
            mInterstitialAd?.showAd(activity)
        } else {
            SdkLogger.w("MISANO", "IronSource: Cannot show ad - ad not ready (isAdLoaded: $isAdLoaded, mInterstitialAd: ${mInterstitialAd != null})")
            callback.onAdNotReady()
        }
    }
}
