/*
 * Stand-in for the Google Sign-In class GoogleSignInClient.
 * Here the sign-in intent names a stand-in sign-in screen that does not exist: the app starts it
 * for result and the caller delivers the result. signOut() forgets the signed-in account.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {

    /** Action of the intent returned by getSignInIntent(). */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";

    GoogleSignInClient() { }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /**
     * This signs out at once; Google's task completes later.
     */
    public Task<Void> signOut() {
        GoogleSignIn.clearSignedInAccount();
        return Task.forResult(null);
    }
}
