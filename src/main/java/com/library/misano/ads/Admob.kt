/*
 * Loads and shows AdMob interstitial ads behind the AdsProvider interface, keeping the single
 * loaded ad in mInterstitialAd. loadAd asks the SDK for an ad, and the SDK's asynchronous callback
 * stores it and reports the outcome to the caller's InterstitialLoadCallback. showAd must follow a
 * successful load: it attaches a full-screen callback that forwards clicks, impressions, dismissal
 * and show failures to the caller's InterstitialAdCallback, then displays the stored ad. The field
 * is cleared on load failure, on show failure and on dismissal, so another loadAd is needed before
 * the next show.
 */
package com.library.misano.ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.library.misano.utils.SdkLogger

class Admob(private val context: Context) : AdsProvider {
    /**
     * Shared by loadAd and showAd; null means no ad is ready, and each successful load replaces
     * the value.
     */
    private var mInterstitialAd: InterstitialAd? = null

    override fun loadAd(adUnitId: String, interstitialLoadCallback: InterstitialLoadCallback) {
        // An empty ID fails at once through the caller's callback and never reaches the SDK.
        if (adUnitId.isEmpty()) {
            SdkLogger.w("MISANO", "Cannot load AdMob ad: empty ad unit ID")
            interstitialLoadCallback.onAdFailedToLoad()
            return
        }
        
        val adRequest = AdRequest.Builder().build()
        
        // The load finishes later on the SDK's callback, so the caller learns the result only
        // through interstitialLoadCallback.
        InterstitialAd.load(context, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Logs only the first 30 characters of the unit ID and always appends "...", even
                // when the ID is shorter.
                SdkLogger.w("MISANO", "AdMob: Ad failed to load - AdUnitId: ${adUnitId.take(30)}..., ErrorCode: ${adError.code}, ErrorMessage: ${adError.message}")
                mInterstitialAd = null
                interstitialLoadCallback.onAdFailedToLoad()
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                SdkLogger.i("MISANO", "AdMob: Ad loaded successfully - AdUnitId: ${adUnitId.take(30)}...")
                mInterstitialAd = interstitialAd
                interstitialLoadCallback.onAdLoaded()
            }
        })
    }

    override fun showAd(activity: Activity, callback: InterstitialAdCallback) {
        // The callback is attached only when an ad is stored; when none is, the else branch below
        // reports onAdNotReady.
        mInterstitialAd?.run {
            fullScreenContentCallback = object: FullScreenContentCallback() {
                override fun onAdClicked() {
                    callback.onAdClick()
                    SdkLogger.d("MISANO", "Ad was clicked.")
                }

                override fun onAdDismissedFullScreenContent() {
                    SdkLogger.d("MISANO", "Ad dismissed fullscreen content.")
                    // The caller is notified before the field is cleared, if it still holds this ad.
                    callback.onAdDismissed()
                    // this@run is the ad this callback belongs to, so an ad stored by a loadAd
                    // made while this one was on screen is kept.
                    if (mInterstitialAd === this@run) mInterstitialAd = null
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    SdkLogger.e("MISANO", "AdMob: Ad failed to show fullscreen content - ErrorCode: ${adError.code}, ErrorMessage: ${adError.message}")
                    // Cleared without the identity check used on dismissal, and the caller gets
                    // the same onAdNotReady signal as when nothing was loaded.
                    mInterstitialAd = null
                    callback.onAdNotReady()
                }

                override fun onAdImpression() {
                    SdkLogger.i("MISANO", "AdMob: Ad impression recorded")
                    callback.onAdImpression()
                }

                override fun onAdShowedFullScreenContent() {
                    SdkLogger.i("MISANO", "AdMob: Ad showed fullscreen content")
                }
            }
        }
        if (mInterstitialAd != null) {
            SdkLogger.d("MISANO", "AdMob: Showing interstitial ad")
            mInterstitialAd?.show(activity)
        } else {
            SdkLogger.w("MISANO", "AdMob: Cannot show ad - ad not loaded yet")
            callback.onAdNotReady()
        }
    }
}
