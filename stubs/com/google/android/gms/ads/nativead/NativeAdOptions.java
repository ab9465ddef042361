// Stand-in for Google Mobile Ads (not served by any registry): options for loading a native ad.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

/**
 * Stores the AdChoices placement and video options but has no getters to read them back, unlike
 * Google Mobile Ads, which exposes both.
 */
public class NativeAdOptions {
  public static final int ADCHOICES_TOP_LEFT = 0;
  public static final int ADCHOICES_TOP_RIGHT = 1;
  public static final int ADCHOICES_BOTTOM_RIGHT = 2;
  public static final int ADCHOICES_BOTTOM_LEFT = 3;

  private final int adChoicesPlacement;
  private final VideoOptions videoOptions;

  private NativeAdOptions(int adChoicesPlacement, VideoOptions videoOptions) {
    this.adChoicesPlacement = adChoicesPlacement;
    this.videoOptions = videoOptions;
  }

  public static class Builder {
    private int adChoicesPlacement = ADCHOICES_TOP_RIGHT;
    private VideoOptions videoOptions;

    public Builder setAdChoicesPlacement(int placement) {
      adChoicesPlacement = placement;
      return this;
    }

    public Builder setVideoOptions(VideoOptions options) {
      videoOptions = options;
      return this;
    }

    public NativeAdOptions build() {
      return new NativeAdOptions(adChoicesPlacement, videoOptions);
    }
  }
}
