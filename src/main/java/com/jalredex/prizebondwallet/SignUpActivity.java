/*
 * Handles account sign-up. btnSignUp_onClick runs the field checks in a fixed order; the first one
 * that fails shows its message, moves focus to that field and stops. When every check passes and
 * the device is online, SignUpTask calls ApiClient.signUp off the main thread. It then shows the
 * server's Message in a dialog that cannot be cancelled. Only after a successful result does
 * pressing OK log the analytics event and finish with the credentials.
 */
package com.jalredex.prizebondwallet;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalredex.prizebondwallet.network.ApiClient;
import com.jalredex.prizebondwallet.network.Network;
import com.jalredex.prizebondwallet.util.DialogHelper;

import org.json.JSONObject;

/**
 * Creates an account; on success it returns the new e-mail and password to LoginActivity as the
 * extras "uid" and "pwd".
 */
public class SignUpActivity extends AppCompatActivity
{
    // Class instances
    private ApiClient api;
    /**
     * Package-private but used only by SignUpTask's OK handler.
     */
    FirebaseAnalytics analytics;

    // View instances
    private ProgressDialog progressDialog;
    /**
     * Read by both the validation chain and the OK handler, which puts the e-mail and password
     * into the result.
     */
    private EditText fullNameView;
    private EditText emailView;
    private EditText passwordView;
    private EditText confirmPasswordView;
    private EditText mobileNoView;


    // Buttons onClick
    public void btnSignUp_onClick(View view)
    {
        // Name rules: after trimming it must be non-empty and at least 5 characters; "  Ali  "
        // trims to 3 and gets the length message.
        if(fullNameView.getText().toString().trim().length() == 0){
            DialogHelper.showAlert(this, "", R.string.required_fullname_validation);
            fullNameView.requestFocus();
        }

        else if(fullNameView.getText().toString().trim().length() < 5){
            DialogHelper.showAlert(this, "", R.string.fullname_len_validation);
            fullNameView.requestFocus();
        }

        else if(emailView.getText().length() == 0){
            // The e-mail is not trimmed, so a leading or trailing space passes this check but
            // fails the pattern check that follows.
            DialogHelper.showAlert(this, "", R.string.required_email_validation);
            emailView.requestFocus();
        }

        else if(!Patterns.EMAIL_ADDRESS.matcher(emailView.getText().toString()).matches()){
            // Uses the platform's Patterns.EMAIL_ADDRESS regular expression, which must match the
            // whole string.
            DialogHelper.showAlert(this, "", R.string.email_validation);
            emailView.requestFocus();
        }

        else if(passwordView.getText().toString().trim().length() == 0){
            // Password length counts the trimmed text, but the comparison and the request use the
            // raw text; "abc   " trims to 3 and is refused.
            DialogHelper.showAlert(this, "", R.string.required_password_validation);
            passwordView.requestFocus();
        }

        else if(passwordView.getText().toString().trim().length() < 6){
            DialogHelper.showAlert(this, "", R.string.password_len_validation);
            passwordView.requestFocus();
        }

        else if(!passwordView.getText().toString().equals(confirmPasswordView.getText().toString()))
        {
            // A mismatch sends focus to the first password field, not to the confirmation.
            DialogHelper.showAlert(this, "", R.string.password_compare_validation);
            passwordView.requestFocus();
        }

        else if(mobileNoView.getText().toString().trim().length() == 0){
            // Only the length of the mobile number is checked, not whether it is all digits;
            // "0300123" has 7 characters and fails the 11-character minimum.
            DialogHelper.showAlert(this, "", R.string.required_mobile_no_validation);
            mobileNoView.requestFocus();
        }

        else if(mobileNoView.getText().toString().trim().length() < 11){
            DialogHelper.showAlert(this, "", R.string.mobile_no_validation);
            mobileNoView.requestFocus();
        }

        // Go with sign up
        else
        {
            // Check network availability
            if(Network.isOnline(this)) {
                // The order here must match ApiClient.signUp's parameters, because doInBackground
                // passes params[0] to params[3] straight through.
                new SignUpTask().execute(fullNameView.getText().toString(), emailView.getText().toString(),
                        passwordView.getText().toString(), mobileNoView.getText().toString());
            }
            else{
                // Nothing is sent while offline; the form keeps its contents.
                DialogHelper.showAlert(this, "", R.string.connection_error);
            }
        }
    }


    // View created
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_sign_up);

        // Created once and reused by SignUpTask.
        progressDialog = new ProgressDialog(this);
        api = new ApiClient();
        analytics = FirebaseAnalytics.getInstance(this);

        fullNameView = (EditText) findViewById(R.id.etFullName);
        emailView = (EditText) findViewById(R.id.etEmail);
        passwordView = (EditText) findViewById(R.id.etPassword);
        confirmPasswordView = (EditText) findViewById(R.id.etConfirmPassword);
        mobileNoView = (EditText) findViewById(R.id.etMobileNo);
    }


    // Selected Actionbar Menu Item
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // Async task for signing up
    final class SignUpTask extends AsyncTask<String, Void, JSONObject>
    {
        @Override
        protected void onPreExecute()
        {
            // Pins the current orientation so the activity is not recreated while the task still
            // holds this instance's dialog and views.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Creating Account...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params)
        {
            // return answer from api
            return api.signUp(params[0], params[1], params[2], params[3]);
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            progressDialog.dismiss();
            // Releases the orientation lock taken in onPreExecute.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try
            {
                // Kept as a final local so the OK listener, which runs later, can read it.
                final boolean status = result.getBoolean("Status");

                // show dialog message
                AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this);
                builder.setMessage(result.getString("Message"));
                // With cancelling turned off, OK is the only way out. After a failure, OK just
                // closes the dialog and leaves the form ready to correct.
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The field values are read again when OK is pressed; the dialog covers
                        // the screen, so they still match what was sent.
                        if (status)
                        {
                            // Google Analytics
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "Sign Up");
                            bundle.putString("label", emailView.getText().toString());
                            analytics.logEvent("User", bundle);

                            // Hand the new log-in back to LoginActivity
                            Intent data = new Intent();
                            // The keys "uid" and "pwd" are the contract with the screen that
                            // started this one for a result.
                            data.putExtra("uid", emailView.getText().toString());
                            data.putExtra("pwd", passwordView.getText().toString());
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }
                });
                builder.create().show();
            }

            catch (Exception e)
            {
                // A JSON error is only printed; no dialog appears and the activity stays open.
                e.printStackTrace();
            }
        }
    }
}
