/*
 * A plain started Service: onStartCommand runs on the main thread, reads the push token, and
 * queues one Volley POST with the session user id, the token and type "0". It then stops itself at
 * once, while the request goes on in the app-wide Volley queue. The server's reply is only logged.
 */
package com.lanlebex.vanr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;

import java.util.HashMap;
import java.util.Map;

/**
 * Started after log-in: registers this device's push token with the app server for the logged-in user.
 */
public class RegistrationIntentService extends Service {
    private static final String TAG = "RegIntentService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read once per start and captured in a final local so getParams can use it when Volley
        // builds the body.
        final String token = FirebaseMessaging.getInstance().getToken();
        final SessionStorage sessionStorage = new SessionStorage(this);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                Const.BASE_URL + "api/users/registerDeviceToken.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "push response=" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", sessionStorage.getUserId());
                params.put("token", token);
                params.put("type", "0");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
        // stopSelf(startId) stops the service only if no newer start has arrived; START_NOT_STICKY
        // keeps the system from restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; only started use applies.
        return null;
    }
}
