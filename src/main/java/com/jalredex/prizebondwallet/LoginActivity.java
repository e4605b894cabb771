/*
 * Signs a user in with a username and password, a Facebook account or a Google account, loading
 * shared app data before the first login. Every entry point fills the one ProfileData instance and
 * calls proceedWithLogin. That method runs LoginTask when app data is already loaded. Otherwise it
 * sets pendingLogin and runs LoadAppDataTask, which resumes the login after a stable load.
 * LoginTask stores the returned user and profiles in AppState and opens the wallet screen, and
 * this activity finishes when that screen returns RESULT_OK. On start, onCreate tries auto-login
 * from saved credentials, a Facebook token or a Google account if data is loaded, and otherwise
 * only starts the data load.
 */
package com.jalredex.prizebondwallet;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalredex.prizebondwallet.util.CodecUtil;
import com.jalredex.prizebondwallet.util.DialogHelper;
import com.jalredex.prizebondwallet.network.ApiClient;
import com.jalredex.prizebondwallet.network.Network;
import com.jalredex.prizebondwallet.profiles.PrizeBond;
import com.jalredex.prizebondwallet.profiles.Profile;
import com.jalredex.prizebondwallet.profiles.ProfileData;
import com.jalredex.prizebondwallet.helper.LocalDataStore;
import com.jalredex.prizebondwallet.helper.LoginPrefs;
import com.jalredex.prizebondwallet.helper.RecordTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity
{
    /**
     * The main form and the loading panel are toggled as a pair, so only one of them is visible at
     * a time during requests.
     */
    private LinearLayout lyMainWindow;
    private LinearLayout lyLoadingDialog;
    private EditText etUsername;
    private EditText etPassword;
    private Button btnLogin;
    private LoginButton btnFacebookLogin;
    private ApiClient api;
    /**
     * One profile object is shared by all login paths. Each path overwrites only the fields it
     * uses, LoginTask reads it to build the request, and on success it fills it from the server
     * reply.
     */
    private ProfileData userProfile;
    /**
     * Receives Facebook login results; onActivityResult forwards every activity result to it.
     */
    private CallbackManager callbackManager;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Set when a login had to wait for app data; LoadAppDataTask checks it after a stable load to
     * continue that login.
     */
    private boolean pendingLogin = false;

    private GoogleSignInClient googleSigninClient;
    /**
     * Request code for the Google sign-in intent, kept apart from the codes 1 (wallet), 2 (sign
     * up) and 3 (forgot password) used below.
     */
    private int googleSigninRequestCode = 501;

    /**
     * Performs the login request while the loading panel replaces the form; the result is handled
     * on the main thread.
     */
    final class LoginTask extends AsyncTask
    {
        @Override
        protected void onPreExecute()
        {
            lyMainWindow.setVisibility(View.GONE);
            lyLoadingDialog.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Username logins send the typed credentials; social logins send the profile fields
            // gathered from the provider. Both include the Firebase token.
            if(userProfile.loginType == AppState.LoginType.User.label)
            {
                return api.loginWithCredentials(userProfile.loginType, userProfile.username, userProfile.password, AppState.getFirebaseToken());
            }
            else
            {
                return api.login(userProfile.loginType, userProfile.socialId, userProfile.fullName, userProfile.email,
                        userProfile.photoUrl, userProfile.userLink, AppState.getFirebaseToken());
            }
        }

        @Override
        protected void onPostExecute(Object result)
        {
            JSONObject response = (JSONObject)result;

            try
            {
                boolean loginStatus = response.getBoolean("Status");
                // Read even on success but used only in the failure branch, to decide whether
                // saved credentials are cleared.
                int loginStatusCode = response.getInt("StatusCode");

                if(loginStatus)
                {
                    JSONArray profilesData;

                    // Server values replace the name and email that a social provider supplied
                    // earlier.
                    userProfile.userId = response.getJSONObject("User").getInt("PBUserId");
                    userProfile.username = response.getJSONObject("User").getString("Username");
                    userProfile.fullName = response.getJSONObject("User").getString("FullName");
                    userProfile.email = response.getJSONObject("User").getString("Email");
                    userProfile.mobileNo = response.getJSONObject("User").getString("MobileNo");
                    userProfile.userModeId = response.getJSONObject("User").getInt("UserModeId");

                    profilesData = response.getJSONArray("Profiles");

                    List<Profile> userProfiles = new ArrayList<Profile>();

                    // Each entry of "Profiles" becomes a Profile with its id, title and
                    // description; an empty array yields an empty list.
                    for(int i = 0; i < profilesData.length(); i++)
                    {
                        Profile profile = new Profile
                                (
                                        profilesData.getJSONObject(i).getInt("ProfileId"),
                                        profilesData.getJSONObject(i).getString("ProfileTitle"),
                                        profilesData.getJSONObject(i).getString("ProfileDescription")
                                );

                        userProfiles.add(profile);
                    }

                    RecordTracker.setAdCount(response.getInt("TotalRows"));

                    AppState.setCurrentUser(userProfile);
                    AppState.setProfiles(userProfiles);
                    // Premium is set to true on every successful login, whatever the response
                    // contains.
                    AppState.setPremium(true);
                    // Saves the typed credentials only for username logins and only when none are
                    // saved yet. This lets tryAutoLogin refill the fields on a later launch, and
                    // an auto-login does not save them again.
                    if(userProfile.loginType == AppState.LoginType.User.label && !LoginPrefs.getInstance().isLoggedIn())
                        LoginPrefs.getInstance().saveCredentials(etUsername.getText().toString(),etPassword.getText().toString());

                    Bundle firebaseEventParams = new Bundle();
                    firebaseEventParams.putString("action", "Login");
                    firebaseEventParams.putString("label", AppState.getCurrentUserName());

                    firebaseAnalytics.logEvent("User", firebaseEventParams);
                    // The form stays hidden while the wallet opens; onActivityResult makes it
                    // visible again on return.
                    lyLoadingDialog.setVisibility(View.GONE);
                    Intent intent = new Intent(LoginActivity.this, WalletActivity.class);
                    // Request code 1: when the wallet returns RESULT_OK, onActivityResult finishes
                    // this activity.
                    startActivityForResult(intent,1);
                }
                else
                {
                    lyLoadingDialog.setVisibility(View.GONE);
                    lyMainWindow.setVisibility(View.VISIBLE);
                    // Status code 201 with a saved session clears the stored credentials, so
                    // tryAutoLogin will not retry them.
                    if(loginStatusCode == 201 && LoginPrefs.getInstance().isLoggedIn()) LoginPrefs.getInstance().clearSession();
                    DialogHelper.showAlert(LoginActivity.this,"",response.getString("Message"));
                }
            }
            catch(Exception ex)
            {
                // Any parse or cast failure restores the form and shows the generic request error.
                lyLoadingDialog.setVisibility(View.GONE);
                lyMainWindow.setVisibility(View.VISIBLE);
                ex.printStackTrace();
                DialogHelper.showAlert(LoginActivity.this, "", R.string.request_error);
            }
        }
    }

    /**
     * Fetches startup data such as bond lists, news and latest draws, and decides whether an app
     * update is required.
     */
    final class LoadAppDataTask extends AsyncTask
    {
        @Override
        protected void onPreExecute()
        {
            lyMainWindow.setVisibility(View.GONE);
            lyLoadingDialog.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Sends the initialized flag and both version numbers so the server can report through
            // "IsChange" whether the stored data is out of date.
            return api.initialize(AppState.isInitialized(), AppState.getVersion(), AppState.getChangeVersion());
        }

        @Override
        protected void onPostExecute(Object result)
        {
            JSONObject resultData = (JSONObject)result;

            // The form is restored before parsing and hidden again only when an update is
            // required. If "Status" is false, nothing else happens: there is no message, and a
            // pending login does not continue.
            lyLoadingDialog.setVisibility(View.GONE);
            lyMainWindow.setVisibility(View.VISIBLE);

            try
            {
                boolean requestStatus = resultData.getBoolean("Status");
                final boolean serverVersionIsNew;
                final boolean serverVersionIsStable;

                if(requestStatus)
                {
                    serverVersionIsNew = resultData.getBoolean("IsChange");
                    serverVersionIsStable = resultData.getBoolean("IsStable");

                    // The bond list, ticker, info text and change version are persisted and the
                    // initialized flag is set only when the server reports a change; otherwise the
                    // previously stored copy stays.
                    if(serverVersionIsNew)
                    {
                        JSONArray newBonds = resultData.getJSONArray("PrizeBonds");
                        String newsTicker = resultData.getString("ScrollText");
                        String areaInfo = resultData.getString("InfoData");
                        int changeVersion = resultData.getInt("ChangeVersion");

                        LocalDataStore.getInstance().putBoolean("AppLoaded",true);
                        LocalDataStore.getInstance().putString("PrizeBonds",newBonds.toString());
                        LocalDataStore.getInstance().putString("ScrollText",newsTicker);
                        LocalDataStore.getInstance().putString("InfoData", areaInfo);
                        LocalDataStore.getInstance().putInt("ChangeVersion",changeVersion);

                        AppState.setInitialized(true);
                    }

                    // Marked loaded before the draws are parsed, so if a later step throws, the
                    // next proceedWithLogin still goes straight to LoginTask.
                    AppState.markDataLoaded();

                    JSONArray latestDraws = resultData.getJSONArray("LatestDraws");
                    String news = resultData.getString("News");
                    List<PrizeBond> latestBonds = new ArrayList<PrizeBond>();

                    // Each latest-draw entry becomes a PrizeBond built from its bond, date, draw
                    // number, city and detail fields.
                    for(int i=0; i<latestDraws.length(); i++)
                    {
                        PrizeBond prizeBond = new PrizeBond(latestDraws.getJSONObject(i).getInt("PrizeBond"),
                                latestDraws.getJSONObject(i).getString("DrawDate"),
                                latestDraws.getJSONObject(i).getInt("DrawNo"),
                                latestDraws.getJSONObject(i).getString("City"),
                                latestDraws.getJSONObject(i).getString("Detail"));
                        latestBonds.add(prizeBond);
                    }

                    AppState.setBonds(latestBonds);
                    AppState.setNews(news);

                    String encodedRecord = resultData.getString("ChangeRecord");
                    // The record is Base64-decoded twice and then split on commas. For example, a
                    // result of "3,7" gives the array ["3","7"].
                    String[] changedRecords = CodecUtil.decodeBase64(CodecUtil.decodeBase64(encodedRecord)).split(",");
                    RecordTracker.configure(changedRecords);

                    AppState.loadData();

                    // When the server version is not stable, the form is hidden behind a
                    // non-cancelable dialog. OK opens the store page and finishes this activity,
                    // so a pending login never runs.
                    if(!serverVersionIsStable)
                    {
                        lyMainWindow.setVisibility(View.GONE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setMessage(resultData.getString("AppUpdateMessage"));
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The market URL is tried first; if starting it throws, for
                                // instance because no app can handle it, the web URL is opened
                                // instead.
                                try
                                {
                                    String marketUrl = getResources().getString(R.string.app_market_url);
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                                    startActivity(marketIntent);
                                }
                                catch(Exception ex)
                                {
                                    String appUrl = getResources().getString(R.string.app_url);
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                                    startActivity(webIntent);
                                }
                                dialog.cancel();
                                LoginActivity.this.finish();
                            }
                        });
                        builder.create().show();
                    }
                    else
                    {
                        // Resumes the login that triggered this load; proceedWithLogin now sees
                        // the data as loaded and runs LoginTask.
                        if(pendingLogin)
                        {
                            proceedWithLogin();
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                DialogHelper.showAlert(LoginActivity.this, "", R.string.request_error);
            }
        }
    }

    /**
     * The login continues only when no permission was declined, and email is the only permission
     * requested in onCreate. Otherwise the Facebook session is logged out and a toast explains
     * why.
     */
    private void loginWithFacebook(AccessToken accessToken)
    {
        try
        {
            if(accessToken.getDeclinedPermissions().size()==0)
            {
                // The Graph request runs asynchronously; its callback fills the profile and
                // continues the login. If the reply has no email or picture, getString throws, the
                // exception is printed and the login stops silently.
                GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback()
                {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response)
                    {
                        try
                        {
                            AppState.setLoginType(AppState.LoginType.Facebook);
                            userProfile.loginType = AppState.LoginType.Facebook.label;
                            userProfile.socialId = object.getString("id");
                            userProfile.fullName = object.getString("name");
                            userProfile.email = object.getString("email");
                            userProfile.photoUrl = object.getJSONObject("picture").getJSONObject("data").getString("url");
                            proceedWithLogin();
                        }
                        catch (Exception ex) { ex.printStackTrace(); }
                    }
                });

                Bundle parameters = new Bundle();
                // picture.width(600) asks for a larger image, whose address is read from
                // picture.data.url.
                parameters.putString("fields", "id,name,first_name,last_name,email,picture.width(600)");
                request.setParameters(parameters);
                request.executeAsync();
            }
            else
            {
                LoginManager.getInstance().logOut();
                DialogHelper.showToast(this,"We are required to read the email filed.");
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    private void loginWithGoogle(GoogleSignInAccount googleSignInAccount)
    {
        try
        {
            AppState.setLoginType(AppState.LoginType.GoogleSignIn);
            userProfile.loginType = AppState.LoginType.GoogleSignIn.label;
            userProfile.socialId = googleSignInAccount.getId();
            userProfile.fullName = googleSignInAccount.getDisplayName();
            userProfile.email = googleSignInAccount.getEmail();
            // With no photo, photoUrl keeps whatever value an earlier login path stored in this
            // instance.
            if(googleSignInAccount.getPhotoUrl()!=null) userProfile.photoUrl = googleSignInAccount.getPhotoUrl().toString();
            proceedWithLogin();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Tries saved credentials first, then an unexpired Facebook token, then the last Google
     * account. The first one found wins and starts its login, and the method returns whether any
     * was found.
     */
    private boolean tryAutoLogin()
    {
        boolean autoLogin = false;

        try
        {
            if (LoginPrefs.getInstance().isLoggedIn())
            {
                etUsername.setText(LoginPrefs.getInstance().getUsername());
                etPassword.setText(LoginPrefs.getInstance().getPassword());
                loginWithUsername();
                // Set to true even if loginWithUsername rejects the fields as empty.
                autoLogin = true;
            }

            if (!autoLogin)
            {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null && !accessToken.isExpired())
                {
                    loginWithFacebook(accessToken);
                    autoLogin = true;
                }
            }

            if (!autoLogin)
            {
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
                if (googleSignInAccount != null)
                {
                    loginWithGoogle(googleSignInAccount);
                    autoLogin = true;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return autoLogin;
    }

    private void loginWithUsername()
    {
        // If either field is empty, an alert is shown and no request is made.
        if (etUsername.getText().length() == 0 || etPassword.getText().length() == 0)
        {
            DialogHelper.showAlert(this, "", R.string.require_login_validation);
        }
        else
        {
            AppState.setLoginType(AppState.LoginType.User);
            userProfile.loginType = AppState.LoginType.User.label;
            userProfile.username = etUsername.getText().toString();
            userProfile.password = etPassword.getText().toString();
            proceedWithLogin();
        }
    }

    /**
     * Single gateway for every login path: it requires connectivity and makes sure app data is
     * loaded before LoginTask runs.
     */
    private void proceedWithLogin()
    {
        if(Network.isOnline(this))
        {
            if(AppState.isDataLoaded())
            {
                LoginTask backgroundTask = new LoginTask();
                backgroundTask.execute();
            }
            else
            {
                // App data must be loaded first; the login resumes afterwards
                pendingLogin=true;
                LoadAppDataTask backgroundTask = new LoadAppDataTask();
                backgroundTask.execute();
            }
        }
        else
        {
            // When offline, a long snackbar offers Retry, which calls this method again and
            // rechecks the network each time.
            Snackbar.make(etUsername, R.string.connection_error, Snackbar.LENGTH_LONG).setAction("Retry", new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    proceedWithLogin();
                }
            }).show();
        }
    }

    public void ForgotPassword_onClick(View view)
    {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        // Request code 3 has no branch in onActivityResult, so returning from that screen only
        // shows the form again.
        startActivityForResult(intent,3);
    }

    public void btnFacebookLogin_onClick(View view)
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired())
        {
            loginWithFacebook(accessToken);
        }
        else
        {
            // Hands off to the SDK login button to start the Facebook flow; the result arrives
            // through callbackManager and onSuccess.
            btnFacebookLogin.performClick();
        }
    }

    public void btnGooglePlusLogin_onClick(View view)
    {
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if(googleSignInAccount != null)
        {
            loginWithGoogle(googleSignInAccount);
        }
        else
        {
            Intent signInIntent = googleSigninClient.getSignInIntent();
            // The chosen account is delivered to onActivityResult under googleSigninRequestCode.
            startActivityForResult(signInIntent, googleSigninRequestCode);
        }
    }

    public void btnLogin_onClick(View view)
    {
        loginWithUsername();
    }

    public void btnSignUp_onClick(View view)
    {
        Intent intent = new Intent(this, SignUpActivity.class);
        startActivityForResult(intent,2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Shown for every returning activity, whatever the request code.
        lyMainWindow.setVisibility(View.VISIBLE);

        if(requestCode == 1 && resultCode == RESULT_OK)
        {
            finish();
        }
        else if(requestCode == 2 && resultCode == RESULT_OK)
        {
            // Sign-up returns "uid" and "pwd" extras, which are put into the fields and used to
            // log in at once.
            etUsername.setText(data.getStringExtra("uid"));
            etPassword.setText(data.getStringExtra("pwd"));
            loginWithUsername();
        }

        // Every result is passed to the Facebook callback manager so its login button can finish
        // its flow.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == googleSigninRequestCode)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try
            {
                // getResult throws ApiException when sign-in failed or was cancelled; the
                // exception is only printed and no login happens.
                loginWithGoogle(task.getResult(ApiException.class));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        api = new ApiClient();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Must exist before the login button registers its callback below.
        callbackManager = CallbackManager.Factory.create();

        // Configure sign-in to also request the user's email address.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        googleSigninClient = GoogleSignIn.getClient(this,gso);

        userProfile = new ProfileData();

        lyLoadingDialog = (LinearLayout)findViewById(R.id.lyLoading);
        lyMainWindow = (LinearLayout)findViewById(R.id.lymainWindow);
        etUsername = (EditText)findViewById(R.id.etUsername);
        etPassword = (EditText)findViewById(R.id.etPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnFacebookLogin = (LoginButton)findViewById(R.id.facebook_login_button);

        // Email is the only permission requested, and loginWithFacebook refuses tokens on which it
        // was declined.
        btnFacebookLogin.setPermissions(Arrays.asList("email"));
        btnFacebookLogin.registerCallback(callbackManager, new FacebookCallback()
        {
            @Override
            public void onSuccess(Object result)
            {
                LoginResult loginResult = (LoginResult)result;
                AccessToken accessToken =loginResult.getAccessToken();
                loginWithFacebook(accessToken);
            }

            // Cancellation and errors are ignored: the user sees no message.
            @Override
            public void onCancel() { }

            @Override
            public void onError(FacebookException error) { }
        });

        // With data already loaded, auto-login is tried at once. Otherwise the data load starts
        // and auto-login is not attempted on this start; when offline, nothing runs until the user
        // picks a login.
        if(AppState.isDataLoaded())
        {
            tryAutoLogin();
            return;
        }

        if(!AppState.isDataLoaded() && Network.isOnline(this))
        {
            LoadAppDataTask backgroundTask = new LoadAppDataTask();
            backgroundTask.execute();
        }
    }
}
