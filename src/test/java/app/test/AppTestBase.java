/*
 * Shared Robolectric base for the app's UI tests. Before each test, freshProcess resets every
 * static the app keeps between screens. It also routes AsyncTasks to a paused executor, so
 * background work runs only when a test calls background(). start and follow launch activities
 * through ActivityControllers kept in controllers, which back and recreate need later. The list
 * and row helpers force a RecyclerView layout so rows can be found and clicked by title. launch,
 * open and about combine these into the usual paths from the splash screen into topics and the
 * About screen.
 */
package app.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseRegistry;
import app.download.UpdateInfo;
import app.samples.ui.HtmlFragment;
import app.samples.ui.ReviewFragment;
import app.ui.AppContext;
import app.ui.Prefs;
import app.ui.SampleLanguage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.LinkedList;

import ru.ixmelin.obraztsov_develop.codesamples.AboutActivity;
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
        // The previous test's activities must not be paused or resumed by this one.
        controllers.clear();
        executor = new PausedExecutorService();
        // Every AsyncTask started after this waits in executor instead of running, until
        // background() drains it.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Each static goes back to its initial value; otherwise the previous test's context,
        // preferences and opened databases would carry into this one.
        AppContext.context = null;
        AppContext.billing = null;
        AppContext.defaultCode = -1;
        AppContext.localeKey = "-";
        AppContext.isReady = true;
        AppContext.startTime = new Date();
        Prefs.prefs = null;
        DatabaseRegistry.activeSources = null;
        // The source list itself is kept, and only its opened databases and refresh flags are
        // dropped.
        for (DatabaseRegistry.DatabaseSource source : DatabaseRegistry.allSources) {
            source.database = null;
            source.info.database = null;
            source.info.refreshing = false;
        }
        DatabaseRegistry.allItems = new ArrayList<>();
        DatabaseRegistry.databasesById.clear();
        DatabaseRegistry.pendingIds = new LinkedList<>();
        // No download host here: updates go to a closed port of this machine unless a test serves them.
        UpdateInfo.versionUrls.put(SampleLanguage.Universal, "http://127.0.0.1:1/version.txt");
        UpdateInfo.dataUrls.put(SampleLanguage.Universal, "http://127.0.0.1:1/data.zip");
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
        // Tasks can post to the main thread, and main-thread code can queue new tasks, so the loop
        // repeats until a round finds nothing queued.
        while (executor.runAll() > 0) {
            idle();
        }
    }

    /**
     * Keyed by activity so back() and recreate() can reach the controller that built it.
     */
    public static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /** Starts the launcher and follows it into MainActivity. */
    public static MainActivity launch() {
        return (MainActivity) start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class), null);
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return start(next, from);
    }

    /** Starts the intent's activity on top of from, which is paused first. */
    public static Activity start(Intent intent, Activity from) {
        // A finishing activity is not paused again, and one started outside these helpers has no
        // controller to pause.
        if (from != null && controllers.containsKey(from) && !from.isFinishing()) {
            controllers.get(from).pause();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs the full create, start and resume sequence, and idle() then lets posted
            // work on the main looper run.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            idle();
            // The splash screen only hands over, so it is followed at once and callers get the
            // activity it starts.
            if (controller.get() instanceof SplashActivity) {
                return follow(controller.get());
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            // A class missing for the intent's component is turned into a test failure rather than
            // a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Returns to an activity that another one covered. */
    public static void back(Activity activity) {
        // Only the covered activity is resumed; the activity on top of it is left as it was.
        controllers.get(activity).resume();
        idle();
    }

    /** The dialog shown last, with its message. */
    public static AlertDialog dialog(String message) {
        // Idling first makes sure a dialog posted to the main thread has been shown before it is
        // looked up.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** Answers Yes to the dialog shown last. */
    public static void yes(String message) {
        dialog(message).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first: returns the view itself if it matches, otherwise the first match
        // among its children in order, or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the list's reload task and lays the list out. */
    public static RecyclerView topicList(Activity activity) throws Exception {
        return list(activity, R.id.topic_recycler_view);
    }

    public static RecyclerView list(Activity activity, int id) {
        background();
        RecyclerView list = activity.findViewById(id);
        // RecyclerView creates rows only during layout, so rows exist only after this measure and
        // layout; 4000 pixels of height leaves room for many rows at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    public static String rowTitle(RecyclerView list, int i) {
        ViewGroup row = (ViewGroup) list.getChildAt(i);
        return ((android.widget.TextView) row.findViewById(R.id.topic_title_text_view)).getText().toString();
    }

    /** Opens a topic path from the root, one level a screen. */
    public static MainActivity open(String... titles) throws Exception {
        MainActivity activity = launch();
        for (String title : titles) {
            // Each title is clicked on the current screen, and the screen that click starts
            // becomes the next level.
            row(topicList(activity), title).performClick();
            activity = (MainActivity) follow(activity);
        }
        return activity;
    }

    /** Opens the About screen from MainActivity's menu. */
    public static AboutActivity about(MainActivity main) {
        // The menu click starts AboutActivity, and follow then builds it on top of main.
        shadowOf(main).clickMenuItem(R.id.menu_info);
        return (AboutActivity) follow(main);
    }

    public static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (rowTitle(list, i).equals(title)) {
                return list.getChildAt(i);
            }
        }
        // Only laid-out children are searched, so the list must come from list() or topicList().
        throw new AssertionError("no row " + title);
    }
}
