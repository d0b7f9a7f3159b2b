/*
 * Exercises the actions on a sample screen: copy and share, line wrap, hiding the topic list in a
 * wide landscape layout, pinch-zoom of the code text, and link handling in the sample's WebView.
 * Copy and share depend on the full version, which Prefs.recordInAppKey records. The other actions
 * read and write preferences such as newLineKey, the text scale and playTryKey, so the assertions
 * check both the screen and the stored values.
 */
package app.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ui.Prefs;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.ixmelin.obraztsov_develop.codesamples.AboutActivity;
import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class SampleActionsTest extends AppTestBase {
    @Test
    public void shareAndCopyNeedTheFullVersion() throws Exception {
        MainActivity sample = open("Basics", "Variables", "Declaring a variable");
        WebView webView = sample.findViewById(R.id.html_web_view);
        // Without the full version, the long click is consumed (true). The send button then asks
        // two questions and ends in About.
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        sample.findViewById(R.id.send_button).performClick();
        yes(sample.getString(R.string.code_copy_sent_question));
        yes(sample.getString(R.string.code_copy_requirement));
        Intent about = shadowOf(sample).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        Prefs.recordInAppKey("full_version");
        // With the full version, the long click returns false and is left to the WebView.
        assertFalse(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        sample.findViewById(R.id.send_button).performClick();
        // The started intent wraps ACTION_SEND in EXTRA_INTENT, with the sample's code alone as
        // the text.
        Intent share = shadowOf(sample).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("int count = 10;\nSystem.out.println(count);", text);
    }

    @Test
    public void lineWrapTogglesAndRebuildsThePage() throws Exception {
        MainActivity sample = open("Strings", "Formatting");
        WebView webView = sample.findViewById(R.id.html_web_view);
        // The quote after pre makes this match white-space: pre and not pre-wrap.
        assertTrue(BrowseTest.page(webView).contains("white-space: pre\""));
        sample.findViewById(R.id.new_line_button).performClick();
        assertTrue(BrowseTest.page(webView).contains("white-space: pre-wrap"));
        assertEquals(sample.getString(R.string.new_line_activated), ShadowToast.getTextOfLatestToast());
        sample.findViewById(R.id.new_line_button).performClick();
        // A second click turns wrapping off again; the default of true makes a missing key fail.
        assertFalse(Prefs.getPrefs().getBoolean("newLineKey", true));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void hideButtonHidesTheListBesideTheSample() throws Exception {
        MainActivity strings = open("Strings");
        View hide = strings.findViewById(R.id.hide_button);
        // The hide button stays gone until a sample is shown beside the list.
        assertEquals(View.GONE, hide.getVisibility());
        row(topicList(strings), "Concatenation").performClick();
        assertEquals(View.VISIBLE, hide.getVisibility());
        hide.performClick();
        assertEquals(View.GONE, strings.findViewById(R.id.left_fragment_container).getVisibility());
        hide.performClick();
        assertEquals(View.VISIBLE, strings.findViewById(R.id.left_fragment_container).getVisibility());
    }

    /**
     * Builds a two-pointer event with pointer ids 0 and 1 at x = 10 and x = 10 + distance, so the
     * span between them equals distance.
     */
    static MotionEvent pinch(int action, float distance) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[1].id = 1;
        coords[0].x = 10;
        coords[1].x = 10 + distance;
        // After the coords come meta state, button state, x and y precision (1), device id, edge
        // flags, source and flags, all zero except the precision.
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchScalesTheTextAndStoresTheScale() throws Exception {
        MainActivity sample = open("Strings", "Formatting");
        WebView webView = sample.findViewById(R.id.html_web_view);
        // The first move sets a span of 100. Widening by two pixels leaves the stored scale at
        // 100.
        webView.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 100));
        webView.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 102));
        assertEquals(100, Prefs.getTextScale());
        webView.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 150));
        assertEquals(150, Prefs.getTextScale());
        // A span of 150 sets 150 both in preferences and as the WebView's text zoom.
        assertEquals(150, webView.getSettings().getTextZoom());
    }

    @Test
    public void linksOpenAboutOrTheBrowserAndRunOnlineLinksCountTries() throws Exception {
        MainActivity sample = open("Basics", "Variables", "Declaring a variable");
        WebView webView = sample.findViewById(R.id.html_web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The full_v link is consumed and opens About.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://full_v.com"));
        assertEquals(AboutActivity.class.getName(), shadowOf(sample).getNextStartedActivity().getComponent().getClassName());

        // A plain web link opens ACTION_VIEW and leaves playTryKey at its default of 10.
        client.shouldOverrideUrlLoading(webView, "https://docs.oracle.com/javase/tutorial/");
        assertEquals(Intent.ACTION_VIEW, shadowOf(sample).getNextStartedActivity().getAction());
        assertEquals(10, Prefs.getPrefs().getInt("playTryKey", 10));

        client.shouldOverrideUrlLoading(webView, "https://ideone.com/variables");
        assertEquals("https://ideone.com/variables", shadowOf(sample).getNextStartedActivity().getDataString());
        // A run-online link opens the URL and spends one try, taking 10 to 9.
        assertEquals(9, Prefs.getPrefs().getInt("playTryKey", 10));
    }
}
