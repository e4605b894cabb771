/*
 * Stand-in for the Google Sign-In class GoogleSignIn.
 * Here nobody is signed in until the stand-in-only chooseAccount() has picked an account (as the
 * user would on Google's sign-in screen) and the app reads the sign-in result with
 * getSignedInAccountFromIntent(); that account then becomes the last signed-in one.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    /** Status code of a sign-in the user cancelled. */
    static final int SIGN_IN_CANCELLED = 12501;

    private static volatile GoogleSignInAccount chosenAccount;
    private static volatile GoogleSignInAccount signedInAccount;

    private GoogleSignIn() { }

    /**
     * Stand-in only: plays the user picking this account on Google's sign-in screen. The choice
     * stays until changed; pass null to make the next sign-in fail as cancelled.
     */
    public static void chooseAccount(GoogleSignInAccount account) {
        chosenAccount = account;
    }

    /**
     * The options are ignored here.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    /**
     * The intent's contents are ignored; Google's version reads the sign-in result from them.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = chosenAccount;
        if (data == null || account == null) {
            return Task.forFailure(new ApiException(SIGN_IN_CANCELLED));
        }
        signedInAccount = account;
        return Task.forResult(account);
    }

    static void clearSignedInAccount() {
        signedInAccount = null;
    }
}
