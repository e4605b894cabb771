/*
 * Handles each outcome of the rewarded ad started by watchAd by writing the fragment's fields
 * directly. Most outcomes clear adPending and call proceed again, so the confirm-and-submit path
 * runs next.
 */
package com.jalredex.prizebondwallet;

import android.content.DialogInterface;

import com.jalredex.prizebondwallet.util.DialogHelper;
import com.jalredex.prizebondwallet.helper.RecordTracker;
import com.jalredex.prizebondwallet.helper.RewardedAdManager;

final class ProceedCallback implements RewardedAdManager.RewardCallback {
    private final AddNewBondFragment fragment;

    ProceedCallback(AddNewBondFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRewardEarned() {
        fragment.adPending = false;
        // An earned reward also stops the interstitial on the next proceed.
        fragment.showAd = false;
        RecordTracker.recordSuccess();
        fragment.proceed();
    }

    @Override
    public void onClosedEarly() {
        // Reloads the ad and offers a retry; clearing adRequired means the retry skips the info
        // confirm.
        fragment.adRequired = false;
        fragment.rewardedAdManager.loadAd();
        DialogHelper.showTwoButtonDialog(fragment.getActivity(), "", RecordTracker.getRewardFailMessage(), "WATCH", "CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fragment.watchAd();
            }
        });
    }

    @Override
    public void onCloseLimitReached() {
        fragment.adPending = false;
        fragment.proceed();
    }

    @Override
    public void onTimedOut() {
        fragment.adPending = false;
        fragment.proceed();
    }

    /**
     * This outcome only clears the flag, so the next tap on Proceed goes to the confirm dialog.
     */
    @Override
    public void onAdLoadFailed() {
        fragment.adPending = false;
    }

    @Override
    public void onAdShowFailed() {
        fragment.adPending = false;
        fragment.proceed();
    }
}
