/*
 * Adds, renames and deletes profiles on the manage-profiles screen, checks the refusals for a
 * blank title, a duplicate title and the last profile, and checks that the wallet's profile
 * spinners follow the changes. The helpers read adapter titles, fill the profile dialog and tap
 * its buttons, idling after each tap so that dialogs and list updates are in place before the next
 * assertion. The tests start signed in through signIn and reach the screen from the drawer.
 */
package com.jalredex.prizebondwallet;

import static com.jalredex.prizebondwallet.WalletTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;

/** Manage profiles from the drawer: add, rename, delete; the wallet's spinners follow. */
public class ManageProfilesTest extends AppTest {

    static ManageProfilesActivity openProfiles(MainActivity main) {
        drawer(main, R.id.nav_ManageProfiles);
        return next(main, ManageProfilesActivity.class);
    }

    static String titles(Adapter adapter) {
        StringBuilder sb = new StringBuilder();
        // Joins the toString of every item with ", " and no leading separator. For example, items
        // "My Bonds" and "Family" give "My Bonds, Family"; an empty adapter gives "".
        for (int i = 0; i < adapter.getCount(); i++) sb.append(sb.length() > 0 ? ", " : "").append(adapter.getItem(i));
        return sb.toString();
    }

    /** Fills the profile dialog and taps SAVE. */
    static void save(AlertDialog dialog, String title, String description) {
        ((EditText) dialog.findViewById(R.id.etProfileTitle)).setText(title);
        ((EditText) dialog.findViewById(R.id.etProfileDescription)).setText(description);
        // The positive button is SAVE. Its listener may leave the dialog open, as the blank-title
        // refusal below shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static AlertDialog addProfile(ManageProfilesActivity profiles) {
        ((ViewGroup) profiles.findViewById(R.id.listProfiles).getParent()).getChildAt(1).performClick();
        idle();
        // The add control is found by position, as the second child of the list's parent, so
        // changing that layout breaks this helper. The dialog it opens is taken as the latest one
        // shown.
        return (AlertDialog) latestDialog();
    }

    static void delete(ListView list, int position) {
        // Taps the row's own delete button, then answers the confirmation with its positive
        // button.
        rowView(list, position).findViewById(R.id.ibDelete).performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void addRenameDeleteShowInTheWallet() {
        MainActivity main = signIn();
        ManageProfilesActivity profiles = openProfiles(main);
        ListView list = profiles.findViewById(R.id.listProfiles);
        // A signed-in user starts with these two profiles, in this order.
        assertEquals("My Bonds, Family", titles(list.getAdapter()));

        save(addProfile(profiles), "Savings", "For later");
        assertEquals("My Bonds, Family, Savings", titles(list.getAdapter()));
        // row joins the title and the description of position 2 with a space.
        assertEquals("Savings For later", row(list, 2, R.id.tvProfileTitle, R.id.tvProfileDescription));

        // Clicking a row opens the same dialog, filled with that profile's data; saving then
        // overwrites that profile instead of adding one.
        list.performItemClick(rowView(list, 1), 1, 1);
        idle();
        assertEquals("Family", ((EditText) latestDialog().findViewById(R.id.etProfileTitle)).getText().toString());
        save((AlertDialog) latestDialog(), "Relatives", "Held for relatives");
        assertEquals("My Bonds, Relatives, Savings", titles(list.getAdapter()));

        // Deleting position 0 removes the first profile, and the others keep their order.
        delete(list, 0);
        assertEquals("Relatives, Savings", titles(list.getAdapter()));

        profiles.onBackPressed();
        main.findViewById(R.id.lyPrizeBondWallet).performClick();
        WalletActivity wallet = next(main, WalletActivity.class);
        // Reopened from the tile, the wallet tab's spinner lists an "All Profiles" entry first and
        // has the first remaining profile selected.
        Spinner walletProfiles = view(wallet, "wallet", R.id.spProfile);
        assertEquals("All Profiles, Relatives, Savings", titles(walletProfiles.getAdapter()));
        assertEquals("Relatives", walletProfiles.getSelectedItem().toString());
        assertEquals("Total Worth : Rs.12,500", worth(wallet));
        // The add and bonds tabs list only the real profiles, without the "All Profiles" entry.
        assertEquals("Relatives, Savings", titles(((Spinner) view(wallet, "add", R.id.spProfile)).getAdapter()));
        assertEquals("Relatives, Savings", titles(((Spinner) view(wallet, "bonds", R.id.spProfile)).getAdapter()));
    }

    @Test
    public void refusals() {
        MainActivity main = signIn();
        ManageProfilesActivity profiles = openProfiles(main);
        ListView list = profiles.findViewById(R.id.listProfiles);

        AlertDialog dialog = addProfile(profiles);
        // A title of only spaces counts as empty, and the dialog stays open so it can be
        // corrected.
        save(dialog, "  ", "");
        assertEquals(profiles.getString(R.string.required_profile_validation), dialogMessage());
        assertTrue(dialog.isShowing());
        // The duplicate check ignores case, and the message quotes the existing title as it is
        // stored.
        save(dialog, "my bonds", "");
        assertEquals("You already have a profile called \"My Bonds\".", dialogMessage());

        // Deleting one of two profiles goes through; deleting the last one is refused and the list
        // stays the same.
        delete(list, 1);
        assertEquals("My Bonds", titles(list.getAdapter()));
        delete(list, 0);
        assertEquals("You cannot delete your only profile.", dialogMessage());
        assertEquals("My Bonds", titles(list.getAdapter()));
    }
}
