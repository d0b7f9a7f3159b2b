/*
 * Startup screen that prepares shared state and then hands over to MainActivity, finishing itself
 * so Back does not return here. When a last topic id is stored, it restores the last tab code and
 * puts that topic's ancestor chain, root first, into DatabaseRegistry.pendingIds. It then applies
 * the dark-theme rule and resets the ad counter.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;

import app.ui.AppContext;
import app.ui.Prefs;
import app.database.DatabaseRegistry;
import app.database.TopicRepository;

import java.util.LinkedList;

public class SplashActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppContext.context = this;

        DatabaseRegistry.refreshIfStale();

        int lastTopicId = Prefs.getLastTopicId();
        if (lastTopicId > -1) {
            int lastIdLang = Prefs.getPrefs()
                    .getInt( "lastIdLang", -1);
            // The saved tab code is restored before getDatabase() so the query runs against that
            // tab's database.
            if (lastIdLang > -1)
                AppContext.defaultCode = lastIdLang;

            TopicRepository db = DatabaseRegistry.getDatabase();
            // цепочка родителей последней открытой темы, от корня к ней

            String sql = "select t1.id_topic as id_topic1 [fieldList]  \n"
                    + "from topic t1\n [leftJoinList] where t1.id_topic = "
                    + lastTopicId + " \n";
            String fieldList = "";
            String leftJoinList = "";
            int level = 2;
            while (level <= db.maxDepth) {
                fieldList = fieldList + ", t" + level + ".id_topic as id_topic" + level;
                leftJoinList = leftJoinList + "left join topic t" + level + " on \n  " + "t"
                        + level + ".id_topic = " + "t" + (level - 1) + ".id_topic_parent \n";
                level++;
            }

            sql = sql.replace("[fieldList]", fieldList);
            sql = sql.replace("[leftJoinList]", leftJoinList);
            Cursor c = db.getDatabase().rawQuery(sql, null);
            c.moveToFirst();
            LinkedList<Integer> displaySequence = new LinkedList<>();
            if (c.getCount() > 0)  {
                displaySequence = new LinkedList<>();
                if (c.getColumnCount() > 8) {
                    // Columns are read from the deepest ancestor down to t1. Absent ancestors come
                    // back NULL, read as 0 and are skipped. With maxDepth 4, topic 42 with parent
                    // 7 under 3 gives 3, 7, 42.
                    for (int i = db.maxDepth-1; i >= 0; i--) {
                        int idTopic = c.getInt(i);
                        if (idTopic > 0)
                            displaySequence.add(idTopic);
                    }
                }
            }
            c.close();
            DatabaseRegistry.pendingIds = displaySequence;
        }

        // Non-full users who are not fresh dark users always get the light theme. Everyone else
        // follows the system night mode only when it changed since MainActivity recorded it.
        if (!AppContext.isFullVersion()
                && !Prefs.isFreshDarkUser())
            Prefs.setDarkTheme(false);
        else {
            boolean lastNightMode = Prefs.getPrefs().getBoolean(
                    "lastSystemDarkKey", false);
            if (Prefs.isNightMode() != lastNightMode)
                Prefs.setDarkTheme(Prefs.isNightMode());
        }

        SharedPreferences.Editor editor = Prefs.getPrefs().edit();
        // The ad counter is reset on every launch; apply writes in the background.
        editor.putInt( "noAdCount", 0);
        editor.apply();

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();

    }
}
