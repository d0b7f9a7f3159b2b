/*
 * Runs the main screen: a tab bar whose tabs TabBarBuilder builds once the bar has a width, a left
 * pane (the topic list, or an HtmlFragment when started with ACTIVITY_INFO) and, on wide screens,
 * a right HtmlFragment that the list reaches through its listener field. Each source's parentId
 * and topicId are copied into two maps by saveTopicState, saved to the instance bundle under
 * numbered keys and pushed back into the databases in onResume. A tab change stores the chosen
 * code in AppContext.defaultCode and the "lastIdLang" preference, then refreshes the left pane.
 * onResume compares theme, locale, favourites, language list and data version with values captured
 * earlier, and then refreshes or recreates the screen.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.samples.ui.AdFragment;
import app.samples.ui.HtmlFragment;
import app.samples.ui.Refreshable;
import app.samples.ui.TopicListFragment;
import app.ui.AppContext;
import app.ui.Prefs;
import app.ui.SampleLanguage;
import app.ui.TabBarBuilder;
import app.ui.ThreeWayFlag;
import app.database.DatabaseRegistry;
import app.database.TopicRepository;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import ru.ixmelin.obraztsov_develop.codesamples_java.R;

/**
 * Implements HideHost so the HTML pane can ask whether the left pane may be collapsed and then
 * toggle it.
 */
public class MainActivity extends AppCompatActivity implements HtmlFragment.HideHost {

    /**
     * Theme applied in onCreate; onResume compares it with Prefs.isDarkTheme() to notice a change
     * made elsewhere and recreate the activity.
     */
    public Boolean darkTheme;
    /**
     * Raw language-list preference captured at creation; onResume rebuilds the tabs when it
     * differs, and the tab listener uses its length to ignore changes while only one tab exists.
     */
    public String initialPrefValue;

    /**
     * onCreate reads both extras with a false default, so a plain intent, as SplashActivity sends,
     * opens the topic list with the payment flag off.
     */
    public static Intent newIntent(Context packageContext, boolean activityInfo, boolean needPay) {
        Intent intent = new Intent(packageContext, MainActivity.class);
        intent.putExtra("ACTIVITY_INFO", activityInfo);
        intent.putExtra("NEED_PAY", needPay);
        return intent;
    }

    /**
     * Tag of the last accepted tab; the tab listener switches back to it when a paid topic is
     * refused.
     */
    public String currentTabTag = "1";
    /**
     * Stays -1 until a tab is accepted or onResume finishes; onResume skips its "tab changed
     * elsewhere" check while it is -1.
     */
    public int lastTabId = -1;

    public TabHost tabHost;
    public TabWidget tabWidget;
    /**
     * True when launched with ACTIVITY_INFO: the left pane then shows the topic's HTML instead of
     * the list, and the two-pane layout is turned off.
     */
    public boolean showTopicInfo;
    public boolean needPay;

    public String lastLanguage;
    /**
     * This and lastDataVersion are a snapshot taken in onCreate; refreshTabsIfNeeded compares them
     * with the stored update time and the current database version.
     */
    public Date lastRefreshDate;

    public double lastDataVersion;

    /**
     * Keyed by source type: the first map mirrors each database's parentId, the second its
     * topicId. onResume reads both back into the databases.
     */
    public HashMap<SampleLanguage, Integer> savedActiveTopics = new HashMap<>();
    public HashMap<SampleLanguage, Integer> savedSecondaryTopics = new HashMap<>();

    /**
     * Favourites set; onResume compares it with the stored list to decide on a reload, and it is
     * carried across recreation in the bundle.
     */
    public Set<String> bestList;

    @Override
    public boolean isHideAllowed() {
        // прятать можно только список тем в левой части экрана
        return leftFragment != null && leftFragment instanceof TopicListFragment;
    }

    /**
     * Flips the left container between VISIBLE and GONE, so each click reverses the previous one.
     */
    @Override
    public void onHideClicked() {

        // прятать можно только список тем в левой части экрана

        if (leftFragment != null)
            if (leftFragment instanceof  TopicListFragment) {
                LinearLayout lay = findViewById(R.id.left_fragment_container);
                lay.setVisibility((lay.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);

            }
    }

    /**
     * Set in the global-layout callback and still null before the first layout pass, which is why
     * every user checks them for null.
     */
    public Refreshable leftFragment;
    public Refreshable rightFragment;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Points the shared static context at this activity; onResume sets it again because
        // SplashActivity and other activities also assign it.
        AppContext.context = this;

        DatabaseRegistry.refreshIfStale();

        // запоминаем состояние системного ночного режима

        SharedPreferences.Editor editor = Prefs.getPrefs().edit();
        // Stored so that SplashActivity can tell on the next launch whether the system night mode
        // changed since then; commit writes synchronously.
        editor.putBoolean( "lastSystemDarkKey", Prefs.isNightMode());
        editor.commit();

        // начальное состояние тёмной или светлой темы

        if (Prefs.isDarkTheme() && !AppContext.isFullVersion() && !Prefs.isFreshDarkUser())
            Prefs.setDarkTheme(false);

        darkTheme = Prefs.isDarkTheme();
        bestList = Prefs.getBestList(lastTabId);
        if (darkTheme) {
            // Set before setContentView so the layout is inflated with the dark style.
            setTheme(R.style.AppThemeDark);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorNavBarDark));
        }

        // "-" marks a locale key that has not been loaded yet; it is read from the preferences
        // only once.
        if (AppContext.localeKey.equals("-"))
            AppContext.localeKey = Prefs.getLocale();

        // -1 means no tab code is chosen yet. A Universal language type takes the first entry of
        // the language list; any other type takes the app's own language code.
        if (AppContext.defaultCode == -1)
            AppContext.defaultCode = (AppContext.getLanguageType() == SampleLanguage.Universal)
                    ? Prefs.getLangList().get(0) : AppContext.getLanguageCode();

        DatabaseRegistry.checkUpdates(false);

        tabHost = findViewById(R.id.tabHost);

        Intent intent = getIntent();
        showTopicInfo = intent.getBooleanExtra("ACTIVITY_INFO", false);
        needPay = intent.getBooleanExtra("NEED_PAY", false);

        initialPrefValue = Prefs.getLangListRaw();

        // With false, both maps are filled from each database's current parentId and topicId
        // before any saved state overrides them.
        saveTopicState(false);
        lastLanguage = AppContext.localeKey;

        // Keys are numbered from 1 in getActiveSources() order, matching onSaveInstanceState; a
        // missing key yields -1. Each value goes into both the map and the database.
        if (savedInstanceState != null) {

            int i = 0;
            for (DatabaseRegistry.DatabaseSource registry : DatabaseRegistry.getActiveSources()) {

                i++;
                int idActiveTopic = savedInstanceState.getInt("ID_TOPIC" + (i), -1);
                savedActiveTopics.remove(registry.type);
                savedActiveTopics.put(registry.type, idActiveTopic);
                registry.database.parentId = idActiveTopic;

                int idSecondaryTopic = savedInstanceState.getInt("ID_SECONDARY_TOPIC" + (i), -1);
                savedSecondaryTopics.remove(registry.type);
                savedSecondaryTopics.put(registry.type, idSecondaryTopic);
                registry.database.topicId = idSecondaryTopic;
            }
            // The bundled favourites replace the list read from the preferences above.
            bestList = new HashSet<>(Arrays.asList(savedInstanceState.getStringArray("BEST_LIST")));
        }

        lastRefreshDate = new Date();
        lastDataVersion = DatabaseRegistry.getDatabase().getVersion();

        setContentView(R.layout.activity_main);

        tabHost = findViewById(R.id.tabHost);
        tabHost.setup();
        tabWidget = tabHost.getTabWidget();
        // The bar background follows the theme chosen above.
        tabWidget.setBackgroundResource(darkTheme ? R.color.colorTabHostDark : R.color.colorTextBackground);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                // Changes are ignored while the bar holds a single tab and the raw language list
                // is longer than one character.
                if (tabWidget.getTabCount() == 1
                        && initialPrefValue.length() > 1)
                    return;

                // Tab tags must be numeric, since each one is parsed as the new language code.
                int newTabId = Integer.parseInt(tabId);

                // The paid check applies only while a topic is open. defaultCode is switched to
                // the new tab before getDatabase() and restored if the purchase is refused.
                if (leftFragment != null
                        && showTopicInfo) {
                    // платную тему без покупки не показываем и возвращаем прежний таб

                    int oldTabId = AppContext.defaultCode;
                    AppContext.defaultCode = newTabId;
                    TopicRepository db = DatabaseRegistry.getDatabase();
                    Cursor cursor = db.getDatabase().rawQuery("select need_pay from topic where " +
                            "  topic.id_topic = " + db.topicId, null);
                    cursor.moveToFirst();
                    // No matching row counts as a free topic.
                    boolean need_pay = !cursor.isAfterLast() && cursor.getInt(0) > 0;
                    cursor.close();
                    // Refusal path: revert to the previous tab, offer the purchase and return
                    // without persisting anything, so lastTabId and "lastIdLang" keep their old
                    // values.
                    if (need_pay)
                        if (!AppContext.isFullVersion())
                            if (!Prefs.canTryTopics()) {
                                tabHost.setCurrentTabByTag(currentTabTag);
                                AppContext.getBilling().offerPurchase(newTabId);
                                AppContext.defaultCode = oldTabId;
                                return;
                            }
                }

                // Accepted path: the tag, code and preference are updated before the left pane
                // refreshes for the new language.
                currentTabTag = tabId;
                AppContext.defaultCode = newTabId;
                lastTabId = AppContext.defaultCode;
                SharedPreferences.Editor editor = Prefs.getPrefs().edit();
                editor.putInt("lastIdLang", AppContext.defaultCode);
                editor.commit();
                reloadLeftFragment();
            }
        });

        // табы и фрагменты создаются, когда известна ширина панели табов
        tabWidget.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Called on every layout pass but proceeds only when the bar has a width
                        // and no tabs. refreshTabsIfNeeded removes every tab view, so the next
                        // pass rebuilds the tabs here.
                        if (tabWidget.getWidth() > 0)
                            if (tabWidget.getTabCount() == 0) {
                                TabBarBuilder.buildTabs(tabHost, MainActivity.this);
                            } else {
                                return;
                            }
                        else
                            return;

                        final FragmentManager fm = getSupportFragmentManager();

                        // две панели показываются на широком экране, если не открыта сама тема

                        float densityDpi = getResources().getDisplayMetrics().density;
                        // Width in dp. For example, 1600 px at density 2.0 gives 800 dp, so two
                        // panels are shown; 1300 px gives 650 dp, so two panels are shown only on
                        // a tablet.
                        float SCREEN_WIDTH_DP = tabHost.getWidth() / densityDpi;
                        boolean isTablet = AppContext.isTablet();
                        boolean twoPanels = (SCREEN_WIDTH_DP > 700)
                                || (SCREEN_WIDTH_DP > 600 && isTablet);
                        twoPanels = twoPanels && !showTopicInfo;
                        if (twoPanels) {
                            findViewById(R.id.right_fragment_container).setVisibility(View.VISIBLE);

                            // After recreation the FragmentManager has already restored the pane,
                            // so a new HtmlFragment is added only when none exists.
                            Fragment fragment = fm.findFragmentById(R.id.right_fragment_container);
                            rightFragment = (Refreshable) fragment;
                            if (fragment == null) {
                                fragment = new HtmlFragment();
                                Bundle args = new Bundle();
                                args.putBoolean("IS_TABLET", isTablet);
                                args.putBoolean("NEED_PAY", needPay);
                                rightFragment = (Refreshable) fragment;
                                fragment.setArguments(args);
                                fm.beginTransaction().add(R.id.right_fragment_container, fragment).commit();
                            }
                        }

                        // Same reuse rule for the left pane; its type depends on showTopicInfo.
                        Fragment fragment = fm.findFragmentById(R.id.left_fragment_container);
                        leftFragment = (Refreshable) fragment;
                        if (fragment == null) {

                            if (showTopicInfo) {
                                fragment = new HtmlFragment();
                                Bundle args = new Bundle();
                                args.putBoolean("IS_TABLET", twoPanels);
                                args.putBoolean("NEED_PAY", needPay);
                                fragment.setArguments(args);
                                leftFragment = (Refreshable) fragment;
                            } else {
                                fragment = new TopicListFragment();
                                leftFragment = (Refreshable) fragment;
                            }

                            fm.beginTransaction().add(R.id.left_fragment_container, fragment).commit();
                        }

                        // The list sends selections to the right pane; with a single panel
                        // rightFragment is null.
                        if (fragment instanceof  TopicListFragment)
                            ((TopicListFragment) fragment).listener = rightFragment;

                        updateAdBanner();

                    }
                }
        );

        // The up arrow is enabled when an active topic above 0 is saved for the current source, or
        // when a topic is open.
        if (AppContext.isTablet()
                || Prefs.getPrefs().getBoolean("showBackBotton", true))
            getSupportActionBar().setDisplayHomeAsUpEnabled(savedActiveTopics.get(
                    DatabaseRegistry.getDatabase().type) > 0 || showTopicInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The settings item gets the dark icon variant to match the theme.
        if (Prefs.isDarkTheme())
            menu.findItem(R.id.menu_info).setIcon(R.drawable.settings_dark);
        MenuItem searchItem = menu.findItem(R.id.menu_topic_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // при открытой теме поиск показывается только на планшете
        if (showTopicInfo && !AppContext.isTablet())
            searchItem.setVisible(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true consumes submits longer than one character; shorter ones return
                // false and are left to SearchView.
                return query.length() > 1;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The left list filters its topics by the typed text.
                if (leftFragment != null)
                    leftFragment.setQuery(newText);
                return true;
            }

        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up simply closes this activity, returning to whatever launched it.
                finish();
                return true;
            case R.id.menu_info:
                Intent intent = AboutActivity.createIntentForTab(MainActivity.this, 0);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // With true only the secondary map is refreshed, so the active topics captured earlier
        // survive until onResume pushes them back.
        saveTopicState(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppContext.context = this;

        // Saved ids go back into the databases; topicId is restored only when a right pane exists.
        for (DatabaseRegistry.DatabaseSource registry : DatabaseRegistry.getActiveSources()) {
            registry.database.parentId = savedActiveTopics.get(registry.type);
            if (rightFragment != null) {
                registry.database.topicId = savedSecondaryTopics.get(registry.type);
            }
        }

        TopicRepository db = DatabaseRegistry.getDatabase();
        // With a topic open the title uses topicId, otherwise parentId; id 0 shows the main title
        // instead of a topic path.
        int topicId = showTopicInfo ? db.topicId : db.parentId;
        String title = (topicId == 0)
                ? db.context.getString(R.string.main_title)
                : db.buildTopicPath(topicId, db.getLanguageId(), db.getLangCode(), true);
        setTitle(title);

        if (darkTheme != Prefs.isDarkTheme()) {
            // Assigns darkTheme inside the condition, so the field records the new theme before
            // the restart.
            setTheme((darkTheme = Prefs.isDarkTheme())
                    ? R.style.AppThemeDark : R.style.AppTheme);

            // тема изменилась в настройках - пересоздаём активность без анимации
            Intent intent = getIntent();
            // overridePendingTransition(0, 0) after both finish and startActivity suppresses the
            // closing and opening animations.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }

        if (lastTabId  != -1
                && (lastTabId != AppContext.defaultCode))
            // таб с языком был изменён вне этой активности
            TabBarBuilder.selectSavedTab(tabHost);

        if (leftFragment != null) {

            Set<String> newBestList = Prefs.getBestList(lastTabId);
            // When the list shows a different sample than the saved active topic, it is reloaded
            // and the favourites snapshot is updated.
            if (leftFragment.getSampleId()
                    != savedActiveTopics.get(DatabaseRegistry.getDatabase().type)) {
                reloadLeftFragment();
                bestList = newBestList;
            } else {
                boolean reloaded = false;
                // список избранного изменился
                if (!newBestList.equals(bestList)) {
                    int parent = DatabaseRegistry.getDatabase().parentId;
                    // A favourites change causes a reload only when the current parentId is 0 or
                    // 1000.
                    if (parent == 0 || parent == 1000) {
                        reloadLeftFragment();
                        bestList = newBestList;
                        reloaded = true;
                    }
                }
                // A locale change reloads the list unless the favourites branch already did so.
                if (!reloaded && !lastLanguage.equals(AppContext.localeKey)) {
                    reloadLeftFragment();
                    bestList = newBestList;
                }
            }

            // A changed language list rebuilds the tabs and takes a new snapshot before reloading.
            if (initialPrefValue != Prefs.getLangListRaw()) {
                TabBarBuilder.buildTabs(tabHost, this);
                initialPrefValue = Prefs.getLangListRaw();
                reloadLeftFragment();
            }
            refreshTabsIfNeeded();
            updateAdBanner();
        }

        // Snapshot for the next onResume, which compares against these values.
        lastTabId = AppContext.defaultCode ;
        lastLanguage = AppContext.localeKey;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys are numbered from 1 in getActiveSources() order, as onCreate reads them. The level-1
        // and the secondary topics are saved.
        int i = 0;
        for (DatabaseRegistry.DatabaseSource registry : DatabaseRegistry.getActiveSources()) {
            outState.putInt( "ID_TOPIC" + (++i), savedActiveTopics.get(registry.type));
            outState.putInt( "ID_SECONDARY_TOPIC" + i, savedSecondaryTopics.get(registry.type));
        }
        // Favourites are stored as a string array; onCreate turns it back into a HashSet.
        outState.putStringArray("BEST_LIST", bestList.toArray(
                new String[bestList.size()]));
    }

    public final void reloadLeftFragment() {
        if (leftFragment != null)
            leftFragment.refresh();
    }

    /**
     * Copies the databases' ids into the maps; the active map is touched only when includeLevel1
     * is false. It also stores the current parentId as "lastIdTopic", but only when
     * Prefs.getLastTopicId() is above -1.
     */
    public final void saveTopicState(boolean includeLevel1) {

        for (DatabaseRegistry.DatabaseSource registry : DatabaseRegistry.getActiveSources()) {

            if (!includeLevel1) {
                savedActiveTopics.remove(registry.type);
                savedActiveTopics.put(registry.type, registry.database.parentId);
            }
            savedSecondaryTopics.remove(registry.type);
            savedSecondaryTopics.put(registry.type,
                    registry.database.topicId);
        }

        if (Prefs.getLastTopicId() > -1) {
            TopicRepository db = DatabaseRegistry.getDatabase();
            int currentTopic = db.parentId;
            SharedPreferences.Editor editor = Prefs.getPrefs().edit();
            editor.putInt("lastIdTopic", currentTopic);
            editor.commit();
        }
    }

    public final void updateAdBanner() {

        // An ad is needed only when the free status is Yes and the ad-free purchase is not valid.
        boolean needAd = AppContext.getFreeStatus() == ThreeWayFlag.Yes
                && !AppContext.getBilling().adFreePurchase.isValid();

        if (needAd) {
            final FragmentManager fm = getSupportFragmentManager();

            Fragment fragment = fm.findFragmentById(R.id.ad_fragment_container);
            // Adds the AdFragment at most once; a fragment already in the container is kept.
            if (fragment == null) {
                fragment = new AdFragment();
                Bundle args = new Bundle();
                args.putBoolean("NEED_AD", needAd);
                fragment.setArguments(args);

                fm.beginTransaction().add(R.id.ad_fragment_container, fragment).commit();
            }
        } else {
            View container = findViewById(R.id.ad_fragment_container);
            // Without ads the container is hidden so that it takes no space.
            container.setVisibility(View.GONE);
        }
    }

    /**
     * DownloadTask calls this once a newer database has been swapped in.
     */
    public void onDatabaseUpdated() {
        refreshTabsIfNeeded();
    }

    public void refreshTabsIfNeeded()  {
        // табы перестраиваются, если данные обновились после последней отрисовки

        if (lastRefreshDate.compareTo(Prefs.getLastUpdate()) < 0
                || lastDataVersion < DatabaseRegistry.getDatabase().getVersion()) {
            lastRefreshDate = new Date();
            // Clearing the tab views makes the tab count zero, so the global-layout listener in
            // onCreate rebuilds the tabs on its next pass.
            tabHost.getTabWidget().removeAllViews();
            reloadLeftFragment();
        }
    }

}
