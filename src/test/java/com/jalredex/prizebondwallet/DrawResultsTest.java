/*
 * Opens draw results from the dashboard tile. It checks that the bond and draw spinners start on
 * the latest draw of all, and that the prizes, detail line and download link follow each later
 * choice.
 */
package com.jalredex.prizebondwallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;

/** Draw results: bond and draw spinners, the draw's first and second prize, and its download link. */
public class DrawResultsTest extends AppTest {
    @Test
    public void showsTheLatestDrawAndOthersOnChoice() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.lyDrawResults).performClick();
        DrawResultsActivity results = next(main, DrawResultsActivity.class);
        Spinner bonds = results.findViewById(R.id.spPrizeBond), draws = results.findViewById(R.id.spDraw);

        // The latest draw of all is Rs.200 draw no. 100 (01-12-2026).
        assertEquals("Rs.200", bonds.getSelectedItem().toString());
        // The draw spinner lists a bond's draws newest first, each as number, date and city.
        assertEquals("100 - 01-12-2026 (Peshawar)", draws.getSelectedItem().toString());
        assertEquals("674201", text(results, R.id.tvFirstPrize));
        assertEquals("213958, 486320, 930714", text(results, R.id.tvSecondPrize));
        assertEquals("Rs.200 draw no. 100 held at Peshawar on 01-12-2026", text(results, R.id.tvDrawDetail));

        results.findViewById(R.id.tvDownloadURL).performClick();
        Intent view = shadowOf(results).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The download link is built on the service's base URL from the selected bond and draw.
        assertEquals(server.baseUrl() + "/results/2-100.txt", view.getDataString());

        // Index 2 is two entries below draw 100, which is draw 98. idle lets the selection handler
        // fill in its prizes.
        draws.setSelection(2);
        idle();
        assertEquals("98 - 15-06-2026 (Faisalabad)", draws.getSelectedItem().toString());
        assertEquals("561730", text(results, R.id.tvFirstPrize));
        assertEquals("082244, 337915, 904168", text(results, R.id.tvSecondPrize));

        // A new bond reloads the draw list and selects that bond's newest draw.
        bonds.setSelection(0);
        idle();
        assertEquals("48 - 17-11-2026 (Lahore)", draws.getSelectedItem().toString());
        assertEquals("248613", text(results, R.id.tvFirstPrize));
        assertEquals("390475, 611802, 905137", text(results, R.id.tvSecondPrize));
        results.findViewById(R.id.tvDownloadURL).performClick();
        assertEquals(server.baseUrl() + "/results/1-48.txt", shadowOf(results).getNextStartedActivity().getDataString());
    }
}
