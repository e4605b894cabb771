/*
 * Tests the wallet's My Bonds tab: the ranges listed for a profile and denomination, search by
 * number prefix, selection with delete and e-mail, and the check of a profile's bonds against a
 * draw. Most tests start from walletWithThreeRanges, which enters two ranges through the add tab
 * so that My Bonds shows three rows. The helpers find views by tab name and read a row's columns
 * into one space-separated string, so expected values are written in that form.
 */
package com.jalredex.prizebondwallet;

import static com.jalredex.prizebondwallet.WalletTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.jalredex.prizebondwallet.stub.ServiceStub;

import org.junit.Test;

/** My bonds: the list, search, selection, delete, e-mail and the draw check. */
public class MyBondsTest extends AppTest {

    /** Adds ranges to My Bonds' Rs.750 through the add form; My Bonds then shows them. */
    static WalletActivity walletWithThreeRanges() {
        WalletActivity wallet = openWallet();
        // Tab 1 is the add form, and item 2 of its denomination spinner is the Rs.750 one that the
        // ranges go to.
        tab(wallet, 1);
        select(view(wallet, "add", R.id.spPrizeBond), 2);
        AddBondsTest.add(wallet, R.id.rbRange, "345200", "345209");
        AddBondsTest.add(wallet, R.id.rbRange, "512000", "512004");
        // Proceed is followed by two dialogs, each answered with the positive button, before the
        // ranges appear in My Bonds.
        click(wallet, "add", R.id.btnProceed);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        return wallet;
    }

    /**
     * Column ids in the order row joins them: from, to, count and worth for a bond row; draw date,
     * draw number, prize, bond number and amount for a win.
     */
    static final int[] ROW = {R.id.tvFrom, R.id.tvTo, R.id.tvTotal, R.id.tvWorth};
    static final int[] WIN = {R.id.tvDrawDate, R.id.tvDrawNo, R.id.tvPrize, R.id.tvBondNo, R.id.tvAmount};

    static ListView bonds(WalletActivity wallet) {
        return view(wallet, "bonds", R.id.listPrizeBond);
    }

    static String totals(WalletActivity wallet) {
        // Joins the count and worth texts. For example, 65 bonds of Rs.750 give "65 Rs.48,750",
        // since 65 × 750 = 48,750.
        return text(view(wallet, "bonds", R.id.tvTotalBonds)) + " Rs." + text(view(wallet, "bonds", R.id.tvTotalWorth));
    }

    static void search(WalletActivity wallet, String prefix) {
        ((EditText) view(wallet, "bonds", R.id.etSearchBond)).setText(prefix);
        // Setting the text fires the search filter, and idle lets the filtered list settle before
        // it is read.
        idle();
    }

    static void tick(WalletActivity wallet, int position) {
        rowView(bonds(wallet), position).findViewById(R.id.chkSelect).performClick();
        idle();
    }

    @Test
    public void listSearchSelectAndEmail() {
        WalletActivity wallet = walletWithThreeRanges();
        assertEquals(3, bonds(wallet).getAdapter().getCount());
        // The last row, 512000 to 512004, counts 5 bonds worth 5 × 750 = 3,750. With the 50-bond
        // range the profile already held, the total is 50 + 10 + 5 = 65.
        assertEquals("512000 512004 5 3,750", row(bonds(wallet), 2, ROW));
        assertEquals("65 Rs.48,750", totals(wallet));

        // Search keeps rows whose numbers start with the prefix: "3452" leaves only the 345200
        // row, and an empty search brings back all three.
        search(wallet, "3452");
        assertEquals(1, bonds(wallet).getAdapter().getCount());
        assertEquals("345200", row(bonds(wallet), 0, R.id.tvFrom));
        search(wallet, "");
        assertEquals(3, bonds(wallet).getAdapter().getCount());

        tick(wallet, 0);
        tick(wallet, 2);
        // Any ticked row shows the bottom menu that holds e-mail and delete.
        assertEquals(View.VISIBLE, view(wallet, "bonds", R.id.lyBottomMenu).getVisibility());
        click(wallet, "bonds", R.id.tvEmail);
        AlertDialog mail = (AlertDialog) latestDialog();
        // The dialog's address field and send control are found by position inside its content and
        // footer layouts, so changing those layouts breaks this test.
        EditText address = (EditText) ((LinearLayout) mail.findViewById(R.id.lyContent)).getChildAt(0);
        View send = ((LinearLayout) mail.findViewById(R.id.lyFooter)).getChildAt(1);
        // The address field starts with the signed-in user's own e-mail.
        assertEquals("demo@wallet.example", address.getText().toString());
        address.setText("friend.mail.example");
        send.performClick();
        idle();
        // An address without an @ is refused before anything is sent.
        assertEquals(wallet.getString(R.string.email_validation), dialogMessage());
        assertTrue(server.outbox.isEmpty());

        address.setText("friend@mail.example");
        send.performClick();
        idle();
        assertEquals("The prize bonds were sent to friend@mail.example.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the sent message closes the mail dialog and hides the bottom menu.
        assertFalse(mail.isShowing());
        assertEquals(View.GONE, view(wallet, "bonds", R.id.lyBottomMenu).getVisibility());
        ServiceStub.Mail sent = server.outbox.get(0);
        assertEquals("friend@mail.example", sent.to);
        // The subject names the denomination and the profile. The body lists only the ticked rows,
        // each as "from - to  (n bonds)" with two spaces, so the unticked 345200 row is left out.
        assertEquals("Rs.750 prize bonds of My Bonds", sent.subject);
        assertTrue(sent.body, sent.body.contains("345100 - 345149  (50 bonds)\n512000 - 512004  (5 bonds)\n"));
        assertFalse(sent.body, sent.body.contains("345200"));

        // Select all takes the rows the search shows.
        search(wallet, "345");
        // Select all ticks only the two rows the "345" search left, so the 512000 range is not
        // sent.
        view(wallet, "bonds", R.id.chkSelectAll).performClick();
        click(wallet, "bonds", R.id.tvEmail);
        ((LinearLayout) latestDialog().findViewById(R.id.lyFooter)).getChildAt(1).performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        // Sent with the address left as it was, the mail goes to the user's own e-mail, and its
        // body ends with a total of 50 + 10 = 60.
        assertEquals("demo@wallet.example", server.outbox.get(1).to);
        assertTrue(server.outbox.get(1).body.contains("345100 - 345149  (50 bonds)\n345200 - 345209  (10 bonds)\n\nTotal: 60"));
    }

    @Test
    public void searchBeforeTheFirstLoadFindsNothing() throws Exception {
        MainActivity main = signIn();
        setServiceUp(false);
        // With the service down before the wallet opens, My Bonds has nothing loaded, so even a
        // one-digit prefix matches no row.
        main.findViewById(R.id.lyPrizeBondWallet).performClick();
        WalletActivity wallet = next(main, WalletActivity.class);
        tab(wallet, 2);
        search(wallet, "3");
        assertEquals(0, bonds(wallet).getAdapter().getCount());
    }

    @Test
    public void deleteOneRowThenTheSelectedRows() throws Exception {
        WalletActivity wallet = walletWithThreeRanges();
        // Deleting the middle row, 345200 with 10 bonds, needs a confirmation. Afterwards 512000
        // moves to position 1 and the totals drop to 65 − 10 = 55 bonds, worth 55 × 750 = 41,250.
        rowView(bonds(wallet), 1).findViewById(R.id.ibDelete).performClick();
        idle();
        assertEquals(wallet.getString(R.string.alert_text_delete_bonds), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, bonds(wallet).getAdapter().getCount());
        assertEquals("512000", row(bonds(wallet), 1, R.id.tvFrom));
        assertEquals("55 Rs.41,250", totals(wallet));
        // Searching and then clearing the search must not bring back the deleted row.
        search(wallet, "3");
        search(wallet, "");
        assertEquals(2, bonds(wallet).getAdapter().getCount());

        tick(wallet, 0);
        tick(wallet, 1);
        // Ticking every row by hand also checks select all.
        assertTrue(((CheckBox) view(wallet, "bonds", R.id.chkSelectAll)).isChecked());
        click(wallet, "bonds", R.id.tvDelete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, bonds(wallet).getAdapter().getCount());
        assertEquals("0 Rs.0", totals(wallet));

        // After the wallet tab is refreshed, its Rs.750 row at position 2 shows zero bonds and
        // zero worth.
        tab(wallet, 0);
        pull(view(wallet, "wallet", R.id.swipeRefreshWallet));
        assertEquals("Rs.750 0 0", row(view(wallet, "wallet", R.id.listWallet), 2, WORTH_ROW));
    }

    @Test
    public void checkShowsWinsByDrawFileAndByServer() {
        WalletActivity wallet = openWallet();
        tab(wallet, 2);
        // The first draw in the list has a draw file, and checking against it shows no rewarded
        // ad.
        assertEquals("48 - 17-11-2026 (Lahore)", ((Spinner) view(wallet, "bonds", R.id.spDraw)).getSelectedItem().toString());
        click(wallet, "bonds", R.id.btnCheck);
        assertEquals(0, RewardedAd.shownCount);
        assertEquals("You Won!", text(view(wallet, "bonds", R.id.tvResultMsg)));
        ListView wins = view(wallet, "bonds", R.id.listDrawResult);
        assertEquals(1, wins.getAdapter().getCount());
        assertEquals("17-11-2026 48 Third Prize 120511 1,000", row(wins, 0, WIN));
        // The fetched draw file is kept in the master-data preferences under its own key.
        assertTrue(wallet.getSharedPreferences("JalreDexMasterData", Context.MODE_PRIVATE).contains("draw-1-48.gz"));

        // Back while results are shown returns to the draw form instead of closing the wallet.
        wallet.onBackPressed();
        assertFalse(wallet.isFinishing());
        assertEquals(View.VISIBLE, view(wallet, "bonds", R.id.lyLuckDraw).getVisibility());
        assertEquals(View.GONE, view(wallet, "bonds", R.id.lyDrawResult).getVisibility());

        // Family's Rs.750 in draw 95, which has no draw file: the server checks.
        select(view(wallet, "bonds", R.id.spProfile), 1);
        select(view(wallet, "bonds", R.id.spPrizeBond), 2);
        select(view(wallet, "bonds", R.id.spDraw), 2);
        click(wallet, "bonds", R.id.btnCheck);
        assertEquals("You Won!", text(view(wallet, "bonds", R.id.tvResultMsg)));
        assertEquals("15-07-2026 95 Third Prize 512345 9,300", row(wins, 0, WIN));

        // The back button also hides the results. For the draw at index 1 nothing is won, and the
        // result list may then have no adapter, which the assertion counts as zero rows.
        view(wallet, "bonds", R.id.btnBack).performClick();
        assertEquals(View.GONE, view(wallet, "bonds", R.id.lyDrawResult).getVisibility());
        select(view(wallet, "bonds", R.id.spDraw), 1);
        click(wallet, "bonds", R.id.btnCheck);
        assertEquals("Sorry No Win!", text(view(wallet, "bonds", R.id.tvResultMsg)));
        assertEquals(0, wins.getAdapter() == null ? 0 : wins.getAdapter().getCount());
    }
}
