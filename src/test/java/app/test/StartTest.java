package app.test;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;

public class StartTest extends AppTestBase {
    @Test
    public void launcherOpensTheRootTopicsOfJava() throws Exception {
        MainActivity main = launch();
        RecyclerView list = topicList(main);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Basics", rowTitle(list, 0));
        assertEquals("Strings", rowTitle(list, 1));
        assertEquals("Code samples", main.getTitle().toString());
    }
}
