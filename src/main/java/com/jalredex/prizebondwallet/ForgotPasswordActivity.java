/*
 * Lets a user ask for a password reset by email. The button handler checks that the field is not
 * empty, that it matches the email pattern and that the device is online, and only then starts a
 * background task that calls the API client off the main thread. The task locks the orientation
 * and shows a blocking progress dialog before the call. Afterwards it releases both and shows the
 * server's message. Only when the response's "Status" is true does pressing OK log an analytics
 * event and close the screen. onCreate must run first, because it creates the dialog, API client,
 * analytics instance and field reference that the handler and task use.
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
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalredex.prizebondwallet.util.DialogHelper;
import com.jalredex.prizebondwallet.network.ApiClient;
import com.jalredex.prizebondwallet.network.Network;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity
{
    /**
     * Created once in onCreate and reused for every request; onPreExecute shows it and
     * onPostExecute dismisses it.
     */
    private ProgressDialog progressDialog;
    private ApiClient api;
    FirebaseAnalytics firebaseAnalytics;

    /**
     * Bound in onCreate; the click handler reads it for validation and the success listener reads
     * it for the analytics label.
     */
    EditText emailField;

    /**
     * Checks run in order: empty, pattern, network. Input such as "user@" fails the pattern, shows
     * an alert and refocuses the field without sending anything.
     */
    public void btnResetPassword_onClick(View view)
    {
        if(emailField.getText().length() == 0)
        {
            DialogHelper.showAlert(this,"",R.string.required_email_validation);
            emailField.requestFocus();
        }
        else if(!Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches())
        {
            DialogHelper.showAlert(this,"",R.string.email_validation);
            emailField.requestFocus();
        }
        else
        {
            if (Network.isOnline(this))
            {
                // A fresh task is built on every click because an AsyncTask instance can only be
                // executed once.
                PasswordResetTask passwordResetTask = new PasswordResetTask();
                passwordResetTask.execute(emailField.getText().toString());
            }
            else
            {
                DialogHelper.showAlert(this,"",R.string.connection_error);
            }
        }
    }

    /**
     * Declared as a raw AsyncTask, so parameters and result are plain Objects: the first parameter
     * is cast to String and the result to JSONObject.
     */
    final class PasswordResetTask extends AsyncTask
    {
        @Override
        protected void onPreExecute()
        {
            // Lock the current orientation while the request runs
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                // Pins the current orientation so a rotation does not recreate the activity while
                // the dialog is up and the task still refers to this instance.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Checking Details...");
            progressDialog.setIndeterminate(true);
            // Cannot be dismissed by the user; only onPostExecute removes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Runs on a background thread; params[0] is the email string passed to execute.
            return api.forgotPassword((String) params[0]);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            JSONObject response = (JSONObject)result;
            final boolean passwordResetSuccess;

            // Dismissed and unlocked before parsing, so a parse failure does not leave the screen
            // locked behind the dialog.
            progressDialog.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try
            {
                // Final so the listener below can capture it; if this key is missing, control
                // jumps to the catch and no dialog appears.
                passwordResetSuccess = response.getBoolean("Status");
                AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
                builder.setMessage(response.getString("Message"));
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // On failure OK only closes the dialog, leaving the user on this screen to
                        // correct the email.
                        if(passwordResetSuccess)
                        {
                            Bundle firebaseEventParams = new Bundle();
                            firebaseEventParams.putString("action", "Forgot Password");
                            firebaseEventParams.putString("label", ForgotPasswordActivity.this.emailField.getText().toString());

                            firebaseAnalytics.logEvent("User", firebaseEventParams);

                            ForgotPasswordActivity.this.finish();
                        }
                    }
                });
                builder.create().show();
            }
            catch(Exception ex)
            {
                // A null result or a missing key is only printed; the user sees no message.
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // The Up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_forgot_password);

        progressDialog = new ProgressDialog(this);
        api = new ApiClient();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        emailField = (EditText)findViewById(R.id.etEmail);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if(id == android.R.id.home)
        {
            // Up behaves like Back, so this screen simply closes and returns to whichever screen
            // opened it.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
