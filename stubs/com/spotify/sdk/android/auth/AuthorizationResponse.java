// Stand-in for the music service's Android sign-in SDK (not served by any registry): the outcome of
// a login, as the login screen hands it back.
package com.spotify.sdk.android.auth;

public class AuthorizationResponse {
  public enum Type { CODE, TOKEN, ERROR, EMPTY }

  private final Type type;
  private final String code;
  private final String error;

  AuthorizationResponse(Type type, String code, String error) {
    this.type = type;
    this.code = code;
    this.error = error;
  }

  public Type getType() {
    return type;
  }

  public String getCode() {
    return code;
  }

  public String getError() {
    return error;
  }
}
