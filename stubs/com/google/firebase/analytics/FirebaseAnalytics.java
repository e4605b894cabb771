/*
 * Stand-in for the Firebase Analytics class FirebaseAnalytics.
 * Here it keeps every logged event in a static list (readable by tests) and writes it to the log.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    /** One logged event: its name and a copy of its parameters (never null). */
    public record Event(String name, Bundle params) { }

    /** Every event logged so far, oldest first. */
    public static final List<Event> loggedEvents = Collections.synchronizedList(new ArrayList<>());

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() { }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        loggedEvents.add(new Event(name, copy));
        Log.d("FirebaseAnalytics", "logEvent " + name + " " + copy);
    }
}
