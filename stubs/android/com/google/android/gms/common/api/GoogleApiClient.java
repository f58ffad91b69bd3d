// Stands in for Play services' GoogleApiClient (Play services is not on these machines): connect() reports
// the connection to the given callback on the next main-loop pass, as the real client does asynchronously.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class GoogleApiClient {
    private final Runnable onConnected;
    private boolean connected;

    /**
     * Play services builds clients with GoogleApiClient.Builder, not with this constructor.
     */
    public GoogleApiClient(Runnable onConnected) {
        this.onConnected = onConnected;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                onConnected.run();
            }
        });
    }

    public void reconnect() {
        connected = false;
        connect();
    }

    public boolean isConnected() {
        return connected;
    }
}
