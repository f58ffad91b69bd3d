/*
 * Wraps one ProgressDialog with a fixed message and cancel setting, built from either an Activity
 * or a Context.
 */
package com.lanlebex.vanr.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

public class Progressdialog {
    ProgressDialog pDialog;

    public Progressdialog(Activity activity,String message,Boolean iscancelable){
        pDialog = new ProgressDialog(activity);
        pDialog.setMessage(message);
        pDialog.setCancelable(iscancelable);
    }
    public Progressdialog(Context context,String message,Boolean iscancelable){
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(message);
        pDialog.setCancelable(iscancelable);
    }
    /**
     * Both methods check isShowing first, so repeated show or hide calls do nothing instead of
     * stacking or dismissing twice.
     */
    public void showProgressDialog(){
        if (!pDialog.isShowing())
                pDialog.show();
    }
    public void hideProgressDialog(){
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
