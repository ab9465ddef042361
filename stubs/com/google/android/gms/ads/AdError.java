// Stand-in for Google Mobile Ads (not served by any registry): an error with its code and message.
package com.google.android.gms.ads;

public class AdError {
  private final int code;
  private final String message;

  public AdError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  /** The stand-in's errors all come from the ads service itself. */
  public String getDomain() {
    return "com.google.android.gms.ads";
  }
}
