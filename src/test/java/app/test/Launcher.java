/*
 * Prints what the main screen shows after a launch, so the app can be looked at without a device:
 * the title, each tab label, and for each topic row its title, count and path. When the updates
 * property is set, the Universal version and data URLs point at it before launch, so the start-up
 * update check reaches that server. Otherwise the app's own URLs stay in place.
 */
package app.test;

import android.widget.TabWidget;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.UpdateInfo;
import app.ui.SampleLanguage;

import org.junit.Test;

import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

/**
 * Starts the app under Robolectric as its Android host: launches SplashActivity, follows it into
 * MainActivity and prints what the screen shows. Run it with the README's start command;
 * -Dupdates=http://127.0.0.1:PORT/ points the database update at a server on this machine.
 */
public class Launcher extends AppTestBase {
    @Test
    public void run() throws Exception {
        String updates = System.getProperty("updates");
        if (updates != null) {
            UpdateInfo.versionUrls.put(SampleLanguage.Universal, updates + "version.txt");
            UpdateInfo.dataUrls.put(SampleLanguage.Universal, updates + "data.zip");
        }
        MainActivity main = launch();
        RecyclerView list = topicList(main);
        System.out.println("Title: " + main.getTitle());
        TabWidget tabs = main.tabHost.getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TextView tab = tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
            System.out.println("Tab: " + tab.getText());
        }
        // getChildCount counts only the row views that are laid out, not every adapter item, so a
        // long list prints only its visible rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView count = list.getChildAt(i).findViewById(R.id.topic_count);
            TextView path = list.getChildAt(i).findViewById(R.id.topic_detail_text_view);
            System.out.println("Row: " + rowTitle(list, i) + "  [" + count.getText() + "]  " + path.getText());
        }
    }
}
