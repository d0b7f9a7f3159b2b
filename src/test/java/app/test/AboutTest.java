/*
 * Robolectric tests of AboutActivity, each starting a fresh app through AppTestBase and reaching
 * the About screen from MainActivity's menu. They drive the settings tab (text zoom, switches,
 * locale and dark theme) and the info tab with its links. They check the results in Prefs, in the
 * views and in the activities started next. The dark-theme tests first call noLongerFreshDarkUser
 * so the stored dates and counters no longer describe a first start. The outcome then depends on
 * whether full_version has been recorded.
 */
package app.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.samples.ui.SettingsFragment;
import app.ui.Prefs;

import org.junit.Test;

import java.util.Date;

import ru.ixmelin.obraztsov_develop.codesamples.AboutActivity;
import ru.ixmelin.obraztsov_develop.codesamples.LocalsActivity;
import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class AboutTest extends AppTestBase {
    /**
     * Detects the dark theme by resolving colorPrimary from the activity's theme and comparing
     * that colour with colorTabHostDark.
     */
    static boolean dark(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data == activity.getResources().getColor(R.color.colorTabHostDark);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** First dark date and first start two hours ago, two dark starts, no tries left. */
    static void noLongerFreshDarkUser() {
        // 7200000 ms is two hours, so both stored dates lie well before this run's start time.
        Date old = new Date(System.currentTimeMillis() - 7200000);
        Prefs.saveDate("firstDarkKey", old);
        Prefs.saveDate("firstStartKey", old);
        Prefs.getPrefs().edit().putInt("darkThemeStartCountKey", 2).putInt("topicTryKey", 0).commit();
    }

    @Test
    public void menuOpensTheSettingsPurchasesAndInfoTabs() throws Exception {
        AboutActivity about = about(launch());
        // Three tabs: settings, purchases and info, with the info tab at index 2.
        assertEquals(3, about.tabHost.getTabWidget().getTabCount());
        assertEquals("Settings", about.getTitle().toString());
        TabWidget tabs = about.tabHost.getTabWidget();
        // Heights above zero show that the tab bar and each tab were actually laid out, not just
        // added.
        assertTrue(tabs.getHeight() > 0);
        for (int i = 0; i < 3; i++) {
            assertTrue(String.valueOf(i), tabs.getChildAt(i).getHeight() > 0);
        }
        tabs.getChildAt(2).performClick();
        assertEquals("About", about.getTitle().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.info_container).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.setting_container).getVisibility());
    }

    @Test
    public void zoomBarAndHeldButtonsChangeTheTextScale() throws Exception {
        AboutActivity about = about(launch());
        SeekBar zoom = about.findViewById(R.id.seek_bar_zoom);
        // The stored scale is progress plus 30: the default 70 matches a scale of 100, and 90
        // gives 120.
        assertEquals(70, zoom.getProgress());
        zoom.setProgress(90);
        assertEquals(120, Prefs.getTextScale());

        View plus = about.findViewById(R.id.plus_button);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // While the button is held, its repeats go through the paused executor. A second thread
        // drains that executor, so the repeats run while this thread sleeps 450 ms before
        // releasing.
        Thread held = new Thread(executor::runAll);
        held.start();
        Thread.sleep(450);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        held.join();
        idle();
        // Starting from 90, the hold must have stepped at least ten times, and the saved scale
        // still follows progress plus 30.
        assertTrue(String.valueOf(zoom.getProgress()), zoom.getProgress() >= 100);
        assertEquals(zoom.getProgress() + 30, Prefs.getTextScale());

        // A press that the parent takes over ends like a release.
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        // repeating is the fragment's flag for the held-button loop, and it must be off after the
        // cancel.
        assertFalse(((SettingsFragment) about.getSupportFragmentManager().findFragmentById(R.id.setting_container)).repeating);
    }

    @Test
    public void switchesStoreTheLastTopicAndTheBackButtonAndLocaleOpensItsScreen() throws Exception {
        MainActivity strings = open("Strings");
        AboutActivity about = about(strings);
        ((Switch) about.findViewById(R.id.last_id_topic_switch)).performClick();
        // The switch stores the id of the topic open when it was turned on, 2 for Strings here,
        // and -1 once it is turned off.
        assertEquals(2, Prefs.getLastTopicId());
        ((Switch) about.findViewById(R.id.last_id_topic_switch)).performClick();
        assertEquals(-1, Prefs.getLastTopicId());

        ((Switch) about.findViewById(R.id.back_button_switch)).performClick();
        // The read defaults to true, so false proves that the switch wrote the key.
        assertFalse(Prefs.getPrefs().getBoolean("showBackBotton", true));

        assertEquals("English >", text(about, R.id.select_local_button));
        about.findViewById(R.id.select_local_button).performClick();
        assertEquals(LocalsActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        // With the back button off, a sample opened afterwards has no up arrow in its action bar.
        back(strings);
        row(topicList(strings), "Concatenation").performClick();
        MainActivity sample = (MainActivity) follow(strings);
        assertEquals(0, sample.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void darkThemeIsRefusedWithoutTheFullVersion() throws Exception {
        MainActivity main = launch();
        noLongerFreshDarkUser();
        AboutActivity about = about(main);
        Switch darkSwitch = about.findViewById(R.id.dark_switch);
        darkSwitch.performClick();
        // Without full_version, the switch springs back and the theme stays light. The question
        // dialog follows, and Yes lands on the purchases tab at index 1.
        assertFalse(darkSwitch.isChecked());
        assertFalse(Prefs.isDarkTheme());
        yes(about.getString(R.string.dark_theme_qestion));
        assertEquals(1, about.tabHost.getCurrentTab());
    }

    @Test
    public void darkThemeRestartsEveryScreenDark() throws Exception {
        MainActivity main = launch();
        Prefs.recordInAppKey("full_version");
        noLongerFreshDarkUser();
        AboutActivity about = about(main);
        assertFalse(dark(about));
        ((Switch) about.findViewById(R.id.dark_switch)).performClick();
        assertTrue(Prefs.isDarkTheme());
        // Turning dark on finishes this About screen and starts a new one, which follow picks up
        // with the dark theme applied.
        assertTrue(about.isFinishing());
        AboutActivity darkAbout = (AboutActivity) follow(about);
        assertTrue(dark(darkAbout));
        TextView settingsTab = darkAbout.tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        // The tab icons switch to their dark drawables too, as the settings tab shows.
        assertEquals(R.drawable.settings_dark, shadowOf(settingsTab.getBackground()).getCreatedFromResId());
        darkAbout.findViewById(R.id.select_local_button).performClick();
        assertTrue(dark(follow(darkAbout)));

        back(main);
        // Returning to MainActivity makes it finish and start itself again, so it also comes back
        // dark.
        assertTrue(main.isFinishing());
        Intent again = shadowOf(main).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(dark(follow(main)));
        assertTrue(Prefs.isDarkTheme());
    }

    @Test
    public void infoShowsVersionsCountsAndLinks() throws Exception {
        AboutActivity about = about(launch());
        assertEquals("1.0", text(about, R.id.app_version_text_view));
        assertEquals("Universal: 1.0", text(about, R.id.db_version_text_view));
        // There are 5 Java samples, 4 of them free, and 4 of 5 gives the 80% shown.
        assertEquals("Java: 5;  free: 4;  80%", text(about, R.id.numbers_of_examples_text_view));

        about.findViewById(R.id.email_text_view).performClick();
        // The e-mail click goes through a chooser, so the mail intent sits inside EXTRA_INTENT.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:author@example.com", mail.getDataString());
        about.findViewById(R.id.leave_review_text_view).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("market://"));

        View image = about.findViewById(R.id.callibri_image_view);
        // Nine taps leave topicTryKey reading 3, the same as the default used here, and the tenth
        // tap sets it to 6.
        for (int i = 0; i < 9; i++) {
            image.performClick();
        }
        assertEquals(3, Prefs.getPrefs().getInt("topicTryKey", 3));
        image.performClick();
        assertEquals(6, Prefs.getPrefs().getInt("topicTryKey", 3));
    }
}
