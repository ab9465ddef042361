// Stand-in for the Flutter engine's log.
package io.flutter;

public final class Log {
  private Log() {}

  /** Logs an error with its throwable. */
  public static void e(String tag, String message, Throwable throwable) {
    android.util.Log.e(tag, message, throwable);
  }
}
