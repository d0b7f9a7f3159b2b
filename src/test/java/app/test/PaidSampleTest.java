/*
 * Checks how a tap on the paid sample Constants, under Basics and Variables, spends the try
 * counter stored under topicTryKey. With one try left and the first start an hour back, a tap
 * opens the sample and leaves 0. The next tap opens nothing and asks to buy, and yes leads to
 * About on tab 1. The second test leaves the first start alone and shows the counter still
 * dropping while the sample opens, with NEED_PAY telling the sample whether payment is due.
 */
package app.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.ui.Prefs;

import org.junit.Test;

import java.util.Date;

import ru.ixmelin.obraztsov_develop.codesamples.AboutActivity;
import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class PaidSampleTest extends AppTestBase {
    @Test
    public void paidSampleSpendsTriesThenOffersThePurchase() throws Exception {
        MainActivity variables = open("Basics", "Variables");
        // Moves the first start one hour back, so the early-minutes allowance that the second test
        // relies on has passed here.
        Prefs.saveDate("firstStartKey", new Date(System.currentTimeMillis() - 3600000));
        Prefs.getPrefs().edit().putInt("topicTryKey", 1).commit();

        row(topicList(variables), "Constants").performClick();
        // The default of 3 would only appear if the key were missing; 1 - 1 = 0 shows that one try
        // was spent.
        assertEquals(0, Prefs.getPrefs().getInt("topicTryKey", 3));
        MainActivity sample = (MainActivity) follow(variables);
        String html = BrowseTest.page(sample.findViewById(R.id.html_web_view));
        assertTrue(html, html.contains("PI = 3.14159"));

        back(variables);
        row(topicList(variables), "Constants").performClick();
        // With no tries left, no screen opens until the purchase question is answered.
        assertNull(shadowOf(variables).getNextStartedActivity());
        yes(variables.getString(R.string.buy_question));
        Intent about = shadowOf(variables).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Tab 1 of About is the purchases tab, the same one that PurchaseTest selects.
        assertEquals(1, about.getIntExtra("CURRENT_TAB", -1));
    }

    @Test
    public void triesAreFreeInTheFirstMinutesAndNotSpentInTheFullVersion() throws Exception {
        MainActivity variables = open("Basics", "Variables");
        Prefs.getPrefs().edit().putInt("topicTryKey", 0).commit();
        row(topicList(variables), "Constants").performClick();
        // From 0 the counter drops to -1, yet the sample still opens, marked NEED_PAY.
        assertEquals(-1, Prefs.getPrefs().getInt("topicTryKey", 3));
        assertTrue(shadowOf(variables).getNextStartedActivity().getBooleanExtra("NEED_PAY", false));

        Prefs.recordInAppKey("full_version");
        row(topicList(variables), "Constants").performClick();
        // With the full version recorded, -1 becomes -2, and NEED_PAY is false. The default of
        // true makes a missing extra fail this check.
        assertEquals(-2, Prefs.getPrefs().getInt("topicTryKey", 3));
        assertFalse(shadowOf(variables).getNextStartedActivity().getBooleanExtra("NEED_PAY", true));
    }
}
