/*
 * Shows the current user's prize bond holdings for one profile, with the worth of each bond row
 * and a total. A spinner lists an "All Profiles" entry and then the profiles from AppState.
 * Choosing a profile or swiping to refresh calls loadWallet, which starts a WalletLoadTask. The
 * task fetches the worth through ApiClient off the UI thread, then fills the list and total.
 * Tapping a row passes the selected profile id and the row's prize bond id to the
 * BondClickListener.
 */
package com.jalredex.prizebondwallet;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jalredex.prizebondwallet.util.DialogHelper;
import com.jalredex.prizebondwallet.network.ApiClient;
import com.jalredex.prizebondwallet.network.Network;
import com.jalredex.prizebondwallet.profiles.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WalletFragment extends Fragment {
    private ProgressDialog progressDialog;
    private ApiClient walletApi;

    private SwipeRefreshLayout refreshLayout;
    private ListView walletList;
    private TextView totalWorthView;
    private AdView adView;
    Spinner profileSpinner;
    ArrayAdapter<Profile> profileAdapter;
    /**
     * Set to false in onPreExecute and back to true in onPostExecute, both on the UI thread, so
     * loadWallet starts at most one load at a time.
     */
    boolean ready = true;

    /**
     * Null by default, so row taps are ignored until code in this package assigns a listener.
     */
    BondClickListener listener = null;

    public WalletFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wallet, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog and API client must exist before the spinner selection below triggers the
        // first loadWallet.
        progressDialog = new ProgressDialog(getActivity());
        walletApi = new ApiClient();

        profileSpinner = (Spinner) getView().findViewById(R.id.spProfile);
        refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshWallet);
        walletList = (ListView) getView().findViewById(R.id.listWallet);
        totalWorthView = (TextView) getView().findViewById(R.id.tvTotalWorth);
        adView = (AdView) getView().findViewById(R.id.adView);

        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadWallet();
            }
        });

        List<Profile> profileList = new ArrayList<>();
        // The placeholder has id 0 at index 0. The profiles are copied into a new list, so
        // AppState's own list is not changed.
        profileList.add(0, new Profile(0, "All Profiles", ""));
        profileList.addAll(AppState.getProfiles());

        profileAdapter = new ArrayAdapter<Profile>(getActivity(), R.layout.spinner_item, profileList);
        profileAdapter.setDropDownViewResource(R.layout.spinner_item);
        profileSpinner.setAdapter(profileAdapter);
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadWallet();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Index 1 is the first profile from AppState. The resulting selection reaches
        // onItemSelected, which loads that profile's wallet.
        profileSpinner.setSelection(1, true);

        walletList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final TextView prizeBondIdView = (TextView) view.findViewById(R.id.tvPrizeBondId);

                int profileId = ((Profile) profileSpinner.getSelectedItem()).profileId;
                // The id is read back from the row's tvPrizeBondId text, which the adapter filled
                // from the PrizeBondId value in onPostExecute.
                int prizeBondId = Integer.valueOf(prizeBondIdView.getText().toString());

                if (listener != null) {
                    listener.onBondSelected(profileId, prizeBondId);
                }
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Takes the profile id from the spinner, 0 for "All Profiles", and starts a load only when a
     * network is connected and no load is running.
     */
    final void loadWallet() {
        int profileId = ((Profile) profileSpinner.getSelectedItem()).profileId;

        if (Network.isOnline(getActivity())) {
            // When a load is already running, nothing is started here; the running task's
            // onPostExecute still clears the refresh indicator.
            if (ready) {
                new WalletLoadTask().execute(new String[]{String.valueOf(profileId)});
            }
        } else {
            // When offline, the swipe indicator is stopped and a connection error is shown
            // instead.
            refreshLayout.setRefreshing(false);
            DialogHelper.showAlert(getActivity(), "", R.string.connection_error);
        }
    }

    final class WalletLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // params is the one-element String array passed in loadWallet, holding the profile id.
            String[] parameters = (String[]) params;
            return walletApi.getWalletWorth(
                    AppState.getCurrentUserId(),
                    Integer.valueOf(parameters[0]));
        }

        @Override
        protected void onPostExecute(Object o) {
            JSONObject response = (JSONObject) o;

            // Undoes everything onPreExecute set, whatever the outcome of the response parsing
            // below.
            progressDialog.dismiss();
            refreshLayout.setRefreshing(false);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            ready = true;

            try {
                // A response whose Status is false leaves the previous list and total on screen.
                if (response.getBoolean("Status")) {
                    JSONArray walletArray = response.getJSONArray("WalletWorth");

                    long totalWorth = 0;
                    ArrayList<HashMap<String, String>> walletMap = new ArrayList<>();
                    for (int i = 0; i < walletArray.length(); i++) {
                        JSONObject wallet = walletArray.getJSONObject(i);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("PrizeBondId", wallet.getString("PrizeBondId"));
                        map.put("Denomination", "Rs." + wallet.getString("Denomination"));
                        // "%,d" groups digits using the default locale, e.g. 12500 becomes
                        // "12,500".
                        map.put("NoBond", String.format("%,d", wallet.getLong("NoBond")));
                        map.put("Worth", String.format("%,d", wallet.getLong("Worth")));

                        walletMap.add(map);

                        // The raw long values are summed, not the formatted strings. Rows worth
                        // 1500 and 7500 give "Total Worth : Rs.9,000".
                        totalWorth += wallet.getLong("Worth");
                    }

                    // Each map key is bound to the view id at the same position in the two arrays.
                    SimpleAdapter walletAdapter =
                            new SimpleAdapter(getActivity(), walletMap, R.layout.wallet_row,
                                    new String[]{"PrizeBondId", "Denomination", "NoBond", "Worth"},
                                    new int[]{R.id.tvPrizeBondId, R.id.tvDenomination, R.id.tvNoBond, R.id.tvWorth});

                    walletList.setAdapter(walletAdapter);

                    totalWorthView.setText("Total Worth : Rs." + String.format("%,d", totalWorth));
                }
            } catch (Exception ex) {
                // A null response, which makes getBoolean throw, or a missing field, ends here
                // with a request error alert.
                ex.printStackTrace();
                DialogHelper.showAlert(getActivity(), "", R.string.request_error);
            }
        }

        @Override
        protected void onPreExecute() {
            // Lock the current orientation while loading
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            ready = false;
        }
    }

    public boolean busy = false;
    /**
     * Implemented by the host to receive the profile id (0 for all profiles) and prize bond id of
     * a tapped row.
     */
    public interface BondClickListener {
        void onBondSelected(int profileId, int prizeBondId);
    }

}
