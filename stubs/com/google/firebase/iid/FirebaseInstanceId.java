/*
 * Stand-in for Firebase Cloud Messaging's FirebaseInstanceId, which needs Google Play services and
 * Google's push server, neither of which can be had here. It hands out one push token, made at
 * random on first use and the same on every later call.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
