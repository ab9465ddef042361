// Stand-in for the music service's Android sign-in SDK (not served by any registry): what a login
// asks for.
package com.spotify.sdk.android.auth;

/**
 * Keeps only the client id, response type, redirect URI and scopes, unlike the SDK, which also
 * takes a state.
 */
public class AuthorizationRequest {
  final String clientId;
  final AuthorizationResponse.Type responseType;
  final String redirectUri;
  final String[] scopes;

  private AuthorizationRequest(Builder builder) {
    clientId = builder.clientId;
    responseType = builder.responseType;
    redirectUri = builder.redirectUri;
    scopes = builder.scopes;
  }

  public static class Builder {
    private final String clientId;
    private final AuthorizationResponse.Type responseType;
    private final String redirectUri;
    private String[] scopes = new String[0];

    public Builder(String clientId, AuthorizationResponse.Type responseType, String redirectUri) {
      this.clientId = clientId;
      this.responseType = responseType;
      this.redirectUri = redirectUri;
    }

    public Builder setScopes(String[] scopes) {
      this.scopes = scopes;
      return this;
    }

    public AuthorizationRequest build() {
      return new AuthorizationRequest(this);
    }
  }
}
