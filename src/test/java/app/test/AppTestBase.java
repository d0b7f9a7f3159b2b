package app.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseRegistry;
import app.samples.ui.HtmlFragment;
import app.samples.ui.ReviewFragment;
import app.ui.AppContext;
import app.ui.Prefs;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;
import ru.ixmelin.obraztsov_develop.codesamples.SplashActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

/**
 * Each test is a fresh start of the app: the process-wide statics are set back to their initial
 * values, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** AsyncTasks queue here and run when a test calls background(). */
    public static PausedExecutorService executor;

    @Before
    public void freshProcess() {
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        AppContext.context = null;
        AppContext.billing = null;
        AppContext.defaultCode = -1;
        AppContext.localeKey = "-";
        AppContext.isReady = true;
        AppContext.startTime = new Date();
        Prefs.prefs = null;
        DatabaseRegistry.activeSources = null;
        for (DatabaseRegistry.DatabaseSource source : DatabaseRegistry.allSources) {
            source.database = null;
            source.info.database = null;
            source.info.refreshing = false;
        }
        DatabaseRegistry.allItems = new ArrayList<>();
        DatabaseRegistry.databasesById.clear();
        DatabaseRegistry.pendingIds = new LinkedList<>();
        HtmlFragment.payCounter = 0;
        ReviewFragment.sessionCount = 0;
        ReviewFragment.reviewShownCount = 0;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the queued AsyncTasks, then what they post to the main thread. */
    public static void background() {
        idle();
        while (executor.runAll() > 0) {
            idle();
        }
    }

    /** Starts the launcher and follows it into MainActivity. */
    public static MainActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return (MainActivity) follow(splash);
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the list's reload task and lays the list out. */
    public static RecyclerView topicList(Activity activity) throws Exception {
        background();
        RecyclerView list = activity.findViewById(R.id.topic_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    public static String rowTitle(RecyclerView list, int i) {
        ViewGroup row = (ViewGroup) list.getChildAt(i);
        return ((android.widget.TextView) row.findViewById(R.id.topic_title_text_view)).getText().toString();
    }

    public static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (rowTitle(list, i).equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }
}
