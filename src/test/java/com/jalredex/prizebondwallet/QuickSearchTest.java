/*
 * Drives the quick-search screen: entering bond numbers singly, as ranges or as lists, checking
 * them against a draw either from a cached draw file or through the server, and the rewarded-ad
 * gate. The fields main and screen hold the current test's activities; open sets screen and every
 * helper reads it, so open must come first. Check asks a confirmation question, which confirmCheck
 * answers before it reads the result rows. The results hide the entry layout until back is
 * pressed.
 */
package com.jalredex.prizebondwallet;

import static com.jalredex.prizebondwallet.WalletTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Quick search (PrizeBondActivity): enter bond numbers, check them against a draw, see the wins. */
public class QuickSearchTest extends AppTest {
    MainActivity main;
    PrizeBondActivity screen;

    String text(int id) {
        // Reads the text of the view with this id from anywhere in the screen's window.
        return text(screen.getWindow().getDecorView(), id);
    }

    String selected(int spinner) {
        return ((Spinner) screen.findViewById(spinner)).getSelectedItem().toString();
    }

    int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    void open() {
        main.findViewById(R.id.lyPrizeBondQuickSearch).performClick();
        screen = next(main, PrizeBondActivity.class);
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        // idle runs what the click posted, such as a dialog, before the next step.
        idle();
    }

    /**
     * Fills both range fields and taps Add; for a single number the second field stays empty.
     */
    void add(String from, String to) {
        ((EditText) screen.findViewById(R.id.etFrom)).setText(from);
        ((EditText) screen.findViewById(R.id.etTo)).setText(to);
        click(R.id.btnAdd);
    }

    void addList(String numbers) {
        ((EditText) screen.findViewById(R.id.etMultiple)).setText(numbers);
        // The list field takes several numbers at once, separated by spaces, commas or line
        // breaks, as the tests below enter them.
        click(R.id.btnAdd);
    }

    void expectAlert(int message) {
        assertEquals(screen.getString(message), dialogMessage());
        // Dismissing the alert after reading it means the next step starts with no dialog open.
        latestDialog().dismiss();
    }

    List<String> check() {
        click(R.id.btnCheck);
        return confirmCheck();
    }

    /** Answers YES to the check question; returns the result rows as "prize bondNo amount drawNo". */
    List<String> confirmCheck() {
        // The question names the denomination shown in the spinner.
        assertEquals("Check these prize bonds of " + selected(R.id.spPrizeBond) + "?", dialogMessage());
        ok();
        List<String> wins = new ArrayList<>();
        ListView list = screen.findViewById(R.id.listDrawResult);
        // The result list may have no adapter when nothing was won, and the loop then stops at
        // once.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            wins.add(row(list, i, R.id.tvPrize, R.id.tvBondNo, R.id.tvAmount, R.id.tvDrawNo));
        return wins;
    }

    /** The entered rows as the list shows them, "from to total". */
    List<String> rows() {
        ListView list = screen.findViewById(R.id.listPrizeBond);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(row(list, i, R.id.tvFrom, R.id.tvTo, R.id.tvTotal));
        return rows;
    }

    void delete(int position) {
        rowView(screen.findViewById(R.id.listPrizeBond), position).findViewById(R.id.ibDelete).performClick();
        idle();
    }

    /** "rows/total bonds" as shown under the entry. */
    String counts() {
        // For example, "1/21" is one row holding 248600 to 248620, which is 21 numbers.
        return text(R.id.tvBondRows) + "/" + text(R.id.tvTotalBonds);
    }

    SharedPreferences drawFiles() {
        // The same preferences file holds both the cached draw files and the MasterList entry.
        return screen.getSharedPreferences("JalreDexMasterData", Context.MODE_PRIVATE);
    }

    @Test
    public void checksARangeAgainstTheDrawFileThenItsCache() {
        main = start(MainActivity.class);
        open();
        // The defaults are the first denomination and a draw that has a draw file.
        assertEquals("Rs.100", selected(R.id.spPrizeBond));
        assertEquals("48 - 17-11-2026 (Lahore)", selected(R.id.spDraw)); // has a draw file
        add("248600", "248620");
        assertEquals("1/21", counts());

        // The first check fetches the draw file and stores it under its key, and the results
        // replace the entry layout.
        assertEquals(List.of("First Prize 248613 700,000 48"), check());
        assertEquals("You Won!", text(R.id.tvResultMsg));
        assertEquals("Prize Bond of Rs.100", text(R.id.tvResultPrizeBond));
        assertEquals(View.GONE, visibility(R.id.lyLuckDraw));
        String cached = drawFiles().getString("draw-1-48.gz", null);
        assertNotNull(cached);

        click(R.id.btnBack);
        assertEquals(View.VISIBLE, visibility(R.id.lyLuckDraw));
        assertEquals(View.GONE, visibility(R.id.lyDrawResult));

        // The second check reads the cached file (wins in row order): it is not fetched or stored again.
        add("390470", "390480");
        // The range added later leads the results here, ahead of the first range's win.
        assertEquals(List.of("Second Prize 390475 200,000 48", "First Prize 248613 700,000 48"), check());
        // The stored string is unchanged and MasterList still has one entry, so the file was
        // neither fetched nor stored again.
        assertEquals(cached, drawFiles().getString("draw-1-48.gz", null));
        assertEquals(1, JsonParser.parseString(drawFiles().getString("MasterList", "")).getAsJsonArray().size());

        // Back from the results returns to the entry layout instead of closing the screen.
        screen.onBackPressed();
        assertEquals(View.VISIBLE, visibility(R.id.lyLuckDraw));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void entryValidationsRowsAndTotals() {
        main = start(MainActivity.class);
        open();
        // Refused in turn: a five-digit start, an end below the start, a start of 000000, and a
        // range of 1,001 numbers, since 100000 to 101000 counts 1,001.
        add("24861", "");
        expectAlert(R.string.prizebond_number_validation);
        add("248620", "248600");
        expectAlert(R.string.prizebond_end_range_validation);
        add("000000", "000005");
        expectAlert(R.string.prizebond_start_range_validation);
        add("100000", "101000");
        expectAlert(R.string.prizebond_range_validation);
        // None of the refused entries was added. 100000 to 100999 is exactly 1,000 numbers and is
        // taken.
        assertEquals("0/0", counts());
        add("100000", "100999");
        assertEquals("1/1,000", counts());
        // A range that overlaps an existing one at either end is refused.
        add("100999", "101005");
        expectAlert(R.string.prizebond_duplicate_validation);
        add("099990", "100000");
        expectAlert(R.string.prizebond_duplicate_validation);

        click(R.id.rbSingle);
        // A single number inside an existing range is a duplicate. 402917 is new, which gives two
        // rows and 1,000 + 1 = 1,001 numbers.
        add("100500", "");
        expectAlert(R.string.prizebond_duplicate_validation);
        add("402917", "");
        assertEquals("2/1,001", counts());
        click(R.id.rbRange);
        add("402900", "402950"); // covers the row 402917
        expectAlert(R.string.prizebond_duplicate_validation);

        click(R.id.rbMultiple);
        // A list is refused as a whole if any entry is not six digits or duplicates an existing
        // row; nothing from it is added.
        addList("123456 12345");
        expectAlert(R.string.prizebond_multiple_validation);
        addList("123456 12345x");
        expectAlert(R.string.prizebond_multiple_validation);
        addList("123456 402917");
        expectAlert(R.string.prizebond_duplicate_validation);
        assertEquals("2/1,001", counts());
        // The three new numbers make five rows. Each list entry becomes its own row, and the rows
        // are listed newest first.
        addList("123456\n234567,345678");
        assertEquals("5/1,004", counts());
        assertEquals(List.of("345678 345678 1", "234567 234567 1", "123456 123456 1", "402917 402917 1", "100000 100999 1000"), rows());

        // Deleting the 1,000-number range leaves 4 rows holding 4 numbers, and deleting the newest
        // row then leaves 3.
        delete(4);
        assertEquals("4/4", counts());
        delete(0);
        assertEquals("3/3", counts());
        assertEquals(List.of("234567 234567 1", "123456 123456 1", "402917 402917 1"), rows());

        // Clear empties both the rows and the totals.
        click(R.id.btnClear);
        assertEquals("0/0", counts());
        assertEquals(List.of(), rows());

        // Offline, Check only says so.
        addList("402917");
        setOnline(false);
        // Offline, Check shows only the connection error, with no question and no results.
        click(R.id.btnCheck);
        expectAlert(R.string.connection_error);
        assertEquals(View.GONE, visibility(R.id.lyDrawResult));
    }

    @Test
    public void serverCheckForTheChosenBondAndDraw() {
        main = start(MainActivity.class);
        open();
        // Item 1 of the denomination spinner and item 2 of the draws pick a draw that has no draw
        // file.
        select(screen.findViewById(R.id.spPrizeBond), 1);
        select(screen.findViewById(R.id.spDraw), 2);
        assertEquals("99 - 15-09-2026 (Rawalpindi)", selected(R.id.spDraw)); // no draw file
        click(R.id.rbSingle);
        add("129384", "");
        add("674201", ""); // the first prize of draw no. 100, not of 99
        click(R.id.rbMultiple);
        addList("455120 702936");

        assertEquals(List.of("First Prize 129384 750,000 99", "Second Prize 455120 250,000 99", "Second Prize 702936 250,000 99"), check());
        assertEquals("You Won!", text(R.id.tvResultMsg));
        assertEquals("Prize Bond of Rs.200", text(R.id.tvResultPrizeBond));
        // Nothing is written to the draw-file preferences when the server does the check.
        assertTrue(drawFiles().getAll().isEmpty());

        click(R.id.btnBack);
        click(R.id.btnClear);
        click(R.id.rbRange);
        // With no win, the results layout is still shown, with the no-win message and no rows.
        add("000001", "000010");
        assertEquals(List.of(), check());
        assertEquals("Sorry No Win!", text(R.id.tvResultMsg));
        assertEquals(View.VISIBLE, visibility(R.id.lyDrawResult));
    }

    @Test
    public void rewardedAdGateAfterTheQuickSearchThreshold() {
        // The last of the six numbers: searches a day before the gate applies.
        server.settings.add("ChangeRecord", JsonParser.parseString("[3, 15, 2, 100, 5, 0]"));
        main = start(MainActivity.class);
        open();
        add("248613", "");
        assertEquals(List.of("First Prize 248613 700,000 48"), check());
        assertEquals(0, RewardedAd.shownCount);
        // Two backs are needed: the first leaves the results and the second closes the screen, so
        // the next open starts a new search.
        screen.onBackPressed();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        open();
        add("248613", "");
        click(R.id.btnCheck);
        // The gate asks before the check question, and no result shows until the ad is watched.
        assertEquals("Watch a short video to unlock this check.", dialogMessage());
        assertEquals(View.GONE, visibility(R.id.lyDrawResult));
        // Confirming shows exactly one rewarded ad, and the check question then follows, answered
        // by confirmCheck.
        ok();
        assertEquals(1, RewardedAd.shownCount);
        assertEquals(List.of("First Prize 248613 700,000 48"), confirmCheck());

        // Within the interval (15 minutes) after a watched ad, Check goes straight to the search.
        screen.onBackPressed();
        screen.onBackPressed();
        open();
        add("248613", "");
        // This search needs no ad, and the ad count stays at one.
        assertEquals(List.of("First Prize 248613 700,000 48"), check());
        assertEquals(1, RewardedAd.shownCount);
    }
}
