/*
 * Stand-in for the Firebase Cloud Messaging base class FirebaseMessagingService.
 * Here it is a plain service: onMessageReceived() does nothing until overridden, and it cannot be bound.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
