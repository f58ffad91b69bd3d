package com.lanlebex.vanr.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Delivers the device's GPS fixes (Android's LocationManager) to the host, which must implement
 * LocationListener. Once the client connects, updates start, or the user is asked to switch GPS on;
 * that answer comes back in the host's onActivityResult.
 */
public class FusedLocationListener {
    /**
     * Request code of the GPS settings screen; the host sees it in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 100;

    public interface LocationListener {
        void onReceiveLocation(Location location);

        void Searching(Boolean searching);
    }

    public GoogleApiClient mGoogleApiClient;
    private final Context context;
    private final LocationListener listener;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Every fix ends the searching state before it is delivered.
     */
    private final android.location.LocationListener updates = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            listener.Searching(false);
            listener.onReceiveLocation(location);
        }
    };

    // the last known fix is handed over like an update, on a later main-loop pass
    private final Runnable lastFix = new Runnable() {
        @Override
        public void run() {
            // This is null when GPS has no cached fix; the host then stays in the searching state
            // until the first real update.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null)
                updates.onLocationChanged(location);
        }
    };

    public FusedLocationListener(Context context) {
        this.context = context;
        // The context must be an Activity that implements LocationListener. The cast fails
        // otherwise, and settingsrequest casts it to Activity as well.
        listener = (LocationListener) context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mGoogleApiClient = new GoogleApiClient(new Runnable() {
            @Override
            public void run() {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    startLocationUpdates();
                else
                    settingsrequest();
            }
        });
        mGoogleApiClient.connect();
    }

    // mode 1 (the drivers' screens) gets the same updates
    public FusedLocationListener(Context context, int mode) {
        this(context);
    }

    public void startLocationUpdates() {
        listener.Searching(true);
        // Time 0 and distance 0 mean every fix the provider produces is delivered, on the main
        // thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, updates, Looper.getMainLooper());
        // Posted rather than called directly, so the host sees Searching(true) first and the
        // cached fix arrives after this method returns.
        handler.post(lastFix);
    }

    public void stopLocationUpdates() {
        // The pending post is removed too, so a stop right after a start delivers no stale fix.
        handler.removeCallbacks(lastFix);
        locationManager.removeUpdates(updates);
    }

    public void settingsrequest() {
        ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CHECK_SETTINGS);
    }
}
