// Stand-in for Unity LevelPlay mediation (not served by any registry): a plain interstitial. It
// loads once LevelPlay is initialized (else fails with code 509), shows by recording the ad unit
// and reporting displayed then closed.
package com.unity3d.mediation.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayInterstitialAd {
    private final String adUnitId;
    private LevelPlayInterstitialAdListener listener;

    public LevelPlayInterstitialAd(String adUnitId) { this.adUnitId = adUnitId; }

    public void setListener(LevelPlayInterstitialAdListener listener) { this.listener = listener; }

    public void loadAd() {
        LevelPlay.recorded.add("load " + adUnitId);
        LevelPlayInterstitialAdListener l = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (l == null) return;
            if (LevelPlay.isInitialized()) l.onAdLoaded(new LevelPlayAdInfo(adUnitId));
            else l.onAdLoadFailed(new LevelPlayAdError(509, "LevelPlay is not initialized"));
        });
    }

    public void showAd(Activity activity) {
        LevelPlay.recorded.add("show " + adUnitId);
        if (listener == null) return;
        LevelPlayAdInfo info = new LevelPlayAdInfo(adUnitId);
        listener.onAdDisplayed(info);
        listener.onAdClosed(info);
    }
}
