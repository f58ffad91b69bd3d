// Stands in for the Facebook SDK's access token. No Facebook sign-in is possible here, so there is
// never a current token ("not signed in"); only a test's own call makes one, for the signed-in
// result it hands the login callback, carrying the profile that Facebook's Graph API would answer.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private final JSONObject profile;

    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    JSONObject getProfile() {
        return profile;
    }
}
