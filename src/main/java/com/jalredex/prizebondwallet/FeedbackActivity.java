/*
 * Collects an email and a message and sends them to the server as feedback. btnSend_Click
 * validates the fields in order, checks the connection and starts FeedbackSendTask, which posts
 * the current user's full name with the email and message. The server's message is shown in a
 * dialog. Only on success does OK log an analytics event and close the screen. Premium users get
 * their account email filled in and locked.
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

public class FeedbackActivity extends AppCompatActivity
{
    private ApiClient api;
    private ProgressDialog progressDialog;

    /**
     * Package-private, and read again when the success event is logged.
     */
    EditText emailField;
    private EditText messageField;

    FirebaseAnalytics analytics;

    public void btnCancel_Click(View view)
    {
        finish();
    }

    /**
     * Checks run in a fixed order: empty email, bad email format, then empty message. The first
     * failure shows its alert, focuses that field and stops, so only one alert appears per click.
     */
    public void btnSend_Click(View view)
    {
        if (emailField.getText().length() == 0)
        {
            DialogHelper.showAlert(this, "", R.string.required_email_validation);
            emailField.requestFocus();

            return;
        }
        else if (! Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches())
        {
            DialogHelper.showAlert(this, "", R.string.email_validation);
            emailField.requestFocus();

            return;
        }
        else if (messageField.getText().length() == 0)
        {
            DialogHelper.showAlert(this, "", R.string.required_message_validation);
            messageField.requestFocus();

            return;
        }

        if (Network.isOnline(this))
        {
            // params[0] is the email and params[1] the message.
            new FeedbackSendTask().execute(emailField.getText().toString(), messageField.getText().toString());
        }
        else
        {
            DialogHelper.showAlert(this, "", R.string.connection_error);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_feedback);

        progressDialog = new ProgressDialog(this);
        api = new ApiClient();

        analytics = FirebaseAnalytics.getInstance(this);

        this.emailField = (EditText)findViewById(R.id.etEmail);
        this.messageField = (EditText)findViewById(R.id.etMessage);

        // Premium users send from their account email, which they cannot edit; others type one in.
        if (AppState.isPremium())
        {
            emailField.setText(AppState.getCurrentUser().email);
            emailField.setEnabled(false);
            messageField.requestFocus();
        }
        else
        {
            emailField.setEnabled(true);
            emailField.requestFocus();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    final class FeedbackSendTask extends AsyncTask<String, Integer, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(String[] params)
        {
            // The name comes from AppState's current user, not from a field on this screen.
            return api.sendFeedback(AppState.getCurrentUser().fullName, params[0], params[1]);
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            progressDialog.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try
            {
                // Declared final so the OK listener can read it after onPostExecute returns.
                final boolean status = result.getBoolean("Status");
                AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
                // The server's Message is shown for both success and failure.
                builder.setMessage(result.getString("Message"));
                // Not cancelable, so the dialog closes only through OK.
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.cancel();

                        // On failure the screen stays open with the fields kept, so the user can
                        // send again.
                        if (status)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "Feedback");
                            // The label is the email as the field reads when OK is pressed.
                            bundle.putString("label", emailField.getText().toString());

                            analytics.logEvent("User", bundle);

                            finish();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            catch (Exception e)
            {
                // A null result or a missing field is only printed, and no dialog is shown.
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Locks the current orientation until onPostExecute restores UNSPECIFIED, so the
            // screen does not rotate while sending.
            Configuration config = getResources().getConfiguration();

            if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Sending Feedback...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            progressDialog.show();
        }
    }
}
