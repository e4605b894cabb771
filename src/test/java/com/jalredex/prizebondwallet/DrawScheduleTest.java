/*
 * Opens the draw schedule from the dashboard tile. It checks the five rows the service returns and
 * the connection alert shown offline.
 */
package com.jalredex.prizebondwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

/** Draw schedule: opened from the dashboard tile, it lists the service's upcoming draws. */
public class DrawScheduleTest extends AppTest {
    @Test
    public void listsTheSchedule() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.lyDrawSchedule).performClick();
        DrawScheduleActivity schedule = next(main, DrawScheduleActivity.class);

        ListView list = schedule.findViewById(R.id.listSchedule);
        assertEquals(5, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row to read.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Rs.750", text(first, R.id.tvPrizeBond));
        assertEquals("15-01-2027", text(first, R.id.tvDrawDate));
        assertEquals("Multan", text(first, R.id.tvCity));
        assertEquals("97", text(first, R.id.tvDrawNo));
        View last = list.getAdapter().getView(4, null, list);
        assertEquals("Rs.200", text(last, R.id.tvPrizeBond));
        assertEquals("Quetta", text(last, R.id.tvCity));
    }

    @Test
    public void offlineShowsTheConnectionAlert() {
        MainActivity main = start(MainActivity.class);
        // Going offline after the dashboard has loaded leaves only the schedule's own request
        // without a network.
        setOnline(false);
        main.findViewById(R.id.lyDrawSchedule).performClick();
        DrawScheduleActivity schedule = next(main, DrawScheduleActivity.class);

        assertEquals(main.getString(R.string.connection_error), dialogMessage());
        // With no data the list gets no adapter at all, not an empty one.
        assertNull(((ListView) schedule.findViewById(R.id.listSchedule)).getAdapter());
    }
}
