/*
 * Stand-in for the AdMob rewarded-ad class RewardItem.
 * Here it is a plain value holding the reward's type and amount.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.android.gms.ads.rewarded;

public final class RewardItem {

    private final String type;
    private final int amount;

    public RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
