/*
 * Manages the user's profiles. ProfileAdapter draws its rows straight from AppState.getProfiles,
 * so the activity keeps no list of its own. Tapping a row or the add button opens
 * showProfileDialog, and the row's delete button asks for confirmation. Both paths run
 * ProfileTask, which locks the orientation, shows the progress dialog and calls ApiClient off the
 * main thread. On success it replaces AppState's profiles with the list the server returns and
 * refreshes the adapter.
 */
package com.jalredex.prizebondwallet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalredex.prizebondwallet.network.ApiClient;
import com.jalredex.prizebondwallet.network.Network;
import com.jalredex.prizebondwallet.profiles.Profile;
import com.jalredex.prizebondwallet.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the signed-in user's profiles; adds, renames and deletes them on the server and keeps
 * AppState.setProfiles current with the server's answer.
 */
public class ManageProfilesActivity extends AppCompatActivity
{
    /**
     * Used from ProfileTask.doInBackground, so its calls run off the main thread.
     */
    private ApiClient api;
    private FirebaseAnalytics analytics;
    /**
     * One dialog shared by every ProfileTask; it is shown in onPreExecute and dismissed in
     * onPostExecute.
     */
    private ProgressDialog progressDialog;
    private ListView profileList;
    private ProfileAdapter profileAdapter;

    /**
     * Passing null tells showProfileDialog to add a new profile rather than edit one.
     */
    public void btnAddProfile_onClick(View view)
    {
        showProfileDialog(null);
    }

    /**
     * Asks for a title and description; a null profile adds a new one, else it is renamed.
     */
    private void showProfileDialog(final Profile profile)
    {
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_profile, null);
        final EditText titleEdit = (EditText) content.findViewById(R.id.etProfileTitle);
        final EditText descriptionEdit = (EditText) content.findViewById(R.id.etProfileDescription);

        // Editing pre-fills both fields; adding leaves them empty.
        if (profile != null)
        {
            titleEdit.setText(profile.name);
            descriptionEdit.setText(profile.description);
        }

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(profile == null ? "Add Profile" : "Edit Profile")
                .setView(content)
                .setPositiveButton("SAVE", null)
                .setNegativeButton("CANCEL", null)
                .create();
        // The dialog must be shown before getButton is called, because getButton returns null
        // until the dialog has built its buttons.
        dialog.show();

        // Set here rather than on the builder so an empty title keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the trimmed title is required; the description may be empty. A failed check
                // returns without dismissing, so the typed text stays.
                if (titleEdit.getText().toString().trim().length() == 0)
                {
                    DialogHelper.showAlert(ManageProfilesActivity.this, "", R.string.required_profile_validation);
                    return;
                }

                // When offline the dialog is not dismissed, so the user can retry without typing
                // again.
                if (Network.isOnline(ManageProfilesActivity.this))
                {
                    dialog.dismiss();
                    // Both add and rename go out as "addprofile": id 0 means a new profile, and
                    // any other id renames that one (editing profile 7 sends "7"). Every value is
                    // a String because the task takes String params; doInBackground turns the id
                    // back into an int.
                    new ProfileTask().execute("addprofile", String.valueOf(profile == null ? 0 : profile.profileId),
                            titleEdit.getText().toString().trim(), descriptionEdit.getText().toString().trim());
                }
                else
                    DialogHelper.showAlert(ManageProfilesActivity.this, "", R.string.connection_error);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_profiles);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_manage_profiles);

        progressDialog = new ProgressDialog(this);
        api = new ApiClient();
        analytics = FirebaseAnalytics.getInstance(this);

        profileList = (ListView) findViewById(R.id.listProfiles);
        profileAdapter = new ProfileAdapter(this);
        profileList.setAdapter(profileAdapter);
        profileList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The list position doubles as the index into AppState's list, because the adapter
                // reads that same list.
                showProfileDialog(AppState.getProfiles().get(position));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    final class ProfileAdapter extends BaseAdapter
    {
        Context context;

        ProfileAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // The adapter reads AppState on every call, so after setProfiles a single
            // notifyDataSetChanged is enough to show the new list.
            return AppState.getProfiles().size();
        }

        @Override
        public Object getItem(int position)
        {
            return AppState.getProfiles().get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused, but the texts and the delete listener are bound again on
            // every call, so a recycled row always deletes the profile it currently shows.
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.profile_row, null);

            final Profile profile = AppState.getProfiles().get(position);
            ((TextView) convertView.findViewById(R.id.tvProfileTitle)).setText(profile.name);
            ((TextView) convertView.findViewById(R.id.tvProfileDescription)).setText(profile.description);

            ((ImageButton) convertView.findViewById(R.id.ibDelete)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The connection is checked before the confirmation appears, so an offline
                    // user is never asked to confirm a delete that cannot be sent.
                    if (Network.isOnline(ManageProfilesActivity.this))
                    {
                        DialogHelper.showTwoButtonDialog(ManageProfilesActivity.this, profile.name,
                                getString(R.string.alert_text_delete_profile), "YES", "NO", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Only YES carries a listener, so NO just closes the
                                        // confirmation.
                                        new ProfileTask().execute("deleteprofile", String.valueOf(profile.profileId));
                                    }
                                });
                    }
                    else
                        DialogHelper.showAlert(ManageProfilesActivity.this, "", R.string.connection_error);
                }
            });

            return convertView;
        }
    }

    /**
     * params[0] is "addprofile" (with id, title and description) or "deleteprofile" (with id).
     */
    final class ProfileTask extends AsyncTask<String, Void, JSONObject>
    {
        @Override
        protected void onPreExecute()
        {
            // Pins the current orientation so a rotation cannot recreate the activity while the
            // task still refers to this instance's dialog and adapter.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Saving...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params)
        {
            // Every value except "deleteprofile" is treated as an add, which reads all four
            // params: id, title and description.
            if (params[0].equals("deleteprofile"))
                return api.deleteProfile(AppState.getCurrentUserId(), Integer.valueOf(params[1]));

            return api.addProfile(AppState.getCurrentUserId(), Integer.valueOf(params[1]), params[2], params[3]);
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            progressDialog.dismiss();
            // Releases the lock taken in onPreExecute so rotation works again.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try
            {
                // A Status of true carries the server's full profile list after the change; false
                // carries a Message that is shown to the user. A JSON error lands in the catch and
                // is only printed.
                if (result.getBoolean("Status"))
                {
                    JSONArray profilesData = result.getJSONArray("Profiles");
                    List<Profile> profiles = new ArrayList<>();

                    for (int i = 0; i < profilesData.length(); i++)
                    {
                        profiles.add(new Profile(profilesData.getJSONObject(i).getInt("ProfileId"),
                                profilesData.getJSONObject(i).getString("ProfileTitle"),
                                profilesData.getJSONObject(i).getString("ProfileDescription")));
                    }

                    // The store is replaced first and the adapter notified afterwards, because
                    // getCount and getView read the store.
                    AppState.setProfiles(profiles);
                    profileAdapter.notifyDataSetChanged();

                    // The analytics event is logged only on success, labelled with the signed-in
                    // user's name.
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "Manage Profiles");
                    bundle.putString("label", AppState.getCurrentUserName());
                    analytics.logEvent("User", bundle);
                }
                else
                    DialogHelper.showAlert(ManageProfilesActivity.this, "", result.getString("Message"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
