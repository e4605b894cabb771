/*
 * Checks the About screen, opened from the navigation drawer, and the FAQ list, opened from the
 * options menu, each reached from a freshly started main activity.
 */
package com.jalredex.prizebondwallet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** About (from the drawer) and FAQs (from the options menu). */
public class InfoScreensTest extends AppTest {
    @Test
    public void aboutShowsVersion() throws Exception {
        MainActivity main = start(MainActivity.class);
        shadowOf(main).getNextStartedActivity(); // a guest's log-in screen
        drawer(main, R.id.nav_About);
        AboutActivity about = next(main, AboutActivity.class);
        String versionName = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // The expected text is built from the installed package's versionName, so it follows the
        // build rather than a fixed string.
        assertEquals("Version " + versionName, ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
    }

    @Test
    public void faqsShowQuestionsWithTheirAnswers() {
        MainActivity main = start(MainActivity.class);
        // Consumes the log-in screen a guest start opens, so that next picks up the FAQ activity
        // instead.
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).clickMenuItem(R.id.action_FAQs);
        FaqsActivity faqs = next(main, FaqsActivity.class);
        String[] questions = faqs.getResources().getStringArray(R.array.faq_questions);
        String[] answers = faqs.getResources().getStringArray(R.array.faq_answers);
        ListView list = faqs.findViewById(R.id.listFaqs);
        assertEquals(questions.length, list.getAdapter().getCount());
        // The loop walks only the rows actually laid out, not the full adapter count; without this
        // check it could pass with no row compared.
        assertTrue(list.getChildCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Question i pairs with answer i purely by index, so the two string arrays must stay
            // the same length and order.
            assertEquals(questions[i], text(list.getChildAt(i), android.R.id.text1));
            assertEquals(answers[i], text(list.getChildAt(i), android.R.id.text2));
        }
    }
}
