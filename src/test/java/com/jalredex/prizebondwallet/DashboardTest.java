/*
 * Checks the dashboard from start to log-out. A start loads the service's settings, shows cached
 * ones when the version is unchanged or the device is offline, and asks a guest to log in. started
 * pops one started intent per call from the activity. So each test first calls it once to throw
 * away the log-in prompt, then reads the screen or action that each tile, drawer item or menu item
 * opens. Signed-in tests start from a saved log-in and check that log-out clears every session,
 * hides the account items and shows the guest view again.
 */
package com.jalredex.prizebondwallet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.jalredex.prizebondwallet.helper.LoginPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Start, dashboard tiles, drawer and options menu, log out. */
public class DashboardTest extends AppTest {
    /** The screen (or action) the activity started last. */
    static String started(Activity a) {
        // Share and Rate Us start intents with no component, so the action stands in for the
        // screen name.
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
    }

    static boolean drawerShows(MainActivity main, int id) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id).isVisible();
    }

    @Test
    public void startLoadsCachesAndSendsChangeVersion() throws Exception {
        // Saved before the first start, which caches the settings the later starts are compared
        // with.
        String first = server.settings.get("ScrollText").getAsString();
        MainActivity main = start(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lymainWindow).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lyLoading).getVisibility());
        assertEquals(main.getString(R.string.login_guest), text(main, R.id.tvLoginBar));
        assertEquals(first, text(main, R.id.tvScrollText));
        assertEquals(".LoginActivity", started(main)); // a guest is asked to log in

        // Second start, same ChangeVersion: the server sends no new data and the cache is shown.
        freshStart();
        // The text changes but ChangeVersion does not, so this start must still show the cached
        // first text.
        server.settings.addProperty("ScrollText", "Changed on the server");
        main = start(MainActivity.class);
        assertEquals(first, text(main, R.id.tvScrollText));

        // A new ChangeVersion on the server replaces the cache.
        freshStart();
        server.settings.addProperty("ScrollText", "Changed on the server");
        server.settings.addProperty("ChangeVersion", 4);
        main = start(MainActivity.class);
        assertEquals("Changed on the server", text(main, R.id.tvScrollText));
    }

    @Test
    public void offlineStartShowsCachedDashboard() throws Exception {
        String cached = server.settings.get("ScrollText").getAsString();
        // This online start fills the cache, then freshStart resets the in-memory state only.
        start(MainActivity.class);
        freshStart();
        // Offline, neither the new text nor the new ChangeVersion can be seen, so the cached text
        // must appear.
        setOnline(false);
        server.settings.addProperty("ScrollText", "Not reachable");
        server.settings.addProperty("ChangeVersion", 4);

        MainActivity main = start(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lymainWindow).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lyLoading).getVisibility());
        assertEquals(main.getString(R.string.login_guest), text(main, R.id.tvLoginBar));
        assertEquals(cached, text(main, R.id.tvScrollText));
    }

    @Test
    public void unstableVersionShowsUpdatePrompt() {
        // A required MinVersion of 9.0.0 makes the start show the update message rather than the
        // dashboard's log-in prompt.
        server.settings.addProperty("MinVersion", "9.0.0");
        MainActivity main = start(MainActivity.class);
        assertEquals(server.settings.get("AppUpdateMessage").getAsString(), dialogMessage());
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(main.getString(R.string.app_market_url), market.getDataString());
        assertNull(shadowOf(main).getNextStartedActivity()); // no log-in asked
        // Accepting the update opens the market link and closes the app.
        assertTrue(main.isFinishing());
    }

    @Test
    public void tilesOpenTheirScreensAndBackTwiceExits() {
        MainActivity main = start(MainActivity.class);
        // Throws away the guest's log-in prompt, so each started call below reads only its tile's
        // intent.
        started(main);
        int[] tiles = {R.id.lyPrizeBondWallet, R.id.lyPrizeBondQuickSearch, R.id.lyDrawSchedule, R.id.lyDrawResults, R.id.lyShare, R.id.lyRateUs};
        // The tiles and screens arrays pair up by index. For a guest the wallet tile leads to
        // log-in, Share to a chooser, and Rate Us to a VIEW intent.
        String[] screens = {".LoginActivity", ".PrizeBondActivity", ".DrawScheduleActivity", ".DrawResultsActivity", Intent.ACTION_CHOOSER, Intent.ACTION_VIEW};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            assertEquals(screens[i], started(main));
        }
        drawer(main, R.id.nav_Wallet);
        assertEquals(".LoginActivity", started(main));

        // The first Back only shows the exit toast, and the second, while that toast is up,
        // finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_text), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void guestDrawerAndOptionsMenu() {
        MainActivity main = start(MainActivity.class);
        started(main);
        // Account, Manage Profiles and Log Out are hidden from a guest.
        for (int id : new int[]{R.id.nav_Account, R.id.nav_ManageProfiles, R.id.nav_LogOut})
            assertFalse(drawerShows(main, id));
        drawer(main, R.id.nav_About);
        assertEquals(".AboutActivity", started(main));

        int[] items = {R.id.action_Feedback, R.id.action_FAQs, R.id.action_Share, R.id.action_RateUs, R.id.action_About};
        String[] screens = {".FeedbackActivity", ".FaqsActivity", Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, ".AboutActivity"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i], started(main));
        }
        // Disclaimer starts no screen. It shows its text in a dialog.
        shadowOf(main).clickMenuItem(R.id.action_Disclaimer);
        assertEquals(main.getString(R.string.app_disclaimer), dialogMessage());
    }

    @Test
    public void signedInDrawerAndLogOut() throws Exception {
        // Saved log-in, and Facebook and Google sessions left from earlier sign-ins.
        AccessToken.setCurrentAccessToken(new AccessToken("fb1", "Demo User", "demo@wallet.example"));
        GoogleSignIn.chooseAccount(new GoogleSignInAccount("g1", "Demo User", "demo@wallet.example", null));
        GoogleSignIn.getSignedInAccountFromIntent(new Intent());
        MainActivity main = signIn();
        assertEquals("Welcome, Demo User", text(main, R.id.tvLoginBar));
        assertTrue(text(main, R.id.tvScrollText).contains(" draw no. ")); // the latest draws
        // Each of these items is hidden for a guest, so this checks it is shown and opens its
        // screen once signed in.
        int[] items = {R.id.nav_Wallet, R.id.nav_Account, R.id.nav_ManageProfiles};
        String[] screens = {".WalletActivity", ".AccountActivity", ".ManageProfilesActivity"};
        for (int i = 0; i < items.length; i++) {
            assertTrue(drawerShows(main, items[i]));
            drawer(main, items[i]);
            assertEquals(screens[i], started(main));
        }
        main.findViewById(R.id.lyPrizeBondWallet).performClick();
        assertEquals(".WalletActivity", started(main));

        assertTrue(drawerShows(main, R.id.nav_LogOut));
        // Log-out asks first, and ok confirms it.
        drawer(main, R.id.nav_LogOut);
        assertEquals(main.getString(R.string.alert_text_logout), dialogMessage());
        ok();
        // Confirming clears premium, the saved log-in and the Facebook and Google sessions, and
        // puts back the guest bar and the service's scroll text.
        assertFalse(AppState.isPremium());
        assertEquals(main.getString(R.string.login_guest), text(main, R.id.tvLoginBar));
        assertEquals(server.settings.get("ScrollText").getAsString(), text(main, R.id.tvScrollText));
        assertFalse(drawerShows(main, R.id.nav_Account));
        assertFalse(LoginPrefs.getInstance().isLoggedIn());
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(GoogleSignIn.getLastSignedInAccount(main));
        main.findViewById(R.id.lyPrizeBondWallet).performClick();
        assertEquals(".LoginActivity", started(main));

        freshStart(); // the next start stays a guest
        main = start(MainActivity.class);
        assertEquals(main.getString(R.string.login_guest), text(main, R.id.tvLoginBar));
        assertFalse(AppState.isPremium());
    }
}
