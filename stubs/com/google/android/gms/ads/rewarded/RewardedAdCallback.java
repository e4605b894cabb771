/*
 * Stand-in for the AdMob class RewardedAdCallback.
 * Here the callbacks are empty except onUserEarnedReward, which the app must implement.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {

    public void onRewardedAdOpened() { }

    public void onRewardedAdClosed() { }

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdFailedToShow(int errorCode) { }
}
