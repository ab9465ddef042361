// Stand-in for the Flutter engine's log (under the name that GeneratedPluginRegistrant uses).
package vg;

import android.util.Log;

public final class b_2 {
  private b_2() {}

  /** Logs an error with its throwable. */
  public static void c(String tag, String message, Throwable throwable) {
    Log.e(tag, message, throwable);
  }
}
