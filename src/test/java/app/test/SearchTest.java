/*
 * Checks search on the main screen. A one-space query empties the list, "concat" leaves
 * Concatenation with its parent path Strings, and tapping that path opens the Strings section with
 * its two topics.
 */
package app.test;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class SearchTest extends AppTestBase {
    @Test
    public void typedTextFiltersTheListAndThePathLeadsToTheParent() throws Exception {
        MainActivity main = launch();
        topicList(main);
        // The SearchView is found by type in the window's whole view tree.
        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        // A blank query shows no rows rather than the whole list.
        search.setQuery(" ", false);
        assertEquals(0, topicList(main).getAdapter().getItemCount());
        search.setQuery("concat", false);

        RecyclerView list = topicList(main);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Concatenation", rowTitle(list, 0));
        TextView path = list.getChildAt(0).findViewById(R.id.topic_detail_text_view);
        assertEquals("Strings", path.getText().toString());

        path.performClick();
        MainActivity strings = (MainActivity) follow(main);
        assertEquals("Strings", strings.getTitle().toString());
        assertEquals(2, topicList(strings).getAdapter().getItemCount());
    }
}
