// Stand-in for Google Mobile Ads (not served by any registry): the view that a native ad is bound
// to, with its media, AdChoices and call-to-action views. A click on the call-to-action view is
// reported as a click on the bound ad.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
  private NativeAd nativeAd;
  private MediaView mediaView;
  private AdChoicesView adChoicesView;
  private View callToActionView;

  public NativeAdView(Context context) {
    super(context);
  }

  public NativeAdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setNativeAd(NativeAd nativeAd) {
    this.nativeAd = nativeAd;
  }

  public MediaView getMediaView() {
    return mediaView;
  }

  public void setMediaView(MediaView mediaView) {
    this.mediaView = mediaView;
  }

  public AdChoicesView getAdChoicesView() {
    return adChoicesView;
  }

  public void setAdChoicesView(AdChoicesView adChoicesView) {
    this.adChoicesView = adChoicesView;
  }

  public View getCallToActionView() {
    return callToActionView;
  }

  public void setCallToActionView(View view) {
    if (callToActionView != null) callToActionView.setOnClickListener(null);
    callToActionView = view;
    if (view != null) {
      view.setOnClickListener(v -> {
        if (nativeAd != null) nativeAd.recordClick();
      });
    }
  }
}
