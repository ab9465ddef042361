// Stand-in for Google Mobile Ads (not served by any registry): what a full-screen ad reports.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
  public void onAdShowedFullScreenContent() {}

  public void onAdClicked() {}
  public void onAdImpression() {}

  public void onAdDismissedFullScreenContent() {}

  public void onAdFailedToShowFullScreenContent(AdError adError) {}
}
