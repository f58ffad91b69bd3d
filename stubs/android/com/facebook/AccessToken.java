// Stands in for the Facebook SDK's access token: no Facebook sign-in is possible here, so there is
// never a current token ("not signed in").
package com.facebook;

public final class AccessToken {
    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
