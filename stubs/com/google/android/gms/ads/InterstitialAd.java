/*
 * Stand-in for the AdMob class InterstitialAd.
 * Here an ad loads at once (the listener's onAdLoaded() runs inside loadAd) and show() displays
 * nothing.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private AdListener listener;

    public InterstitialAd(Context context) { }

    /** The ad unit is not used by this stand-in. */
    public void setAdUnitId(String adUnitId) { }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * AdMob loads asynchronously; here onAdLoaded runs before loadAd returns.
     */
    public void loadAd(AdRequest request) {
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public void show() { }
}
