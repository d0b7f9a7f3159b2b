/*
 * Robolectric test of the favourites star. Starring a sample adds a Favourites entry at the top of
 * the root list that leads to it, and unstarring it removes the entry again.
 */
package app.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class FavouritesTest extends AppTestBase {
    @Test
    public void starredSampleIsListedUnderFavouritesAtTheRoot() throws Exception {
        MainActivity root = launch();
        row(topicList(root), "Strings").performClick();
        MainActivity strings = (MainActivity) follow(root);
        row(topicList(strings), "Concatenation").performClick();
        MainActivity sample = (MainActivity) follow(strings);
        ImageButton star = sample.findViewById(R.id.best_button);
        // Each click toggles the star, so after two clicks it shows best_add again and after the
        // third it shows best, with the sample starred.
        star.performClick();
        star.performClick();
        assertEquals(R.drawable.best_add, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals(R.drawable.best, shadowOf(star.getDrawable()).getCreatedFromResId());

        back(root);
        RecyclerView list = topicList(root);
        // The root now lists Basics and Strings plus the new Favourites row, which comes first.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Favourites", rowTitle(list, 0));
        row(list, "Favourites").performClick();
        MainActivity favourites = (MainActivity) follow(root);
        assertEquals("Favourites", favourites.getTitle().toString());
        list = topicList(favourites);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Concatenation", rowTitle(list, 0));

        row(list, "Concatenation").performClick();
        MainActivity starred = (MainActivity) follow(favourites);
        // Unstarring from the favourites list removes the entry, so back on the root Basics is
        // first again.
        starred.findViewById(R.id.best_button).performClick();
        back(favourites);
        back(root);
        list = topicList(root);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Basics", rowTitle(list, 0));
    }
}
