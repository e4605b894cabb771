/*
 * Runs the app's dashboard: onCreate prepares the local stores, ads, messaging topics and an
 * optional PIN screen, and each resume fetches startup data through LoadDataTask, or uses cached
 * data when offline. LoadDataTask writes that data into LocalDataStore, AppState and
 * RecordTracker, then either forces an app update or resolves the current user through
 * loadSocialProfile. loadSocialProfile fills the shared profile field from stored credentials, a
 * Facebook token or a Google account, and UserLoginTask sends it to the server and stores the
 * returned user and profiles in AppState. refreshNavigation redraws the header, scrolling text and
 * drawer items from AppState's premium flag, and it runs after each load, login, logout and
 * resume. While either task runs, the main layout is hidden behind a loading layout and the screen
 * orientation is locked.
 */
package com.jalredex.prizebondwallet;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jalredex.prizebondwallet.util.CodecUtil;
import com.jalredex.prizebondwallet.util.DialogHelper;
import com.jalredex.prizebondwallet.network.ApiClient;
import com.jalredex.prizebondwallet.network.Network;
import com.jalredex.prizebondwallet.profiles.PrizeBond;
import com.jalredex.prizebondwallet.profiles.Profile;
import com.jalredex.prizebondwallet.profiles.ProfileData;
import com.jalredex.prizebondwallet.helper.LocalDataStore;
import com.jalredex.prizebondwallet.helper.LoginPrefs;
import com.jalredex.prizebondwallet.helper.MasterDataStore;
import com.jalredex.prizebondwallet.helper.RecordTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the drawer's item listener; the dashboard tiles reach dashboardMenu_onClick and the
 * toolbar menu reaches onOptionsItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private LinearLayout mainLayout, loadingLayout;
    private NavigationView navigationView;
    private TextView navUserName, loginBarText, scrollText;
    private ApiClient apiService;
    private FirebaseAnalytics analytics;
    /**
     * Static reference set in onCreate, so finishActivity closes whichever instance was created
     * most recently.
     */
    private static AppCompatActivity currentActivity;
    GoogleSignInClient googleSignInClient;
    /**
     * Shared between loadSocialProfile, which fills the identity fields, and UserLoginTask, which
     * sends them and overwrites them with the server's values on success.
     */
    ProfileData profile;
    /**
     * Time of the last back press that showed the exit hint; a second press within exitDelay
     * milliseconds (2000) of it exits.
     */
    private long lastBackPressTime = 0;
    private Toast exitToast;
    private int  exitDelay = 2000;
    /**
     * False in every new instance, so the first onResume of each instance always starts a load,
     * even when AppState already holds loaded data.
     */
    private boolean loadStarted = false;
    private AdView adView;

    public static void finishActivity() {
        currentActivity.finish();
    }

    /**
     * The item is used as the analytics event name, and action and label travel as string
     * parameters of that event.
     */
    private void logEvent(String item, String action, String label) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        analytics.logEvent(item, bundle);
    }

    /**
     * Checks three sources in a fixed order: the saved credential session, then a non-expired
     * Facebook token, then the last Google account. The first hit stops the checks. Any exception
     * is logged and the value found so far is returned, which is false if the first check throws.
     * loadSocialProfile walks the same order.
     */
    private boolean isUserSignedIn() {

        boolean isSignedIn = false;

        try {

            isSignedIn = LoginPrefs.getInstance().isLoggedIn();

            if (!isSignedIn) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                isSignedIn = (accessToken != null && !accessToken.isExpired());
            }

            if (!isSignedIn) {
                GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
                isSignedIn = (signInAccount != null);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isSignedIn;
    }

    /**
     * Raw AsyncTask: onPreExecute and onPostExecute run on the UI thread, while doInBackground
     * runs the network call off it.
     */
    final class LoadDataTask extends AsyncTask {

        protected void onPreExecute() {

            // Pins the orientation to the current one while the request runs; onPostExecute sets
            // it back to UNSPECIFIED before it parses anything.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            mainLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }

        protected Object doInBackground(Object[] params) {

            JSONObject response;
            // Sends whether reference data is already stored, plus the build and change versions,
            // and the response's IsChange flag says whether that data must be rewritten.
            response = apiService.initialize(AppState.isInitialized(), AppState.getVersion(), AppState.getChangeVersion());
            return response;
        }

        protected void onPostExecute(Object result) {

            // A null response or a missing key throws into the catch below, which only logs it;
            // the loading layout is still swapped for the main layout at the end.
            JSONObject response = (JSONObject)result;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try {

                // When Status is false, nothing is stored and markDataLoaded is not called, so the
                // next onResume requests the data again.
                if (response.getBoolean("Status")) {

                    boolean isChange = response.getBoolean("IsChange");
                    boolean isStable = response.getBoolean("IsStable");

                    // Only a changed payload rewrites the stored reference data and sets
                    // AppLoaded, so the next launch reports itself as initialized.
                    if (isChange) {
                        JSONArray bonds = response.getJSONArray("PrizeBonds");
                        String scrollText = response.getString("ScrollText");
                        String infoData = response.getString("InfoData");
                        int changeVersion = response.getInt("ChangeVersion");
                        boolean showPrivacyPolicy = response.getBoolean("ShowPrivacyPolicy");

                        LocalDataStore.getInstance().putBoolean("AppLoaded", true);
                        LocalDataStore.getInstance().putString("PrizeBonds", bonds.toString());
                        LocalDataStore.getInstance().putString("ScrollText", scrollText);
                        LocalDataStore.getInstance().putString("InfoData", infoData);
                        LocalDataStore.getInstance().putInt("ChangeVersion",changeVersion);
                        LocalDataStore.getInstance().putBoolean("ShowPrivacyPolicy",showPrivacyPolicy);

                        AppState.setInitialized(true);
                    }

                    // Marked before the rest is parsed, so if a later key is missing, onResume
                    // will not retry the load.
                    AppState.markDataLoaded();

                    JSONArray draws = response.getJSONArray("LatestDraws");
                    String news = response.getString("News");

                    List<PrizeBond> prizedList = new ArrayList<>();

                    // Each LatestDraws entry becomes one PrizeBond built from its PrizeBond,
                    // DrawDate, DrawNo, City and Detail keys; a single bad entry aborts everything
                    // after this point.
                    for (int i = 0; i < draws.length(); i++) {
                        prizedList.add(new PrizeBond(draws.getJSONObject(i).getInt("PrizeBond"),
                                draws.getJSONObject(i).getString("DrawDate"),
                                draws.getJSONObject(i).getInt("DrawNo"),
                                draws.getJSONObject(i).getString("City"),
                                draws.getJSONObject(i).getString("Detail")));
                    }

                    AppState.setBonds(prizedList);

                    // getNewsText reads the News string back and shows it in the scrolling text
                    // when the user is premium.
                    AppState.setNews(news);

                    // The change record arrives double-encoded as a comma separated list
                    String changeRecord = CodecUtil.decodeBase64(CodecUtil.decodeBase64(response.getString("ChangeRecord")));
                    // String.split drops trailing empty pieces, but an empty decoded string still
                    // yields a one-element array holding an empty string.
                    RecordTracker.configure(changeRecord.split(","));

                    // Called only after this response has been written to the stores and to
                    // AppState, and before refreshNavigation redraws from AppState.
                    AppState.loadData();

                    refreshNavigation();

                    // An unstable build blocks the app: the dialog cannot be cancelled, and its
                    // only button leaves for the store and closes this activity.
                    if ( ! isStable) {

                        mainLayout.setVisibility(View.GONE);

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(response.getString("AppUpdateMessage"));
                        builder.setCancelable(false);

                        // The market URL is tried first; if starting that intent throws, for
                        // example because no app can handle it, the web URL is opened instead.
                        builder.setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        try {
                                            String uri = getResources().getString(R.string.app_market_url);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            String uri = getResources().getString(R.string.app_url);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                            startActivity(intent);
                                        }

                                        dialog.cancel();
                                        finish();
                                    }
                                });

                        AlertDialog alert11 = builder.create();
                        alert11.show();

                    } else {

                        // Only when the build is stable: a known sign-in is resolved and sent to
                        // the server. With no sign-in, the login screen opens only when no app PIN
                        // is stored, so a PIN user with no account stays as a guest.
                        if (isUserSignedIn()) {
                            loadSocialProfile();
                        } else if (AppState.getAppPin().equals("")) {

                            Intent loginActivity = new Intent(MainActivity.this, LoginActivity.class);
                            MainActivity.this.startActivity(loginActivity);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            loadingLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the shared profile, so it must start only after loadSocialProfile or the Graph
     * callback has filled the login type and identity fields.
     */
    final class UserLoginTask extends AsyncTask {

        protected void onPreExecute() {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            mainLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }

        protected Object doInBackground(Object[] params) {

            JSONObject response;

            // The credential login type sends the stored username and password; every other type
            // sends the social identity fields. Both send the Firebase token.
            if (profile.loginType == AppState.LoginType.User.label) {
                response = apiService.loginWithCredentials(profile.loginType, profile.username, profile.password, AppState.getFirebaseToken());
            } else {
                response = apiService.login(profile.loginType, profile.socialId, profile.fullName, profile.email,
                        profile.photoUrl, profile.userLink, AppState.getFirebaseToken());
            }

            return response;
        }

        protected void onPostExecute(Object result) {

            JSONObject response = (JSONObject)result;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try {

                // StatusCode is read before the branch, so a response that lacks it goes to the
                // catch even when Status is true.
                boolean status = response.getBoolean("Status");
                int statusCode = response.getInt("StatusCode");

                if (status) {

                    // The server's user record replaces the locally gathered values, so AppState
                    // gets the server's name and email rather than the social provider's.
                    profile.userId = response.getJSONObject("User").getInt("PBUserId");
                    profile.username = response.getJSONObject("User").getString("Username");
                    profile.fullName = response.getJSONObject("User").getString("FullName");
                    profile.email = response.getJSONObject("User").getString("Email");
                    profile.mobileNo = response.getJSONObject("User").getString("MobileNo");
                    profile.userModeId = response.getJSONObject("User").getInt("UserModeId");

                    JSONArray profilesData = response.getJSONArray("Profiles");

                    List<Profile> profiles = new ArrayList();

                    for (int i = 0; i < profilesData.length(); i++) {
                        profiles.add(new Profile(profilesData.getJSONObject(i).getInt("ProfileId"), profilesData.getJSONObject(i).getString("ProfileTitle"),
                                profilesData.getJSONObject(i).getString("ProfileDescription")));
                    }

                    // The server's TotalRows count is handed to RecordTracker as its ad count.
                    RecordTracker.setAdCount(response.getInt("TotalRows"));

                    AppState.setCurrentUser(profile);
                    AppState.setProfiles(profiles);
                    // Any successful login, social or credential, sets premium, which makes
                    // refreshNavigation show the account, profiles and log-out items.
                    AppState.setPremium(true);

                    logEvent("User", "Login", AppState.getCurrentUserName());

                    loadingLayout.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);

                    refreshNavigation();

                } else {

                    loadingLayout.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);

                    // Only status code 201 clears a saved credential session, after which
                    // isUserSignedIn no longer reports those credentials; other failure codes
                    // leave it in place.
                    if (statusCode == 201) {
                        if (LoginPrefs.getInstance().isLoggedIn())
                            LoginPrefs.getInstance().clearSession();
                    }
                }

            } catch (Exception e) {

                // Profile fields that were already overwritten before the exception keep their new
                // values, and AppState is left unchanged.
                loadingLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);

                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true once a sign-in source is found, not once login succeeds. The server call is
     * asynchronous and is skipped when offline, and the Facebook path returns true even when it
     * only logs out.
     */
    private boolean loadSocialProfile() {

        boolean loaded = false;

        try {

            // The stored credential session wins over both social providers, which are checked
            // only when it is absent.
            if (LoginPrefs.getInstance().isLoggedIn()) {

                AppState.setLoginType(AppState.LoginType.User);
                profile.loginType = AppState.LoginType.User.label;

                profile.username = LoginPrefs.getInstance().getUsername();
                profile.password = LoginPrefs.getInstance().getPassword();

                loadUserFromServer();

                loaded = true;
            }

            if (!loaded) {

                AccessToken accessToken = AccessToken.getCurrentAccessToken();

                if (accessToken != null && !accessToken.isExpired()) {

                    try {

                        // Login goes ahead only when no permission was declined; otherwise the
                        // Facebook session is ended and a toast explains that the email field is
                        // needed.
                        if (accessToken.getDeclinedPermissions().size() == 0) {

                            // The callback runs after this method returns; a missing field, such
                            // as email, throws inside it, so no server login starts for that
                            // sign-in.
                            GraphRequest request = GraphRequest.newMeRequest(
                                    accessToken,
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object, GraphResponse response) {
                                            try {
                                                AppState.setLoginType(AppState.LoginType.Facebook);
                                                profile.loginType = AppState.LoginType.Facebook.label;
                                                profile.socialId = object.getString("id");
                                                profile.fullName = object.getString("name");
                                                profile.email = object.getString("email");
                                                profile.photoUrl = object.getJSONObject("picture").getJSONObject("data").getString("url");

                                                loadUserFromServer();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });

                            Bundle parameters = new Bundle();
                            // The picture is requested at width 600, and only id, name, email and
                            // the picture URL are read back.
                            parameters.putString("fields", "id,name,first_name,last_name,email,picture.width(600)");
                            request.setParameters(parameters);
                            request.executeAsync();

                        } else {
                            LoginManager.getInstance().logOut();
                            DialogHelper.showToast(this, "We are required to read the email filed.");
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    loaded = true;
                }
            }

            if (!loaded) {

                GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);

                if (signInAccount != null) {

                    try {

                        AppState.setLoginType(AppState.LoginType.GoogleSignIn);
                        profile.loginType = AppState.LoginType.GoogleSignIn.label;
                        profile.socialId = signInAccount.getId();
                        profile.fullName = signInAccount.getDisplayName();
                        profile.email = signInAccount.getEmail();

                        // Google may return no photo; profile.photoUrl then keeps whatever value
                        // it held before.
                        if (signInAccount.getPhotoUrl() != null)
                            profile.photoUrl = signInAccount.getPhotoUrl().toString();

                        loadUserFromServer();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    loaded = true;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return loaded;
    }

    /**
     * When offline this does nothing and shows no message, so the user stays as a guest until a
     * later load.
     */
    final void loadUserFromServer() {

        if (Network.isOnline(this))
            (new UserLoginTask()).execute();

    }

    /**
     * Safe to call repeatedly; it only mirrors AppState into the views. The wallet item stays
     * visible in both states because openWalletOrLogin picks the destination.
     */
    final void refreshNavigation() {

        if (AppState.isPremium()) {
            navUserName.setText(AppState.getCurrentUser().fullName);
            loginBarText.setText("Welcome, " + AppState.getCurrentUser().fullName);
            // Premium users see the news text, or its draw-detail fallback, while guests see the
            // stored scroll text.
            scrollText.setText(getNewsText());
            navigationView.getMenu().findItem(R.id.nav_Account).setVisible(true);
            navigationView.getMenu().findItem(R.id.nav_ManageProfiles).setVisible(true);
            navigationView.getMenu().findItem(R.id.nav_LogOut).setVisible(true);
        } else {
            navUserName.setText("");
            loginBarText.setText(R.string.login_guest);
            scrollText.setText(AppState.getScrollText());
            navigationView.getMenu().findItem(R.id.nav_Account).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_ManageProfiles).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_LogOut).setVisible(false);
        }
    }

    /**
     * Returns the stored News text; when it is empty, it falls back to the latest draw detail
     * values joined with two spaces, for example "100  200  ".
     */
    private static String getNewsText() {
        String newsText = AppState.getNews();

        if (newsText.equals("")) {
            newsText = "";
            for (PrizeBond latestDraw : AppState.getBonds()) {
                newsText += latestDraw.detail + "  ";
            }
        }

        return newsText;
    }

    /**
     * Opens the system chooser with the subject and body from string resources.
     */
    private void shareApp() {

        logEvent("Dashboard", "Share", AppState.getCurrentUserName());

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Uses the same store-then-web fallback as the update dialog.
     */
    private void rateApp() {

        logEvent("Dashboard", "Rate Us", AppState.getCurrentUserName());

        try {
            String uri = getResources().getString(R.string.app_market_url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        } catch (Exception e) {
            String uri = getResources().getString(R.string.app_url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        }
    }

    /**
     * The wallet needs a premium session, so guests are sent to the login screen instead.
     */
    private void openWalletOrLogin() {
        Intent intent;

        if (AppState.isPremium())
            intent = new Intent(this, WalletActivity.class);
        else
            intent = new Intent(this, LoginActivity.class);

        startActivity(intent);
    }

    /**
     * Dispatches on the clicked view's id; a view with any other id does nothing.
     */
    public void dashboardMenu_onClick(View v) {

        Intent intent;

        if (v.getId() == R.id.lyPrizeBondWallet) {

            openWalletOrLogin();

        } else if (v.getId() == R.id.lyPrizeBondQuickSearch) {

            intent = new Intent(this, PrizeBondActivity.class);
            startActivity(intent);

        } else if (v.getId() == R.id.lyDrawSchedule) {

            intent = new Intent(this, DrawScheduleActivity.class);
            startActivity(intent);

        } else if (v.getId() == R.id.lyDrawResults) {

            intent = new Intent(this, DrawResultsActivity.class);
            startActivity(intent);

        } else if (v.getId() == R.id.lyShare) {

            shareApp();

        } else if (v.getId() == R.id.lyRateUs) {

            rateApp();
        }
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            // The first press only shows the hint and records the time; a press within 2000 ms of
            // it exits.
            if ((new Date().getTime() - lastBackPressTime) < exitDelay) {

                // exitToast was set by the earlier press, so cancelling it hides the hint before
                // the activity closes.
                exitToast.cancel();
                super.onBackPressed();

            } else {

                exitToast = DialogHelper.showToast(this, R.string.exit_text);
                lastBackPressTime = new Date().getTime();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Stored before any other setup, so finishActivity reaches this instance for the rest of
        // its life.
        currentActivity = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        apiService = new ApiClient();
        analytics = FirebaseAnalytics.getInstance(this);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        profile = new ProfileData();

        navUserName = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tvNavUser);
        loginBarText = (TextView) findViewById(R.id.tvLoginBar);
        scrollText = (TextView) findViewById(R.id.tvScrollText);
        scrollText.setSelected(true);

        loadingLayout = (LinearLayout) findViewById(R.id.lyLoading);
        mainLayout = (LinearLayout) findViewById(R.id.lymainWindow);

        adView = (AdView) findViewById(R.id.adView);

        // The loading view stays up until onResume's load or its offline branch swaps it back.
        mainLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);


        MobileAds.initialize(this, AppState.getAdAppId());

        // The stores are created with this context here, before any of the no-argument getInstance
        // calls below use them.
        LocalDataStore.getInstance(this);
        LoginPrefs.getInstance(this);
        MasterDataStore.getInstance(this);

        // A different build version resets AppLoaded, so the next startup request reports the app
        // as not initialized.
        String currentVersion = LocalDataStore.getInstance().getString("BuildVersion");
        if ( ! AppState.getVersion().equals(currentVersion)) {
            LocalDataStore.getInstance().putBoolean("AppLoaded", false);
            LocalDataStore.getInstance().putString("BuildVersion", AppState.getVersion());
        }

        AppState.setInitialized(LocalDataStore.getInstance().getBoolean("AppLoaded"));

        // The value stored under "AppPin" is kept through setAppPin; a non-empty value opens
        // PinCodeActivity below and also stops LoadDataTask from sending the user to
        // LoginActivity.
        String pin = LocalDataStore.getInstance().getString("AppPin");
        // A missing stored value leaves AppState's own default PIN in place.
        if (pin != null)
            AppState.setAppPin(pin);

        // Messaging is set up and the two topics are subscribed only while AppLoaded is false,
        // meaning first run, a new build, or a load that never got a changed payload.
        if ( ! AppState.isInitialized()) {
            MyFirebaseMessagingService.initialize(this);

            FirebaseMessaging.getInstance().subscribeToTopic("prizebond-all");
            FirebaseMessaging.getInstance().subscribeToTopic("prizebond-android");
        }

        RecordTracker.initDailyState();

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Any non-empty PIN opens the PIN screen on top of the dashboard, under request code 11,
        // while onResume goes on loading behind it.
        if ( ! AppState.getAppPin().equals("")) {
            Intent intent = new Intent(this, PinCodeActivity.class);
            startActivityForResult(intent, 11);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        Intent intent;
        int id = item.getItemId();

        if (id == R.id.nav_Wallet) {

            openWalletOrLogin();

        } else if (id == R.id.nav_Account) {

            intent = new Intent(this, AccountActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_ManageProfiles) {

            intent = new Intent(this, ManageProfilesActivity.class);
            // Started for a result under request code 1.
            startActivityForResult(intent, 1);

        } else if (id == R.id.nav_About) {

            intent = new Intent(this, AboutActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_LogOut) {

            // Confirmed log-out drops premium, installs a guest account, clears the stored session
            // and signs out of each provider that is still signed in, then redraws the navigation.
            DialogHelper.showConfirm(this, "Log Out", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    AppState.setPremium(false);
                    AppState.setCurrentUser(AppState.createGuestAccount());

                    LoginPrefs.getInstance().clearSession();

                    if (AccessToken.getCurrentAccessToken() != null)
                        LoginManager.getInstance().logOut();

                    // Check if user is already signed in with google account.
                    if (GoogleSignIn.getLastSignedInAccount(MainActivity.this) != null)
                        googleSignInClient.signOut();

                    refreshNavigation();
                }
            });

        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        int id = item.getItemId();

        if (id == R.id.action_Disclaimer) {
            DialogHelper.showAlert(this, "Disclaimer", R.string.app_disclaimer);
        } else if (id == R.id.action_Feedback) {
            intent = new Intent(this, FeedbackActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_FAQs) {
            intent = new Intent(this, FaqsActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_Share) {
            shareApp();
        } else if (id == R.id.action_RateUs) {
            rateApp();
        } else if (id == R.id.action_About) {
            intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }

        // Handled items also fall through to the superclass, whose return value is passed on.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Loads on the first resume of this instance, and on later resumes only while the app
        // data is not loaded; LoadDataTask itself calls markDataLoaded.
        if ( ! AppState.isDataLoaded() || ! loadStarted) {

            // Set before the request starts, so later resumes depend only on AppState's
            // data-loaded flag.
            loadStarted = true;

            // Offline, the main layout is shown with the data cached in the local store.
            if (Network.isOnline(this))
                (new LoadDataTask()).execute();
            else {
                AppState.loadData();
                loadingLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
            }
        }

        // Runs on every resume, before any started load finishes, so the views show the current
        // AppState; LoadDataTask redraws again when its response arrives.
        refreshNavigation();
    }
}
