/*
 * Stand-in for the AdMob class RewardedAd.
 * Here an ad loads at once, and show() plays it to its end on the spot: opened, reward earned,
 * closed. shownCount counts the ads shown so a caller can tell an ad was watched.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public final class RewardedAd {

    /** How many rewarded ads have been shown (stand-in only, for tests). */
    public static int shownCount = 0;

    private final RewardItem rewardItem = new RewardItem("reward", 1);
    private boolean loaded;

    /** The ad unit is not used by this stand-in. */
    public RewardedAd(Context context, String adUnitId) { }

    /**
     * This load never fails, and unlike AdMob, onRewardedAdLoaded runs before loadAd returns.
     */
    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        loaded = true;
        callback.onRewardedAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** An ad is shown once; after this it is no longer loaded. */
    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            callback.onRewardedAdFailedToShow(0);
            return;
        }
        loaded = false;
        shownCount++;
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(rewardItem);
        callback.onRewardedAdClosed();
    }

    public RewardItem getRewardItem() {
        return rewardItem;
    }
}
