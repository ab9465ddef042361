// Stand-in for Google Mobile Ads (not served by any registry): what an ad loader reports.
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdClicked() {}

  public void onAdLoaded() {}

  public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
