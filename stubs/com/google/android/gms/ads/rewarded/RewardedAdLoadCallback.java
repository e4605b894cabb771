/*
 * Stand-in for the AdMob class RewardedAdLoadCallback.
 * Here both callbacks are empty; the app overrides them.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {

    public void onRewardedAdLoaded() { }

    public void onRewardedAdFailedToLoad(int errorCode) { }
}
