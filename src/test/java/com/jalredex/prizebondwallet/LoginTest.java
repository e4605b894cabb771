/*
 * Covers log-in by e-mail and password, by Google and by Facebook, the remembered log-in used at
 * the next start, and the refusals that clear it. Its static helpers are imported by the other
 * account tests. openLogin and logIn walk from the dashboard to the wallet, click finds a visible
 * clickable text and runs what the tap posted, and handBack returns a finished activity's result
 * to its caller. restart resets the process-level AppState but leaves the preferences, so a second
 * start shows what was remembered.
 */
package com.jalredex.prizebondwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.jalredex.prizebondwallet.helper.LoginPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Log in with e-mail and password, Google and Facebook, and the remembered log-in at the next start. */
public class LoginTest extends AppTest {

    @Test
    public void passwordLoginOpensWalletClosesBehindItAndIsRemembered() throws Exception {
        MainActivity main = start(MainActivity.class);
        LoginActivity login = openLogin(main);
        WalletActivity wallet = logIn(login, "demo@wallet.example", "demo123");
        assertEquals("Demo User", AppState.getCurrentUser().fullName);
        // prefs() hands the password back in plain form, while the raw "Password" entry in the
        // shared preferences must not contain it, so the helper encodes what it stores.
        assertEquals("demo123", prefs().getPassword());
        String stored = login.getSharedPreferences("JalreDexPref", Context.MODE_PRIVATE).getString("Password", "");
        assertFalse(stored, stored.contains("demo123")); // kept encrypted

        // Nothing returns activity results by itself here, so the wallet is finished by hand and
        // its result is handed back. Only then must the log-in screen finish, so it is not left
        // behind the wallet.
        wallet.finish();
        handBack(login, wallet);
        assertTrue(login.isFinishing());

        // restart keeps the preferences, so the welcome text shows that the remembered log-in was
        // used at the new start.
        assertEquals("Welcome, Demo User", loginBar(restart()));
    }

    @Test
    public void passwordLoginRefusals() throws Exception {
        // A remembered log-in whose password the server no longer takes is tried at the start and forgotten.
        prefs().saveCredentials("demo@wallet.example", "stale-password");
        MainActivity main = start(MainActivity.class);
        assertFalse(prefs().isLoggedIn());
        assertEquals(main.getString(R.string.login_guest), loginBar(main));

        LoginActivity login = openLogin(main);
        // Submitting with both fields empty gives the combined required-fields message.
        click(login, "Log In");
        assertEquals(login.getString(R.string.require_login_validation), dialogMessage());

        type(login, R.id.etUsername, "demo@wallet.example");
        type(login, R.id.etPassword, "wrong1");
        click(login, "Log In");
        assertEquals("The e-mail address or password is incorrect.", dialogMessage());
        // A refused password leaves the user neither premium nor logged in.
        assertFalse(AppState.isPremium());
        assertFalse(prefs().isLoggedIn());
    }

    @Test
    public void googleLoginReachesServerAndWalletAndIsRemembered() throws Exception {
        MainActivity main = start(MainActivity.class);
        LoginActivity login = next(main, LoginActivity.class); // a guest start opens it by itself
        // The account chosen here is the one the sign-in result yields, as the checks on its
        // e-mail and name below show.
        GoogleSignIn.chooseAccount(new GoogleSignInAccount("g-100", "Gina Green", "gina@example.com", null));
        click(login, "Log in with Google");

        // The button must start the Google sign-in activity for a result. receiveResult delivers
        // RESULT_OK to the log-in activity as Android would, and idle runs the work it posts
        // before the wallet is expected.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        idle();

        next(login, WalletActivity.class);
        assertEquals("gina@example.com", AppState.getCurrentUser().email);
        assertEquals("Welcome, Gina Green", loginBar(restart()));
    }

    @Test
    public void facebookLoginReachesServerAndWalletAndIsRemembered() throws Exception {
        LoginActivity login = openLogin(start(MainActivity.class));
        // facebookLogIn picks the account and taps the app's Facebook button in one step.
        facebookLogIn(login, "fb-200", "Faisal Khan", "faisal@example.com");

        next(login, WalletActivity.class);
        assertEquals("faisal@example.com", AppState.getCurrentUser().email);
        assertEquals("Welcome, Faisal Khan", loginBar(restart()));
    }

    @Test
    public void cancelledGoogleSignInAndFacebookWithoutEmailStayOnLogin() {
        LoginActivity login = openLogin(start(MainActivity.class));
        click(login, "Log in with Google"); // the user backs out of Google's screen
        // A cancelled result with no data must leave no signed-in Google account behind.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(login));

        // Unlike facebookLogIn, this token is built with an explicit permission set. The toast and
        // the cleared current token below show that the app refuses it.
        LoginManager.getInstance().chooseAccount(new AccessToken("fb-201", "Faisal Khan", "faisal@example.com",
                Collections.singleton("email")));
        click(login, "Log in with Facebook");
        assertEquals("We are required to read the email filed.", ShadowToast.getTextOfLatestToast());
        assertNull(AccessToken.getCurrentAccessToken());

        // After both refusals the log-in layout is still visible and the activity stays open.
        assertFalse(AppState.isPremium());
        assertEquals(View.VISIBLE, login.findViewById(R.id.lymainWindow).getVisibility());
        assertFalse(login.isFinishing());
    }

    @Test
    public void offlineLoginRetriesAfterLoadingTheAppDataAndAWrongPasswordClearsTheRememberedOne() {
        prefs().saveCredentials("demo@wallet.example", "stale-password"); // not tried while offline
        setOnline(false);
        LoginActivity login = openLogin(start(MainActivity.class));
        type(login, R.id.etUsername, "demo@wallet.example");
        type(login, R.id.etPassword, "wrong1");
        click(login, "Log In");
        // Offline, the submit shows a Retry control rather than a message. find returns it only if
        // it is visible and has a click listener.
        assertNotNull(find(login.getWindow().getDecorView(), "Retry"));

        setOnline(true);
        // Back online, Retry sends the same wrong credentials, so the remembered log-in is cleared
        // as well.
        click(login, "Retry");
        assertEquals("The e-mail address or password is incorrect.", dialogMessage());
        assertFalse(prefs().isLoggedIn());

        // A correct log-in on the same screen afterwards makes the user premium and replaces the
        // remembered password.
        logIn(login, "demo@wallet.example", "demo123");
        assertTrue(AppState.isPremium());
        assertEquals("demo123", prefs().getPassword());
    }

    // ---- helpers, also used by the other account tests ----

    static LoginPrefs prefs() {
        // Uses the application context, so the helper reads the same application's stored log-in
        // that the activities write.
        return LoginPrefs.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The next start of the app: the process state is new, saved log-ins and sign-ins stay. */
    static MainActivity restart() throws Exception {
        // Puts each AppState value the start reads back to its guest default, and sets dataLoaded
        // to false by reflection so the data is loaded again.
        AppState.setPremium(false);
        AppState.setCurrentUser(AppState.createGuestAccount());
        AppState.setAppPin("");
        set(AppState.class, "dataLoaded", false);
        // Only after that reset is the main activity started, so it behaves like a cold start that
        // still has the saved log-ins.
        return start(MainActivity.class);
    }

    static String loginBar(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvLoginBar)).getText().toString();
    }

    /** The dashboard's wallet tile, as a guest. */
    static LoginActivity openLogin(MainActivity main) {
        // performClick runs the tile's listener directly; next then takes the LoginActivity the
        // tap started.
        main.findViewById(R.id.lyPrizeBondWallet).performClick();
        return next(main, LoginActivity.class);
    }

    /**
     * Expects success: the tests call it only with the right password, since it waits for the
     * wallet.
     */
    static WalletActivity logIn(LoginActivity login, String email, String password) {
        type(login, R.id.etUsername, email);
        type(login, R.id.etPassword, password);
        click(login, "Log In");
        return next(login, WalletActivity.class);
    }

    /** Signs in on Facebook's (stand-in) login screen through the app's own button. */
    static void facebookLogIn(LoginActivity login, String id, String name, String email) {
        // The account chosen here is what the log-in started by the button receives, so it must be
        // set before the tap.
        LoginManager.getInstance().chooseAccount(new AccessToken(id, name, email));
        click(login, "Log in with Facebook");
    }

    /** Hands the finished activity's result back to the one that started it, as Android would. */
    static void handBack(Activity caller, Activity finished) {
        // A result is only meaningful from an activity that has finished, so anything else fails
        // here.
        assertTrue(finished.isFinishing());
        // receiveResult uses the finished activity's starting Intent to match the request the
        // caller made, then passes on the result code and result Intent.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /**
     * Sets the text in one step, without key events, so a text watcher sees a single change.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, String text) {
        // Searches only the activity's own window from its decor view; dialogs have windows of
        // their own and are pressed through other helpers.
        click(activity.getWindow().getDecorView(), text);
    }

    /** Clicks the shown clickable view with this text, then runs what the click posted. */
    static void click(View root, String text) {
        View view = find(root, text);
        // Fails with the missing text named, so a renamed button shows up plainly in the failure.
        assertNotNull("no view shows \"" + text + "\"", view);
        view.performClick();
        // Running the posted work here lets callers assert right after the click.
        idle();
    }

    static View find(View view, String text) {
        // A view that is not VISIBLE, whether INVISIBLE or GONE, is skipped together with its
        // whole subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Only a TextView (Button is one) with a click listener and exactly this text matches.
        // contentEquals also works when the shown text is a styled CharSequence.
        if (view instanceof TextView && view.hasOnClickListeners() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            // Children are searched depth first in index order and the first match wins, so with
            // duplicate texts the earliest in the tree is clicked.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Reached by a leaf that does not match or by a group where no child matched.
        return null;
    }
}
