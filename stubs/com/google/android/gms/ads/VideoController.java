// Stand-in for Google Mobile Ads (not served by any registry): controls an ad's video. The stand-in's
// ads have no video, so there is nothing to play, pause or stop.
package com.google.android.gms.ads;

public class VideoController {
  public void play() {}

  public void pause() {}

  public void stop() {}
}
