/*
 * Fills an about screen with the app version from the package manager, the version of each active
 * database source, and per-topic sample counts with the free share as a percent. Taps open mail to
 * the author or the store review page, and ten quick taps on the image write a value to shared
 * preferences.
 */
package app.samples.ui;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.DatabaseRegistry;
import util.PathBuilder;
import app.topics.model.TopicItem;
import app.ui.AppContext;
import app.ui.AppHelpers;
import app.ui.Prefs;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class InfoFragment extends Fragment {

    public InfoFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        TextView appVersion = view.findViewById(R.id.app_version_text_view);
        PackageInfo pInfo = null;
        try {
            PackageManager manager = AppContext.context.getPackageManager();
            pInfo = manager.getPackageInfo(
                    AppContext.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appVersion.setText(pInfo.versionName);
        TextView appDatabaseVersion = view.findViewById(R.id.db_version_text_view);
        String text = "";
        // Joins one "type: version" line per active source, separated by newlines with none at the
        // end.
        for (DatabaseRegistry.DatabaseSource source: DatabaseRegistry.getActiveSources()) {
            if(text.length()>0) text = PathBuilder.concat(text, "\n");
            text += source.type.toString() + ": " + source.database.getVersion();
        }
        appDatabaseVersion.setText(text);

        TextView numberOfExamples = view.findViewById(R.id.numbers_of_examples_text_view);
        text = "";
        for (TopicItem item: DatabaseRegistry.getItems()){
            if(text.length()>0) text = PathBuilder.concat(text, "\n");
            // Integer percent of free samples, rounded down: 30 free of 120 gives 25.
            // item.sampleCount must be nonzero.
            int percent = item.freeCount * 100 / item.sampleCount;
            // Each line reads like "Name: 120;  free: 30;  25%".
            text = PathBuilder.newBuilder(text).append(item.name).append(": ").append(item.sampleCount).
                    append(";  free: ").append(item.freeCount).append(";  ").append(percent).
                    append("%").toString();
        }
        numberOfExamples.setText(text);
        TextView emailText = view.findViewById(R.id.email_text_view);
        emailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelpers.mailAuthor(getActivity());
            }
        });

        TextView leaveReviewText = view.findViewById(R.id.leave_review_text_view);
        leaveReviewText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { ReviewFragment.openStoreForReview(); }
        });

        ImageView callibriImage = view.findViewById(R.id.callibri_image_view);
        callibriImage.setOnClickListener(new View.OnClickListener() {
            // Fields of the anonymous listener, so the count lives only as long as this view's
            // listener.
            public double tapCount;
            public Date lastTapTime;
            {
                tapCount = 0;
                lastTapTime = new Date();
            }
            @Override
            public void onClick(View v) {
                long timeLength = AppContext.timeBetween(
                        lastTapTime, new Date(), TimeUnit.MILLISECONDS);
                // The first tap always counts; later taps count when under 500 ms after the
                // previous one, and a slower tap restarts the count at 1.
                if (tapCount == 0) {
                    tapCount++;
                } else if (timeLength < 500) {
                    tapCount++;
                } else if (timeLength >= 500) {
                    tapCount = 1;
                }
                // Written only at exactly ten: further quick taps reach 11 and beyond without
                // writing, until a pause resets the count.
                if (tapCount == 10) {
                    SharedPreferences.Editor editor = Prefs.getPrefs().edit();
                    editor.putInt("topicTryKey", 6);
                    editor.commit();
                }
                // Updated on every tap, so the 500 ms window is measured from the previous tap,
                // not the first.
                lastTapTime = new Date();
            }
        });
        return view;
    }
}
