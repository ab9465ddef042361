// Stand-in for the music service's Android sign-in SDK (not served by any registry): opens the
// login screen for a result and reads the response out of that result.
package com.spotify.sdk.android.auth;

import android.app.Activity;
import android.content.Intent;

public final class AuthorizationClient {
  static final String EXTRA_CLIENT_ID = "client_id";
  static final String EXTRA_RESPONSE_TYPE = "response_type";
  static final String EXTRA_REDIRECT_URI = "redirect_uri";
  static final String EXTRA_SCOPES = "scopes";
  static final String EXTRA_CODE = "code";
  static final String EXTRA_ERROR = "error";

  private AuthorizationClient() {}

  public static void openLoginActivity(Activity activity, int requestCode, AuthorizationRequest request) {
    Intent intent = new Intent(activity, LoginActivity.class)
        .putExtra(EXTRA_CLIENT_ID, request.clientId)
        .putExtra(EXTRA_RESPONSE_TYPE, request.responseType.name())
        .putExtra(EXTRA_REDIRECT_URI, request.redirectUri)
        .putExtra(EXTRA_SCOPES, request.scopes);
    activity.startActivityForResult(intent, requestCode);
  }

  public static AuthorizationResponse getResponse(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null) {
      return new AuthorizationResponse(AuthorizationResponse.Type.EMPTY, null, null);
    }
    String error = data.getStringExtra(EXTRA_ERROR);
    if (error != null) return new AuthorizationResponse(AuthorizationResponse.Type.ERROR, null, error);
    // The response is always CODE, even for a TOKEN request, for which the real SDK returns an
    // access token.
    return new AuthorizationResponse(AuthorizationResponse.Type.CODE, data.getStringExtra(EXTRA_CODE), null);
  }
}
