/*
 * Stand-in for the Facebook SDK class LoginResult.
 * Here it only wraps the access token of the account that signed in.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
