/*
 * Handles how a rewarded ad ends for a LuckDrawFragment by writing its adPending, showAd and
 * adRequired fields and, for most outcomes, repeating the fragment's check-button steps. A reward
 * clears adPending and showAd and records success before the check. Closing the ad early clears
 * adRequired, requests another ad and offers a WATCH retry. A load failure only clears adPending.
 * Reaching the close limit, timing out or failing to show each clear adPending and run the check.
 * Because adPending is reset before each check, those paths start CheckDrawTask rather than
 * another ad.
 */
package com.jalredex.prizebondwallet;

import android.content.DialogInterface;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.firebase.crash.FirebaseCrash;

import com.jalredex.prizebondwallet.util.DialogHelper;
import com.jalredex.prizebondwallet.util.NamedValue;
import com.jalredex.prizebondwallet.network.Network;
import com.jalredex.prizebondwallet.profiles.Profile;
import com.jalredex.prizebondwallet.helper.RecordTracker;
import com.jalredex.prizebondwallet.helper.RewardedAdManager;

final class LuckDrawRewardCallback implements RewardedAdManager.RewardCallback {

    /**
     * The fragment whose fields, spinners and methods every callback reads and writes.
     */
    final LuckDrawFragment fragment;

    LuckDrawRewardCallback(LuckDrawFragment f) {
        fragment = f;
    }

    @Override
    public void onRewardEarned() {

        fragment.adPending = false;
        // With showAd false, this check and later ones skip the interstitial.
        fragment.showAd = false;
        // Success is recorded before the check runs, so it counts even if the check then fails.
        RecordTracker.recordSuccess();

        try {

            // adPending was set false just above, so the branch below always runs the check and
            // never goes to watchAd again.
            if (fragment.selectedCount != 0)
                fragment.clearSelection();

            if (Network.isOnline(fragment.getActivity())) {

                if (fragment.filteredBonds.size() > 0) {

                    if (!fragment.adPending) {

                        if (fragment.showAd)
                            fragment.loadInterstitial();

                        // The parameters come from the fragment's spinners exactly as in its check
                        // button: profile name, prize bond key, draw number, draw master.
                        String profileName = ((Profile)fragment.profileSpinner.getSelectedItem()).name;
                        String prizeBond = ((NamedValue)fragment.prizeBondSpinner.getSelectedItem()).key;
                        String drawNo = ((NamedValue)fragment.drawSpinner.getSelectedItem()).key;
                        String drawMaster = ((NamedValue)fragment.drawSpinner.getSelectedItem()).value;
                        // fragment.new is required because CheckDrawTask is an inner class and
                        // works on that fragment's lists, views and dialog.
                        fragment.new CheckDrawTask().execute(profileName, prizeBond, drawNo, drawMaster);

                        AdRequest adRequest = new AdRequest.Builder()
                                .build();
                        // A banner request goes out with the check, as it does from the check
                        // button.
                        fragment.adView.loadAd(adRequest);
                    } else
                        fragment.watchAd();
                }
            } else
                DialogHelper.showAlert(fragment.getActivity(), "", R.string.connection_error);
        } catch (Exception e) {

            FirebaseCrash.logcat(Log.ERROR, "LuckyDraw", "check caught");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onClosedEarly() {

        // With adRequired cleared, the WATCH retry below shows the ad at once, without the confirm
        // dialog.
        fragment.adRequired = false;
        // adPending is left as it was, so pressing check again still leads to the ad.
        fragment.rewardedAdManager.loadAd();
        // The message comes from RecordTracker. The listener passed here runs watchAd, which shows
        // the ad just requested.
        DialogHelper.showTwoButtonDialog(fragment.getActivity(), "", RecordTracker.getRewardFailMessage(), "WATCH", "CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                fragment.watchAd();
            }
        });
    }

    @Override
    public void onCloseLimitReached() {

        // Unlike onRewardEarned, this path changes neither showAd nor RecordTracker, so an
        // interstitial may still be requested with the check.
        fragment.adPending = false;

        try {

            if (fragment.selectedCount != 0)
                fragment.clearSelection();

            if (Network.isOnline(fragment.getActivity())) {

                if (fragment.filteredBonds.size() > 0) {

                    if (!fragment.adPending) {

                        if (fragment.showAd)
                            fragment.loadInterstitial();

                        String profileName = ((Profile)fragment.profileSpinner.getSelectedItem()).name;
                        String prizeBond = ((NamedValue)fragment.prizeBondSpinner.getSelectedItem()).key;
                        String drawNo = ((NamedValue)fragment.drawSpinner.getSelectedItem()).key;
                        String drawMaster = ((NamedValue)fragment.drawSpinner.getSelectedItem()).value;
                        fragment.new CheckDrawTask().execute(profileName, prizeBond, drawNo, drawMaster);

                        AdRequest adRequest = new AdRequest.Builder()
                                .build();
                        fragment.adView.loadAd(adRequest);
                    } else
                        fragment.watchAd();
                }
            } else
                DialogHelper.showAlert(fragment.getActivity(), "", R.string.connection_error);
        } catch (Exception e) {

            FirebaseCrash.logcat(Log.ERROR, "LuckyDraw", "check caught");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onTimedOut() {

        // Same steps as onCloseLimitReached: the check runs without a reward being recorded.
        fragment.adPending = false;

        try {

            if (fragment.selectedCount != 0)
                fragment.clearSelection();

            if (Network.isOnline(fragment.getActivity())) {

                if (fragment.filteredBonds.size() > 0) {

                    if (!fragment.adPending) {

                        if (fragment.showAd)
                            fragment.loadInterstitial();

                        String profileName = ((Profile)fragment.profileSpinner.getSelectedItem()).name;
                        String prizeBond = ((NamedValue)fragment.prizeBondSpinner.getSelectedItem()).key;
                        String drawNo = ((NamedValue)fragment.drawSpinner.getSelectedItem()).key;
                        String drawMaster = ((NamedValue)fragment.drawSpinner.getSelectedItem()).value;
                        fragment.new CheckDrawTask().execute(profileName, prizeBond, drawNo, drawMaster);

                        AdRequest adRequest = new AdRequest.Builder()
                                .build();
                        fragment.adView.loadAd(adRequest);
                    } else
                        fragment.watchAd();
                }
            } else
                DialogHelper.showAlert(fragment.getActivity(), "", R.string.connection_error);
        } catch (Exception e) {

            FirebaseCrash.logcat(Log.ERROR, "LuckyDraw", "check caught");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * A failed load only resets adPending; the check does not run, and the user has to press check
     * again.
     */
    @Override
    public void onAdLoadFailed() {

        fragment.adPending = false;
    }

    @Override
    public void onAdShowFailed() {

        // Same steps as onCloseLimitReached, so a failed display still lets the user's check go
        // through.
        fragment.adPending = false;

        try {

            if (fragment.selectedCount != 0)
                fragment.clearSelection();

            if (Network.isOnline(fragment.getActivity())) {

                if (fragment.filteredBonds.size() > 0) {

                    if (!fragment.adPending) {

                        if (fragment.showAd)
                            fragment.loadInterstitial();

                        String profileName = ((Profile)fragment.profileSpinner.getSelectedItem()).name;
                        String prizeBond = ((NamedValue)fragment.prizeBondSpinner.getSelectedItem()).key;
                        String drawNo = ((NamedValue)fragment.drawSpinner.getSelectedItem()).key;
                        String drawMaster = ((NamedValue)fragment.drawSpinner.getSelectedItem()).value;
                        fragment.new CheckDrawTask().execute(profileName, prizeBond, drawNo, drawMaster);

                        AdRequest adRequest = new AdRequest.Builder()
                                .build();
                        fragment.adView.loadAd(adRequest);
                    } else
                        fragment.watchAd();
                }
            } else
                DialogHelper.showAlert(fragment.getActivity(), "", R.string.connection_error);
        } catch (Exception e) {

            FirebaseCrash.logcat(Log.ERROR, "LuckyDraw", "check caught");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }
}
