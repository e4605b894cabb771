/*
 * Stand-in for the Firebase class FirebaseInstanceId.
 * Here the token is a random UUID made on first use and kept for the life of the process.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() { }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike Firebase, this is never null.
     */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
