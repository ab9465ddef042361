// Stand-in for Google Mobile Ads (not served by any registry): a loaded native ad. The stand-in's
// ads are plain: no headline, body, icon, images, rating, store, price, advertiser or action text.
package com.google.android.gms.ads.nativead;

import android.net.Uri;
import com.google.android.gms.ads.MediaContent;
import java.util.Collections;
import java.util.List;

public class NativeAd {
  private MediaContent mediaContent;
  private Runnable onClicked;

  public NativeAd(MediaContent mediaContent, Runnable onClicked) {
    this.mediaContent = mediaContent;
    this.onClicked = onClicked;
  }

  public String getHeadline() {
    return null;
  }

  public String getBody() {
    return null;
  }

  public Image getIcon() {
    return null;
  }

  public List<Image> getImages() {
    return Collections.emptyList();
  }

  public Double getStarRating() {
    return null;
  }

  public String getStore() {
    return null;
  }

  public String getPrice() {
    return null;
  }

  public String getAdvertiser() {
    return null;
  }

  public String getCallToAction() {
    return null;
  }

  public MediaContent getMediaContent() {
    return mediaContent;
  }

  /** A destroyed ad has no media and reports no more clicks. */
  public void destroy() {
    mediaContent = null;
    onClicked = null;
  }

  void recordClick() {
    if (onClicked != null) onClicked.run();
  }

  public abstract static class Image {
    public abstract Uri getUri();
  }

  public interface OnNativeAdLoadedListener {
    void onNativeAdLoaded(NativeAd nativeAd);
  }
}
