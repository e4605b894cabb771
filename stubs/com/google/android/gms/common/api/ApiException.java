/*
 * Stand-in for the Google Play services class ApiException.
 * Here it is a checked exception whose message names a status code (12501: the user cancelled sign-in).
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    /**
     * Unlike Play services, there is no getStatusCode(); the code is only in the message.
     */
    public ApiException(int statusCode) {
        super(statusCode + ": API call failed");
    }
}
