/*
 * Lets the user build a list of prize bond number ranges, then checks them against a chosen bond
 * and draw and shows any wins. The add handler validates input and puts new rows at the top of
 * bondRows, keeping the row and bond counters in step. BondRowAdapter renders that same list, and
 * its delete buttons undo those counts. Picking a bond runs DrawsLoadTask to fill the draw
 * spinner, and a confirmed check runs QuickSearchTask, which tries WinBondFetcher for a selected
 * draw and falls back to bondService. When RecordTracker enables it, a rewarded ad comes before
 * the first check, and four of its callbacks clear adPending and rerun the check dialog
 * themselves.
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
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.jalredex.prizebondwallet.network.ApiClient;
import com.jalredex.prizebondwallet.network.Network;
import com.jalredex.prizebondwallet.util.DialogHelper;
import com.jalredex.prizebondwallet.util.NamedValue;
import com.jalredex.prizebondwallet.profiles.BondRange;
import com.jalredex.prizebondwallet.helper.RecordTracker;
import com.jalredex.prizebondwallet.helper.RewardedAdManager;
import com.jalredex.prizebondwallet.helper.WinBondFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen holding both the input view (luckDrawLayout) and the result view (drawResultLayout). Only
 * one is visible at a time, and inputVisible records which.
 */
public class PrizeBondActivity extends AppCompatActivity {

    /**
     * One dialog shared by both background tasks. Each task shows it in onPreExecute and dismisses
     * it in onPostExecute.
     */
    private ProgressDialog progressDialog;
    private ApiClient bondService;
    private RadioGroup modeGroup;
    private Button clearButton;
    /**
     * fromInput and toInput serve the range and single modes, and multipleInput serves the
     * multiple mode. Only the fields for the current inputMode are visible.
     */
    private EditText fromInput, toInput, multipleInput;
    Spinner bondSpinner, drawSpinner;
    private LinearLayout luckDrawLayout, drawResultLayout;
    private ListView bondListView, drawResultList;
    private TextView totalCountView, rowCountView, resultTitleView, resultMessageView;
    private Button addButton, checkButton, backButton;
    /**
     * The same list object is handed to rowAdapter, so every change here must be followed by
     * rowAdapter.notifyDataSetChanged() to reach the screen. The newest rows sit at index 0.
     */
    List<BondRange> bondRows;
    private BondRowAdapter rowAdapter;
    AdView bannerAd;
    private InterstitialAd interstitialAd;
    private FirebaseAnalytics analytics;
    /**
     * showInterstitial is set false only after a reward is earned. It stays false for the life of
     * this activity, so later checks skip the pre-search interstitial load.
     */
    boolean inputVisible = true, showInterstitial = true;
    /**
     * 1 is range, 2 is single number and 3 is a list of numbers. The mode radio group sets it and
     * the add handler reads it.
     */
    private int inputMode = 1;
    /**
     * bondCount counts rows in bondRows, and totalAmount sums their total fields, which is the
     * number of bonds. Both feed the two counter labels and must change together with the list.
     */
    private long bondCount = 0, totalAmount = 0;
    
    /**
     * Stays null unless onCreate sets up the rewarded flow. Its listener is the only place that
     * clears adPending.
     */
    RewardedAdManager rewardedAdManager;
    /**
     * adPending gates the check button: while it is true, a check starts the rewarded ad flow
     * instead of the search. adRequired makes watchAd ask for confirmation first, and it is
     * cleared after the first early close.
     */
    boolean adPending = false, adRequired = false;

    @Override
    public void onBackPressed() {
        // While results are showing, back returns to the input view instead of closing the screen.
        if (inputVisible) {
            super.onBackPressed();
        } else {
            showInputView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize_bond);

        // The up arrow is routed through onOptionsItemSelected to onBackPressed, so it behaves
        // like back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_prize_bond);

        progressDialog = new ProgressDialog(this);
        // A single client serves both the draw list load and the bond check.
        bondService = new ApiClient();
        analytics = FirebaseAnalytics.getInstance(this);

        luckDrawLayout = (LinearLayout) findViewById(R.id.lyLuckDraw);
        drawResultLayout = (LinearLayout) findViewById(R.id.lyDrawResult);

        bondSpinner = (Spinner) findViewById(R.id.spPrizeBond);
        drawSpinner = (Spinner) findViewById(R.id.spDraw);
        modeGroup = (RadioGroup) findViewById(R.id.rgMode);
        fromInput = (EditText) findViewById(R.id.etFrom);
        toInput = (EditText) findViewById(R.id.etTo);
        multipleInput = (EditText) findViewById(R.id.etMultiple);

        addButton = (Button) findViewById(R.id.btnAdd);
        checkButton = (Button) findViewById(R.id.btnCheck);
        clearButton = (Button) findViewById(R.id.btnClear);
        backButton = (Button) findViewById(R.id.btnBack);

        rowCountView = (TextView) findViewById(R.id.tvBondRows);
        totalCountView = (TextView) findViewById(R.id.tvTotalBonds);

        bondListView = (ListView) findViewById(R.id.listPrizeBond);
        drawResultList = (ListView) findViewById(R.id.listDrawResult);

        resultTitleView = (TextView) findViewById(R.id.tvResultPrizeBond);
        resultMessageView = (TextView) findViewById(R.id.tvResultMsg);

        bannerAd = (AdView) findViewById(R.id.adView);

        // The screen starts on the input view; results appear only after a successful check.
        drawResultLayout.setVisibility(View.GONE);
        multipleInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        // Each mode shows only the fields it reads and sets inputMode for the add handler.
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbRange) {
                    fromInput.setVisibility(View.VISIBLE);
                    toInput.setVisibility(View.VISIBLE);
                    multipleInput.setVisibility(View.GONE);
                    fromInput.setHint("From");
                    inputMode = 1;
                    fromInput.requestFocus();
                } else if (checkedId == R.id.rbSingle) {
                    fromInput.setVisibility(View.VISIBLE);
                    toInput.setVisibility(View.GONE);
                    multipleInput.setVisibility(View.GONE);
                    fromInput.setHint("Enter Prize Bond No.");
                    inputMode = 2;
                    fromInput.requestFocus();
                } else if (checkedId == R.id.rbMultiple) {
                    fromInput.setVisibility(View.GONE);
                    toInput.setVisibility(View.GONE);
                    multipleInput.setVisibility(View.VISIBLE);
                    // Switching to multiple mode discards any text typed there before.
                    multipleInput.setText("");
                    inputMode = 3;
                    multipleInput.requestFocus();
                }
            }
        });

        // Validates one entry and, if it passes, puts it at the top of bondRows and updates both
        // counters. Every failure shows an alert, focuses the offending field and returns without
        // changing the list.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (inputMode == 3) {
                         // Spaces, newlines and tabs all become commas, so "000123 000456\n000789"
                         // splits into three numbers. A run of separators counts as one.
                         String text = multipleInput.getText().toString().replace(" ", ",").replace("\n", ",").replace("\t", ",");
                         // A leading separator leaves an empty first token, which fails the
                         // six-character test below and rejects the whole input.
                         String[] data = text.split(",+");

                         // The set drops numbers repeated within one input while keeping their
                         // order, so "000123,000123" adds one row instead of raising the overlap
                         // alert.
                         LinkedHashSet<String> set = new LinkedHashSet<>(Arrays.asList(data));
                         List<BondRange> newItems = new ArrayList<>();
                         for (String p : set) {
                             // Any token that is not exactly six characters rejects the whole
                             // batch, and nothing from it is added.
                             if (p.length() != 6) {
                                 DialogHelper.showAlert(PrizeBondActivity.this, "Invalid", R.string.prizebond_multiple_validation);
                                 multipleInput.requestFocus();
                                 return;
                             }
                             try {
                                 // Integer.valueOf accepts a leading sign, so "-12345" passes the
                                 // length test and parses as negative. The throw below then sends
                                 // it to the catch and its alert.
                                 int num = Integer.valueOf(p);
                                 if (num < 0) {
                                     throw new Exception();
                                 }
                                 // A zero number ("000000") is skipped without an alert.
                                 if (num > 0) {
                                     // Each number is checked only against rows already in
                                     // bondRows; the set above keeps numbers within this batch
                                     // apart.
                                     if (isDuplicateRange(p, p)) {
                                         DialogHelper.showAlert(PrizeBondActivity.this, "Invalid", R.string.prizebond_duplicate_validation);
                                         multipleInput.requestFocus();
                                         return;
                                     }
                                     BondRange item = new BondRange();
                                     item.from = String.format("%06d", num);
                                     item.to = String.format("%06d", num);
                                     item.total = "1";
                                     // Inserting at 0 reverses the batch, so "000111,000222"
                                     // becomes [000222, 000111]. addAll below then puts that block
                                     // ahead of the older rows.
                                     newItems.add(0, item);
                                 }
                             } catch (Exception e) {
                                 DialogHelper.showAlert(PrizeBondActivity.this, "Invalid", R.string.prizebond_multiple_validation);
                                 multipleInput.requestFocus();
                                 return;
                             }
                         }
                         // Rows are added only after every token passes, so one bad token leaves
                         // the list unchanged.
                         bondRows.addAll(0, newItems);
                         rowAdapter.notifyDataSetChanged();
                         // Each number is its own row holding one bond, so both counters grow by
                         // the same amount.
                         bondCount += newItems.size();
                         totalAmount += newItems.size();

                        // %,d groups digits, so 1234 shows as "1,234", with the separator taken
                        // from the default locale.
                        rowCountView.setText(String.format("%,d", bondCount));
                        totalCountView.setText(String.format("%,d", totalAmount));
                        multipleInput.setText("");
                        multipleInput.requestFocus();
                    } else {
                        String s, e = "";
                        // Only the length of fromInput is tested here; toInput is parsed as typed.
                        if (fromInput.getText().length() != 6) {
                            DialogHelper.showAlert(PrizeBondActivity.this, "Invalid", R.string.prizebond_number_validation);
                            fromInput.requestFocus();
                            return;
                        }
                        // An empty end, or single mode, makes the row cover one number, so a start
                        // of 000123 becomes the range 000123–000123.
                        if (toInput.getText().length() == 0 || inputMode == 2) {
                            toInput.setText(fromInput.getText());
                        }
                        s = fromInput.getText().toString();
                        e = toInput.getText().toString();
                        // Integer.valueOf throws on non-digit or over-long input. The outer catch
                        // then shows the number alert.
                        if ((Integer.valueOf(e) < Integer.valueOf(s))) {
                            DialogHelper.showAlert(PrizeBondActivity.this, "Invalid", R.string.prizebond_end_range_validation);
                            toInput.requestFocus();
                            return;
                        }
                        // This test runs after the order test, so "000000" to "000000" reaches it
                        // and is rejected.
                        if (Integer.valueOf(s) <= 0) {
                            DialogHelper.showAlert(PrizeBondActivity.this, "Invalid", R.string.prizebond_start_range_validation);
                            fromInput.requestFocus();
                            return;
                        }
                        // The count is inclusive: 000100 to 000199 gives 199 - 100 + 1 = 100
                        // bonds.
                        int total = Integer.valueOf(e) - Integer.valueOf(s) + 1;
                        // Caps one row at 1000 bonds. 000100 to 001099 (1000) passes, and 000100
                        // to 001100 (1001) fails.
                        if (total > 1000) {
                            DialogHelper.showAlert(PrizeBondActivity.this, "Invalid", R.string.prizebond_range_validation);
                            toInput.requestFocus();
                            return;
                        }
                        if (isDuplicateRange(fromInput.getText().toString(), toInput.getText().toString())) {
                            DialogHelper.showAlert(PrizeBondActivity.this, "Invalid", R.string.prizebond_duplicate_validation);
                            fromInput.requestFocus();
                            return;
                        } else {
                            BondRange item = new BondRange();
                            // Re-formatting pads both ends to six digits, so an end typed as "250"
                            // is stored as "000250".
                            item.from = String.format("%06d", Integer.valueOf(s));
                            item.to = String.format("%06d", Integer.valueOf(e));
                            item.total = String.valueOf(total);

                            // Range rows go to the top of the list, like the multiple-mode batch.
                            bondRows.add(0, item);
                            rowAdapter.notifyDataSetChanged();
                            // One row is added, worth total bonds.
                            bondCount++;
                            totalAmount += total;

                            rowCountView.setText(String.format("%,d", bondCount));
                            totalCountView.setText(String.format("%,d", totalAmount));
                            // Clearing both fields readies the next entry. When the user leaves
                            // fromInput, the focus listener copies its text into toInput again.
                            fromInput.setText("");
                            toInput.setText("");
                            fromInput.requestFocus();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogHelper.showAlert(PrizeBondActivity.this, "Invalid", R.string.prizebond_number_validation);
                }
            }
        });

        // Entry point of the check flow. Offline input shows the connection alert, an empty list
        // does nothing, and while adPending is true the press goes to watchAd instead. The same
        // body runs again inside four reward callbacks, so a change here must be repeated there.
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (Network.isOnline(PrizeBondActivity.this)) {
                        if (bondRows.size() > 0) {
                            if (!adPending) {
                                // Loading the interstitial here makes it appear as soon as it
                                // loads, because its listener calls show().
                                if (showInterstitial) {
                                    loadInterstitialAd();
                                }
                                // Spinner selections are read now and captured as finals, so the
                                // search uses what was selected when the dialog was built. If the
                                // draw spinner has no adapter, getSelectedItem() returns null and
                                // reading .key throws into the catch below.
                                final String bondKey = ((NamedValue) bondSpinner.getSelectedItem()).key;
                                final String bondValue = ((NamedValue) bondSpinner.getSelectedItem()).label;
                                final String drawKey = ((NamedValue) drawSpinner.getSelectedItem()).key;
                                final String drawValue = ((NamedValue) drawSpinner.getSelectedItem()).value;
                                AlertDialog.Builder b = new AlertDialog.Builder(PrizeBondActivity.this);
                                b.setMessage(getString(R.string.alert_text_check_bonds, bondValue));
                                b.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The task parameters are: index 0, which QuickSearchTask
                                        // does not read; index 1, the bond key; index 2, the draw
                                        // key; and index 3, the draw value.
                                        new QuickSearchTask().execute("", bondKey, drawKey, drawValue);
                                        // A banner request goes out with each confirmed search.
                                        AdRequest bannerRequest = new AdRequest.Builder().build();
                                        bannerAd.loadAd(bannerRequest);
                                    }
                                });
                                b.setNegativeButton("NO", null);
                                b.show();
                            } else {
                                watchAd();
                            }
                        }
                    } else {
                        DialogHelper.showAlert(PrizeBondActivity.this, "", R.string.connection_error);
                    }
                } catch (Exception e) {
                    FirebaseCrash.logcat(Log.ERROR, "PrizeBond", "check caught");
                    FirebaseCrash.report(e);
                    e.printStackTrace();
                }
            }
        });

        // Resets the row list, both fields and both counters to zero.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromInput.setText("");
                toInput.setText("");
                bondRows.clear();
                rowAdapter.notifyDataSetChanged();
                bondCount = 0;
                totalAmount = 0;
                rowCountView.setText("0");
                totalCountView.setText("0");
                fromInput.requestFocus();
            }
        });

        // Bond choices come from AppState. Each NamedValue supplies a key for the services and a
        // label for display.
        ArrayAdapter<NamedValue> prizeBondAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, AppState.getPrizeBondRows());
        prizeBondAdapter.setDropDownViewResource(R.layout.spinner_item);
        bondSpinner.setAdapter(prizeBondAdapter);
        // A spinner also reports its initial selection, so draws for the first bond load when the
        // screen opens. Every later pick reloads the draw list for the new bond.
        bondSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String key = ((NamedValue) bondSpinner.getSelectedItem()).key;
                String value = ((NamedValue) bondSpinner.getSelectedItem()).label;
                // The result title shows "Prize Bond of " followed by the selected bond's label.
                resultTitleView.setText("Prize Bond of " + value);
                new DrawsLoadTask().execute(key);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputView();
            }
        });

        // The list is created after the listeners, which only read bondRows when they run. The
        // adapter must get this same list instance.
        bondRows = new ArrayList<>();
        rowAdapter = new BondRowAdapter(this, bondRows);
        bondListView.setAdapter(rowAdapter);

        // Leaving fromInput copies its text into toInput, so a range starts as a single number
        // that the user can then widen.
        fromInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    toInput.setText(fromInput.getText());
                }
            }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AppState.getAdInterstitialId());
        // Because the ad shows as soon as it loads, any loadInterstitialAd call ends in a
        // displayed ad once the load completes; there is no separate show step.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
            }
        });

        // The rewarded ad flow is set up only when RecordTracker says so. Otherwise
        // rewardedAdManager stays null, adPending stays false, and checks go straight to the
        // search.
        if (RecordTracker.shouldShowQs()) {
            rewardedAdManager = new RewardedAdManager(this, AppState.getAdRewardId());
            // These are the RewardedAdManager callbacks. Four of them clear adPending and then run
            // the check flow; since adPending was just cleared, their inner watchAd branch is not
            // taken.
            rewardedAdManager.listener = new RewardedAdManager.RewardCallback() {
                @Override
                public void onRewardEarned() {
                    adPending = false;
                    // After a reward, this check and later ones in this activity skip the
                    // pre-search interstitial.
                    showInterstitial = false;
                    // The success is recorded before the check dialog appears, so it counts even
                    // if the user answers NO.
                    RecordTracker.recordSuccess();
                    try {
                        if (Network.isOnline(PrizeBondActivity.this)) {
                            if (bondRows.size() > 0) {
                                if (!adPending) {
                                    if (showInterstitial) {
                                        loadInterstitialAd();
                                    }
                                    final String bondKey = ((NamedValue) bondSpinner.getSelectedItem()).key;
                                    final String bondValue = ((NamedValue) bondSpinner.getSelectedItem()).label;
                                    final String drawKey = ((NamedValue) drawSpinner.getSelectedItem()).key;
                                    final String drawValue = ((NamedValue) drawSpinner.getSelectedItem()).value;
                                    AlertDialog.Builder b = new AlertDialog.Builder(PrizeBondActivity.this);
                                    b.setMessage(getString(R.string.alert_text_check_bonds, bondValue));
                                    b.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new QuickSearchTask().execute("", bondKey, drawKey, drawValue);
                                            AdRequest bannerRequest = new AdRequest.Builder().build();
                                            bannerAd.loadAd(bannerRequest);
                                        }
                                    });
                                    b.setNegativeButton("NO", null);
                                    b.show();
                                } else {
                                    watchAd();
                                }
                            }
                        } else {
                            DialogHelper.showAlert(PrizeBondActivity.this, "", R.string.connection_error);
                        }
                    } catch (Exception e) {
                        FirebaseCrash.logcat(Log.ERROR, "PrizeBond", "check caught");
                        FirebaseCrash.report(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClosedEarly() {
                    adRequired = false;
                    // A fresh ad is loaded right away so the user can choose "WATCH" again.
                    // adRequired is cleared first, so the retry skips the extra
                    // confirmation.
                    rewardedAdManager.loadAd();
                    // WATCH calls watchAd again. CANCEL leaves adPending true, so the next check
                    // press comes back to the ad.
                    DialogHelper.showTwoButtonDialog(PrizeBondActivity.this, "", RecordTracker.getRewardFailMessage(), "WATCH", "CANCEL",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    watchAd();
                                }
                            });
                }

                @Override
                public void onCloseLimitReached() {
                    // No reward is recorded here, and the search is offered without one.
                    adPending = false;
                    try {
                        if (Network.isOnline(PrizeBondActivity.this)) {
                            if (bondRows.size() > 0) {
                                if (!adPending) {
                                    if (showInterstitial) {
                                        loadInterstitialAd();
                                    }
                                    final String bondKey = ((NamedValue) bondSpinner.getSelectedItem()).key;
                                    final String bondValue = ((NamedValue) bondSpinner.getSelectedItem()).label;
                                    final String drawKey = ((NamedValue) drawSpinner.getSelectedItem()).key;
                                    final String drawValue = ((NamedValue) drawSpinner.getSelectedItem()).value;
                                    AlertDialog.Builder b = new AlertDialog.Builder(PrizeBondActivity.this);
                                    b.setMessage(getString(R.string.alert_text_check_bonds, bondValue));
                                    b.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new QuickSearchTask().execute("", bondKey, drawKey, drawValue);
                                            AdRequest bannerRequest = new AdRequest.Builder().build();
                                            bannerAd.loadAd(bannerRequest);
                                        }
                                    });
                                    b.setNegativeButton("NO", null);
                                    b.show();
                                } else {
                                    watchAd();
                                }
                            }
                        } else {
                            DialogHelper.showAlert(PrizeBondActivity.this, "", R.string.connection_error);
                        }
                    } catch (Exception e) {
                        FirebaseCrash.logcat(Log.ERROR, "PrizeBond", "check caught");
                        FirebaseCrash.report(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onTimedOut() {
                    // As with the close limit, the ad flow gives up and the check proceeds.
                    adPending = false;
                    try {
                        if (Network.isOnline(PrizeBondActivity.this)) {
                            if (bondRows.size() > 0) {
                                if (!adPending) {
                                    if (showInterstitial) {
                                        loadInterstitialAd();
                                    }
                                    final String bondKey = ((NamedValue) bondSpinner.getSelectedItem()).key;
                                    final String bondValue = ((NamedValue) bondSpinner.getSelectedItem()).label;
                                    final String drawKey = ((NamedValue) drawSpinner.getSelectedItem()).key;
                                    final String drawValue = ((NamedValue) drawSpinner.getSelectedItem()).value;
                                    AlertDialog.Builder b = new AlertDialog.Builder(PrizeBondActivity.this);
                                    b.setMessage(getString(R.string.alert_text_check_bonds, bondValue));
                                    b.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new QuickSearchTask().execute("", bondKey, drawKey, drawValue);
                                            AdRequest bannerRequest = new AdRequest.Builder().build();
                                            bannerAd.loadAd(bannerRequest);
                                        }
                                    });
                                    b.setNegativeButton("NO", null);
                                    b.show();
                                } else {
                                    watchAd();
                                }
                            }
                        } else {
                            DialogHelper.showAlert(PrizeBondActivity.this, "", R.string.connection_error);
                        }
                    } catch (Exception e) {
                        FirebaseCrash.logcat(Log.ERROR, "PrizeBond", "check caught");
                        FirebaseCrash.report(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdLoadFailed() {
                    // Only the gate is cleared here. No dialog opens, and the next check press
                    // goes straight to the search dialog.
                    adPending = false;
                }

                @Override
                public void onAdShowFailed() {
                    // The ad could not be shown, so the check proceeds as if no ad were required.
                    adPending = false;
                    try {
                        if (Network.isOnline(PrizeBondActivity.this)) {
                            if (bondRows.size() > 0) {
                                if (!adPending) {
                                    if (showInterstitial) {
                                        loadInterstitialAd();
                                    }
                                    final String bondKey = ((NamedValue) bondSpinner.getSelectedItem()).key;
                                    final String bondValue = ((NamedValue) bondSpinner.getSelectedItem()).label;
                                    final String drawKey = ((NamedValue) drawSpinner.getSelectedItem()).key;
                                    final String drawValue = ((NamedValue) drawSpinner.getSelectedItem()).value;
                                    AlertDialog.Builder b = new AlertDialog.Builder(PrizeBondActivity.this);
                                    b.setMessage(getString(R.string.alert_text_check_bonds, bondValue));
                                    b.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new QuickSearchTask().execute("", bondKey, drawKey, drawValue);
                                            AdRequest bannerRequest = new AdRequest.Builder().build();
                                            bannerAd.loadAd(bannerRequest);
                                        }
                                    });
                                    b.setNegativeButton("NO", null);
                                    b.show();
                                } else {
                                    watchAd();
                                }
                            }
                        } else {
                            DialogHelper.showAlert(PrizeBondActivity.this, "", R.string.connection_error);
                        }
                    } catch (Exception e) {
                        FirebaseCrash.logcat(Log.ERROR, "PrizeBond", "check caught");
                        FirebaseCrash.report(e);
                        e.printStackTrace();
                    }
                }
            };
            // The limit is set before the first load, so the manager has it from the start.
            rewardedAdManager.maxCloseCount = RecordTracker.getAdFrequency();
            rewardedAdManager.loadAd();
            // Set after the load request. From here on, the first check press goes to watchAd, and
            // adRequired makes that first attempt ask for confirmation.
            adPending = true;
            adRequired = true;
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow arrives as android.R.id.home.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks every row against the selected bond and draw in the background. onPostExecute reads
     * "Status" and "WinBonds" from whichever reply was chosen.
     */
    final class QuickSearchTask extends AsyncTask<String, Object, Object> {
        @Override
        protected Object doInBackground(String... params) {
            JSONObject ret = null, drawFileRet = null;
            boolean shouldUseServer = true;
            JSONArray list = new JSONArray();
            try {
                // Each row becomes an object such as {"From":"000100","To":"000199"}, using the
                // stored six-digit strings.
                for (BondRange item : bondRows) {
                    JSONObject j = new JSONObject();
                    j.put("From", item.from);
                    j.put("To", item.to);
                    list.put(j);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With a draw selected, try the draw lookup first; bondService is asked only when it yields nothing
            if (!params[2].equals("")) {
                // WinBondFetcher gets the draw value in params[3], not the key, together with the
                // row list.
                drawFileRet = WinBondFetcher.checkWinBonds(params[3], list);
                if (drawFileRet != null) {
                    shouldUseServer = false;
                }
            }
            if (shouldUseServer) {
                // Both keys are parsed with Integer.valueOf, so they must be numeric strings.
                ret = bondService.checkBonds(Integer.valueOf(params[1]), Integer.valueOf(params[2]), list);
            } else {
                ret = drawFileRet;
            }
            return ret;
        }

        @Override
        protected void onPreExecute() {
            // Locking to the current orientation keeps a rotation from recreating the activity
            // while the dialog is up. onPostExecute unlocks it.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                PrizeBondActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                PrizeBondActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(true);
            // Because the dialog can't be cancelled, the user waits until onPostExecute dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            JSONObject ret = (JSONObject) result;

            progressDialog.dismiss();
            // Hands orientation back to the system now that the work is done.
            PrizeBondActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try {
                // A null result throws here, and the catch shows the request error. The user
                // stays on the input view.
                if (ret.getBoolean("Status")) {
                    // An analytics event is logged for every check with a true Status, win or not.
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "Prize Bond Quick Search");
                    bundle.putString("label", AppState.getCurrentUserName());
                    analytics.logEvent("Prize Bond", bundle);
                    JSONArray list = ret.getJSONArray("WinBonds");
                    if (list.length() > 0) {
                        // A win triggers another interstitial load even when showInterstitial is
                        // false.
                        loadInterstitialAd();
                        List<Map<String, String>> data = new ArrayList<>();
                        Map<String, String> item;
                        resultMessageView.setText("You Won!");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject r = list.getJSONObject(i);
                            item = new HashMap<>();
                            item.put("PrizeBond", r.getString("PrizeBond"));
                            item.put("DrawDate", r.getString("DrawDate"));
                            item.put("DrawNo", r.getString("DrawNo"));
                            item.put("City", r.getString("City"));
                            item.put("PrizeType", r.getString("PrizeType"));
                            item.put("BondNo", r.getString("BondNo"));
                            // PrizeAmount is read as a long and grouped, so 1500000 shows as
                            // "1,500,000".
                            item.put("PrizeAmount", String.format("%,d", r.getLong("PrizeAmount")));
                            data.add(item);
                        }

                        // Keys in the first array map in order onto view ids in the second, so
                        // "DrawDate" fills tvDrawDate and "PrizeAmount" fills tvAmount.
                        SimpleAdapter adapter = new SimpleAdapter(PrizeBondActivity.this, data, R.layout.result_row,
                                new String[]{"DrawDate",
                                        "DrawNo",
                                        "PrizeType",
                                        "BondNo",
                                        "PrizeAmount"},
                                new int[]{R.id.tvDrawDate,
                                        R.id.tvDrawNo,
                                        R.id.tvPrize,
                                        R.id.tvBondNo,
                                        R.id.tvAmount
                                });
                        drawResultList.setAdapter(adapter);
                    } else {
                        // The result list is not filled here; showInputView drops its adapter
                        // whenever the input view comes back.
                        resultMessageView.setText("Sorry No Win!");
                    }
                    luckDrawLayout.setVisibility(View.GONE);
                    drawResultLayout.setVisibility(View.VISIBLE);
                    // Flips back handling so that the next back press calls showInputView.
                    inputVisible = false;
                    // Recorded only when Status is true, and not when the reply is missing or
                    // fails.
                    RecordTracker.recordQs();
                }
            } catch (Exception e) {
                e.printStackTrace();
                DialogHelper.showAlert(PrizeBondActivity.this, "", R.string.request_error);
            }
        }
    }

    /**
     * Returns true when either end of the new range falls inside an existing row, or the new range
     * covers one. The == test compares string references, not text, so in practice the numeric
     * tests decide.
     */
    private boolean isDuplicateRange(String from, String to) {
        // Example: with 000100–000199 stored, 000150–000250 (start inside), 000050–000120 (end
        // inside) and 000050–000300 (covers it) all return true, while 000200–000210 returns
        // false. An unparsable value throws to the caller's catch.
        for (BondRange item : bondRows) {
            if (from == item.from && to == item.to) {
                return true;
            } else {
                if ((Integer.valueOf(from) >= Integer.valueOf(item.from)) &&
                        (Integer.valueOf(from) <= Integer.valueOf(item.to))) {
                    return true;
                }
                if ((Integer.valueOf(to) >= Integer.valueOf(item.from)) &&
                        (Integer.valueOf(to) <= Integer.valueOf(item.to))) {
                    return true;
                }
                if ((Integer.valueOf(from) <= Integer.valueOf(item.from)) &&
                        (Integer.valueOf(to) >= Integer.valueOf(item.to))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This method needs rewardedAdManager to be non-null, which holds only when the rewarded ad
     * flow was set up in onCreate.
     */
    final void watchAd() {
        // With adRequired set, the ad is shown only after the user confirms the info message;
        // otherwise it is shown at once.
        if (adRequired) {
            DialogHelper.showConfirm(this, "", RecordTracker.getRewardInfoMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rewardedAdManager.showAd(PrizeBondActivity.this);
                }
            });
        } else {
            rewardedAdManager.showAd(PrizeBondActivity.this);
        }
    }

    final void loadInterstitialAd() {
        // Each call builds a new request, and the listener set in onCreate shows the ad when this
        // load finishes.
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialRequest);
    }

    public final void showInputView() {
        // Dropping the adapter empties the result list, so a later "Sorry No Win!" doesn't sit
        // above rows from an earlier win.
        drawResultList.setAdapter(null);
        drawResultLayout.setVisibility(View.GONE);
        luckDrawLayout.setVisibility(View.VISIBLE);
        inputVisible = true;
    }

    /**
     * Loads the draws for one bond key into drawSpinner. params[0] must be a numeric key.
     */
    final class DrawsLoadTask extends AsyncTask<String, Object, Object> {
        @Override
        protected Object doInBackground(String... params) {
            // If the reply lacks "Status" or "Draws", onPostExecute shows the request error.
            JSONObject ret = bondService.getDraws(Integer.valueOf(params[0]));
            return ret;
        }

        @Override
        protected void onPreExecute() {
            // The old bond's draws must not stay for a check if this load fails.
            drawSpinner.setAdapter(null);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                PrizeBondActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                PrizeBondActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            JSONObject ret = (JSONObject) result;

            progressDialog.dismiss();
            PrizeBondActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            try {
                // When Status is false, drawSpinner keeps no adapter, as cleared in onPreExecute.
                if (ret.getBoolean("Status")) {
                    JSONArray list = ret.getJSONArray("Draws");
                    List<NamedValue> data = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        // Each draw entry yields a NamedValue built from its DrawNo, Draw and
                        // DrawMaster fields. The check flow later reads key and value from it.
                        data.add(new NamedValue(list.getJSONObject(i).getString("DrawNo"), list.getJSONObject(i).getString("Draw"), list.getJSONObject(i).getString("DrawMaster")));
                    }
                    ArrayAdapter<NamedValue> dataAdapter = new ArrayAdapter<>(PrizeBondActivity.this, R.layout.spinner_item, data);
                    dataAdapter.setDropDownViewResource(R.layout.spinner_item);
                    drawSpinner.setAdapter(dataAdapter);
                    // Index 1, the second draw, is selected rather than the first.
                    drawSpinner.setSelection(1, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                DialogHelper.showAlert(PrizeBondActivity.this, "", R.string.request_error);
            }
        }
    }

    /**
     * Renders bondRows as add_row views, each with a delete button that removes its row and
     * adjusts both counters.
     */
    final class BondRowAdapter extends BaseAdapter {
        Context context;
        List<BondRange> rows;

        public BondRowAdapter(Context context, List<BondRange> items) {
            this.context = context;
            // rows is the activity's bondRows instance, so the adapter always sees the current
            // list.
            rows = items;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when rows are removed or added at the
            // top.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, and only missing ones are inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.add_row, null);
            }

            final TextView from = (TextView) convertView.findViewById(R.id.tvFrom);
            final TextView to = (TextView) convertView.findViewById(R.id.tvTo);
            final TextView total = (TextView) convertView.findViewById(R.id.tvTotal);
            ImageButton delete = (ImageButton) convertView.findViewById(R.id.ibDelete);

            from.setText(rows.get(position).from);
            to.setText(rows.get(position).to);
            total.setText(rows.get(position).total);

            // The listener is reattached on every bind, so position always refers to the row this
            // view now shows.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: deleting the row 000100–000199 (total "100") lowers bondCount by 1
                    // and totalAmount by 100.
                    int count = Integer.valueOf(bondRows.get(position).total);
                    bondRows.remove(position);
                    rowAdapter.notifyDataSetChanged();
                    bondCount -= 1;
                    totalAmount -= count;
                    rowCountView.setText(String.format("%,d", bondCount));
                    totalCountView.setText(String.format("%,d", totalAmount));
                }
            });

            return convertView;
        }
    }
}
