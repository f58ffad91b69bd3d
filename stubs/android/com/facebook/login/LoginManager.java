// Stands in for the Facebook SDK's LoginManager: nobody is ever signed in with Facebook here, so
// logging out has nothing to end.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}
