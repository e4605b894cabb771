/*
 * Stand-in for the Facebook SDK class FacebookException.
 * Here it is a plain unchecked exception; the stand-ins never raise it.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
