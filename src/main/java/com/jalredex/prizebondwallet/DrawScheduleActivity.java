/*
 * Lists upcoming prize bond draws fetched from the server. onCreate checks for a connection and
 * starts ScheduleLoadTask. That task locks the orientation and shows a progress dialog, fetches
 * the schedule off the UI thread, then maps each entry to a list row and logs an analytics event.
 * Without a connection only an alert is shown and the list stays empty.
 */
package com.jalredex.prizebondwallet;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalredex.prizebondwallet.util.DialogHelper;
import com.jalredex.prizebondwallet.network.ApiClient;
import com.jalredex.prizebondwallet.network.Network;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrawScheduleActivity extends AppCompatActivity
{
    private FirebaseAnalytics analytics;

    private ListView scheduleList;

    private ApiClient api;
    private ProgressDialog progressDialog;

    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_schedule);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_draw_schedule);

        progressDialog = new ProgressDialog(this);
        api = new ApiClient();

        analytics = FirebaseAnalytics.getInstance(this);

        this.scheduleList = (ListView)findViewById(R.id.listSchedule);

        this.adView = (AdView) findViewById(R.id.adView);

        // The schedule is requested only from here, once per creation of the activity.
        if (Network.isOnline(this))
        {
            new ScheduleLoadTask().execute();
        }
        else
        {
            DialogHelper.showAlert(DrawScheduleActivity.this, "", R.string.connection_error);
        }

        // Ads are requested whether or not the schedule load started.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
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

    final class ScheduleLoadTask extends AsyncTask<String, Integer, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(String[] params)
        {
            // Takes no parameters, and execute is called with none.
            return api.getDrawSchedule();
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            // The dialog is dismissed and the orientation unlocked before parsing, so an error
            // response still clears the dialog.
            progressDialog.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try
            {
                // A null result or a missing field throws and is only printed, and the list then
                // stays empty.
                boolean status = result.getBoolean("Status");

                if (status)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "Draw Schedule");
                    bundle.putString("label", AppState.getCurrentUserName());

                    analytics.logEvent("Prize Bond", bundle);

                    // Every entry must have all five fields. One missing field aborts the whole
                    // list, because the adapter is set only after the loop.
                    JSONArray jsonSchedules = result.getJSONArray("DrawSchedule");

                    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

                    for (int i = 0; i < jsonSchedules.length(); i++)
                    {
                        JSONObject jsonSchedule = jsonSchedules.getJSONObject(i);

                        HashMap<String, String> item = new HashMap<String, String>();
                        // SNo is stored but is not bound to any view by the adapter below.
                        item.put("SNo", jsonSchedule.getString("SNo"));
                        item.put("City", jsonSchedule.getString("City"));
                        item.put("PrizeBond", jsonSchedule.getString("PrizeBond"));
                        item.put("DrawDate", jsonSchedule.getString("DrawDate"));
                        item.put("DrawNo", jsonSchedule.getString("DrawNo"));

                        list.add(item);
                    }

                    // Keys and view ids pair by position: City to tvCity, PrizeBond to
                    // tvPrizeBond, DrawDate to tvDrawDate, and DrawNo to tvDrawNo.
                    SimpleAdapter adapter = new SimpleAdapter(DrawScheduleActivity.this, list, R.layout.schedule_row, new String[]{"City", "PrizeBond", "DrawDate", "DrawNo"}, new int[]{R.id.tvCity, R.id.tvPrizeBond, R.id.tvDrawDate, R.id.tvDrawNo});
                    scheduleList.setAdapter(adapter);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Locks the present orientation until onPostExecute sets it back to UNSPECIFIED, so
            // the screen does not rotate during the load.
            Configuration config = getResources().getConfiguration();

            if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            progressDialog.show();
        }
    }
}
