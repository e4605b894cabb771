/*
 * Stand-in for the Facebook SDK class CallbackManager.
 * Here login results are delivered directly by the LoginButton stand-in, so there is never
 * anything to deliver from an activity result.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.facebook;

import android.content.Intent;

public final class CallbackManager {

    private CallbackManager() { }

    /**
     * Never handles results, unlike the SDK's manager.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static final class Factory {

        private Factory() { }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
