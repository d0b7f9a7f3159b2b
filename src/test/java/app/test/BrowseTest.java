/*
 * Robolectric tests of browsing the topic tree. A topic with children opens the next level on a
 * new MainActivity, and a sample opens its page in a WebView. On a wide landscape screen the
 * sample opens in the right panel of the same activity. The pages are read back from the WebView's
 * last loaded data.
 */
package app.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class BrowseTest extends AppTestBase {
    static String page(WebView webView) {
        // The page is loaded as base64 data, so it is decoded back to text before the checks.
        return new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT));
    }

    @Test
    public void topicWithChildrenOpensTheNextLevelAndUpGoesBack() throws Exception {
        MainActivity root = launch();
        row(topicList(root), "Basics").performClick();
        MainActivity level = (MainActivity) follow(root);
        assertEquals("Basics", level.getTitle().toString());
        // The root has no up arrow, each level below shows one, and the home item finishes that
        // level.
        assertEquals(0, root.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, level.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        RecyclerView list = topicList(level);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Loops", rowTitle(list, 0));
        assertEquals("Variables", rowTitle(list, 1));

        shadowOf(level).clickMenuItem(android.R.id.home);
        assertTrue(level.isFinishing());
    }

    @Test
    public void sampleOpensItsPageOnItsOwnScreen() throws Exception {
        MainActivity variables = open("Basics", "Variables");
        row(topicList(variables), "Declaring a variable").performClick();
        MainActivity sample = (MainActivity) follow(variables);

        String html = page(sample.findViewById(R.id.html_web_view));
        assertTrue(html, html.contains("int count = 10;"));
        assertTrue(html, html.contains("A variable has a type and a name"));
        assertTrue(html, html.contains("https://ideone.com/variables"));
        assertEquals("Declaring a variable", sample.getTitle().toString());

        // Back on the list the sample stays highlighted, also after a rotation.
        back(variables);
        // recreate rebuilds the list screen as a rotation would, and the highlight must come back
        // in colorLightGray.
        MainActivity rotated = (MainActivity) controllers.get(variables).recreate().get();
        ColorDrawable highlight = (ColorDrawable) row(topicList(rotated), "Declaring a variable").getBackground();
        assertEquals(rotated.getResources().getColor(R.color.colorLightGray), highlight.getColor());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void onAWideScreenTheSampleShowsInTheRightPanel() throws Exception {
        MainActivity strings = open("Strings");
        assertEquals(View.VISIBLE, strings.findViewById(R.id.right_fragment_container).getVisibility());
        row(topicList(strings), "Concatenation").performClick();
        idle();

        String html = page(strings.findViewById(R.id.html_web_view));
        // The code text is html-escaped, so its quotes appear as &quot; in the page.
        assertTrue(html, html.contains("&quot;Hello, &quot; + &quot;world&quot;"));
        assertTrue(html, html.contains("https://example.com/concat.png"));
        // No new activity is started: on this screen size the sample stays in the list's activity.
        assertEquals(null, shadowOf(strings).getNextStartedActivity());
    }
}
