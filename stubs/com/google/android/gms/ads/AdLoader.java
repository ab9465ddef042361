// Stand-in for Google Mobile Ads (not served by any registry; no ad server is reached). Loading a
// native ad for an ad unit succeeds on the main thread with a plain native ad (no assets, no video;
// an empty ad unit id fails): the native ad listener gets the ad, then the ad listener hears it
// loaded. A click on the ad's call-to-action view is reported to the ad listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private final String adUnitId;
  private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
  private final AdListener adListener;

  private AdLoader(String adUnitId, NativeAd.OnNativeAdLoadedListener nativeAdListener, AdListener adListener) {
    this.adUnitId = adUnitId;
    this.nativeAdListener = nativeAdListener;
    this.adListener = adListener;
  }

  public void loadAd(AdRequest request) {
    MAIN.post(() -> {
      if (adUnitId.isEmpty()) {
        adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id"));
        return;
      }
      if (nativeAdListener != null) {
        nativeAdListener.onNativeAdLoaded(new NativeAd(new MediaContent(0f), adListener::onAdClicked));
      }
      adListener.onAdLoaded();
    });
  }

  public static class Builder {
    private final String adUnitId;
    private NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private AdListener adListener = new AdListener() {};
    private NativeAdOptions nativeAdOptions;

    public Builder(Context context, String adUnitId) {
      this.adUnitId = adUnitId;
    }

    public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
      nativeAdListener = listener;
      return this;
    }

    public Builder withNativeAdOptions(NativeAdOptions options) {
      nativeAdOptions = options;
      return this;
    }

    public Builder withAdListener(AdListener listener) {
      adListener = listener;
      return this;
    }

    public AdLoader build() {
      return new AdLoader(adUnitId, nativeAdListener, adListener);
    }
  }
}
