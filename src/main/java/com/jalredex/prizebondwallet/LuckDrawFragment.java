/*
 * Runs the lucky-draw screen. For the profile and prize bond picked in two spinners, it loads the
 * user's bond ranges and the available draws, lists the ranges with search and multi-select, and
 * checks the filtered ranges against a chosen draw. reloadBonds starts LoadBondsTask, which fills
 * bonds, filteredBonds, the draw spinner and the totals. The list adapter, the select-all box and
 * the bottom menu then share filteredBonds and selectedCount. Check, load, email and the two
 * removals each run an AsyncTask that locks the orientation and shows the shared progressDialog in
 * onPreExecute, then releases both in onPostExecute. adPending and showAd gate the check flow, and
 * LuckDrawRewardCallback also reads and writes them.
 */
package com.jalredex.prizebondwallet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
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
import com.jalredex.prizebondwallet.helper.WinBondFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LuckDrawFragment extends Fragment {

    /**
     * Created in onActivityCreated; every task calls it from doInBackground, off the UI thread.
     */
    private ApiClient apiClient;
    FirebaseAnalytics analytics;
    /**
     * One dialog shared by all five tasks: each sets its title and message and shows it in
     * onPreExecute, and dismisses it in onPostExecute.
     */
    private ProgressDialog progressDialog;
    /**
     * CheckDrawTask hides luckLayout and shows resultLayout after a successful check; showDrawForm
     * switches them back.
     */
    private LinearLayout luckLayout;
    private LinearLayout resultLayout;
    /**
     * Holds the delete, email and cancel actions. The code shows it when selectedCount rises above
     * zero and hides it when the count returns to zero.
     */
    private LinearLayout bottomMenu;
    /**
     * LuckDrawRewardCallback reads these three spinners directly to rebuild the check parameters
     * after an ad.
     */
    Spinner profileSpinner;
    Spinner prizeBondSpinner;
    Spinner drawSpinner;
    private Button checkButton;
    private Button backButton;
    private TextView totalBondsText;
    private TextView totalWorthText;
    private EditText searchEdit;
    private CheckBox selectAllCheck;
    private ListView prizeBondList;
    private ListView drawResultList;
    private TextView prizeBondResultText;
    private TextView resultMsgText;
    private TextView deleteText;
    private TextView emailText;
    private TextView cancelText;
    /**
     * The listener set in onActivityCreated shows this ad as soon as any load completes;
     * loadInterstitial starts each load.
     */
    private InterstitialAd interstitialAd;
    RewardedAdManager rewardedAdManager;
    AdView adView;
    /**
     * While true, the check flow also requests an interstitial.
     * LuckDrawRewardCallback.onRewardEarned sets it false, and no code here sets it back to true.
     */
    boolean showAd = true;
    /**
     * Guard for reloadBonds. It is false while LoadBondsTask runs (from its onPreExecute to its
     * onPostExecute) and while selectPrizeBond moves the spinners, so a spinner change in those
     * windows starts no second load.
     */
    private boolean ready = true;
    /**
     * True while the form is showing; false after a successful check has switched to the result
     * layout.
     */
    public boolean luckDrawShown = true;
    /**
     * Position in filteredBonds of the row whose delete was confirmed. RemoveBondTask reads it
     * after the server reply and resets it to 0.
     */
    int selectedIndex = 0;
    /**
     * Sums of Total and Worth over all loaded ranges, shown grouped (12500 as "12,500").
     * RemoveBondTask lowers them when a single range is deleted.
     */
    private long totalBonds = 0;
    private long totalWorth = 0;
    /**
     * Full list from the last LoadBondsTask. filteredBonds is a copy of it narrowed by the search
     * text. Both stay empty until the first load succeeds.
     */
    private List<BondRange> bonds = new ArrayList<>();
    /**
     * The BondAdapter created by the search watcher or LoadBondsTask wraps this same list.
     * Clearing or removing from it and then calling notifyDataSetChanged updates the screen. The
     * check, email and remove-selected tasks read it.
     */
    List<BondRange> filteredBonds = new ArrayList<>();
    private BondAdapter bondAdapter;
    /**
     * Kept by hand rather than counted. A row checkbox adds or subtracts one, select-all sets it
     * to the filtered size or 0, and clearSelection, reloadBonds and RemoveBondTask reset or lower
     * it.
     */
    public int selectedCount = 0;
    /**
     * When true, pressing check shows the rewarded ad instead of running CheckDrawTask. Every
     * LuckDrawRewardCallback outcome except onClosedEarly sets it false.
     */
    boolean adPending = false;
    /**
     * When true, watchAd asks for confirmation before showing the rewarded ad. onClosedEarly
     * clears it so the retry shows the ad directly.
     */
    boolean adRequired = false;
    ArrayAdapter<Profile> profileAdapter;
    /**
     * The email dialog built by the email action. The cancel button dismisses it, and so does
     * SendEmailTask after a successful send.
     */
    AlertDialog dialog;

    /**
     * Shared by the three bottom-menu labels and told apart by view id. Delete removes every
     * selected range, email sends the selected ranges to an address, and cancel only clears the
     * selection, leaving the rows and totals as they are.
     */
    View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.tvDelete) {

                // Connectivity is checked before the confirm dialog opens, not when YES is
                // pressed.
                if (Network.isOnline(getActivity())) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage(R.string.alert_text_delete_bonds);
                    alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Only the prize bond key is passed. RemoveSelectedTask collects the
                            // selected bond ids itself from filteredBonds.
                            String prizeBond = ((NamedValue) prizeBondSpinner.getSelectedItem()).key;
                            new RemoveSelectedTask().execute(prizeBond);
                        }
                    });
                    alert.setNegativeButton("NO", null);
                    alert.show();
                } else
                    DialogHelper.showAlert(getActivity(), "", R.string.connection_error);
            } else if (v.getId() == R.id.tvEmail) {

                if (Network.isOnline(getActivity())) {

                    // An interstitial load starts together with the email dialog, and the listener
                    // set in onActivityCreated shows the ad as soon as it loads.
                    loadInterstitial();
                    // The dialog body comes from custom_dialog. Its content area gets an email
                    // field built in code, and its footer gets CANCEL and SEND buttons, also built
                    // in code.
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View content = inflater.inflate(R.layout.custom_dialog, null);
                    LinearLayout layoutContent = (LinearLayout) content.findViewById(R.id.lyContent);
                    LinearLayout layoutFooter = (LinearLayout) content.findViewById(R.id.lyFooter);
                    final EditText emailEdit = new EditText(getActivity());
                    emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    emailEdit.setPadding(30, 30, 30, 30);
                    // Prefilled with the current user's address, so the user can send without
                    // typing.
                    emailEdit.append(AppState.getCurrentUser().email);
                    layoutContent.addView(emailEdit);
                    final Button sendButton = new Button(getActivity(), null, R.attr.borderlessButtonStyle);
                    sendButton.setTextColor(getResources().getColor(R.color.accent_material_light));
                    sendButton.setText("SEND");
                    final Button cancelButton = new Button(getActivity(), null, R.attr.borderlessButtonStyle);
                    cancelButton.setTextColor(getResources().getColor(R.color.accent_material_light));
                    cancelButton.setText("CANCEL");
                    layoutFooter.addView(cancelButton);
                    layoutFooter.addView(sendButton);

                    // The field holds it, not a local, so the cancel button and
                    // SendEmailTask.onPostExecute can both dismiss it.
                    dialog = new AlertDialog.Builder(getActivity()).create();
                    dialog.setMessage("Enter email address");
                    dialog.setView(content);
                    dialog.show();

                    // SEND and CANCEL are plain buttons, not dialog buttons, so pressing SEND does
                    // not close the dialog. It stays open until CANCEL or a successful send
                    // dismisses it.
                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Text failing Patterns.EMAIL_ADDRESS, such as an address whose domain
                            // has no dot, gets an alert and sends no request.
                            if (Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText().toString()).matches()) {

                                String email = emailEdit.getText().toString();
                                String profileName = ((Profile)profileSpinner.getSelectedItem()).name;
                                String prizeBond = ((NamedValue)prizeBondSpinner.getSelectedItem()).key;
                                // The order matters: user name, profile name, address, prize bond
                                // key. sendEmail passes them straight to apiClient.emailBonds and
                                // parses the last one as an int.
                                new SendEmailTask().execute(AppState.getCurrentUserName(), profileName, email, prizeBond) ;
                            } else
                                DialogHelper.showAlert(getActivity(), "", R.string.email_validation);
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();
                        }
                    });
                } else
                    DialogHelper.showAlert(getActivity(), "", R.string.connection_error);
            } else if (v.getId() == R.id.tvCancel)
                clearSelection();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_luck_draw, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up only here, after the fragment's view exists. Each spinner's first
        // reported selection calls reloadBonds and so loads the first list; ready drops any call
        // that arrives while that load runs.
        progressDialog = new ProgressDialog(getActivity());
        apiClient = new ApiClient();
        analytics = FirebaseAnalytics.getInstance(getActivity());
        luckLayout = (LinearLayout) getView().findViewById(R.id.lyLuckDraw);
        resultLayout = (LinearLayout) getView().findViewById(R.id.lyDrawResult);
        bottomMenu = (LinearLayout) getView().findViewById(R.id.lyBottomMenu);
        profileSpinner = (Spinner) getView().findViewById(R.id.spProfile);
        prizeBondSpinner = (Spinner) getView().findViewById(R.id.spPrizeBond);
        drawSpinner = (Spinner) getView().findViewById(R.id.spDraw);
        checkButton = (Button) getView().findViewById(R.id.btnCheck);
        backButton = (Button) getView().findViewById(R.id.btnBack);
        totalBondsText = (TextView) getView().findViewById(R.id.tvTotalBonds);
        totalWorthText = (TextView) getView().findViewById(R.id.tvTotalWorth);
        searchEdit = (EditText) getView().findViewById(R.id.etSearchBond);
        selectAllCheck = (CheckBox) getView().findViewById(R.id.chkSelectAll);
        prizeBondList = (ListView) getView().findViewById(R.id.listPrizeBond);
        prizeBondResultText = (TextView) getView().findViewById(R.id.tvResultPrizeBond);
        drawResultList = (ListView) getView().findViewById(R.id.listDrawResult);
        resultMsgText = (TextView) getView().findViewById(R.id.tvResultMsg);
        deleteText = (TextView) getView().findViewById(R.id.tvDelete);
        emailText = (TextView) getView().findViewById(R.id.tvEmail);
        cancelText = (TextView) getView().findViewById(R.id.tvCancel);
        adView = (AdView) getView().findViewById(R.id.adView);

        // The result area and bottom menu start hidden. A successful check shows the former, and a
        // selection shows the latter.
        resultLayout.setVisibility(View.GONE);
        bottomMenu.setVisibility(View.GONE);

        // Both spinners take their entries from AppState. ArrayAdapter displays each Profile and
        // NamedValue through its toString.
        profileAdapter = new ArrayAdapter<Profile>(getActivity(), R.layout.spinner_item, AppState.getProfiles());
        profileAdapter.setDropDownViewResource(R.layout.spinner_item);
        profileSpinner.setAdapter(profileAdapter);
        ArrayAdapter<NamedValue> prizeBondAdapter = new ArrayAdapter<NamedValue>(getActivity(), R.layout.spinner_item, AppState.getPrizeBondRows());
        prizeBondAdapter.setDropDownViewResource(R.layout.spinner_item);
        prizeBondSpinner.setAdapter(prizeBondAdapter);

        // Changing the profile or the prize bond reloads the range list. reloadBonds ignores the
        // call while ready is false.
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

               reloadBonds();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        prizeBondSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

               reloadBonds();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Filtering is a prefix match on the zero-padded From or To text. Searching "0012"
                // finds a range whose From is 1234, shown as "001234".
                String search = searchEdit.getText().toString();
                // An empty search copies the full list into a new filteredBonds. A non-empty
                // search clears the existing list and refills it.
                if (search.length() == 0)
                    filteredBonds = new ArrayList<>(bonds);
                else {
                    filteredBonds.clear();
                    for (BondRange bond : bonds) {

                        if (bond.from.startsWith(search) || bond.to.startsWith(search))
                            filteredBonds.add(bond);
                    }
                }
                // A new adapter is made on every text change over the current filteredBonds.
                // Selection flags live on the BondRange objects, so they follow a bond through
                // filtering.
                bondAdapter = new BondAdapter(getActivity(), filteredBonds);
                prizeBondList.setAdapter(bondAdapter);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        selectAllCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Select-all changes only the rows in the current filter. With 3 filtered rows,
                // checking it sets selectedCount to 3 and shows the bottom menu; with none, the
                // menu stays hidden.
                boolean checked = selectAllCheck.isChecked();
                for (BondRange bond : filteredBonds) {

                    bond.selected = checked;
                }
                if (checked) {

                    selectedCount = filteredBonds.size();

                    if (selectedCount > 0)
                        bottomMenu.setVisibility(View.VISIBLE);
                } else {

                    selectedCount = 0;
                    bottomMenu.setVisibility(View.GONE);
                }
                // Redraws every row so its checkbox and background match the new flags.
                bondAdapter.notifyDataSetChanged();
            }
        });

        deleteText.setOnClickListener(actionListener);
        emailText.setOnClickListener(actionListener);
        cancelText.setOnClickListener(actionListener);

        // The check sends filteredBonds, so a search narrows which ranges are checked. Any
        // selection is cleared first.
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    if (selectedCount != 0)
                        clearSelection();

                    if (Network.isOnline(getActivity())) {

                        // Nothing happens when the filter leaves no rows.
                        if (filteredBonds.size() > 0) {

                            // With adPending set, the rewarded ad runs instead, and
                            // LuckDrawRewardCallback repeats these same steps when the ad ends.
                            if (!adPending) {

                                if (showAd)
                                    loadInterstitial();

                                String profileName = ((Profile)profileSpinner.getSelectedItem()).name;
                                String prizeBond = ((NamedValue)prizeBondSpinner.getSelectedItem()).key;
                                // The draw entry supplies two values: the key is the draw number
                                // and the value is the draw master that names the draw's file. An
                                // empty draw master makes CheckDrawTask skip WinBondFetcher.
                                String drawNo = ((NamedValue)drawSpinner.getSelectedItem()).key;
                                String drawMaster = ((NamedValue)drawSpinner.getSelectedItem()).value;
                                // The four strings reach checkDraw as params[0] to params[3], in
                                // this order.
                                new CheckDrawTask().execute(profileName, prizeBond, drawNo, drawMaster);

                                // A banner request goes out along with each check.
                                AdRequest adRequest = new AdRequest.Builder()
                                        .build();
                                adView.loadAd(adRequest);
                            } else
                                watchAd();
                        }
                    } else
                        DialogHelper.showAlert(getActivity(), "", R.string.connection_error);
                } catch (Exception e) {

                    // Any exception from reading the spinners or starting the work is logged and
                    // reported to FirebaseCrash instead of propagating out of the click handler.
                    FirebaseCrash.logcat(Log.ERROR, "LuckyDraw", "check caught");
                    FirebaseCrash.report(e);
                    e.printStackTrace();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDrawForm();
            }
        });

        // Built once. Because the listener shows the ad on every successful load, each
        // loadInterstitial call leads to a full-screen ad once one arrives.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(AppState.getAdInterstitialId());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

                super.onAdLoaded();
                interstitialAd.show();
            }
        });
    }

    /**
     * Only starts the request; the listener set in onActivityCreated displays the ad when it
     * loads.
     */
    void loadInterstitial() {

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the rewarded ad. When adRequired is set, a confirm dialog comes first.
     * rewardedAdManager is never assigned in this class, so it must be set from outside before
     * this runs.
     */
    void watchAd() {

        if (adRequired) {

            // The confirm text comes from RecordTracker, and the listener passed here shows the
            // ad.
            DialogHelper.showConfirm(getActivity(), "", RecordTracker.getRewardInfoMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    rewardedAdManager.showAd(getActivity());
                }
            });
        } else
            rewardedAdManager.showAd(getActivity());
    }

    /**
     * Clears the shown list and totals, resets the selection and the header, then starts
     * LoadBondsTask for the selected profile id and prize bond key. The list is refilled only if
     * that task succeeds.
     */
    private void reloadBonds() {

        if (ready) {

            if (Network.isOnline(getActivity())) {

                // bondAdapter is null until the first load finishes, so the first call only
                // resets the selection state.
                if (bondAdapter != null) {

                    // filteredBonds is the adapter's own list, so clearing it empties the screen
                    // until the load returns.
                    filteredBonds.clear();
                    bondAdapter.notifyDataSetChanged();
                    totalBonds = 0;
                    totalWorth = 0;
                    totalBondsText.setText(String.format("%,d", totalBonds));
                    totalWorthText.setText(String.format("%,d", totalWorth));
                }

                selectedCount = 0;
                bottomMenu.setVisibility(View.GONE);
                selectAllCheck.setChecked(false);
                // profileId and the prize bond key go to LoadBondsTask as strings, and
                // doInBackground parses them back to ints.
                final int profileId = ((Profile) profileSpinner.getSelectedItem()).profileId;
                final String prizeBondId = ((NamedValue) prizeBondSpinner.getSelectedItem()).key;
                final String prizeBondName = ((NamedValue)prizeBondSpinner.getSelectedItem()).label;
                prizeBondResultText.setText("Prize Bond of " + prizeBondName);
                new LoadBondsTask().execute(String.valueOf(profileId), prizeBondId);
            } else
                DialogHelper.showAlert(getActivity(), "", R.string.connection_error);
        }
    }

    /**
     * Goes back from the result view to the form and drops the result list's adapter. The loaded
     * ranges and the chosen draw stay.
     */
    public void showDrawForm() {

        drawResultList.setAdapter(null);
        resultLayout.setVisibility(View.GONE);
        luckLayout.setVisibility(View.VISIBLE);
        luckDrawShown = true;
    }

    /**
     * Points both spinners at the given profile id and prize bond id, then loads that list. An id
     * that is not found leaves its spinner at index 0. A non-numeric prize bond key makes
     * Integer.valueOf throw; the exception is reported, and the spinners are not moved.
     */
    public void selectPrizeBond(final int profileId, final int prizeBondId) {

        try {

            final List<Profile> profiles = AppState.getProfiles();
            final List<NamedValue> prizeBonds = AppState.getPrizeBondRows();
            int profileIndex = 0;
            for (int i = 0; i < profiles.size(); i++) {

                if (profiles.get(i).profileId == profileId) {

                    profileIndex = i;
                    break;
                }
            }
            int prizeBondIndex = 0;
            for (int i = 0; i < prizeBonds.size(); i++) {

                if (Integer.valueOf(prizeBonds.get(i).key).intValue() == prizeBondId) {

                    prizeBondIndex = i;
                    break;
                }
            }

            // ready is false around the two setSelection calls, so reloadBonds returns at once if
            // the listeners reach it in that window. The single reloadBonds call afterwards does
            // the load.
            ready = false;
            profileSpinner.setSelection(profileIndex, true);
            prizeBondSpinner.setSelection(prizeBondIndex, true);
            ready = true;
            reloadBonds();
        } catch (Exception e) {

            FirebaseCrash.logcat(Log.ERROR, "LuckyDraw", "loadPrizeBonds caught");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Unselects only the rows in filteredBonds and hides the bottom menu. bondAdapter must already
     * be set, which happens once a load or a search has run.
     */
    public void clearSelection() {

        for (BondRange bond : filteredBonds)
            bond.selected = false;
        selectedCount = 0;
        bottomMenu.setVisibility(View.GONE);
        selectAllCheck.setChecked(false);
        bondAdapter.notifyDataSetChanged();
    }

    /**
     * Caches one row's views in the row's tag, so a recycled row skips findViewById.
     */
    final class BondViewHolder {

        final TextView fromText;
        final TextView toText;
        final TextView totalText;
        final TextView worthText;
        final ImageButton deleteButton;
        final CheckBox selectBox;

        public BondViewHolder(TextView fromText, TextView toText, TextView totalText, TextView worthText, ImageButton deleteButton, CheckBox selectBox) {

            this.fromText = fromText;
            this.toText = toText;
            this.totalText = totalText;
            this.worthText = worthText;
            this.deleteButton = deleteButton;
            this.selectBox = selectBox;
        }
    }

    /**
     * Shows BondRange rows, each with a delete button and a select checkbox. It keeps the list it
     * was given, not a copy, so changes to filteredBonds followed by notifyDataSetChanged appear
     * on screen.
     */
    final class BondAdapter extends BaseAdapter {

        Context context;
        List<BondRange> bonds;

        public BondAdapter(Context context, List<BondRange> bonds) {

            this.context = context;
            this.bonds = bonds;
        }

        @Override
        public int getCount() {

            return bonds.size();
        }

        @Override
        public Object getItem(int position) {

            return bonds.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Ids are positions, so they shift when rows are removed or the filter changes.
            return position;
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup parent) {

            BondViewHolder holder;

            // Only a new row is inflated and given a holder. A recycled row reuses the holder
            // stored in its tag.
            if (convertView == null) {

                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.draw_row, null);

                TextView fromText = (TextView) convertView.findViewById(R.id.tvFrom);
                TextView toText = (TextView) convertView.findViewById(R.id.tvTo);
                TextView totalText = (TextView) convertView.findViewById(R.id.tvTotal);
                TextView worthText = (TextView) convertView.findViewById(R.id.tvWorth);
                ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.ibDelete);
                CheckBox selectBox = (CheckBox) convertView.findViewById(R.id.chkSelect);

                holder = new BondViewHolder(fromText, toText, totalText, worthText, deleteButton, selectBox);
                convertView.setTag(holder);
            } else {

                holder = (BondViewHolder) convertView.getTag();
            }

            holder.fromText.setText(bonds.get(index).from);
            holder.toText.setText(bonds.get(index).to);
            holder.totalText.setText(bonds.get(index).total);
            holder.worthText.setText(bonds.get(index).worth);

            // Listeners are set again on every bind, because a recycled row may now stand for a
            // different index.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final int position = index;
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage(R.string.alert_text_delete_bonds);
                    alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // selectedIndex is set only when YES is pressed. RemoveBondTask reads
                            // it back after the server replies to find which filtered row to drop.
                            selectedIndex = position;
                            // Sends the row's prize bond and bond id. The list changes only after
                            // the server reports success.
                            new RemoveBondTask().execute(filteredBonds.get(selectedIndex).prizeBond, filteredBonds.get(selectedIndex).bondId);
                        }
                    });
                    alert.setNegativeButton("NO", null);
                    alert.show();
                }
            });

            // Kept so the checkbox listener can recolor this row without a full redraw.
            final View row = convertView;

            // Background and checkbox both follow the stored flag, since a recycled row may still
            // show the state of another bond.
            if (bonds.get(index).selected)
                convertView.setBackgroundColor(getResources().getColor(R.color.listItemSelected));
            else
                convertView.setBackgroundColor(Color.TRANSPARENT);
            holder.selectBox.setChecked(bonds.get(index).selected);

            holder.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final int position = index;

                    // Toggles the flag and moves selectedCount by one. Example: selecting the
                    // third of three rows when two are already selected makes the count 3, equal
                    // to the list size, which ticks select-all.
                    if (bonds.get(position).selected) {

                        bonds.get(position).selected = false;
                        row.setBackgroundColor(Color.TRANSPARENT);
                        selectedCount--;
                    } else {

                        bonds.get(position).selected = true;
                        row.setBackgroundColor(getResources().getColor(R.color.listItemSelected));
                        selectedCount++;
                    }

                    // Compared against this adapter's list, which is the filtered list. Select-all
                    // is set only when its state differs.
                    if (selectedCount == bonds.size() && !selectAllCheck.isChecked())
                        selectAllCheck.setChecked(true);
                    else if (selectedCount != bonds.size() && selectAllCheck.isChecked())
                        selectAllCheck.setChecked(false);

                    if (selectedCount > 0)
                        bottomMenu.setVisibility(View.VISIBLE);
                    else
                        bottomMenu.setVisibility(View.GONE);
                }
            });

            return convertView;
        }
    }

    /**
     * Sends every filtered range to be checked. It tries WinBondFetcher on the draw's file first
     * and falls back to the web API when there is no draw master or the fetch returns null.
     */
    final class CheckDrawTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {

            return checkDraw(params);
        }

        /**
         * Builds a JSON array of From/To pairs from every filtered row, selected or not, for
         * example {"From":"001234","To":"001300"}, then asks WinBondFetcher or the API.
         */
        private JSONObject checkDraw(String[] params) {

            JSONObject response = null;
            final JSONArray ranges = new JSONArray();

            try {

                JSONObject range;

                for (BondRange bond : filteredBonds) {

                    range = new JSONObject();
                    range.put("From", bond.from);
                    range.put("To", bond.to);
                    ranges.put(range);
                }
            } catch (Exception error) {

                // A JSON error leaves the array with the pairs added so far, and the check still
                // runs.
                error.printStackTrace();
            }

            boolean webApiNeeded = true;

            // An empty draw master means the draw has no file; it goes straight to
            // apiClient.checkBonds.
            if (!params[3].equals("")) {

                final String drawMaster = params[3];
                response = WinBondFetcher.checkWinBonds(drawMaster, ranges);
                if (response != null)
                    webApiNeeded = false;
            }

            // This path parses the prize bond key and the draw number as ints, so a key "5"
            // becomes 5.
            if (webApiNeeded)
                response = apiClient.checkBonds(Integer.valueOf(params[1]), Integer.valueOf(params[2]), ranges);

            return response;
        }

        /**
         * Runs on the UI thread. It releases the progress dialog and the orientation lock first,
         * whatever the result.
         */
        @Override
        protected void onPostExecute(JSONObject result) {

            final JSONObject response = result;
            progressDialog.dismiss();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try {

                // A null response or a missing Status throws here and is caught. The form then
                // stays visible and the request error is shown.
                final boolean status = response.getBoolean("Status");

                // A false Status shows nothing and leaves the form in place.
                if (status) {

                    // Logs a "User" analytics event labelled with the current user name for each
                    // successful check.
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "Lucky Draw");
                    bundle.putString("label", AppState.getCurrentUserName());
                    analytics.logEvent("User", bundle);
                    JSONArray winBonds = response.getJSONArray("WinBonds");
                    // Each win becomes one map row. PrizeAmount is grouped, so 25000 shows as
                    // "25,000".
                    if (winBonds.length() > 0) {

                        final List<HashMap<String, String>> bonds = new ArrayList<HashMap<String, String>>();
                        resultMsgText.setText("You Won!");
                        for (int i = 0; i < winBonds.length(); i++) {

                            JSONObject bond = winBonds.getJSONObject(i);
                            final HashMap<String, String> map = new HashMap<String, String>();
                            map.put("PrizeBond", bond.getString("PrizeBond"));
                            map.put("DrawDate", bond.getString("DrawDate"));
                            map.put("DrawNo", bond.getString("DrawNo"));
                            map.put("City", bond.getString("City"));
                            map.put("PrizeType", bond.getString("PrizeType"));
                            map.put("BondNo", bond.getString("BondNo"));
                            map.put("PrizeAmount", String.format("%,d", bond.getLong("PrizeAmount")));
                            bonds.add(map);
                        }
                        SimpleAdapter adapter = new SimpleAdapter(getActivity(), bonds, R.layout.result_row, new String[] {

                                "DrawDate", "DrawNo", "PrizeType",
                                "BondNo", "PrizeAmount"
                        }, new int[] {

                                R.id.tvDrawDate, R.id.tvDrawNo, R.id.tvPrize,
                                R.id.tvBondNo, R.id.tvAmount
                        });
                        drawResultList.setAdapter(adapter);
                    } else
                        resultMsgText.setText("Sorry No Win!");
                    // The screen switches to the result layout whether or not there are wins.
                    luckLayout.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.VISIBLE);
                    luckDrawShown = false;
                    // RecordTracker counts the check only after a true Status.
                    RecordTracker.recordCld();
                }
            } catch (Exception error) {

                error.printStackTrace();
                DialogHelper.showAlert(getActivity(), "", R.string.request_error);
            }
        }

        @Override
        protected void onPreExecute() {

            // Locks the screen to its current orientation so a rotation does not recreate the
            // activity while the task runs. onPostExecute unlocks it with UNSPECIFIED. The other
            // four tasks do the same.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Fetches the user's ranges and the draw list for a profile id and prize bond id, both passed
     * as strings. It rebuilds the bond lists, the draw spinner and the totals from the reply.
     */
    final class LoadBondsTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {

            JSONObject response = null;

            response = apiClient.getUserBonds(AppState.getCurrentUserId(), Integer.valueOf(params[0]), Integer.valueOf(params[1]));

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            final JSONObject response = result;
            // ready is restored before parsing, so a failed or malformed reply still lets later
            // spinner changes reload.
            ready = true;

            try {

                final boolean status = response.getBoolean("Status");
                if (status) {

                    JSONArray draws = response.getJSONArray("Draws");
                    JSONArray userBonds = response.getJSONArray("UserBonds");
                    List<NamedValue> drawArray = new ArrayList<NamedValue>();
                    // Each draw row gives its DrawNo, Draw and DrawMaster to a NamedValue.
                    // CheckDrawTask later reads its key and value.
                    for (int j = 0; j < draws.length(); j++)
                        drawArray.add(new NamedValue(draws.getJSONObject(j).getString("DrawNo"), draws.getJSONObject(j).getString("Draw"), draws.getJSONObject(j).getString("DrawMaster")));
                    ArrayAdapter<NamedValue> drawAdapter = new ArrayAdapter<NamedValue>(getActivity(), R.layout.spinner_item, drawArray);
                    drawAdapter.setDropDownViewResource(R.layout.spinner_item);
                    drawSpinner.setAdapter(drawAdapter);
                    // The draw spinner opens on the second entry (index 1), not the first.
                    drawSpinner.setSelection(1, true);

                    // New lists are made before refilling, so the previous adapter's list stays
                    // untouched until the new adapter replaces it.
                    bonds = new ArrayList<>();
                    filteredBonds = new ArrayList<>();
                    // Clearing the search means the whole new list is shown.
                    searchEdit.setText("");
                    selectedIndex = 0;
                    totalBonds = 0;
                    totalWorth = 0;
                    for (int i = 0; i < userBonds.length(); i++) {

                        JSONObject bond = userBonds.getJSONObject(i);
                        BondRange rng = new BondRange();
                        rng.bondId = bond.getString("BondId");
                        rng.prizeBond = bond.getString("PrizeBond");
                        // From and To are zero-padded to six digits, so 1234 becomes "001234"; the
                        // search prefix match works on this text.
                        rng.from = String.format("%06d", bond.getInt("FromRange"));
                        rng.to = String.format("%06d", bond.getInt("ToRange"));
                        rng.total = bond.getString("Total");
                        // worth is stored grouped in the device's locale, for example "12,500".
                        // RemoveBondTask strips the separators to subtract it from the totals.
                        rng.worth = String.format("%,d", bond.getLong("Worth"));
                        rng.selected = false;
                        bonds.add(rng);
                        // Totals add the raw numbers, not the formatted strings: Total is read as
                        // an int and Worth as a long.
                        totalBonds += bond.getInt("Total");
                        totalWorth += bond.getLong("Worth");
                    }

                    filteredBonds = new ArrayList<>(bonds);
                    // Created after the loop, so it wraps the finished list.
                    bondAdapter = new BondAdapter(getActivity(), filteredBonds);
                    prizeBondList.setAdapter(bondAdapter);
                    totalBondsText.setText(String.format("%,d", totalBonds));
                    totalWorthText.setText(String.format("%,d", totalWorth));
                }
            } catch (Exception error) {

                // A null reply or a missing key is swallowed here. The list then stays as
                // reloadBonds cleared it.
                error.printStackTrace();
            }

            // Dismissed after parsing in every case, errors included.
            progressDialog.dismiss();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        @Override
        protected void onPreExecute() {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // ready is cleared after the dialog is shown and stays false until onPostExecute.
            ready = false;
        }
    }

    /**
     * Emails the selected filtered ranges for the given user, profile, address and prize bond,
     * then shows the server's message in an alert.
     */
    final class SendEmailTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {

            return sendEmail(params);
        }

        private JSONObject sendEmail(String[] params) {

            final JSONArray ranges = new JSONArray();

            try {

                JSONObject range;
                for (BondRange bond : filteredBonds) {

                    // Only rows whose selected flag is set are sent, so no selection means an
                    // empty array.
                    if (bond.selected) {

                        range = new JSONObject();
                        range.put("From", bond.from);
                        range.put("To", bond.to);
                        ranges.put(range);
                    }
                }
            } catch (Exception error) {

                error.printStackTrace();
            }

            JSONObject response = apiClient.emailBonds(params[0], params[1], params[2], Integer.valueOf(params[3]), ranges);

            return response;
        }

        @Override

        protected void onPostExecute(JSONObject result) {

            final JSONObject response = result;
            progressDialog.dismiss();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try {

                final boolean status = response.getBoolean("Status");
                // Both Status and Message must be present. If either is missing, the catch block
                // shows the generic request error.
                final String message = response.getString("Message");
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage(message);
                alert.setCancelable(false);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The analytics event, closing the email dialog and clearing the selection
                        // all wait for OK and happen only on success. On failure the email dialog
                        // stays open for another try.
                        if (status) {

                            Bundle bundle = new Bundle();
                            bundle.putString("action", "Send Prize Bond");
                            bundle.putString("label", AppState.getCurrentUserName());
                            analytics.logEvent("User", bundle);
                            // The qualified name reaches the email-dialog field, because the
                            // listener parameter and the local alert below are also called dialog.
                            LuckDrawFragment.this.dialog.dismiss();
                            clearSelection();
                        }
                    }
                });
                AlertDialog dialog = alert.create();
                dialog.show();
            } catch (Exception error) {

                error.printStackTrace();
                DialogHelper.showAlert(getActivity(), "", R.string.request_error);
            }
        }

        @Override
        protected void onPreExecute() {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Sending...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Deletes every selected filtered range in one request. On success it reloads the whole list
     * rather than editing it locally.
     */
    final class RemoveSelectedTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {

            return removeBonds(params);
        }

        private JSONObject removeBonds(String[] params) {

            final ArrayList<Long> bondIds = new ArrayList<Long>();

            for (BondRange bond : filteredBonds) {

                // Bond ids are stored as strings in BondRange and parsed to Long here.
                if (bond.selected)
                    bondIds.add(Long.valueOf(bond.bondId));
            }

            // params[0] is the prize bond key, parsed as an int.
            JSONObject response = apiClient.removeBonds(AppState.getCurrentUserId(), Integer.valueOf(params[0]), bondIds);

            return response;
        }

        @Override

        protected void onPostExecute(JSONObject result) {

            final JSONObject response = result;
            progressDialog.dismiss();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try {

                final boolean status = response.getBoolean("Status");

                // The reload recomputes the totals and clears the selection. A false Status or a
                // bad reply changes nothing.
                if (status)
                    reloadBonds();
            } catch (Exception error) {

                error.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Removing...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Deletes one range, given as prize bond key and bond id. On success it drops the range from
     * both lists and subtracts its totals locally instead of reloading.
     */
    final class RemoveBondTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {

            return removeBonds(params);
        }

        private JSONObject removeBonds(String[] params) {

            JSONObject response = null;
            final ArrayList<Long> bondIds = new ArrayList<Long>();
            // The single id goes into a one-element list to match apiClient.removeBonds, which
            // RemoveSelectedTask also calls.
            bondIds.add(Long.valueOf(params[1]));

            response = apiClient.removeBonds(AppState.getCurrentUserId(), Integer.valueOf(params[0]), bondIds);

            return response;
        }

        @Override

        protected void onPostExecute(JSONObject result) {

            final JSONObject response = result;
            // Dismissed before parsing, so the dialog closes even when the reply is null.
            progressDialog.dismiss();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try {

                final boolean status = response.getBoolean("Status");

                if (status) {

                    // The totals are read from the row before it is removed. total is parsed as
                    // is, and worth has its grouping separators removed first: "12,500" becomes
                    // 12500.
                    final long total = Long.valueOf(filteredBonds.get(selectedIndex).total);
                    final long worth = Long.valueOf(filteredBonds.get(selectedIndex).worth.replaceAll("\\D", ""));
                    // If the removed row was selected, selectedCount drops first, so the bottom
                    // menu hides when it was the last selection.
                    if (filteredBonds.get(selectedIndex).selected)
                        selectedCount--;
                    if (selectedCount == 0)
                        bottomMenu.setVisibility(View.GONE);
                    // filteredBonds holds copies of the references in bonds, so the range is
                    // removed from both; clearing the search rebuilds the list from bonds.
                    bonds.remove(filteredBonds.get(selectedIndex));
                    filteredBonds.remove(selectedIndex);
                    bondAdapter.notifyDataSetChanged();
                    totalBonds -= total;
                    totalWorth -= worth;
                    totalBondsText.setText(String.format("%,d", totalBonds));
                    totalWorthText.setText(String.format("%,d", totalWorth));
                }

                // selectedIndex returns to 0 after any reply that has a Status, whether the
                // removal succeeded or not.
                selectedIndex = 0;
            } catch (Exception error) {

                error.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Removing...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
