/*
 * A stateless helper whose methods each build and show one UI element on the given context or
 * view. They must therefore run on the main thread. logout chains a confirmation dialog to
 * LogoutApicall.driveravailable, which runs only when the user picks Yes.
 */
package com.lanlebex.vanr.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.google.android.material.snackbar.Snackbar;
import com.lanlebex.vanr.R;

public class AlertDialogManager {

    /** A message the user closes with OK. */
    public void showAlertButton(Context context, String message) {
        // A null button listener means OK simply dismisses the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** A message the user closes by tapping outside it or pressing Back. */
    public void showAlert(Context context, String message) {
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message).create();
        // The dialog has no buttons, so outside touches and Back are the only ways to close it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showSnackLongToast(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /** Whether a Facebook session is open. */
    public boolean isLoggedIn() {
        // Only checks that an access token is present, without looking at its expiry.
        return AccessToken.getCurrentAccessToken() != null;
    }

    /** Asks for confirmation, then signs the user out through LogoutApicall. */
    public void logout(final Activity activity) {
        // Needs an Activity rather than a Context, because it hands that Activity to
        // LogoutApicall.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.base_logout_confirm)
                .setPositiveButton(R.string.base_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only on Yes; No has a null listener and just dismisses.
                        new LogoutApicall(activity).driveravailable();
                    }
                })
                .setNegativeButton(R.string.base_no, null)
                .show();
    }
}
