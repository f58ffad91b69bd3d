// Stands in for the Facebook SDK's login result; the sign-in stand-in never signs anyone in, so none
// is ever made.
package com.facebook.login;

public final class LoginResult {
    private LoginResult() {
    }
}
