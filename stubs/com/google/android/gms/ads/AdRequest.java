/*
 * Stand-in for the AdMob class AdRequest.
 * Here a request carries nothing; it is only passed to the ad stand-ins.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() { }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
