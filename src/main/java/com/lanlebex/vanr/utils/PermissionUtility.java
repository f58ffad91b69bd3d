package com.lanlebex.vanr.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtility {

    /**
     * True when fine location is granted. Otherwise asks for it with request code 1 (answered in the
     * activity's onRequestPermissionsResult) and returns false.
     */
    public static boolean LocationCheckPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return true;
        // The dialog is shown asynchronously, so a caller that gets false must redo its work from
        // the result callback.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        return false;
    }
}
