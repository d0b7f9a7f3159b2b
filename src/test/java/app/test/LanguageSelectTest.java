/*
 * Robolectric tests of the language list on the About screen, which has a fourth tab once
 * moreLanguages has added five extra languages to DatabaseRegistry's items. One test taps rows to
 * keep between one and five chosen languages. The other drags a row to reorder them. Both check
 * what Prefs saves and what MainActivity reads back.
 */
package app.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseRegistry;
import app.topics.model.TopicItem;
import app.ui.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.ixmelin.obraztsov_develop.codesamples.AboutActivity;
import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class LanguageSelectTest extends AppTestBase {
    /** Other languages beside this flavour's one, as a build with several would list them. */
    static void moreLanguages() {
        List<TopicItem> items = DatabaseRegistry.getItems();
        String[] names = {"Python", "C#", "C++", "JavaScript", "Go"};
        int[] ids = {6, 3, 5, 7, 8};
        for (int i = 0; i < ids.length; i++) {
            // Every new item reuses the first item's database. Only Go, at index 4, is passed
            // false, and it is the one later listed as under development.
            items.add(new TopicItem(ids[i], names[i], i != 4, 10, 5, "", items.get(0).database));
        }
    }

    static String title(RecyclerView list, int i) {
        return ((CheckedTextView) list.getChildAt(i).findViewById(R.id.checked_text)).getText().toString();
    }

    static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void tapsKeepOneToFiveLanguagesAndMainActivityFollows() throws Exception {
        MainActivity main = launch();
        moreLanguages();
        AboutActivity about = about(main);
        // With the extra languages, the About screen has four tabs instead of three.
        assertEquals(4, about.tabHost.getTabWidget().getTabCount());
        RecyclerView list = list(about, R.id.lang_select_recycler_view);
        assertEquals("Java", title(list, 0));
        assertEquals("Go [ under development ]", title(list, 5));
        assertTrue(((CheckedTextView) list.getChildAt(0).findViewById(R.id.checked_text)).getCheckMarkDrawable() != null);

        // Java is the only chosen language, so unticking it is refused with the minimum toast.
        list.getChildAt(0).performClick();
        assertEquals(about.getString(R.string.min_one_lang), ShadowToast.getTextOfLatestToast());
        // Rows 1 to 5 are Python, C#, C++, JavaScript and Go. The first four are added, making
        // five with Java, and Go is refused with the maximum toast.
        for (int i = 1; i < 6; i++) {
            list.getChildAt(i).performClick();
        }
        assertEquals(about.getString(R.string.max_five_lang), ShadowToast.getTextOfLatestToast());
        // The saved list holds the ids in the order chosen: Java's 2, then 6, 3, 5 and 7.
        assertEquals("2,6,3,5,7", Prefs.getLangListRaw());
        list = list(about, R.id.lang_select_recycler_view);
        assertNull(((CheckedTextView) list.getChildAt(5).findViewById(R.id.checked_text)).getCheckMarkDrawable());

        back(main);
        // After back, MainActivity holds the new list as its initial preference value.
        assertEquals("2,6,3,5,7", main.initialPrefValue);
    }

    @Test
    public void draggingTheMoveHandleReordersAndSavesTheLanguages() throws Exception {
        MainActivity main = launch();
        moreLanguages();
        AboutActivity about = about(main);
        RecyclerView list = list(about, R.id.lang_select_recycler_view);
        // x sits 10 pixels in from the right edge, where the move handle is, and y 24 lies inside
        // the first row.
        float x = list.getWidth() - 10;
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, 24));
        // Reruns the background work and the layout between the down event and the moves.
        list(about, R.id.lang_select_recycler_view);
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, 60));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, 90));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, 90));
        // Dragging Java down one place puts Python first. The order key keeps all six ids, Go's 8
        // included, unlike the chosen list.
        assertEquals("6,2,3,5,7,8", Prefs.getPrefs().getString("langOrderKey", ""));
        assertEquals("Python", Prefs.getLangOrder().get(0).name);
    }
}
