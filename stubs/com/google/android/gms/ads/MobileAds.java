/*
 * Stand-in for the AdMob class MobileAds.
 * Here initializing only writes the app id to the log; there is no ad network.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {

    private MobileAds() { }

    public static void initialize(Context context, String appId) {
        Log.d("MobileAds", "initialize " + appId);
    }
}
