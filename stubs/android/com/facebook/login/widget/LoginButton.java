// Stands in for the Facebook SDK's login button. Neither the Facebook app nor Facebook's servers are
// reachable here, so a tap runs the app's own click listener and then ends the login attempt without
// a user: the registered callback gets onCancel ("not signed in").
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
    private OnClickListener appListener;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appListener != null) {
                    appListener.onClick(v);
                }
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }

    // Permissions only matter to Facebook's server.
    public void setReadPermissions(String... permissions) {
    }

    public void setReadPermissions(List<String> permissions) {
    }

    /**
     * The manager goes unused; the SDK's button routes its login result through it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        appListener = l;
    }
}
