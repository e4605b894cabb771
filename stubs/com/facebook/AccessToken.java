/*
 * Stand-in for the Facebook SDK class AccessToken.
 * Here a token stands for the user's Facebook account (id, name, email) and never expires; the
 * current token is a static value that starts empty.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.facebook;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AccessToken {

    private static volatile AccessToken current;

    private final String userId;
    final String name;
    final String email;
    private final Set<String> declinedPermissions;

    public AccessToken(String userId, String name, String email) {
        this(userId, name, email, Collections.emptySet());
    }

    /** Stand-in only: a token the user granted while declining these permissions. */
    public AccessToken(String userId, String name, String email, Set<String> declinedPermissions) {
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.declinedPermissions = Collections.unmodifiableSet(new LinkedHashSet<>(declinedPermissions));
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Never expires here; the SDK's token reports expiry from its expiry date.
     */
    public boolean isExpired() {
        return false;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }
}
