/*
 * Decides whether to show a review prompt and drives its three panels: a first question, a request
 * to rate in the store, and an offer to send a message. The decision combines a stored flag, a
 * stored date, the time since app start, and static counters kept across fragment instances. The
 * button handlers move between panels and update the flag or date that the next decision reads.
 * openStoreForReview opens the store page and sets the flag, which makes later checks skip the
 * prompt.
 */
package app.samples.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.AppContext;
import app.ui.AppHelpers;
import app.ui.Prefs;

import ru.ixmelin.obraztsov_develop.codesamples_java.R;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ReviewFragment extends Fragment{

    /**
     * Static counters are shared by all instances and last for the process lifetime. sessionCount
     * counts calls to onCreate.
     */
    public static int sessionCount = 0;
    public LinearLayout firstPanel, sendPanel, messagePanel;
    /**
     * Counts how many times the first panel was shown in this process. Once it reaches three,
     * qualifying checks only reset the stored date.
     */
    public static int reviewShownCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        sessionCount++;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v;
        try {
           v = inflater.inflate(R.layout.fragment_review, container, false);
        }catch(Exception e){
            View virtualView = new View(getContext());
            virtualView.setVisibility(View.GONE);
            return virtualView;
        }

        firstPanel = v.findViewById(R.id.review_first);
        sendPanel = v.findViewById(R.id.review_send);
        messagePanel = v.findViewById(R.id.review_message);

        firstPanel.setVisibility(View.GONE);
        sendPanel.setVisibility(View.GONE);
        messagePanel.setVisibility(View.GONE);
        // Everything starts hidden. The root stays hidden unless the checks below show the first
        // panel.
        v.setVisibility(View.GONE);

        boolean isOk = Prefs.getPrefs().getBoolean("isReviewOkKey", false);
        boolean showReview = false;

        // The prompt needs all of these: isReviewOkKey unset, a day gap of at least 1 from
        // reviweTimeKey, more than 3 minutes since startTime, and at least 5 calls to onCreate.
        if(!isOk) {
            // The day gap is measured from the stored date. The first No handler sets that date to
            // tomorrow, and the send panel's No handler sets it to now.
            long days = AppContext.timeBetween(Prefs.getDate("reviweTimeKey"), new Date(), TimeUnit.DAYS);
            long mins = AppContext.timeBetween(AppContext.startTime, new Date(), TimeUnit.MINUTES );
            showReview = days >= 1 && mins > 3 && sessionCount > 4;
        }

        if(showReview) {
            if(reviewShownCount < 3){
                v.setVisibility(View.VISIBLE);
                firstPanel.setVisibility(View.VISIBLE);
                reviewShownCount++;
            } else if(reviewShownCount == 3){
                Prefs.saveDate("reviweTimeKey", new Date());
            }
        }


        TextView yes = v.findViewById(R.id.review_first_yes);
        // Yes on the first question leads to the store request panel.
        yes.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                firstPanel.setVisibility(View.GONE);
                sendPanel.setVisibility(View.VISIBLE);
            }
        });

        TextView no = v.findViewById(R.id.review_first_no);
        no.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                firstPanel.setVisibility(View.GONE);
                messagePanel.setVisibility(View.VISIBLE);

                Date now = new Date();
                Calendar c = Calendar.getInstance();

                c.setTime(now);
                // Stores a moment one day ahead. For example, a tap at 10:00 stores 10:00 the next
                // day, so the day gap is counted from that later moment.
                c.add(Calendar.DATE, 1);
                Date next = c.getTime();

                Prefs.saveDate("reviweTimeKey", next);
            }
        });

        TextView sendYes = v.findViewById(R.id.review_send_yes);
        sendYes.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                sendPanel.setVisibility(View.GONE);
                // Hides the panel first, then opens the store and marks the review as done.
                openStoreForReview();
            }
        });

        TextView sendNo = v.findViewById(R.id.review_send_no);
        sendNo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                sendPanel.setVisibility(View.GONE);
                // Saving now means the days >= 1 condition is counted from this moment.
                Prefs.saveDate("reviweTimeKey", new Date());
            }
        });

        TextView mesgYes = v.findViewById(R.id.review_message_yes);
        mesgYes.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                messagePanel.setVisibility(View.GONE);
                AppHelpers.mailAuthor(AppContext.context);
            }
        });

        TextView mesgNo = v.findViewById(R.id.review_message_no);
        mesgNo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                messagePanel.setVisibility(View.GONE);
            }
        });

        return v;
    }

    public static void openStoreForReview(){
        String referenceUrl = "details?id=";
        final String appPackageName = AppContext.context.getPackageName();
        try{
            AppContext.context.startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse(String.format("market://%s%s", referenceUrl, appPackageName))));
        } catch(ActivityNotFoundException anfe){
            AppContext.context.startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse(String.format("https://%s/%s%s",
                                    "play.google.com/store/apps", referenceUrl, appPackageName))));
        }
        SharedPreferences.Editor  editor = Prefs.getPrefs().edit();
        editor.putBoolean("isReviewOkKey", true);
        editor.commit();
    }

}
