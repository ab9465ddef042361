// Stand-in for Google Mobile Ads (not served by any registry; no ad server is reached). Loading an
// interstitial for an ad unit succeeds on the main thread (an empty ad unit id fails); showing it
// reports it shown, its impression, and then dismissed, or failed to show when there is no live activity.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private final String adUnitId;
  private FullScreenContentCallback fullScreenContentCallback;

  private InterstitialAd(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
    MAIN.post(() -> {
      if (adUnitId.isEmpty()) {
        callback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id"));
      } else {
        callback.onAdLoaded(new InterstitialAd(adUnitId));
      }
    });
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public FullScreenContentCallback getFullScreenContentCallback() {
    return fullScreenContentCallback;
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    fullScreenContentCallback = callback;
  }

  public void show(Activity activity) {
    FullScreenContentCallback callback = fullScreenContentCallback;
    if (callback == null) return;
    MAIN.post(() -> {
      if (activity == null || activity.isFinishing()) {
        callback.onAdFailedToShowFullScreenContent(new AdError(3, "The ad has no activity to show in"));
        return;
      }
      callback.onAdShowedFullScreenContent();
      callback.onAdImpression();
      callback.onAdDismissedFullScreenContent();
    });
  }
}
