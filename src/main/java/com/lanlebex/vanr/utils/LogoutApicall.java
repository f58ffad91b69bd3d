/*
 * Tells the server the signed-in driver is unavailable and, once the server confirms, clears all
 * local preferences, signs out of Facebook if needed and reopens the login screen. driveravailable
 * shows a progress dialog and queues a form POST that takes its parameters from SessionStorage.
 * The response or error listener then hides the dialog. Any failure ends in a toast and leaves the
 * local session as it was.
 */
package com.lanlebex.vanr.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.LoginDelivery;
import com.lanlebex.vanr.R;
import com.lanlebex.vanr.controller.AppController;
import com.facebook.login.LoginManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutApicall {
    Context context;
    SessionStorage sessionStorage;
    AlertDialogManager alertDialogManager;
    Progressdialog progressdialog;

    /**
     * The progress dialog is built once here, reused on every call, and the user cannot cancel it.
     */
    public LogoutApicall(Context pcontext) {
        context = pcontext;
        sessionStorage = new SessionStorage(context);
        alertDialogManager = new AlertDialogManager();
        progressdialog = new Progressdialog(context, "Logging Out", false);
    }

    public void driveravailable() {
        progressdialog.showProgressDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Const.BASE_URL + "api/users/availability.json", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // The dialog is hidden before parsing so it still goes away when the JSON
                    // below throws.
                    progressdialog.hideProgressDialog();
                    JSONObject jObj = new JSONObject(response);
                    JSONObject object = jObj.getJSONObject("response");
                    String responsestatus = object.getString("flag");

                    // Only a flag of s, in any letter case, counts as success. Any other value
                    // keeps the user signed in, and a missing key throws into the catch below.
                    if (responsestatus.equalsIgnoreCase("s")) {

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        // This clears the whole default preferences file, which SessionStorage
                        // also uses, so the user id and every other session value go back to their
                        // defaults.
                        editor.clear();
                        editor.commit();
                        if (alertDialogManager.isLoggedIn()) {
                            //Logs the user out of Facebook
                            LoginManager.getInstance().logOut();
                        }

                        Intent signout_intent = new Intent(context, LoginDelivery.class);
                        // NEW_TASK lets a non-Activity context start the screen, and CLEAR_TASK
                        // drops the existing back stack so Back cannot return to signed-in
                        // screens.
                        signout_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        signout_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(signout_intent);


                    } else {
                        alertDialogManager.showToast(context, "Couldn't Log Out");
                    }
                } catch (JSONException e) {
                    alertDialogManager.showToast(context, context.getString(R.string.errormsg));
                } catch (Exception e) {
                    alertDialogManager.showToast(context, context.getString(R.string.errormsg));
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressdialog.hideProgressDialog();
                new VolleyResponseError(context, error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley reads this when it builds the request body, so it sends the id stored at
                // that moment. An unset id goes out as an empty string.
                params.put("id", sessionStorage.getUserId());
                params.put("available", "0");
                System.out.println("params=" + params);
                return params;
            }

        };
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }
}
