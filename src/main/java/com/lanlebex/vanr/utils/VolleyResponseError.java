/*
 * Turns a failed Volley request into a toast that names the kind of failure. The constructor does
 * all the work, so callers create an instance only for that side effect.
 */
package com.lanlebex.vanr.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lanlebex.vanr.R;

public class VolleyResponseError {
    public VolleyResponseError(Context context, VolleyError error){
        // This is checked before NetworkError because Volley's NoConnectionError is a NetworkError
        // subclass. In the other order, a lost connection would show Network Error.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {

            AlertDialogManager manager = new AlertDialogManager();
            manager.showToast(context, "Connection Timed out");
        } else if (error instanceof AuthFailureError) {

            AlertDialogManager manager = new AlertDialogManager();
            manager.showToast(context, "Authentication Failed");
        } else if (error instanceof ServerError) {


            AlertDialogManager manager = new AlertDialogManager();
            manager.showToast(context, "Server Error");
        } else if (error instanceof NetworkError) {


            AlertDialogManager manager = new AlertDialogManager();
            manager.showToast(context, "Network Error");
        } else if (error instanceof ParseError) {


            AlertDialogManager manager = new AlertDialogManager();
            manager.showToast(context, "Parse Error");
        } else {


            // Any other VolleyError gets the app's generic error message, and so does a null
            // error, since instanceof is false for null.
            AlertDialogManager manager = new AlertDialogManager();
            manager.showToast(context, context.getString(R.string.errormsg));
        }
    }
}
