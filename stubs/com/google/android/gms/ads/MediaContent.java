// Stand-in for Google Mobile Ads (not served by any registry): an ad's media, with its video's
// duration in seconds (0 without a video) and the controller of that video.
package com.google.android.gms.ads;

public class MediaContent {
  private final float duration;
  private final VideoController videoController = new VideoController();

  public MediaContent(float duration) {
    this.duration = duration;
  }

  public float getDuration() {
    return duration;
  }

  public VideoController getVideoController() {
    return videoController;
  }
}
