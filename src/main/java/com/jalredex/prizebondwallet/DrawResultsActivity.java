/*
 * Shows the winning numbers of a chosen prize bond draw. Choosing a bond in the first spinner runs
 * DrawListLoadTask, which fetches that bond's draws and fills the second spinner. Choosing a draw
 * there runs DrawResultLoadTask, which fetches the first and second prize and the link that
 * downloadURL_onClick opens. Both tasks share one progress dialog and lock the screen orientation
 * from onPreExecute until onPostExecute. At start, both spinners are steered toward the first bond
 * held in AppState.
 */
package com.jalredex.prizebondwallet;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalredex.prizebondwallet.util.DialogHelper;
import com.jalredex.prizebondwallet.util.NamedValue;
import com.jalredex.prizebondwallet.network.ApiClient;
import com.jalredex.prizebondwallet.network.Network;
import com.jalredex.prizebondwallet.profiles.PrizeBond;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrawResultsActivity extends AppCompatActivity
{
    private FirebaseAnalytics analytics;

    private TextView drawDetailView;

    /**
     * Link of the last loaded result. It stays empty until a result with Status true arrives, so
     * the download click does nothing before that.
     */
    private String drawUrl = "";

    private Spinner prizeBondSpinner;
    private Spinner drawSpinner;
    private TextView firstPrizeView;
    private TextView secondPrizeView;
    private TextView downloadUrlView;

    private ApiClient api;
    private ProgressDialog progressDialog;

    private AdView adView;

    /**
     * Moves the bond spinner to the row whose key matches the id of the first stored bond. Keys
     * are parsed as integers, so a non-numeric key throws NumberFormatException. With no match the
     * first row (index 0) is chosen, and with no stored bonds nothing changes. Example: rows keyed
     * 10, 25, 40 and a first bond id of 25 select index 1.
     */
    private void selectPrizeBond()
    {
        if (AppState.getBonds().size() > 0)
        {
            List<NamedValue> prizeBondList = AppState.getPrizeBondRows();
            List<PrizeBond> prizeBonds = AppState.getBonds();

            int firstPrizeBondId = prizeBonds.get(0).prizeBondId;

            int selectedIndex = 0;

            for (int i = 0; i < prizeBondList.size(); i++)
            {
                if (Integer.valueOf(prizeBondList.get(i).key) == firstPrizeBondId) {
                    selectedIndex = i;
                    break;
                }
            }

            // The bond spinner's listener reacts to this selection and loads the draw list for
            // that bond.
            prizeBondSpinner.setSelection(selectedIndex, true);
        }
    }

    public void downloadURL_onClick(View view)
    {
        try
        {
            if (drawUrl.equals(""))
                return;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(drawUrl));
            // Hands the link to whatever app handles ACTION_VIEW. If none does, the thrown
            // exception is caught below and only printed.
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_results);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_draw_results);

        progressDialog = new ProgressDialog(this);
        api = new ApiClient();

        this.analytics = FirebaseAnalytics.getInstance(this);

        this.drawDetailView = (TextView)findViewById(R.id.tvDrawDetail);
        this.prizeBondSpinner = (Spinner) findViewById(R.id.spPrizeBond);
        this.drawSpinner = (Spinner) findViewById(R.id.spDraw);
        this.firstPrizeView = (TextView) findViewById(R.id.tvFirstPrize);
        this.secondPrizeView = (TextView)findViewById(R.id.tvSecondPrize);

        this.downloadUrlView = (TextView)findViewById(R.id.tvDownloadURL);

        this.adView = (AdView) findViewById(R.id.adView);

        // Rows come from AppState, and each NamedValue's key is the bond id that is passed on to
        // the draw list task.
        ArrayAdapter dataAdapter = new ArrayAdapter(this, R.layout.spinner_item, AppState.getPrizeBondRows());
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        prizeBondSpinner.setAdapter(dataAdapter);
        prizeBondSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Reads the id from the selected item rather than from the position argument. No
                // online check is made before this load.
                String prizeBondId = ((NamedValue)prizeBondSpinner.getSelectedItem()).key;
                new DrawListLoadTask().execute(prizeBondId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {}
        });
        drawSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The result is fetched only when a connection is present. Otherwise an alert is
                // shown and the earlier prize values stay on screen.
                if (Network.isOnline(DrawResultsActivity.this))
                {
                    String prizeBondId = ((NamedValue) prizeBondSpinner.getSelectedItem()).key;
                    String drawNo = ((NamedValue) drawSpinner.getSelectedItem()).key;

                    // Both keys are strings here and are parsed to integers in the task's
                    // background step.
                    new DrawResultLoadTask().execute(prizeBondId, drawNo);
                }
                else
                {
                    DialogHelper.showAlert(DrawResultsActivity.this, "", R.string.connection_error);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {}
        });

        // The detail text is taken from the first stored bond and is not updated when the spinner
        // selection changes.
        if (AppState.getBonds().size() > 0)
        {
            PrizeBond bond = AppState.getBonds().get(0);
            this.drawDetailView.setText(bond.detail);
        }

        // Runs after the adapter and listener are set, so the selection can lead to a draw list
        // load.
        selectPrizeBond();

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The action bar's up arrow acts like the back key.
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the draws for one bond id and fills the draw spinner. It then preselects the draw
     * whose key equals the first stored bond's drawNo.
     */
    final class DrawListLoadTask extends AsyncTask<String, Integer, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(String[] params)
        {
            // Runs off the UI thread. params[0] is the bond id key, parsed to an integer.
            return api.getDraws(Integer.valueOf(params[0]));
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            // The dialog is dismissed and the orientation unlocked before parsing, so a failed or
            // malformed response still releases the screen.
            progressDialog.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try
            {
                // A null result or a missing field throws here. The catch only prints it, leaving
                // the draw spinner as it was.
                boolean status = result.getBoolean("Status");

                if (status)
                {
                    JSONArray jsonDraws = result.getJSONArray("Draws");
                    List<NamedValue> draws = new ArrayList<NamedValue>();

                    for (int i = 1; i < jsonDraws.length(); i++)
                    {
                        // Each draw becomes a NamedValue keyed by DrawNo, with Draw as the shown
                        // text.
                        draws.add(new NamedValue(jsonDraws.getJSONObject(i).getString("DrawNo"), jsonDraws.getJSONObject(i).getString("Draw")));
                    }

                    ArrayAdapter dataAdapter = new ArrayAdapter(DrawResultsActivity.this, R.layout.spinner_item, draws);
                    dataAdapter.setDropDownViewResource(R.layout.spinner_item);
                    drawSpinner.setAdapter(dataAdapter);

                    if (AppState.getBonds().size() > 0)
                    {
                        List<PrizeBond> prizeBonds = AppState.getBonds();

                        int firstBondDrawNo = prizeBonds.get(0).drawNo;

                        int selectedIndex = 0;

                        // Picks the draw matching the first stored bond's drawNo, falling back to
                        // index 0. Example: keys 87, 86, 85 with a drawNo of 86 give index 1.
                        for (int i = 0; i < draws.size(); i++)
                        {
                            if (Integer.valueOf(draws.get(i).key) == firstBondDrawNo) {
                                selectedIndex = i;
                                break;
                            }
                        }

                        // The draw spinner's listener responds by loading the result for this bond
                        // and draw.
                        drawSpinner.setSelection(selectedIndex, true);
                    }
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
            // Locks the current orientation so the screen does not rotate while the dialog is up.
            // onPostExecute restores UNSPECIFIED.
            Configuration config = getResources().getConfiguration();

            if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(true);
            // The dialog is not cancelable, so the user waits for onPostExecute to dismiss it.
            progressDialog.setCancelable(false);

            progressDialog.show();
        }
    }

    /**
     * Loads one draw's result for a bond id and a draw number and shows it. It uses the same
     * dialog and orientation handling as DrawListLoadTask.
     */
    final class DrawResultLoadTask extends AsyncTask<String, Integer, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(String[] params)
        {
            // params[0] is the bond id and params[1] the draw number, both parsed from spinner
            // keys.
            return api.getDrawResult(Integer.valueOf(params[0]), Integer.valueOf(params[1]));
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            progressDialog.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try
            {
                boolean status = result.getBoolean("Status");

                if (status)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "Draw Result");
                    // The analytics event is logged only for a successful result and is labeled
                    // with the current user name.
                    bundle.putString("label", AppState.getCurrentUserName());

                    analytics.logEvent("Prize Bond", bundle);

                    JSONObject drawResult = result.getJSONObject("DrawResult");

                    firstPrizeView.setText(drawResult.getString("FirstPrize"));
                    secondPrizeView.setText(drawResult.getString("SecondPrize"));
                    // Stored for downloadURL_onClick. A missing DrawURL throws after the prize
                    // texts have already been set.
                    drawUrl = drawResult.getString("DrawURL");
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
