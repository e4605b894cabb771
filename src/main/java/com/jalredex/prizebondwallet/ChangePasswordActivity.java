/*
 * Lets the user change their password by entering the old password, a new one and a confirmation;
 * it checks the new password locally and sends the old and new passwords to the server.
 * btnChangePassword_onClick validates the fields and starts ChangePasswordTask only when the
 * device is online. The task locks orientation and shows a progress dialog, calls
 * api.changePassword on a background thread, then shows the server's message. The new password is
 * stored in AppState and LoginPrefs, and the screen closes, only when Status is true and the user
 * presses OK.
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

public class ChangePasswordActivity extends AppCompatActivity
{
    // Class instances
    private ApiClient api;
    FirebaseAnalytics analytics;

    // View instances
    EditText newPasswordView;
    private ProgressDialog progressDialog;
    private EditText oldPasswordView;
    private EditText confirmPasswordView;


    // Buttons onClick
    public void btnChangePassword_onClick(View view)
    {
        // Validate inputs field
        if(newPasswordView.getText().toString().trim().length() < 6){
            DialogHelper.showAlert(this, "", R.string.password_len_validation);
            newPasswordView.requestFocus();
        }

        else if(!newPasswordView.getText().toString().equals(confirmPasswordView.getText().toString()))
        {
            DialogHelper.showAlert(this, "", R.string.password_compare_validation);
            newPasswordView.requestFocus();
        }

        // Go with change password
        else
        {
            // Check network availability
            if(Network.isOnline(this)) {
                // Parameter order is old password, then new, matching params[0] and params[1].
                new ChangePasswordTask().execute(oldPasswordView.getText().toString(), newPasswordView.getText().toString());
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
        setContentView(R.layout.activity_change_password);

        // Show actionbar in child activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set Title
        getSupportActionBar().setTitle(R.string.activity_change_password);


        progressDialog = new ProgressDialog(this);
        api = new ApiClient();
        analytics = FirebaseAnalytics.getInstance(this);

        oldPasswordView = (EditText) findViewById(R.id.etOldPassword);
        newPasswordView = (EditText) findViewById(R.id.etNewPassword);
        confirmPasswordView = (EditText) findViewById(R.id.etConfirmPassword);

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


    // Async task for changing the password
    final class ChangePasswordTask extends AsyncTask<String, Void, JSONObject>
    {
        @Override
        protected void onPreExecute()
        {
            // Locks the current orientation so a rotation does not recreate the activity during
            // the request; it is released in onPostExecute.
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
            return api.changePassword(AppState.getCurrentUserId(), params[0], params[1]);
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            progressDialog.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try
            {
                // Kept final so the OK listener can read it after this method returns.
                final boolean status = result.getBoolean("Status");

                // show dialog message
                AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
                builder.setMessage(result.getString("Message"));
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // When the status is false, OK only closes the dialog and the user stays
                        // on this screen to try again.
                        if (status)
                        {
                            // Change password in app state and pref
                            AppState.getCurrentUser().password  = newPasswordView.getText().toString();
                            // Saving the user name with the new password keeps the stored login in
                            // step with the server.
                            LoginPrefs.getInstance().saveCredentials(AppState.getCurrentUserName(), AppState.getCurrentUser().password);

                            // Google Analytics
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "Change Password");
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
                // A null result or a missing key ends up here and shows a generic request error
                // instead of the server's message.
                DialogHelper.showAlert(ChangePasswordActivity.this, "", R.string.request_error);
            }
        }
    }

}
