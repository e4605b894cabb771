/*
 * Loads and shows one rewarded ad at a time and reports each outcome through a RewardCallback.
 * loadAd resets the flags and starts an asynchronous load. If the ad is not ready, showAd waits,
 * unless loading already failed or timed out: it puts up a progress dialog and polls on a
 * background task until the load finishes or timeoutMs passes, then shows the ad or reports
 * failure. The load callback and the poller communicate only through the shared flag fields.
 * closeCount is never reset, so early closes add up across loads of the same manager.
 */
package com.jalredex.prizebondwallet.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Date;

public final class RewardedAdManager {
    private String adUnitId;
    Context context;
    RewardedAd rewardedAd;

    /**
     * Shared between the ad callbacks and the polling task; loadAd resets all four for each new
     * load.
     */
    boolean adLoaded = false, loadFailed = false, rewardEarned = false, timedOut = false;
    int closeCount = 0;
    /**
     * The number of early closes allowed: with 5, the sixth close without a reward calls
     * onCloseLimitReached.
     */
    public int maxCloseCount = 5;
    String loadingTitle = "Please wait...", loadingMessage = "Loading...";
    int timeoutMs = 5000;

    public RewardCallback listener = null;

    public interface RewardCallback{
        void onRewardEarned();
        void onCloseLimitReached();
        void onClosedEarly();
        void onTimedOut();
        void onAdLoadFailed();
        void onAdShowFailed();
    }

    public RewardedAdManager(Context context, String adUnitId){
        this.context = context;
        this.adUnitId = adUnitId;
    }

    private void waitForAdThenShow(Activity activity){
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                // Built on the manager's context, which therefore must be able to host a dialog.
                // It cannot be cancelled, so it stays up until the poll ends.
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle(loadingTitle);
                progressDialog.setMessage(loadingMessage);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);

                progressDialog.show();
            }

            // Polls every 300 ms until the ad loads or fails, or until the timeout passes
            private Boolean waitForResult(){
                long lastPoll = new Date().getTime();
                long startTime = new Date().getTime();

                boolean done = false;
                while (!done){
                    try {
                        // The loop spins without sleeping, but it only looks at the load flags
                        // once more than 300 ms have passed since its last look.
                        if(new Date().getTime() - lastPoll > 300){
                            lastPoll = new Date().getTime();
                            if(adLoaded || loadFailed)
                                done = true;
                        }

                        // The timeout is checked on every spin, so timedOut can be set even if the
                        // ad loaded since the last poll. onPostExecute still shows the ad in that
                        // case because it checks adLoaded first.
                        if((new Date().getTime() - startTime) > timeoutMs) {
                            timedOut = true;
                            done = true;
                        }
                    }
                    catch (Exception error){
                        timedOut = true;
                        error.printStackTrace();

                        break;
                    }
                }

                // onPostExecute ignores this returned value and reads the timedOut field instead.
                return timedOut;
            }

            @Override
            protected Boolean doInBackground(String... strings) {
                return waitForResult();
            }

            @Override
            protected void onPostExecute(Boolean timedout) {
                progressDialog.dismiss();
                // Requires the SDK's own loaded state as well as the flag before showing.
                if (adLoaded && rewardedAd.isLoaded()) {
                    showAd(activity);
                } else {
                    if(listener != null){
                        if(timedOut)
                            listener.onTimedOut();
                        else
                            listener.onAdShowFailed();
                    }
                }
            }
        };

        task.execute();
    }

    public final void loadAd() {
        // Every load starts from clean flags; closeCount is not touched here.
        this.adLoaded = false; this.loadFailed = false; this.rewardEarned = false; this.timedOut = false;

        this.rewardedAd = new RewardedAd(context, adUnitId);
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                adLoaded = true;
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                loadFailed = true;

                if(listener != null)
                    listener.onAdLoadFailed();
            }
        };

        this.rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }

    public final void showAd(Activity activity) {
        if (this.rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {

                }

                @Override
                public void onRewardedAdClosed() {
                    // Depends on onUserEarnedReward having fired before the close arrives. The
                    // close then decides the outcome: a reward if one was earned, otherwise an
                    // early close.
                    if(rewardEarned) {
                        if (listener != null) {
                            // These results are discarded; the reward type and amount never reach
                            // the listener.
                            rewardedAd.getRewardItem().getType();
                            rewardedAd.getRewardItem().getAmount();
                            listener.onRewardEarned();
                        }
                    }
                    else {
                        closeCount++;
                        if (closeCount > maxCloseCount) {
                            if(listener != null)
                                listener.onCloseLimitReached();
                        } else {
                            if(listener != null)
                                listener.onClosedEarly();
                        }
                    }
                }

                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    rewardEarned = true;
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    if(listener != null)
                        listener.onAdShowFailed();
                }
            };

            this.rewardedAd.show(activity, adCallback);
        } else {
            // While the load is still pending, wait behind the dialog. After a failure or timeout,
            // report failure straight away until loadAd is called again.
            if(!loadFailed && !timedOut) {
                waitForAdThenShow(activity);
            } else if(this.listener != null) {
                this.listener.onAdShowFailed();
            }
        }
    }
}
