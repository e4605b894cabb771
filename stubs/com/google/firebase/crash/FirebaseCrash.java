/*
 * Stand-in for the Firebase Crash Reporting class FirebaseCrash.
 * Here nothing is sent anywhere: messages and reported errors go to android.util.Log.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    private FirebaseCrash() { }

    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void report(Throwable error) {
        Log.e("FirebaseCrash", "report", error);
    }
}
