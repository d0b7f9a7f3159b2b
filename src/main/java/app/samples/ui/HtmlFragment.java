/*
 * Shows the currently selected sample, chosen by the database registry's topicId, as an HTML page
 * in a WebView. Buttons share it as plain text, toggle it as a favourite, flip a new-line
 * preference and ask the host activity to hide the view. Text size follows a shared preference
 * that a two-finger pinch rescales and that onResume reapplies. refreshView is the central step:
 * it sets button icons and visibility, decrements several counters in shared preferences and
 * reloads the page; onCreateView calls it last, and refresh, from Refreshable, calls it again.
 * Outside links open in another activity, and links containing the site URL open an about screen.
 */
package app.samples.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.database.DatabaseRegistry;
import util.PathBuilder;
import app.topics.model.TopicItem;
import app.ui.AppContext;
import app.ui.AppHelpers;
import app.ui.Prefs;

import java.util.HashSet;
import java.util.Set;

import ru.ixmelin.obraztsov_develop.codesamples.AboutActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class HtmlFragment extends Fragment implements Refreshable {
    /**
     * Bundle keys; htmlCodeKey is also reused to save and restore topicId across recreation.
     */
    public static String htmlCodeKey = "HTML_CODE";
    public static String isTabletKey = "IS_TABLET";
    public static String needPayKey = "NEED_PAY";
    /**
     * Static, so the count is shared by all instances and survives recreation; onResume cycles it.
     */
    public static int payCounter = 0;
    /**
     * Finger distance in pixels at the last applied pinch step; -1 means no pinch is in progress,
     * and ACTION_UP resets it.
     */
    public double previousPinchScale = -1 ;
    public boolean needPay = false;
    public ImageButton hideButton;
    public ImageButton bestButton;
    public ImageButton newLineButton;
    public ImageButton sendButton;

    public WebView webView;

    /**
     * Implemented by the host activity; without it the hide button stays hidden and its click does
     * nothing.
     */
    public interface HideHost {
        void onHideClicked();
        boolean isHideAllowed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Restored before anything below reads topicId, including refreshView at the end of
        // this method.
        if (savedInstanceState != null) {
            DatabaseRegistry.getDatabase().topicId = savedInstanceState.getInt(htmlCodeKey);
        }
        // A missing key reads as false.
        boolean isTablet = getArguments().getBoolean(isTabletKey);
        needPay = getArguments().getBoolean(needPayKey);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_html, container, false);
        webView = view.findViewById(R.id.html_web_view);
        if (Prefs.isDarkTheme()) {
            view.setBackgroundColor(getResources().getColor(R.color.colorTextBackgroundDark));
            webView.setBackgroundColor(getResources().getColor(R.color.colorTextBackgroundDark));
        }
        // Adds one ReviewFragment to the activity's review container; the null check keeps
        // recreations from stacking copies, and any exception here is ignored so the sample still
        // shows.
        try {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager.findFragmentById(R.id.review_container) == null) {
                ReviewFragment reviewFragment = new ReviewFragment();
                fragmentManager.beginTransaction().add(R.id.review_container, reviewFragment).commit();
            }
        } catch (Exception ignored) {
        }
        WebSettings settings = webView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking with ACTION_MASK drops the pointer-index bits, so only the action code is
                // compared.
                if (event.getPointerCount() == 2 &&
                        (event.getAction() & MotionEvent.ACTION_MASK) ==  MotionEvent.ACTION_MOVE) {
                    // Distance between the two pointers: fingers at (0,0) and (300,400) give 500.
                    double x = Math.pow((event.getX(0) - event.getX(1)), 2);
                    double y = Math.pow((event.getY(0) - event.getY(1)), 2);
                    double newDist = Math.sqrt(x+y);
                    // The first move of a pinch only records the starting distance and changes
                    // nothing.
                    if (previousPinchScale == -1 || previousPinchScale == 0.0) {
                        previousPinchScale = newDist;
                        return false;
                    }
                    if (previousPinchScale == 0.0) {
                        return false;
                    }
                    // Ratio as a percentage: 500 then 550 gives 110. Changes under 5% are ignored,
                    // so small jitter does not rescale.
                    double scale = newDist / previousPinchScale;
                    scale *= 100;
                    if (Math.abs(scale - 100) >= 5) {
                        int textScale = Prefs.getTextScale();
                        // New zoom is the stored scale times the ratio, rounded: 100 at 110% gives
                        // 110. The reference distance only advances when the zoom really changes,
                        // so a slow pinch builds up until it crosses 5%.
                        int pinchRelScale = (int)(Math.round(textScale * scale / 100));
                        if (textScale != pinchRelScale) {
                            webView.getSettings().setTextZoom(pinchRelScale);
                            Prefs.setTextScale(pinchRelScale);
                            previousPinchScale = newDist;
                        }
                    }

                }
                if ((event.getAction() & MotionEvent.ACTION_MASK) ==  MotionEvent.ACTION_UP) {
                    previousPinchScale = -1;
                }
                // Returning false leaves the event to the WebView, so scrolling and its own touch
                // handling still work.
                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every path returns true, so the WebView itself never navigates; links are handed
                // to other activities or dropped.
                if (url == null) return true;
                // The site URL check comes first, so site links open the about screen even when
                // they are http or https.
                if (url.contains(AppContext.siteUrl)) {
                    Intent intent = AboutActivity.newIntent(AppContext.context);
                    AppContext.context.startActivity(intent);
                } else if (url.startsWith("http://") || url.startsWith("https://")) {

                    if (url.contains("//pl") ||
                            url.contains("trinket") ||
                            url.contains("ideone")) {
                        // Each matching link decrements "playTryKey", default 10, so the first
                        // match stores 9; the value can go below zero.
                        int tryCount = Prefs.getPrefs().getInt("playTryKey", 10) - 1;
                        SharedPreferences.Editor editor = Prefs.getPrefs().edit();
                        editor.putInt("playTryKey", tryCount);
                        editor.commit();
                    }
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        });

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming the long click when copying is refused blocks the WebView's own text
                // selection; returning false lets it go ahead.
                boolean isAllowToCopy = AppHelpers.checkCopyAllowed(
                        AppContext.getResString(R.string.code_copy_sent_question));
                return !isAllowToCopy;
            }
        });

        int pinchRelScale = Prefs.getTextScale();
        webView.getSettings().setTextZoom(pinchRelScale);
        sendButton = view.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String subject = (String) getActivity().getTitle();
                // Shares the plain-text form of the page built with forPresentation false.
                String textToSend = AppHelpers.toPlainText(getHtmlPage(false));
                Context ctx = getActivity();
                boolean isAllowToCopy = AppHelpers.checkCopyAllowed(
                        AppContext.getResString(R.string.code_copy_sent_question));
                // Nothing is shared when copying is refused.
                if (!isAllowToCopy) return;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToSend);
                try {
                    // With no app able to receive the share, a short toast is shown instead.
                    ctx.startActivity(Intent.createChooser(shareIntent, "Share sample..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(ctx, "Failed to share sample.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        hideButton = view.findViewById(R.id.hide_button);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when getActivity() implements HideHost.
                if (getActivity() instanceof HideHost) {
                    ((HideHost) getActivity()).onHideClicked();
                }
            }
        });
        if (!isHideButtonVisible()) hideButton.setVisibility(View.GONE);
        newLineButton = view.findViewById(R.id.new_line_button);
        newLineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored "newLineKey" flag, default false, then reloads through
                // refreshView.
                boolean isNewLineActivated = !Prefs.getPrefs().getBoolean("newLineKey", false);
                SharedPreferences.Editor editor = Prefs.getPrefs().edit();
                editor.putBoolean("newLineKey", isNewLineActivated);
                editor.commit();
                refreshView();
                String message = isNewLineActivated ?
                        AppContext.getResString(R.string.new_line_activated) :
                        AppContext.getResString(R.string.new_line_deactivated);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
        bestButton = view.findViewById(R.id.best_button);
        bestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favourites are stored per language under "bestList" plus the language id. Each
                // entry is topicId as a decimal string, and the icon shows the new state.
                String id = PathBuilder.newBuilder("").append(DatabaseRegistry.getDatabase().topicId).toString();
                int languageId = AppContext.defaultCode;
                // Copies the set before editing so the stored one is not changed in place;
                // putStringSet then writes the new set.
                Set<String> bestList = new HashSet<>(Prefs.getBestList(languageId));
                if (bestList.contains(id)) {
                    bestButton.setImageResource(R.drawable.best_add);
                    bestList.remove(id);
                } else {
                    bestButton.setImageResource(R.drawable.best);
                    bestList.add(id);
                }
                SharedPreferences.Editor editor = Prefs.getPrefs().edit();
                editor.putStringSet("bestList" + languageId, bestList);
                editor.commit();
            }
        });
        // Runs last so every button field is assigned before refreshView sets icons and
        // visibility.
        refreshView();
        webView.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored zoom, which a pinch in another instance may have changed.
        int pinchRelScale = Prefs.getTextScale();
        webView.getSettings().setTextZoom(pinchRelScale);
        // Counter cycles through 0..2; every third resume offers the purchase
        if (needPay && (payCounter = (payCounter + 1) % 3) == 0) {
            AppContext.getBilling().offerPurchase(
                    AppContext.defaultCode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved so onCreateView can restore topicId after recreation.
        savedInstanceState.putInt(htmlCodeKey, DatabaseRegistry.getDatabase().topicId);
    }

    /**
     * Wraps the database's sample HTML in a minimal UTF-8 document; forPresentation is passed
     * straight to loadExample.
     */
    public final String getHtmlPage(boolean forPresentation) {
        return PathBuilder.concatThree(PathBuilder.newBuilder("<html><head>\n" +
                "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n" +
                "</head><body>"),
                DatabaseRegistry.getDatabase().loadExample(forPresentation), "</body></html>");
    }

    public final boolean isHideButtonVisible() {
        boolean isAllowed = getActivity() instanceof HideHost &&
                ((HideHost) getActivity()).isHideAllowed();
        // Hidden when the host does not allow it or no sample is selected (topicId of 0 or
        // less).
        return isAllowed && DatabaseRegistry.getDatabase().topicId > 0 ;
    }

    public final void refreshView() {
        Set<String> bestList;
        // Favourite ids are decimal strings of topicId, matching what the best button stores.
        String id = PathBuilder.newBuilder("").append(DatabaseRegistry.getDatabase().topicId).toString();
        bestList = Prefs.getBestList(
                AppContext.defaultCode);
        if (bestList.contains(id)) {
            bestButton.setImageResource(R.drawable.best);
        } else {
            bestButton.setImageResource(R.drawable.best_add);
        }
        // With no sample selected the other buttons become INVISIBLE and keep their space, while
        // the hide button is GONE.
        boolean isVisible = DatabaseRegistry.getDatabase().topicId > 0;
        hideButton.setVisibility(isHideButtonVisible() && isVisible ? View.VISIBLE : View.GONE);
        newLineButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        sendButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        bestButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        int languageId = AppContext.defaultCode;
        // Every refresh for a language whose item is public or has more than 170 samples
        // decrements "lang_<id>". The default is 3, so the first refresh stores 2.
        for (TopicItem item: DatabaseRegistry.getItems()){
            if (item.id == languageId) {
                boolean isPublic = item.isPublic || item.sampleCount > 170;
                if (isPublic){
                    String key = "lang_" + languageId;
                    int tryCount = Prefs.getPrefs().getInt(key, 3) - 1;
                    SharedPreferences.Editor editor = Prefs.getPrefs().edit();
                    editor.putInt(key, tryCount);
                    editor.commit();
                }
            }
        }
        // Decrements "adPayCount" on every refresh, default 0 so the first stores -1; apply writes
        // it asynchronously, unlike the commits above.
        int payCount = Prefs.getPrefs().getInt("adPayCount", 0) - 1;
        SharedPreferences.Editor editor = Prefs.getPrefs().edit();
        editor.putInt("adPayCount", payCount);
        editor.apply();
        String htmlPage = getHtmlPage(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Base64 avoids loadData's special handling of characters such as '#' and '%' in plain
        // data; getBytes uses the platform charset, UTF-8 on Android, matching the declared
        // charset.
        String html = Base64.encodeToString(htmlPage.getBytes(), Base64.DEFAULT);
        webView.loadData(html, "text/html; charset=utf-8", "base64");
    }

    @Override
    public void refresh() {
        refreshView();
    }

    @Override
    public int getSampleId() {
        // Reads the registry's current topicId rather than a value kept by this fragment.
        return DatabaseRegistry.getDatabase().topicId;
    }

    @Override
    public void setQuery(String query) {

    }
}
