/*
 * Builds the settings screen and binds each control to a stored preference: text zoom, interface
 * language, the database update check, dark theme, reopening the last topic, and the back button.
 * The zoom seek bar maps progress 0..270 to a text scale of 30..300. Holding plus or minus runs a
 * ZoomRepeatTask, which posts ProgressStepRunnable steps to the UI thread until release clears the
 * shared repeating flag. Changing the theme restarts the host AboutActivity through
 * restartWithTheme.
 */
package app.samples.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import app.database.DatabaseRegistry;
import app.topics.model.KeyValue;
import app.ui.AppContext;
import app.ui.Prefs;

import ru.ixmelin.obraztsov_develop.codesamples.AboutActivity;
import ru.ixmelin.obraztsov_develop.codesamples.LocalsActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class SettingsFragment extends Fragment {

    public SeekBar zoomSeekBar;
    public Button localButton;
    public Switch darkSwitch;
    public boolean darkMode;
    /**
     * The number of progress units added or removed per repeat step. At progress 70 (scale 100),
     * one plus step gives 75 (scale 105).
     */
    public int zoomStep = 5;


    /**
     * The touch listener sets this flag and the background loop polls it. currentDelay resets to
     * initialDelay on each press and shrinks as the hold continues.
     */
    public boolean repeating = false;
    public int initialDelay = 200;
    public int currentDelay = initialDelay;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View v  = inflater.inflate(
                                R.layout.fragment_setting,
                                container, false );

        zoomSeekBar = v.findViewById(R.id.seek_bar_zoom);
        // Progress is the scale minus 30, so the bar spans scales 30..300. A stored scale of 100
        // shows as progress 70.
        zoomSeekBar.setMax(300 - 30);
        zoomSeekBar.setProgress(Prefs.getTextScale() - 30);
        // The listener is attached after the initial setProgress, so loading the stored value does
        // not write it back. Every later change, by drag or by a repeat step, saves progress + 30.
        zoomSeekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser ) {
                    Prefs.setTextScale(progress + 30);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar){

                }
        });

        ImageButton plusButton = v.findViewById(R.id.plus_button);
        ImageButton minusButton = v.findViewById(R.id.minus_button);

        View.OnTouchListener buttonsTouch = new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                // Each press starts a new task, and release or cancel stops the loop. Returning
                // false keeps the button's normal press handling.
                switch(event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        repeating = true;
                        currentDelay = initialDelay;
                        ZoomRepeatTask task = new ZoomRepeatTask();
                        // Passes true for plus and false for minus.
                        task.execute(v == plusButton );
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        repeating = false;
                        break;
                }
                return false;
            }
        };

        minusButton.setOnTouchListener(buttonsTouch);
        plusButton.setOnTouchListener(buttonsTouch);

        darkMode = Prefs.isDarkTheme();
        if(darkMode){
            minusButton.setImageResource(R.drawable.minus_dark);
            plusButton.setImageResource(R.drawable.plus_dark);
        }


        localButton = v.findViewById(R.id.select_local_button);
        // Must run after localButton is found, because it sets that button's text.
        updateLanguageLabel();

        localButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent intent = LocalsActivity.newIntent(getActivity());
                getActivity().startActivity(intent);
            }
        });


        Button updateButton = v.findViewById(R.id.update_button);
        updateButton.setAllCaps(false);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                DatabaseRegistry.checkUpdates(true);
            }
        });


        darkSwitch = v.findViewById(R.id.dark_switch);
        // The saved state is restored before the listener is attached, so restoring it does not
        // restart the activity.
        darkSwitch.setChecked(Prefs.isDarkTheme());

        darkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
               Boolean scp = null;
               // Dark mode needs the full version or isFreshDarkUser. Otherwise a dialog is
               // shown and the switch is turned back off.
               if(darkSwitch.isChecked()) {
                   if (!AppContext.isFullVersion() && !Prefs.isFreshDarkUser()) {
                       AppContext.showConfirmDialog("", AppContext.getResString(R.string.dark_theme_qestion),
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int i) {
                                       AboutActivity host = (AboutActivity)getActivity();
                                       host.tabHost.setCurrentTab(AboutActivity.hasMultipleLanguages() ? 2 : 1);
                                   }
                               }, null);
                       // Unchecking inside the listener fires the listener again with the switch
                       // off. That nested call takes the else branch, which restarts with AppTheme
                       // and saves false.
                       darkSwitch.setChecked(false);
                       return;
                    }
                   restartWithTheme(SettingsFragment.this, R.style.AppThemeDark);
                   scp = true;
               } else {
                   restartWithTheme(SettingsFragment.this, R.style.AppTheme);
                   scp = false;
               }
                // scp is not null here, because the only path that leaves it null returns early.
                Prefs.setDarkTheme(scp);
            }
        });

        final Switch lastIdSwitch = v.findViewById(R.id.last_id_topic_switch);
        // The switch is on when a last topic id is stored; -1 means none is stored.
        final boolean lastIdTopic = Prefs.getLastTopicId() > -1;
        lastIdSwitch.setChecked(lastIdTopic);

        lastIdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning the switch on stores the current database's parentId under
                // "lastIdTopic", and turning it off stores -1.
                int idValue = !lastIdSwitch.isChecked() ? -1 : DatabaseRegistry.getDatabase().parentId;
                SharedPreferences.Editor  editor = Prefs.getPrefs().edit();
                editor.putInt("lastIdTopic", idValue);
                editor.commit();
            }
        });

        final Switch backButtonSwitch = v.findViewById(R.id.back_button_switch);
        // Defaults to true when "showBackBotton" has never been saved.
        backButtonSwitch.setChecked(Prefs.getPrefs().getBoolean("showBackBotton", true));
        backButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor  editor = Prefs.getPrefs().edit();
                editor.putBoolean("showBackBotton",
                        backButtonSwitch.isChecked());
                editor.commit();
            }
        });
        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reread on every resume, not only when the view is created.
        updateLanguageLabel();
    }

    public final void updateLanguageLabel() {
       KeyValue curLang = AppContext.findCurrentLocale();
       // Falls back to "English" when no current locale is found, giving a label such as "English
       // >".
       String curLangName = curLang != null ? curLang.value : "English";
       localButton.setText(curLangName + " >");
    }

    /**
     * Runs on a background thread while a zoom button is held. The single boolean argument picks
     * the direction.
     */
    public class ZoomRepeatTask extends AsyncTask<Boolean, Void, Void> {
        // the owning fragment, read by ProgressStepRunnable
        final SettingsFragment settings = SettingsFragment.this;

        @Override
        public Void doInBackground(Boolean... forward ) {
            // The flag is checked only before each sleep, so a release during a sleep still posts
            // one more step.
            while (repeating) {
                try {
                    Thread.sleep(currentDelay);
                } catch (InterruptedException e) {
                    // An interrupted sleep is logged and the loop goes on.
                    e.printStackTrace();
                }
                // The delay shrinks by 10 ms per step until it reaches 50: 200, 190, ... 60, 50.
                // The first 16 steps take 2000 ms in total, and after that a step comes every 50
                // ms.
                if(currentDelay > 50) currentDelay -= 10;

                final boolean isForward = forward[0] ;
                // Seek bar changes must happen on the UI thread, so each step is posted through
                // the activity.
                getActivity().runOnUiThread(new ProgressStepRunnable(this, isForward));
            }
            return null;
        }
    }

    /**
     * getActivity() must be an AboutActivity. The new activity opens at tab 1 if hasMultipleLanguages, otherwise at
     * tab 0. Animations are suppressed both after finish and after start.
     */
    public static void restartWithTheme(SettingsFragment f, int theme){
        f.getActivity().setTheme(theme);
        AboutActivity activity = (AboutActivity) f.getActivity();
        Intent intent = AboutActivity.createIntentForTab(f.getContext(),
                AboutActivity.hasMultipleLanguages() ? 1 : 0);
        intent.addFlags(  Intent.FLAG_ACTIVITY_NO_ANIMATION );
        f.getActivity().finish();
        f.getActivity().overridePendingTransition(0, 0);
        // start the new activity through the fragment's host
        f.startActivity(intent);
        f.getActivity().overridePendingTransition(0, 0);
    }

}
