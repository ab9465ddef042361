// Stand-in for the music service's login screen (its sign-in service can't be had here): the user
// counts as signed in at once, and the screen hands back a fresh authorization code for the request,
// or an error when the request names no client or redirect URI.
package com.spotify.sdk.android.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import java.util.UUID;

public class LoginActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent request = getIntent();
    Intent result = new Intent();
    if (TextUtils.isEmpty(request.getStringExtra(AuthorizationClient.EXTRA_CLIENT_ID))
        || TextUtils.isEmpty(request.getStringExtra(AuthorizationClient.EXTRA_REDIRECT_URI))) {
      result.putExtra(AuthorizationClient.EXTRA_ERROR, "invalid_request");
    } else {
      result.putExtra(AuthorizationClient.EXTRA_CODE, UUID.randomUUID().toString());
    }
    setResult(RESULT_OK, result);
    finish();
  }
}
