/*
 * Shows the signed-in user's name, email and mobile number from AppState, lets the user edit the
 * name, mobile number and app PIN in small dialogs, and sends the account details to the server
 * when Save is chosen. onCreate fills the text views and shows either the change-password row or
 * the create-password row, depending on userModeId. actionBar_onClick builds a fresh dialog for
 * each tap and fills it according to which row was tapped; the name and mobile edits change only
 * the text views, and nothing is saved until Save. onOptionsItemSelected checks those views and
 * starts UpdateAccountTask, which calls the API on a background thread and, on success, copies the
 * view texts back into the AppState user. The PIN is handled separately: it is written to
 * LocalDataStore and AppState as soon as its dialog is confirmed.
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
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.jalredex.prizebondwallet.network.ApiClient;
import com.jalredex.prizebondwallet.network.Network;
import com.jalredex.prizebondwallet.util.DialogHelper;
import com.jalredex.prizebondwallet.helper.LocalDataStore;

import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity
{
    // Class instances
    private ApiClient api;
    private FirebaseAnalytics analytics;

    // View instances
    private ProgressDialog progressDialog;
    private TextView fullNameView;
    private TextView emailView;
    private TextView mobileNoView;
    private RelativeLayout changePasswordLayout;
    private RelativeLayout createPasswordLayout;


    // Actionbar onClick
    public void actionBar_onClick(View view) {
        try {

            // Get Layout inflater and cast dialog layout
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the view is attached only when it is set on the dialog
            // below.
            View dialogView = inflater.inflate(R.layout.custom_dialog, null);

            // Cast Dialog element content and footer
            LinearLayout lyContent = (LinearLayout) dialogView.findViewById(R.id.lyContent);
            LinearLayout lyFooter = (LinearLayout) dialogView.findViewById(R.id.lyFooter);

            // Footer buttons
            final Button OK = new Button(this, null, R.attr.borderlessButtonStyle);
            OK.setTextColor(getResources().getColor(R.color.colorAccent));
            OK.setText("OK");
            final Button CANCEL = new Button(this, null, R.attr.borderlessButtonStyle);
            CANCEL.setTextColor(getResources().getColor(R.color.colorAccent));
            CANCEL.setText("CANCEL");

            // Add buttons to footer
            lyFooter.addView(CANCEL);
            // Cancel is added before OK, so OK comes last in the footer.
            lyFooter.addView(OK);

            // Create dialog
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // A new dialog is built on every tap, so content added to lyContent by an earlier tap
            // never carries over.
            final AlertDialog b = alert.create();
            b.setView(dialogView);

            // Cancel closes the dialog
            CANCEL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing without touching the text views discards whatever was typed.
                    b.dismiss();
                }
            });


            // onClick Edit Fullname
            if(view.getId() == R.id.rlName){

                // EditText instantiated and configured
                final EditText edit = new EditText(this);
                edit.setPadding(30, 30, 30, 30);
                edit.setText(fullNameView.getText());
                edit.setSingleLine(true);
                edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
                // Places the cursor after the prefilled text.
                edit.setSelection(edit.length());
                b.setTitle("Full Name");
                lyContent.addView(edit);

                // Set text of textview
                OK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the text view changes here; AppState and the server are updated
                        // later, by Save and UpdateAccountTask.
                        fullNameView.setText(edit.getText());
                        b.dismiss();
                    }
                });

                // Display dialog
                b.show();
            }


            //onClick Edit Mobile No.
            else if(view.getId() == R.id.rlMobileNo)
            {
                // EditText instantiated and configured
                final EditText edit = new EditText(this);
                edit.setPadding(30, 30, 30, 30);
                edit.setText(mobileNoView.getText());
                edit.setSingleLine(true);
                edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                edit.setInputType(InputType.TYPE_CLASS_PHONE);
                edit.setSelection(edit.length());
                b.setTitle("Mobile No.");
                lyContent.addView(edit);

                // Set text of textview
                OK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The trimmed length must be at least 11, for example "0300 12" trims to 7
                    // characters and is rejected. On rejection the dialog stays open, and the
                    // untrimmed text is what gets stored below.
                    if (edit.getText().toString().trim().length() < 11) {
                        DialogHelper.showAlert(AccountActivity.this,"", R.string.mobile_no_validation);
                        return;
                    }

                    mobileNoView.setText(edit.getText());
                    b.dismiss();
                }
                });

                // Display dialog
                b.show();
            }


            // onClick Change Pin Dialog
            else if(view.getId() == R.id.rlAppPin){

                // EditText instantiated and configured
                final EditText edit = new EditText(this);
                edit.setPadding(30, 30, 30, 30);
                // Prefilled with the current PIN; the number-password input type masks the digits
                // as they are typed.
                edit.setText(AppState.getAppPin());
                edit.setSingleLine(true);
                edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                edit.setSelection(edit.length());
                b.setTitle("Enter PIN for application start");
                lyContent.addView(edit);

                // Save pin
                OK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String pin = edit.getText().toString();
                    // check the validation
                    if (edit.getText().toString().length() != 4 && edit.getText().toString().length() != 0)
                    {
                        DialogHelper.showAlert(AccountActivity.this, "", R.string.pin_validation);
                        return;
                    }

                    // Set app pin if all fine
                    LocalDataStore.getInstance().putString("AppPin", pin);
                    AppState.setAppPin(pin);

                    // Google Analytics
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "Add or Update Pin");
                    bundle.putString("label", AppState.getCurrentUserName());
                    // Logged as a "User" event, with the action and the current user name as the
                    // label.
                    analytics.logEvent("User", bundle);

                    b.dismiss();
                }
                });

                // Display dialog
                b.show();
            }



            // Change Password
            else if(view.getId() == R.id.rlChangePassword){
                // Opened on top of this screen, so going back returns here.
                startActivity(new Intent(this, ChangePasswordActivity.class));
            }
            // Create Password
            else if(view.getId() == R.id.rlCreatePassword){
                startActivity(new Intent(this, CreatePasswordActivity.class));
                // This screen is closed, so a later visit runs onCreate again and re-reads
                // userModeId, which CreatePasswordActivity sets to 1 on success.
                finish();
            }

        }
          catch (Exception e)
        {
            // Any exception while building or showing a dialog is reported to Firebase Crash and
            // swallowed, so the tap simply does nothing visible.
            FirebaseCrash.logcat(Log.ERROR, "Account", "actionBar caught");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }


    // View created
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // Show up button in actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set Title
        getSupportActionBar().setTitle(R.string.activity_account);

        // Initiate Class Instances
        progressDialog = new ProgressDialog(this);
        api = new ApiClient();
        analytics = FirebaseAnalytics.getInstance(this);

        // Get View Instances
        fullNameView = (TextView) findViewById(R.id.tvFullName);
        emailView = (TextView) findViewById(R.id.tvEmail);
        mobileNoView = (TextView) findViewById(R.id.tvMobileNo);
        changePasswordLayout = (RelativeLayout) findViewById(R.id.rlChangePassword);
        createPasswordLayout = (RelativeLayout) findViewById(R.id.rlCreatePassword);


        // Set user account info
        fullNameView.setText(AppState.getCurrentUser().fullName);
        emailView.setText(AppState.getCurrentUser().email);
        mobileNoView.setText(AppState.getCurrentUser().mobileNo);

        // Load user account wise menu
        if(AppState.getCurrentUser().userModeId==1){
            changePasswordLayout.setVisibility(View.VISIBLE);
            createPasswordLayout.setVisibility(View.GONE);
        }
        else{
            changePasswordLayout.setVisibility(View.GONE);
            createPasswordLayout.setVisibility(View.VISIBLE);
        }

    }

    // Create Actionbar Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.child, menu);
        return true;
    }

    // Selected Actionbar Menu Item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        else if (id == R.id.action_Save) {
            // Placeholder that every branch reaching the alert below overwrites with a string
            // resource id.
            int message = 0;

            // check network availability
            if(Network.isOnline(this))
            {
                if(fullNameView.getText().toString().trim().length() == 0){
                    message = R.string.required_fullname_validation;
                }

                else if(fullNameView.getText().toString().trim().length() < 5){
                    message = R.string.fullname_len_validation;
                }

                else if(mobileNoView.getText().toString().trim().length() == 0){
                    message = R.string.required_mobile_no_validation;
                }

                // Go with task
                else
                {
                    // Parameter order is name, email, mobile, matching params[0..2] in
                    // doInBackground; the email is sent back unchanged because this screen offers
                    // no way to edit it.
                    new UpdateAccountTask().execute(fullNameView.getText().toString(), emailView.getText().toString(), mobileNoView.getText().toString());
                    return true;
                }
            }

            else {
                message = R.string.connection_error;
            }

            // show error
            DialogHelper.showAlert(this, "", message);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // Async task for updating the account
    final class UpdateAccountTask extends AsyncTask<String, Void, JSONObject>
    {
        @Override
        protected void onPreExecute()
        {
            // Locks the current orientation so a rotation does not recreate the activity while the
            // request runs; onPostExecute releases it with UNSPECIFIED.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Updating...");
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss it while the request is in flight.
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params)
        {
            // return answer from api
            return api.editAccount(AppState.getCurrentUserId(), params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            // Runs on the main thread, so the dialog and orientation can be reset here.
            progressDialog.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try
            {
                // check update status
                if (result.getBoolean("Status"))
                {
                    // Google Analytics
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "Update Account");
                    bundle.putString("label", AppState.getCurrentUserName());
                    analytics.logEvent("User", bundle);


                    // Update account info
                    AppState.getCurrentUser().fullName = fullNameView.getText().toString();
                    AppState.getCurrentUser().email = emailView.getText().toString();
                    AppState.getCurrentUser().mobileNo = mobileNoView.getText().toString();
                }

                // show dialog message
                AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
                // The server's message is shown whatever the status, and pressing OK closes the
                // screen in both cases.
                builder.setMessage(result.getString("Message"));
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
                AlertDialog alert11 = builder.create();
                alert11.show();
            }

            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


}
