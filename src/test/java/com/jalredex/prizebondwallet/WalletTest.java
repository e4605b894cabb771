/*
 * Opens the wallet after signing in and checks the worth list for each profile, the tap from a
 * worth row into the My Bonds tab with its filters preset, the result given back on exit, and an
 * offline pull-to-refresh. The static helpers find views through fragment tags and call idle()
 * after each action so that posted work runs before any assertion; other wallet tests import these
 * helpers.
 */
package com.jalredex.prizebondwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.lang.reflect.Field;

import org.junit.Test;

/** Wallet worth, the row tap into My Bonds (switching tabs) and back. Holds the wallet tests' helpers. */
public class WalletTest extends AppTest {

    /**
     * View ids of a worth row in column order, passed to row() to produce "denomination count
     * worth".
     */
    static final int[] WORTH_ROW = {R.id.tvDenomination, R.id.tvNoBond, R.id.tvWorth};

    /**
     * Signs in from MainActivity, taps the Prize Bond Wallet tile and returns the WalletActivity
     * it starts.
     */
    static WalletActivity openWallet() {
        MainActivity main = signIn();
        main.findViewById(R.id.lyPrizeBondWallet).performClick();
        return next(main, WalletActivity.class);
    }

    /** Taps a tab: 0 Wallet, 1 Add Bonds, 2 My Bonds. */
    static void tab(WalletActivity wallet, int index) {
        ((TabLayout) wallet.findViewById(R.id.tabWallet)).getTabAt(index).select();
        // Selecting a tab only schedules the fragment switch, so idle lets it run before the
        // caller looks up the tab's views.
        idle();
    }

    /** A view of one tab's fragment ("wallet", "add" or "bonds"). */
    @SuppressWarnings("unchecked")
    static <T extends View> T view(WalletActivity wallet, String fragment, int id) {
        // T is decided by the caller's assignment, so asking for the wrong view type fails there
        // with ClassCastException. A tag that has not been added yet causes a
        // NullPointerException.
        return (T) wallet.getSupportFragmentManager().findFragmentByTag(fragment).getView().findViewById(id);
    }

    static void click(WalletActivity wallet, String fragment, int id) {
        view(wallet, fragment, id).performClick();
        idle();
    }

    static boolean hidden(WalletActivity wallet, String fragment) {
        return wallet.getSupportFragmentManager().findFragmentByTag(fragment).isHidden();
    }

    static String worth(WalletActivity wallet) {
        return text(view(wallet, "wallet", R.id.tvTotalWorth));
    }

    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    /** A row as the list shows it (scrolled into view or not). */
    static View rowView(ListView list, int position) {
        idle();
        // Builds a new row with no convertView, so rows that are scrolled out of view can be read
        // too; idling first lets pending adapter updates land.
        return list.getAdapter().getView(position, null, list);
    }

    static String row(ListView list, int position, int... ids) {
        View row = rowView(list, position);
        StringBuilder sb = new StringBuilder();
        // Joins the column texts with single spaces and no leading space, so WORTH_ROW yields
        // "Rs.750 50 37,500".
        for (int id : ids) sb.append(sb.length() > 0 ? " " : "").append(text(row.findViewById(id)));
        return sb.toString();
    }

    @Test
    public void worthPerProfileAndRowOpensMyBonds() {
        WalletActivity wallet = openWallet();
        Spinner profile = view(wallet, "wallet", R.id.spProfile);
        ListView list = view(wallet, "wallet", R.id.listWallet);

        assertEquals("My Bonds", profile.getSelectedItem().toString());
        assertEquals(5, list.getAdapter().getCount());
        // Row 2 is Rs.750: 50 bonds × 750 = 37,500.
        assertEquals("Rs.750 50 37,500", row(list, 2, WORTH_ROW));
        assertEquals("Total Worth : Rs.134,500", worth(wallet));

        // Position 0 covers every profile, so the Rs.750 count rises to 60 (60 × 750 = 45,000) and
        // the total to 147,000.
        select(profile, 0);
        assertEquals("All Profiles", profile.getSelectedItem().toString());
        assertEquals("Total Worth : Rs.147,000", worth(wallet));
        assertEquals("Rs.750 60 45,000", row(list, 2, WORTH_ROW));

        select(profile, 2);
        assertEquals("Total Worth : Rs.12,500", worth(wallet));
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();

        assertTrue(hidden(wallet, "wallet"));
        assertFalse(hidden(wallet, "bonds"));
        assertEquals("Family", ((Spinner) view(wallet, "bonds", R.id.spProfile)).getSelectedItem().toString());
        assertEquals("Rs.750", ((Spinner) view(wallet, "bonds", R.id.spPrizeBond)).getSelectedItem().toString());
        ListView bonds = view(wallet, "bonds", R.id.listPrizeBond);
        assertEquals(1, bonds.getAdapter().getCount());
        assertEquals("512340 512349 10 7,500", row(bonds, 0, MyBondsTest.ROW));
        assertEquals("10 Rs.7,500", MyBondsTest.totals(wallet));

        // Back from the wallet finishes it with RESULT_OK.
        wallet.onBackPressed();
        assertTrue(wallet.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wallet).getResultCode());
    }

    @Test
    public void pullToRefreshOfflineSaysSo() throws Exception {
        WalletActivity wallet = openWallet();
        // The connection is cut only after the wallet has loaded, so only the refresh meets it.
        // The spinner must stop once the error is shown.
        setOnline(false);
        pull(view(wallet, "wallet", R.id.swipeRefreshWallet));
        assertEquals(wallet.getString(R.string.connection_error), dialogMessage());
        assertFalse(((SwipeRefreshLayout) view(wallet, "wallet", R.id.swipeRefreshWallet)).isRefreshing());
    }

    /** Pulls the list down to refresh: what the layout calls once the user's drag passes its trigger. */
    static void pull(View layout) throws Exception {
        // mListener is private to SwipeRefreshLayout, so it is read by reflection; if the field is
        // renamed this throws NoSuchFieldException. Calling setRefreshing(true) first reproduces
        // the state a real drag leaves, so the test can see it being cleared.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout) layout).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle();
    }
}
