// Stands in for the Facebook SDK's entry point (Facebook's servers are out of reach here): there is
// nothing to set up, as nobody can sign in with Facebook.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
