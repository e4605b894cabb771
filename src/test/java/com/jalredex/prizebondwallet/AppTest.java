package com.jalredex.prizebondwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import android.view.View;
import android.view.Menu;
import android.support.v7.app.AlertDialog;
import android.support.design.widget.NavigationView;
import android.net.NetworkInfo.State;
import android.net.NetworkInfo.DetailedState;
import android.net.ConnectivityManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jalredex.prizebondwallet.helper.LocalDataStore;
import com.jalredex.prizebondwallet.helper.LoginPrefs;
import com.jalredex.prizebondwallet.helper.MasterDataStore;
import com.jalredex.prizebondwallet.helper.RecordTracker;
import com.jalredex.prizebondwallet.network.ApiClient;
import com.jalredex.prizebondwallet.stub.ServiceStub;

import java.lang.reflect.Field;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app in Robolectric against one web-service stand-in per test JVM. Before each test the
 * stand-in is reseeded and the app's process-wide state is put back as a fresh start leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Started once when the class loads and shared by every test. freshStart() reseeds it rather
     * than starting a new one.
     */
    static final ServiceStub server = ServiceStub.start(0);

    static {
        // Set before any test builds an activity, so code that reads this property gets the
        // server's address.
        System.setProperty("prizebond.service", server.baseUrl());
    }

    @Before
    public void freshStart() throws Exception {
        // The reseed comes first, so every test begins from the same server data.
        server.reset();
        setServiceUp(true);
        // addProvider leaves an installed provider of the same name in place, so the old one is
        // removed first.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new TestKeyStore());
        // Tasks run their background part at once; their results wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        set(LocalDataStore.class, "instance", null);
        set(LoginPrefs.class, "instance", null);
        set(MasterDataStore.class, "instance", null);
        // Fresh collections are assigned rather than cleared, so lists still held by objects from
        // the last test are left alone.
        for (String field : new String[]{"prizeBondRows", "bonds", "profiles"})
            set(AppState.class, field, new ArrayList<>());
        set(AppState.class, "infoMap", new HashMap<>());
        set(AppState.class, "dataLoaded", false);
        set(AppState.class, "showPrivacyPolicy", false);
        set(AppState.class, "scrollText", "");
        AppState.setNews("");
        AppState.setAppPin("");
        AppState.setInitialized(false);
        AppState.setPremium(false);
        AppState.setLoginType(null);
        // A fresh start is signed in as a guest.
        AppState.setCurrentUser(AppState.createGuestAccount());
        RecordTracker.setAdCount(0);
        set(RecordTracker.class, "intervalMs", 1000 * 60 * 15); // its value at a fresh start

        // The messaging and sign-in libraries keep process-wide state too. Clearing it stops one
        // test's session from signing in the next test.
        FirebaseMessaging.subscribedTopics.clear();
        AccessToken.setCurrentAccessToken(null);
        LoginManager.getInstance().chooseAccount(null);
        GoogleSignIn.chooseAccount(null);
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        RewardedAd.shownCount = 0;
    }

    /**
     * Only static fields, since the target is null. The name must be declared on that class
     * itself, and a renamed field fails here with NoSuchFieldException.
     */
    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs what is posted to the main thread, layout and drawing frames included. */
    static void idle() {
        // Advances the paused main looper by 20 ms. Work posted with a longer delay is still
        // pending afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static <T extends Activity> T start(Class<T> activityClass) {
        // setup() takes the activity through create, start, resume and becoming visible.
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity the given one started last (and asserts its class), as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> activityClass) {
        // Taking the intent removes it from the queue, so each started screen can be read only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the app with the demo account's saved log-in, so it signs in by itself. */
    static MainActivity signIn() {
        // Saved credentials make the app sign in during start, and premium confirms it did.
        LoginPrefs.getInstance(RuntimeEnvironment.getApplication()).saveCredentials("demo@wallet.example", "demo123");
        MainActivity main = start(MainActivity.class);
        assertTrue(AppState.isPremium());
        return main;
    }

    static Dialog latestDialog() {
        // This is the last dialog shown in the whole test, whichever activity showed it.
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** Connects or disconnects every network, as Network.isOnline sees them. */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        State state = online ? State.CONNECTED : State.DISCONNECTED;
        // Mobile and Wi-Fi are both set, so neither can leave the app online.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(DetailedState.valueOf(state.name()), type, 0, true, state));
    }

    /** Points the app at the stand-in, or at a closed port, where every request fails to connect. */
    static void setServiceUp(boolean up) throws Exception {
        set(ApiClient.class, "baseUrl", up ? server.baseUrl() : "http://127.0.0.1:1");
    }

    /** Chooses a drawer item, which must be shown. */
    static void drawer(MainActivity main, int id) {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Checks that the item is visible before acting on it, so a test cannot pass through an
        // item the user cannot see.
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        idle();
    }

    /** Presses a button of the dialog shown last. */
    static void press(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        // Lets the results of the click run before the caller reads the screen.
        idle();
    }

    static void ok() {
        press(DialogInterface.BUTTON_POSITIVE);
    }
}
