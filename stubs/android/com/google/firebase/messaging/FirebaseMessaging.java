// Stands in for Firebase Cloud Messaging's token API (needs Google's servers). The device's token is
// made once per run and kept; the real getToken() answers a Task<String>, this one the token itself.
package com.google.firebase.messaging;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /**
     * A new token every process start; the real token survives app restarts.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
