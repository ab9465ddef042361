// Stand-in for AppLovin MAX (not served by any registry): a plain interstitial. It loads once the
// SDK is initialized (else fails with code -1), shows by recording the ad unit and reporting
// displayed then hidden.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId) { this.adUnitId = adUnitId; }

    public void setListener(MaxAdListener listener) { this.listener = listener; }

    public boolean isReady() { return ready; }

    public void loadAd() {
        AppLovinSdk.recorded.add("load " + adUnitId);
        MaxAdListener l = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AppLovinSdk.isReady()) {
                ready = true;
                if (l != null) l.onAdLoaded(ad());
            } else if (l != null) {
                l.onAdLoadFailed(adUnitId, new MaxError() {
                    public int getCode() { return -1; }
                    public String getMessage() { return "SDK not initialized"; }
                });
            }
        });
    }

    public void showAd() {
        AppLovinSdk.recorded.add("show " + adUnitId);
        ready = false;
        if (listener == null) return;
        listener.onAdDisplayed(ad());
        listener.onAdHidden(ad());
    }

    private MaxAd ad() { return () -> adUnitId; }
}
