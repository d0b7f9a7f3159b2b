/*
 * Checks the first screen. A plain launch lists Java's root topics with the ad container hidden
 * and noAdCount at 0. With a last topic and language saved, the chain of started screens is
 * followed until none is pending, and it ends on the Variables section.
 */
package app.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.AppContext;
import app.ui.Prefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class StartTest extends AppTestBase {
    @Test
    public void launcherOpensTheRootTopicsOfJava() throws Exception {
        MainActivity main = launch();
        RecyclerView list = topicList(main);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Basics", rowTitle(list, 0));
        assertEquals("Strings", rowTitle(list, 1));
        assertEquals("Code samples", main.getTitle().toString());
        assertEquals(View.GONE, main.findViewById(R.id.ad_fragment_container).getVisibility());
        assertEquals(0, Prefs.getPrefs().getInt("noAdCount", -1));
    }

    @Test
    public void startReopensTheLastTopicWhenThatSettingIsOn() throws Exception {
        // Set before any activity exists so the preferences can be written here.
        AppContext.context = RuntimeEnvironment.getApplication();
        Prefs.getPrefs().edit().putInt("lastIdTopic", 11).putInt("lastIdLang", 2).commit();
        Activity screen = launch();
        // Each screen may start the next one; following until none is pending reaches the last,
        // however many steps the restore takes.
        while (shadowOf(screen).peekNextStartedActivity() != null) {
            screen = follow(screen);
        }
        assertEquals("Variables/Basics", screen.getTitle().toString());
        RecyclerView list = topicList(screen);
        assertEquals("Constants", rowTitle(list, 0));
        // The path text runs from the root with arrows, while the title above runs from the child
        // with a slash.
        assertEquals("Basics->Variables", ((TextView) list.getChildAt(0).findViewById(R.id.topic_detail_text_view)).getText().toString());
    }
}
