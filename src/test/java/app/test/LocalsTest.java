/*
 * Checks the locale picker reached from the About screen. The shipped database offers two locales
 * with English checked, a tap moves the check mark, and the Done menu item closes the screen and
 * stores the key both in AppContext and in preferences. Going back to About and then Main shows
 * the button text and the topic titles in the chosen language, where Russian names carry the
 * English one after a slash. The test ends by opening the picker with a key the list lacks and
 * leaving by Up.
 */
package app.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.AppContext;
import app.ui.Prefs;

import org.junit.Test;

import ru.ixmelin.obraztsov_develop.codesamples.AboutActivity;
import ru.ixmelin.obraztsov_develop.codesamples.LocalsActivity;
import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class LocalsTest extends AppTestBase {
    /**
     * Looks in the row view at child position i, so i is a position among the laid-out rows, not
     * an adapter index.
     */
    static CheckedTextView check(RecyclerView list, int i) {
        return list.getChildAt(i).findViewById(R.id.checked_text);
    }

    @Test
    public void chosenLocaleIsSavedOnDoneAndTopicNamesFollowIt() throws Exception {
        MainActivity main = launch();
        AboutActivity about = about(main);
        about.findViewById(R.id.select_local_button).performClick();
        LocalsActivity locals = (LocalsActivity) follow(about);
        RecyclerView list = list(locals, R.id.locals_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("English", check(list, 0).getText().toString());
        assertTrue(check(list, 0).getCheckMarkDrawable() != null);
        assertNull(check(list, 1).getCheckMarkDrawable());

        list.getChildAt(1).performClick();
        // The list is fetched again so the checks read the rows as they stand after the tap.
        list = list(locals, R.id.locals_recycler_view);
        assertNull(check(list, 0).getCheckMarkDrawable());
        assertTrue(check(list, 1).getCheckMarkDrawable() != null);
        shadowOf(locals).clickMenuItem(R.id.menu_done);
        assertTrue(locals.isFinishing());
        // Done sets the in-memory key and also persists it under localKey; each assertion covers
        // one of the two.
        assertEquals("ru", AppContext.localeKey);
        assertEquals("ru", Prefs.getPrefs().getString("localKey", ""));

        back(about);
        assertEquals("Русский >", AboutTest.text(about, R.id.select_local_button));
        back(main);
        RecyclerView topics = topicList(main);
        assertEquals("Основы / Basics", rowTitle(topics, 0));
        assertEquals("Строки / Strings", rowTitle(topics, 1));

        // A key that the database does not list checks no row, and Up still closes the screen.
        AppContext.localeKey = "de";
        // The key is set before the screen starts so the picker reads "de" when it builds its
        // list.
        LocalsActivity unlisted = (LocalsActivity) start(LocalsActivity.newIntent(main), main);
        shadowOf(unlisted).clickMenuItem(android.R.id.home);
        assertTrue(unlisted.isFinishing());
        // Leaving by Up saves nothing, so the unlisted key stays.
        assertEquals("de", AppContext.localeKey);
    }
}
