/*
 * Stand-in for the Firebase Cloud Messaging class FirebaseMessaging.
 * Here subscribing only records the topic in a static set (readable by tests) and logs it.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {

    /** Every topic subscribed to so far, in first-subscribed order. */
    public static final Set<String> subscribedTopics = Collections.synchronizedSet(new LinkedHashSet<>());

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() { }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Any name is accepted here; Firebase rejects invalid topic names.
     */
    public void subscribeToTopic(String topic) {
        subscribedTopics.add(topic);
        Log.d("FirebaseMessaging", "subscribeToTopic " + topic);
    }
}
