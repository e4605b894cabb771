/*
 * Drives the Add tab of the wallet screen through range, single and list entry, and through the
 * checks that reject bad or repeated numbers. The helper add switches the entry mode, fills the
 * matching fields and taps Add. It then tells an alert from no alert by whether the latest dialog
 * changed. rowsAndTotal reads the pending row count and bond total as "rows/total". Proceed moves
 * the pending rows to the chosen profile. The tests follow them to the bonds tab and to the
 * wallet's worth, or check that a refusal from the service leaves the form untouched.
 */
package com.jalredex.prizebondwallet;

import static com.jalredex.prizebondwallet.WalletTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.Test;

/** Add new bonds: range, single and list entry, their checks, and Proceed. */
public class AddBondsTest extends AppTest {

    /** Types into the form, taps Add and returns the alert it shows, or "" when none. */
    static String add(WalletActivity wallet, int mode, String from, String to) {
        // Kept by reference: if Add shows no alert, the latest dialog is still this one and add
        // returns "". An earlier alert cannot be mistaken for a new one.
        Dialog before = latestDialog();
        // The mode radio is clicked first, so that the fields filled below are the ones this mode
        // uses.
        view(wallet, "add", mode).performClick();
        // List mode takes everything from the one text box, so callers pass null for to.
        if (mode == R.id.rbMultiple) {
            ((EditText) view(wallet, "add", R.id.etMultiple)).setText(from);
        } else {
            ((EditText) view(wallet, "add", R.id.etFrom)).setText(from);
            ((EditText) view(wallet, "add", R.id.etTo)).setText(to);
        }
        click(wallet, "add", R.id.btnAdd);
        return latestDialog() == before ? "" : dialogMessage();
    }

    static String rowsAndTotal(WalletActivity wallet) {
        return text(view(wallet, "add", R.id.tvBondRows)) + "/" + text(view(wallet, "add", R.id.tvTotalBonds));
    }

    @Test
    public void addRangeSingleAndListThenProceed() throws Exception {
        WalletActivity wallet = openWallet();
        select(view(wallet, "wallet", R.id.spProfile), 2);
        assertEquals("Total Worth : Rs.12,500", worth(wallet));

        tab(wallet, 1);
        select(view(wallet, "add", R.id.spProfile), 1);
        select(view(wallet, "add", R.id.spPrizeBond), 1);
        // Range 100001–100010 gives 10 bonds and the single number 1 more. The list adds 300001
        // and 300002, and its repeated 300001 adds nothing, so the total is 10 + 1 + 2 = 13 over 4
        // rows.
        assertEquals("", add(wallet, R.id.rbRange, "100001", "100010"));
        assertEquals("", add(wallet, R.id.rbSingle, "200000", ""));
        assertEquals("", add(wallet, R.id.rbMultiple, "300001 300002\n300001", null));
        assertEquals("4/13", rowsAndTotal(wallet));
        ListView rows = view(wallet, "add", R.id.listPrizeBond);
        // The range, entered first, sits at index 3, below the three rows added after it.
        assertEquals("100001 100010 10", row(rows, 3, R.id.tvFrom, R.id.tvTo, R.id.tvTotal));

        click(wallet, "add", R.id.btnProceed);
        assertEquals("Add these prize bonds of Rs.200 to your wallet?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("13 Rs.200 prize bonds were added to \"Family\".", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, RewardedAd.shownCount);

        // After a successful Proceed the pending rows are cleared, and the bonds tab is shown on
        // the profile and bond that were just used.
        assertEquals("0/0", rowsAndTotal(wallet));
        assertEquals(0, rows.getAdapter().getCount());
        assertFalse(hidden(wallet, "bonds"));
        assertEquals("Family", ((Spinner) view(wallet, "bonds", R.id.spProfile)).getSelectedItem().toString());
        assertEquals("Rs.200", ((Spinner) view(wallet, "bonds", R.id.spPrizeBond)).getSelectedItem().toString());
        ListView bonds = view(wallet, "bonds", R.id.listPrizeBond);
        assertEquals(5, bonds.getAdapter().getCount());
        assertEquals("100001 100010 10 2,000", row(bonds, 0, MyBondsTest.ROW));
        // 13 new bonds join 25 already held: 38 × Rs.200 = Rs.7,600.
        assertEquals("38 Rs.7,600", MyBondsTest.totals(wallet));

        tab(wallet, 0);
        pull(view(wallet, "wallet", R.id.swipeRefreshWallet));
        // The pull refreshes the worth. It rises from 12,500 to 15,100, which is 2,600 = 13 × 200.
        assertEquals("Total Worth : Rs.15,100", worth(wallet));
        assertEquals("Rs.200 38 7,600", row(view(wallet, "wallet", R.id.listWallet), 1, WORTH_ROW));
    }

    @Test
    public void entriesAreChecked() {
        WalletActivity wallet = openWallet();
        tab(wallet, 1);
        String duplicate = wallet.getString(R.string.prizebond_duplicate_validation);
        String list = wallet.getString(R.string.prizebond_multiple_validation);

        // Each rejected entry returns its alert. The checks cover a five-digit number, an end
        // below the start, a start of zeros and an oversized range of 1001 numbers.
        assertEquals(wallet.getString(R.string.prizebond_number_validation), add(wallet, R.id.rbRange, "12345", ""));
        assertEquals(wallet.getString(R.string.prizebond_end_range_validation), add(wallet, R.id.rbRange, "100010", "100001"));
        assertEquals(wallet.getString(R.string.prizebond_start_range_validation), add(wallet, R.id.rbRange, "000000", "000005"));
        assertEquals(wallet.getString(R.string.prizebond_range_validation), add(wallet, R.id.rbRange, "100000", "101000"));
        assertEquals("", add(wallet, R.id.rbRange, "100001", "100010"));
        // The range 099990–100001 reaches into the accepted 100001–100010, so it counts as a
        // duplicate, as does the single 100005 inside it.
        assertEquals(duplicate, add(wallet, R.id.rbRange, "099990", "100001"));
        assertEquals(duplicate, add(wallet, R.id.rbSingle, "100005", ""));
        // A list fails on one bad token, whether tokens are split by a space or a comma. Its valid
        // 300001 is not kept either.
        assertEquals(list, add(wallet, R.id.rbMultiple, "300001 12345", null));
        assertEquals(list, add(wallet, R.id.rbMultiple, "300001,abcdef", null));
        assertEquals(duplicate, add(wallet, R.id.rbMultiple, "300001 100010", null));
        // None of the rejected entries left anything behind, so only the first range remains: 1
        // row of 10.
        assertEquals("1/10", rowsAndTotal(wallet));

        assertEquals("", add(wallet, R.id.rbMultiple, "300001 300002", null));
        ListView rows = view(wallet, "add", R.id.listPrizeBond);
        // Row 2 is the range, the oldest row. Deleting it leaves the two list rows: 12 − 10 = 2.
        // idle lets the posted updates run before the counts are read.
        rowView(rows, 2).findViewById(R.id.ibDelete).performClick();
        idle();
        assertEquals("2/2", rowsAndTotal(wallet));
    }

    @Test
    public void serverRefusalKeepsTheForm() {
        WalletActivity wallet = openWallet();
        tab(wallet, 1);
        select(view(wallet, "add", R.id.spPrizeBond), 2);
        // 345140–345160 is 21 bonds. The service refuses them after confirmation because 345140 is
        // already held.
        add(wallet, R.id.rbRange, "345140", "345160");
        click(wallet, "add", R.id.btnProceed);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Prize bond 345140 is already in the profile \"My Bonds\".", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // After a refusal the pending rows stay as entered, and the bonds tab is not opened.
        assertEquals("1/21", rowsAndTotal(wallet));
        assertTrue(hidden(wallet, "bonds"));
    }
}
