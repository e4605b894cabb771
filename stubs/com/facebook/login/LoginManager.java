/*
 * Stand-in for the Facebook SDK class LoginManager.
 * Here logging out clears the current access token, and the stand-in-only chooseAccount() plays
 * the user signing in on Facebook's login screen (used when the LoginButton stand-in is clicked).
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private static volatile AccessToken chosenAccount;

    private LoginManager() { }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Stand-in only: plays the user signing in with this account on Facebook's login screen. The
     * choice stays until changed; pass null to make the next login be cancelled.
     */
    public static void chooseAccount(AccessToken account) {
        chosenAccount = account;
    }

    /**
     * Stand-in plumbing for LoginButton: signs in the chosen account, making it the current
     * access token, and returns it; returns null (and changes nothing) when none was chosen.
     */
    public AccessToken logInChosenAccount() {
        AccessToken account = chosenAccount;
        if (account != null) {
            AccessToken.setCurrentAccessToken(account);
        }
        return account;
    }

    /**
     * Only clears the token; the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
