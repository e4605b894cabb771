/*
 * Stand-in for the Firebase Cloud Messaging class RemoteMessage.
 * Here it only carries a map of string data, built with RemoteMessage.Builder.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }

    public static final class Builder {

        private final Map<String, String> data = new LinkedHashMap<>();

        /** The recipient is not used by this stand-in. */
        public Builder(String to) { }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(data);
        }
    }
}
