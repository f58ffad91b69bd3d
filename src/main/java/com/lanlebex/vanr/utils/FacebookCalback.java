/*
 * Passes a Facebook login result on to the app's registration. On success it sends an asynchronous
 * Graph "me" request for the id, names and e-mail, and when that request completes it hands them
 * to the fragment tagged "register". On cancel it shows a toast. The Activity given at
 * construction is used both to find that fragment and to show the toast.
 */
package com.lanlebex.vanr.utils;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.lanlebex.vanr.RegisterFragment;

import org.json.JSONObject;

/**
 * Answers the Facebook login button of RegisterFragment: a signed-in user's profile is registered, or logged in
 * when the e-mail is known, through RegisterFragment.register.
 */
public class FacebookCalback {
    private final Activity act;

    public FacebookCallback<LoginResult> mCallBack = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    // The fragment is looked up only when the Graph reply arrives, so it must
                    // still be present under the tag "register" at that point.
                    RegisterFragment registerFragment = (RegisterFragment) act.getFragmentManager().findFragmentByTag("register");
                    // optString turns any field missing from the reply into "". For example, a
                    // profile without an e-mail passes "" as the e-mail. The Facebook id is passed
                    // as the last argument.
                    registerFragment.register(act, object.optString("first_name"), object.optString("last_name"),
                            object.optString("email"), "", "", "", "", true, object.optString("id"));
                }
            });
            Bundle parameters = new Bundle();
            // The fields requested here are exactly the four read in onCompleted.
            parameters.putString("fields", "id,first_name,last_name,email");
            request.setParameters(parameters);
            request.executeAsync();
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
