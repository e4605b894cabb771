/*
 * Stand-in for the AdMob class InterstitialAd.
 * Here an ad loads at once (the listener's onAdLoaded() runs inside loadAd) and show() displays
 * nothing; it only counts the showing in shownCount.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    /** How many interstitials have been shown (stand-in only, for tests). */
    public static int shownCount = 0;

    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) { }

    /** The ad unit is not used by this stand-in. */
    public void setAdUnitId(String adUnitId) { }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public void show() {
        if (loaded) {
            loaded = false;
            shownCount++;
        }
    }
}
