/*
 * Inflates an ad layout and hides its ad block when the "NEED_AD" argument is false. On resume it
 * copies the database registry's current topicId into two static fields shared by every instance.
 */
package app.samples.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.database.DatabaseRegistry;

import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class AdFragment extends Fragment {
    /**
     * Static, so the value is shared by all instances and outlives fragment recreation while the
     * process lives.
     */
    public static int lastSampleId;
    public static int lastLanguageId;

    public AdFragment() {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must be set by the creator; a missing "NEED_AD" key reads as false, so
        // the ad block is then hidden.
        boolean needAd = getArguments().getBoolean("NEED_AD");
        View view = inflater.inflate(R.layout.fragment_ad, container, false);
        if (!needAd) {
            RelativeLayout adBlock = view.findViewById(R.id.ad_block);
            adBlock.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lastSampleId > 0 && lastSampleId == DatabaseRegistry.getDatabase().topicId
            && lastLanguageId == DatabaseRegistry.getDatabase().topicId)
            lastSampleId = 0;
        lastSampleId = DatabaseRegistry.getDatabase().topicId;
        lastLanguageId = DatabaseRegistry.getDatabase().topicId;
    }
}
