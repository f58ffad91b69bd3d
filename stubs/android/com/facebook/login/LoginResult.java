// Stands in for the Facebook SDK's login result. The sign-in stand-in never signs anyone in, so it
// makes none; only a test's own call does, to hand the login callback a signed-in user.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
