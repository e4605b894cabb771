/*
 * Stand-in for the Firebase base class FirebaseInstanceIdService.
 * Here it is a plain service: onTokenRefresh() does nothing until overridden, and it cannot be bound.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
