/*
 * A location listener that shows a location update toast and logs on each fix. The searching
 * callback does nothing.
 */
package com.lanlebex.vanr.utils;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

public class UpdateDriversLocation implements FusedLocationListener.LocationListener {

    Context context;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's Looper, which
     * must exist.
     */
    Handler handler = new Handler();

    public UpdateDriversLocation(Context context) {
        this.context = context;
        // runnable is already set here, because field initializers run before the constructor body
        // even when they are declared below it.
        handler.post(runnable);

    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    @Override
    public void onReceiveLocation(Location location) {
        new AlertDialogManager().showToast(context, "location update");
        System.out.println("call location");
    }

    @Override
    public void Searching(Boolean searching) {

    }
}
