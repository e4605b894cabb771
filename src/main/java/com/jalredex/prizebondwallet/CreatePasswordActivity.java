/*
 * For an account that has no password yet, this screen prefills the name, email and mobile number
 * from AppState and lets the user set a password. btnCreatePassword_onClick validates the fields
 * in a fixed order and starts CreatePasswordTask only when the device is online. The task locks
 * orientation and shows progress, calls api.createPassword on a background thread, and shows the
 * server's message. When Status is true and the user presses OK, the task stores the password,
 * sets userModeId to 1, saves the credentials in LoginPrefs, logs an analytics event and closes
 * the screen.
 */
package com.jalredex.prizebondwallet;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalredex.prizebondwallet.network.ApiClient;
import com.jalredex.prizebondwallet.network.Network;
import com.jalredex.prizebondwallet.util.DialogHelper;
import com.jalredex.prizebondwallet.helper.LoginPrefs;

import org.json.JSONObject;

public class CreatePasswordActivity extends AppCompatActivity
{
    // Class instances
    private ApiClient api;
    FirebaseAnalytics analytics;

    // View instances
    EditText passwordView;
    private ProgressDialog progressDialog;
    private EditText fullNameView;
    private EditText emailView;
    private EditText mobileNoView;
    private EditText confirmPasswordView;


    // Buttons onClick
    public void btnCreatePassword_onClick(View view)
    {
        // Checks run top to bottom, and the first failure shows its alert and focuses the field at
        // fault. For example, name "Sara Khan", password "abc123" and confirmation "abc124" pass
        // the name and length checks but stop at password_compare_validation.
        if(fullNameView.getText().toString().trim().length() == 0){
            DialogHelper.showAlert(this, "", R.string.required_fullname_validation);
            fullNameView.requestFocus();
        }

        else if(fullNameView.getText().toString().trim().length() < 5){
            DialogHelper.showAlert(this, "", R.string.fullname_len_validation);
            fullNameView.requestFocus();
        }

        else if(passwordView.getText().toString().trim().length() == 0){
            DialogHelper.showAlert(this, "", R.string.required_password_validation);
            passwordView.requestFocus();
        }

        else if(passwordView.getText().toString().trim().length() < 6){
            DialogHelper.showAlert(this, "", R.string.password_len_validation);
            passwordView.requestFocus();
        }

        else if(!passwordView.getText().toString().equals(confirmPasswordView.getText().toString()))
        {
            DialogHelper.showAlert(this, "", R.string.password_compare_validation);
            passwordView.requestFocus();
        }

        else if(mobileNoView.getText().toString().trim().length() == 0){
            DialogHelper.showAlert(this, "", R.string.required_mobile_no_validation);
            mobileNoView.requestFocus();
        }

        else if(mobileNoView.getText().toString().trim().length() < 11){
            // The trimmed mobile number must be at least 11 characters, the same rule as the
            // mobile dialog in AccountActivity.
            DialogHelper.showAlert(this, "", R.string.mobile_no_validation);
            mobileNoView.requestFocus();
        }

        // Go with create password
        else
        {
            // Check network availability
            if(Network.isOnline(this)) {
                // Parameter order is name, password, mobile, matching params[0..2]; the email is
                // shown but is not part of the request.
                new CreatePasswordTask().execute(fullNameView.getText().toString(), passwordView.getText().toString(), mobileNoView.getText().toString());
            }
            else{
                DialogHelper.showAlert(this, "", R.string.connection_error);
            }
        }

    }


    // View created
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_password);

        // Show action bar in child activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set Title
        getSupportActionBar().setTitle(R.string.activity_create_password);


        progressDialog = new ProgressDialog(this);
        api = new ApiClient();
        analytics = FirebaseAnalytics.getInstance(this);

        fullNameView = (EditText) findViewById(R.id.etFullName);
        emailView = (EditText) findViewById(R.id.etEmail);
        passwordView = (EditText) findViewById(R.id.etPassword);
        confirmPasswordView = (EditText) findViewById(R.id.etConfirmPassword);
        mobileNoView = (EditText) findViewById(R.id.etMobileNo);


        // Assign user account info
        fullNameView.setText(AppState.getCurrentUser().fullName);
        emailView.setText(AppState.getCurrentUser().email);
        mobileNoView.setText(AppState.getCurrentUser().mobileNo);

    }


    // Selected Actionbar Menu Item
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    // Async task for creating a password
    final class CreatePasswordTask extends AsyncTask<String, Void, JSONObject>
    {
        @Override
        protected void onPreExecute()
        {
            // Locks the current orientation for the length of the request; onPostExecute restores
            // it with UNSPECIFIED.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Checking Details...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params)
        {
            // return answer from api
            return api.createPassword(AppState.getCurrentUserId(), params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            progressDialog.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try
            {
                // Read before the dialog is built so the OK listener can use it; a missing key
                // jumps straight to the catch.
                final boolean status = result.getBoolean("Status");

                // show dialog message
                AlertDialog.Builder builder = new AlertDialog.Builder(CreatePasswordActivity.this);
                builder.setMessage(result.getString("Message"));
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // When the status is false, OK only closes the dialog, leaving the form
                        // open for another try.
                        if (status)
                        {
                            // Save password in app state and pref
                            AppState.getCurrentUser().password  = passwordView.getText().toString();
                            // Setting userModeId to 1 makes AccountActivity show the Change
                            // Password row instead of Create Password the next time it is created.
                            AppState.getCurrentUser().userModeId = 1;
                            // Stores the user name with the new password so later sign-ins use the
                            // credentials just created.
                            LoginPrefs.getInstance().saveCredentials(AppState.getCurrentUserName(), AppState.getCurrentUser().password);

                            // Google Analytics
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "Create Password");
                            bundle.putString("label", AppState.getCurrentUserName());
                            analytics.logEvent("User", bundle);

                            finish();
                        }
                    }
                });
                AlertDialog alert11 = builder.create();
                alert11.show();
            }

            catch (Exception e)
            {
                e.printStackTrace();
                // A null result or a missing key shows a generic request error instead of the
                // server's message.
                DialogHelper.showAlert(CreatePasswordActivity.this, "", R.string.request_error);
            }
        }
    }

}
