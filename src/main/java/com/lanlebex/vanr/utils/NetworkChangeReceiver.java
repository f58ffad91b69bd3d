/*
 * On each broadcast it receives, this checks for a live connection and, only when one exists,
 * sends an in-app sendpos broadcast tagged from=networkreceiver. Losing the connection sends
 * nothing.
 */
package com.lanlebex.vanr.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        ConnectionDetector cd = new ConnectionDetector(context);
        boolean isInternetPresent = cd.isConnectingToInternet();

        if (isInternetPresent){
            Intent i=new Intent("sendpos");
            i.putExtra("from","networkreceiver");
            // LocalBroadcastManager delivers only to receivers registered in this app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);

        }

    }
}
