/*
 * Checks the review prompt on a sample screen. On a fresh start, opening Concatenation shows no
 * prompt. sampleAfterLongUse moves the last review time two days back and the app start ten
 * minutes back, sets the session count to 4 and opens the same sample, which then shows the
 * prompt. Yes leads to a send step that opens a market link and stores isReviewOkKey. No leads to
 * an offer to send mail.
 */
package app.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import app.samples.ui.ReviewFragment;
import app.ui.AppContext;
import app.ui.Prefs;

import org.junit.Test;

import java.util.Date;

import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class ReviewTest extends AppTestBase {
    MainActivity sampleAfterLongUse(MainActivity strings) throws Exception {
        // 2 * 86400000 ms is two days; the 600000 ms on the next line is ten minutes.
        Prefs.saveDate("reviweTimeKey", new Date(System.currentTimeMillis() - 2 * 86400000L));
        AppContext.startTime = new Date(System.currentTimeMillis() - 600000);
        // sessionCount is static, so it must be set before the sample screen is created and reads
        // it.
        ReviewFragment.sessionCount = 4;
        row(topicList(strings), "Concatenation").performClick();
        return (MainActivity) follow(strings);
    }

    @Test
    public void promptShowsOnlyAfterLongUse() throws Exception {
        MainActivity strings = open("Strings");
        row(topicList(strings), "Concatenation").performClick();
        MainActivity sample = (MainActivity) follow(strings);
        assertEquals(View.GONE, sample.findViewById(R.id.review_first).getVisibility());

        back(strings);
        sample = sampleAfterLongUse(strings);
        assertEquals(View.VISIBLE, sample.findViewById(R.id.review_first).getVisibility());
        sample.findViewById(R.id.review_first_yes).performClick();
        assertEquals(View.VISIBLE, sample.findViewById(R.id.review_send).getVisibility());
        sample.findViewById(R.id.review_send_yes).performClick();
        assertTrue(shadowOf(sample).getNextStartedActivity().getDataString().startsWith("market://details?id="));
        assertTrue(Prefs.getPrefs().getBoolean("isReviewOkKey", false));
    }

    @Test
    public void declinedPromptOffersAMailToTheAuthor() throws Exception {
        MainActivity sample = sampleAfterLongUse(open("Strings"));
        sample.findViewById(R.id.review_first_no).performClick();
        assertEquals(View.VISIBLE, sample.findViewById(R.id.review_message).getVisibility());
        sample.findViewById(R.id.review_message_yes).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, so the address is read from
        // the inner one.
        Intent mail = shadowOf(sample).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:author@example.com", mail.getDataString());
    }
}
