/*
 * Collects prize bond numbers as inclusive ranges, single numbers or a pasted list, shows them as
 * rows with running counts, and posts them for the selected profile and prize bond. The radio
 * group sets mode, and addBond reads it to choose a validation path. Each accepted entry is
 * inserted at the front of bondRows, and the counters and labels are adjusted to match. proceed
 * needs a connection and at least one row; it then either confirms and starts SubmitBondsTask or,
 * while adPending is set, passes control to watchAd, whose ProceedCallback calls proceed again.
 */
package com.jalredex.prizebondwallet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.jalredex.prizebondwallet.util.DialogHelper;
import com.jalredex.prizebondwallet.util.NamedValue;
import com.jalredex.prizebondwallet.network.ApiClient;
import com.jalredex.prizebondwallet.network.Network;
import com.jalredex.prizebondwallet.profiles.BondRange;
import com.jalredex.prizebondwallet.profiles.Profile;
import com.jalredex.prizebondwallet.helper.RecordTracker;
import com.jalredex.prizebondwallet.helper.RewardedAdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for entering prize bond numbers as ranges, single numbers or a pasted list, then
 * submitting them for the chosen profile and prize bond. The counters rowCount and totalBonds
 * mirror bondRows and are updated by hand wherever bondRows changes.
 */
public final class AddNewBondFragment extends Fragment {
    private ProgressDialog progressDialog;
    private ApiClient bondApi;
    FirebaseAnalytics analytics;
    InterstitialAd interstitialAd;
    RewardedAdManager rewardedAdManager;
    List<BondRange> bondRows;
    ArrayAdapter<Profile> profileAdapter;
    BondRowAdapter rowAdapter;
    /**
     * While true, proceed requests an interstitial, and the listener set in onActivityCreated
     * shows it once loaded; the first submit response and an earned reward both set it to false.
     */
    boolean showAd = true;
    /**
     * Stays null unless assigned from outside; when null, a successful submit only clears the form
     * and logs the event.
     */
    OnSelectionListener selectionListener = null;
    /**
     * 1 is range, 2 is single number, 3 is pasted list; only the radio group listener changes it.
     */
    private int mode = 1;
    Spinner profileSpinner;
    Spinner prizeBondSpinner;
    private RadioGroup modeGroup;
    EditText fromEdit;
    EditText toEdit;
    private EditText multipleEdit;
    private Button addButton;
    private Button proceedButton;
    private Button clearButton;
    TextView rowsText;
    TextView totalText;
    private ListView bondList;
    /**
     * rowCount is the number of rows, while totalBonds is the sum of each row's total; for
     * example, rows 000100–000109 and 000500 give rowCount 2 and totalBonds 11.
     */
    long rowCount = 0;
    long totalBonds = 0;
    /**
     * While true, proceed() skips the confirm dialog and goes through watchAd().
     * ProceedCallback clears it when the ad flow ends.
     */
    boolean adPending = false;
    /**
     * When true, watchAd shows an info confirm before the rewarded ad;
     * ProceedCallback.onClosedEarly clears it so a retry goes straight to the ad.
     */
    boolean adRequired = false;

    /**
     * Receives the ids of the profile and prize bond that bonds were just added to, with the prize
     * bond key parsed as an int.
     */
    public interface OnSelectionListener {
        void onSelectionConfirmed(int profileId, int prizeBondId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_new_bond, container, false);
    }

    /**
     * Uses getView(), so it relies on onCreateView having already inflated the layout; it binds
     * the widgets, wires the listeners and spinner adapters, and prepares the interstitial.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        bondApi = new ApiClient();
        analytics = FirebaseAnalytics.getInstance(getActivity());
        profileSpinner = (Spinner) getView().findViewById(R.id.spProfile);
        prizeBondSpinner = (Spinner) getView().findViewById(R.id.spPrizeBond);
        modeGroup = (RadioGroup) getView().findViewById(R.id.rgMode);
        fromEdit = (EditText) getView().findViewById(R.id.etFrom);
        toEdit = (EditText) getView().findViewById(R.id.etTo);
        multipleEdit = (EditText) getView().findViewById(R.id.etMultiple);
        addButton = (Button) getView().findViewById(R.id.btnAdd);
        proceedButton = (Button) getView().findViewById(R.id.btnProceed);
        clearButton = (Button) getView().findViewById(R.id.btnClear);
        rowsText = (TextView) getView().findViewById(R.id.tvBondRows);
        totalText = (TextView) getView().findViewById(R.id.tvTotalBonds);
        bondList = (ListView) getView().findViewById(R.id.listPrizeBond);
        multipleEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbRange) {
                    fromEdit.setVisibility(View.VISIBLE);
                    toEdit.setVisibility(View.VISIBLE);
                    multipleEdit.setVisibility(View.GONE);
                    fromEdit.setHint("From");
                    mode = 1;
                } else if (checkedId == R.id.rbSingle) {
                    fromEdit.setVisibility(View.VISIBLE);
                    toEdit.setVisibility(View.GONE);
                    multipleEdit.setVisibility(View.GONE);
                    fromEdit.setHint("Enter Prize Bond No.");
                    mode = 2;
                } else if (checkedId == R.id.rbMultiple) {
                    fromEdit.setVisibility(View.GONE);
                    toEdit.setVisibility(View.GONE);
                    multipleEdit.setVisibility(View.VISIBLE);
                    multipleEdit.setText("");
                    mode = 3;
                    multipleEdit.requestFocus();
                    // Returns early so focus lands on the list box instead of fromEdit at the end.
                    return;
                } else {
                    // An unknown id leaves mode and the visible fields unchanged.
                    return;
                }
                fromEdit.requestFocus();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBond();
            }
        });
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceed();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearForm();
            }
        });
        profileAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, AppState.getProfiles());
        profileAdapter.setDropDownViewResource(R.layout.spinner_item);
        profileSpinner.setAdapter(profileAdapter);
        ArrayAdapter<NamedValue> namedAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, AppState.getPrizeBondRows());
        namedAdapter.setDropDownViewResource(R.layout.spinner_item);
        prizeBondSpinner.setAdapter(namedAdapter);
        bondRows = new ArrayList<>();
        rowAdapter = new BondRowAdapter(getActivity(), bondRows);
        bondList.setAdapter(rowAdapter);
        // When the start field loses focus its text is copied into the end field, so a single
        // number becomes a one-bond range unless the user edits the end field afterwards.
        fromEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) toEdit.setText(fromEdit.getText());
            }
        });
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(AppState.getAdInterstitialId());
        // Shows the interstitial as soon as a load started by proceed completes, without waiting
        // for the submit.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
            }
        });
    }

    /**
     * Parses the numbers as ints, so leading zeros do not matter, and returns true if the new
     * range touches any stored row: either endpoint falls inside a row, or the new range encloses
     * a row. Against 000100–000109, the range 000105–000120 matches because its start is inside,
     * 000090–000200 matches because it encloses the row, and 000090–000099 does not match.
     */
    private boolean overlapsExisting(String from, String to) {
        for (BondRange r : bondRows) {
            if (from == r.from && to == r.to
                    || (Integer.valueOf(from)) >= (Integer.valueOf(r.from)) &&
                    Integer.valueOf(from) <= (Integer.valueOf(r.to))
                    || Integer.valueOf(to) >= (Integer.valueOf(r.from)) &&
                    Integer.valueOf(to) <= (Integer.valueOf(r.to))
                    || Integer.valueOf(from) <= (Integer.valueOf(r.from)) &&
                    Integer.valueOf(to) >= (Integer.valueOf(r.to)))
                return true;
        }
        return false;
    }

    /**
     * Sends a Firebase Analytics event carrying the given action and label as string parameters.
     */
    void logEvent(String eventName, String action, String label) {
        Bundle eventParams = new Bundle();
        eventParams.putString("action", action);
        eventParams.putString("label", label);

        analytics.logEvent(eventName, eventParams);
    }

    /**
     * Holds the same list instance as bondRows, so notifyDataSetChanged after any change to
     * bondRows redraws the rows without copying.
     */
    final class BondRowAdapter extends BaseAdapter {
        Context context;
        List<BondRange> bonds;

        public BondRowAdapter(Context context, List<BondRange> bonds) {
            this.context = context;
            this.bonds = bonds;
        }

        public int getCount() {
            return bonds.size();
        }

        public Object getItem(int position) {
            return bonds.get(position);
        }

        /**
         * Uses the position as the id.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row view when one is given; the delete listener is set again on every
         * bind, so it always captures the position currently shown.
         */
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.add_row, null);
            }

            TextView rowFrom = (TextView) view.findViewById(R.id.tvFrom);
            TextView rowTo = (TextView) view.findViewById(R.id.tvTo);
            TextView rowTotal = (TextView) view.findViewById(R.id.tvTotal);
            ImageButton btnDelete = (ImageButton) view.findViewById(R.id.ibDelete);

            rowFrom.setText(bonds.get(position).from);
            rowTo.setText(bonds.get(position).to);
            rowTotal.setText(bonds.get(position).total);

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeRow(position);
                }
            });

            return view;
        }
    }

    /**
     * Reads the row's total before removing it, then lowers the counters; for example, deleting
     * 000100–000109 subtracts 1 from rowCount and 10 from totalBonds.
     */
    void removeRow(int position) {
        int total = Integer.valueOf(bondRows.get(position).total);
        bondRows.remove(position);
        rowAdapter.notifyDataSetChanged();
        rowCount--;
        totalBonds -= total;
        rowsText.setText(String.format("%,d", rowCount));
        totalText.setText(String.format("%,d", totalBonds));
    }

    /**
     * Validates the input for the current mode and adds rows only when every check passes; any
     * alert returns without changing bondRows, and any exception reaches the outer catch.
     */
    void addBond() {
        try {
            if (mode == 3) {
                // Spaces, newlines and tabs all act as commas, and a run of separators counts as
                // one.
                String[] splitNumbers = multipleEdit.getText().toString().replace(" ", ",").replace("\n", ",").replace("\t", ",").split(",+");
                // The LinkedHashSet drops repeated tokens and keeps first-seen order, so "123456
                // 123456,654321" yields two numbers.
                LinkedHashSet<String> orderedList = new LinkedHashSet<>(Arrays.asList(splitNumbers));
                List<BondRange> newBonds = new ArrayList<>();
                for (String s : orderedList) {
                    // Every token must be exactly six characters; input that starts with a
                    // separator produces an empty first token, which fails here.
                    if (s.length() != 6) {
                        DialogHelper.showAlert(getActivity(), "Invalid",
                                R.string.prizebond_multiple_validation);
                        multipleEdit.requestFocus();
                        // One bad token rejects the whole batch, because rows are collected in
                        // newBonds and only added after the loop.
                        return;
                    }
                    try {
                        int singleNumber = Integer.valueOf(s);
                        // A six-character negative such as "-12345" parses but is rejected through
                        // the inner catch.
                        if (singleNumber < 0)
                            throw new Exception();
                        // "000000" parses to 0 and is skipped without an alert.
                        if (singleNumber > 0) {
                            // Checks only against rows already in bondRows; exact repeats within
                            // the batch were removed by the set above.
                            if (overlapsExisting(s, s)) {
                                DialogHelper.showAlert(getActivity(), "Invalid",
                                        R.string.prizebond_duplicate_validation);
                                multipleEdit.requestFocus();
                                return;
                            }
                            BondRange bond = new BondRange();
                            bond.from = String.format("%06d", singleNumber);
                            bond.to = String.format("%06d", singleNumber);
                            bond.total = "1";
                            // Inserting at index 0 reverses the batch, so "111111 222222" puts
                            // 222222 above 111111, and addAll below places the whole batch above
                            // the older rows.
                            newBonds.add(0, bond);
                        }
                    } catch (Exception e) {
                        DialogHelper.showAlert(getActivity(), "Invalid",
                                R.string.prizebond_multiple_validation);
                        multipleEdit.requestFocus();
                        return;
                    }
                }
                bondRows.addAll(0, newBonds);
                rowAdapter.notifyDataSetChanged();
                rowCount += newBonds.size();
                // Each pasted number is a one-bond row, so both counters rise by the same amount.
                totalBonds += newBonds.size();
                rowsText.setText(String.format("%,d", rowCount));
                totalText.setText(String.format("%,d", totalBonds));
                multipleEdit.setText("");
                multipleEdit.requestFocus();
                return;
            } else if (fromEdit.getText().length() != 6) {
                DialogHelper.showAlert(getActivity(), "Invalid",
                        R.string.prizebond_number_validation);
                fromEdit.requestFocus();
                return;
            }
            // An empty end field, or single mode, makes the entry a range of one number.
            if (toEdit.getText().length() == 0 || mode == 2) {
                toEdit.setText(fromEdit.getText());
            }
            // Integer.valueOf throws on non-digits or an over-long value. The outer catch then
            // reports the error and shows the number alert.
            int from = Integer.valueOf(fromEdit.getText().toString());
            int to = Integer.valueOf(toEdit.getText().toString());
            if (to < from) {
                DialogHelper.showAlert(getActivity(), "Invalid",
                        R.string.prizebond_end_range_validation);
                toEdit.requestFocus();
                return;
            }
            if (from <= 0) {
                DialogHelper.showAlert(getActivity(), "Invalid",
                        R.string.prizebond_start_range_validation);
                fromEdit.requestFocus();
                return;
            }
            // The count is inclusive: 000100 to 000109 gives 10; more than 1000 numbers in one
            // range is rejected.
            int total = to - from + 1;
            if (total > 1000) {
                DialogHelper.showAlert(getActivity(), "Invalid",
                        R.string.prizebond_range_validation);
                toEdit.requestFocus();
                return;
            }
            // Passes the raw field text; overlapsExisting parses it again.
            if (overlapsExisting(fromEdit.getText().toString(), toEdit.getText().toString())) {
                DialogHelper.showAlert(getActivity(), "Invalid",
                        R.string.prizebond_duplicate_validation);
                fromEdit.requestFocus();
                return;
            }
            BondRange bond = new BondRange();
            // %06d restores the leading zeros lost in parsing, so 100 is stored as "000100".
            bond.from = String.format("%06d", from);
            bond.to = String.format("%06d", to);
            bond.total = String.valueOf(total);
            // The newest row goes to the top of the list.
            bondRows.add(0, bond);
            rowAdapter.notifyDataSetChanged();
            rowCount++;
            totalBonds += total;
            rowsText.setText(String.format("%,d", rowCount));
            totalText.setText(String.format("%,d", totalBonds));
            fromEdit.setText("");
            toEdit.setText("");
            fromEdit.requestFocus();
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, "AddNewBond", "addBond caught");
            FirebaseCrash.report(e);
            e.printStackTrace();
            DialogHelper.showAlert(getActivity(), "Invalid", R.string.prizebond_number_validation);
        }
    }

    /**
     * Does nothing if the list is empty; offline, it only shows the connection alert.
     */
    void proceed() {
        try {
            if (Network.isOnline(getActivity())) {
                if (bondRows.size() > 0) {
                    if (!adPending) {
                        // The interstitial load starts before the confirm dialog, so the ad can
                        // appear whether or not the user confirms.
                        if (showAd) {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            interstitialAd.loadAd(adRequest);
                        }
                        // The spinner selections are read now and captured for the task, so the
                        // submit uses these values even if the spinners change while the dialog is
                        // open.
                        final String profileId = String.valueOf(((Profile) profileSpinner.getSelectedItem()).profileId);
                        final String prizeBondId = ((NamedValue) prizeBondSpinner.getSelectedItem()).key;
                        final String prizeBond = ((NamedValue) prizeBondSpinner.getSelectedItem()).label;
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setMessage(getString(R.string.alert_text_add_bonds, prizeBond));
                        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A fresh task is created on each confirm, because an AsyncTask
                                // instance can execute only once.
                                SubmitBondsTask task = new SubmitBondsTask();
                                task.execute(profileId, prizeBondId);
                            }
                        });
                        alert.setNegativeButton("NO", null);
                        alert.show();
                    } else {
                        // While an ad is pending, the submit is deferred; ProceedCallback calls
                        // proceed again once the ad flow ends.
                        watchAd();
                    }
                }
            } else {
                DialogHelper.showAlert(getActivity(), "", R.string.connection_error);
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, "AddNewBond", "proceed caught");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * With adRequired set, the user confirms an info message before the rewarded ad is shown;
     * otherwise it is shown at once.
     */
    void watchAd() {
        if (adRequired) {
            DialogHelper.showConfirm(getActivity(), "", RecordTracker.getRewardInfoMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rewardedAdManager.showAd(getActivity());
                }
            });
        } else {
            rewardedAdManager.showAd(getActivity());
        }
    }

    /**
     * Resets the range fields, rows and counters; the spinners, the mode and the list box keep
     * their contents.
     */
    void clearForm() {
        fromEdit.setText("");
        toEdit.setText("");
        bondRows.clear();
        rowAdapter.notifyDataSetChanged();
        rowCount = 0;
        totalBonds = 0;
        rowsText.setText("0");
        totalText.setText("0");
        fromEdit.requestFocus();
    }

    /**
     * Pins the current orientation so that a rotation does not recreate the activity while the
     * request and progress dialog are active; anything other than portrait is pinned as landscape.
     */
    private void lockCurrentOrientation() {
        final int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Returns orientation control to the system after the request finishes.
     */
    private void unlockOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Runs the upload off the UI thread, and shows the server's reply in a dialog on the UI
     * thread.
     */
    final class SubmitBondsTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Builds the JSON array from bondRows as it stands when the background thread runs.
         */
        protected JSONObject doInBackground(String... ids) {
            JSONArray bonds = new JSONArray();
            try {
                for (BondRange r : bondRows) {
                    JSONObject bond = new JSONObject();
                    bond.put("From", r.from);
                    bond.put("To", r.to);
                    bond.put("Total", r.total);
                    bonds.put(bond);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sends every row in bondRows with user id, profile id and prize bond id. The ids must
            // be numeric strings, or Integer.valueOf throws here.
            return AddNewBondFragment.this.bondApi.addBonds(AppState.getCurrentUserId(), Integer.valueOf(ids[0]), Integer.valueOf(ids[1]), bonds);
        }

        /**
         * A non-cancelable dialog keeps the user from interacting with the form until the response
         * arrives.
         */
        protected void onPreExecute() {
            lockCurrentOrientation();
            progressDialog.setTitle("");
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Expects a JSON object with "Status" and "Message"; a missing key or any other exception
         * lands in the catch and shows the request error alert.
         */
        protected void onPostExecute(JSONObject result) {
            progressDialog.dismiss();
            unlockOrientation();
            try {
                final boolean status = result.getBoolean("Status");
                AlertDialog.Builder msgbox = new AlertDialog.Builder(getActivity());
                msgbox.setMessage(result.getString("Message"));
                msgbox.setCancelable(false);
                msgbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the form, notifying the listener and logging happen only on
                        // success, and only after the user taps OK.
                        if (status) {
                            clearForm();
                            if (selectionListener != null) {
                                int profileId = ((Profile) profileSpinner.getSelectedItem()).profileId;
                                // The prize bond key must parse as an int here, the same as in
                                // doInBackground.
                                int prizeBondId = Integer.valueOf(((NamedValue) prizeBondSpinner.getSelectedItem()).key);
                                selectionListener.onSelectionConfirmed(profileId, prizeBondId);
                            }
                            logEvent("User", "Add New Prize Bonds", AppState.getCurrentUserName());
                        }
                    }
                });
                msgbox.create().show();
                // After the first response, proceed stops requesting interstitials for the rest of
                // the fragment's life.
                if (showAd) {
                    showAd = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                DialogHelper.showAlert(getActivity(), "", R.string.request_error);
            }
        }
    }

}
