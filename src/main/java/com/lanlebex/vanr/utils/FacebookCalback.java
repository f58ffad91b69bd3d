package com.lanlebex.vanr.utils;

import android.app.Activity;

import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

/**
 * Answers the Facebook login button of RegisterFragment.
 */
public class FacebookCalback {
    private final Activity act;

    public FacebookCallback<LoginResult> mCallBack = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // No Facebook sign-in can succeed in this build, so there is no profile to register.
        }

        @Override
        public void onCancel() {
            new AlertDialogManager().showToast(act, "Facebook login cancelled");
        }
    };

    public FacebookCalback(Activity act) {
        this.act = act;
    }
}
