// Stand-in for Google Mobile Ads (not served by any registry): a plain interstitial. Loading
// succeeds once MobileAds has been initialized (else fails with code 1, as an unready SDK would);
// show() records the ad unit and runs the full-screen callbacks shown, impression, dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;

    private InterstitialAd(String adUnitId) { this.adUnitId = adUnitId; }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        MobileAds.recorded.add("load " + adUnitId);
        Handler main = new Handler(Looper.getMainLooper());
        if (!MobileAds.recorded.contains("initialize")) {
            main.post(() -> loadCallback.onAdFailedToLoad(new LoadAdError(1, "Mobile Ads is not initialized", "com.google.android.gms.ads")));
            return;
        }
        InterstitialAd ad = new InterstitialAd(adUnitId);
        main.post(() -> loadCallback.onAdLoaded(ad));
    }

    public String getAdUnitId() { return adUnitId; }

    public FullScreenContentCallback getFullScreenContentCallback() { return callback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity) {
        MobileAds.recorded.add("show " + adUnitId);
        FullScreenContentCallback cb = callback;
        if (cb == null) return;
        cb.onAdShowedFullScreenContent();
        cb.onAdImpression();
        cb.onAdDismissedFullScreenContent();
    }
}
