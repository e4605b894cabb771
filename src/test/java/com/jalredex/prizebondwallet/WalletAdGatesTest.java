package com.jalredex.prizebondwallet;

import static com.jalredex.prizebondwallet.WalletTest.*;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.gson.JsonParser;

import org.junit.Test;

/**
 * The rewarded-ad gates of add new bonds and my bonds. They apply when the user's stored rows (6)
 * exceed adThreshold and the day's draw checks (0) exceed cldThreshold; the wallet tests run
 * with the seed's thresholds, where they don't and the actions go straight on.
 */
public class WalletAdGatesTest extends AppTest {

    @Test
    public void gatedActionsFollowTheWatchedAd() {
        // The seed's ChangeRecord is replaced before the wallet opens, so both gates apply.
        server.settings.add("ChangeRecord", JsonParser.parseString("[3, 15, 2, 5, -1, 5]"));
        WalletActivity wallet = openWallet();
        String ask = server.settings.getAsJsonObject("InfoData").get("RewardInfoMsg").getAsString();

        tab(wallet, 1);
        AddBondsTest.add(wallet, R.id.rbRange, "100001", "100002");
        click(wallet, "add", R.id.btnProceed);
        // The prompt text comes from the server's InfoData.RewardInfoMsg. No ad plays until the
        // user agrees.
        assertEquals(ask, dialogMessage());
        assertEquals(0, RewardedAd.shownCount);
        // Agreeing plays one ad, and only then does the usual confirm dialog follow.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, RewardedAd.shownCount);
        assertEquals("Add these prize bonds of Rs.100 to your wallet?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2 Rs.100 prize bonds were added to \"My Bonds\".", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, MyBondsTest.bonds(wallet).getAdapter().getCount());

        click(wallet, "bonds", R.id.btnCheck);
        assertEquals(ask, dialogMessage());
        // The draw result stays hidden until the ad has been watched.
        assertEquals(View.GONE, view(wallet, "bonds", R.id.lyDrawResult).getVisibility());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, RewardedAd.shownCount);
        assertEquals(View.VISIBLE, view(wallet, "bonds", R.id.lyDrawResult).getVisibility());
        assertEquals("You Won!", text(view(wallet, "bonds", R.id.tvResultMsg)));
    }
}
