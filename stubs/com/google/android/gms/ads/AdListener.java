/*
 * Stand-in for the AdMob listener class AdListener.
 * Here the one callback is empty; the app overrides the ones it needs.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() { }
}
