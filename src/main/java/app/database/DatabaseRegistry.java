/*
 * Keeps the app's topic databases in a static registry. It picks the active sources from the
 * language settings and opens each source's bundled SQLite file, or a newer downloaded one. It
 * merges their topic items into one id range and maps each id to the database that owns it.
 * checkUpdates starts version downloads; the downloader later calls reload, which swaps in newer
 * files and marks the item list and id map stale. getDatabase, getItems and getDefaultSections all
 * reload first if any active source still has no database.
 */
package app.database;

import android.content.SharedPreferences;

import app.download.DownloadTask;
import app.download.UpdateInfo;
import app.topics.model.TopicData;
import app.topics.model.TopicItem;
import app.topics.model.KeyValue;
import app.ui.AppContext;
import app.ui.Prefs;
import app.ui.SampleLanguage;
import app.ui.ThreeWayStatus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class DatabaseRegistry {

    /**
     * One downloadable topic database: its file-name suffix, its language, the update state handed
     * to the downloader, and the repository in use, which stays null until reload opens it.
     */
    public static class DatabaseSource {

        public String suffix;
        public SampleLanguage type;
        public SampleLanguage[] types;
        public TopicRepository database;
        public UpdateInfo info;

        public DatabaseSource(String x_suffix, SampleLanguage x_type, UpdateInfo x_info, TopicRepository x_database){
            suffix = x_suffix;
            type = x_type;
            info = x_info;
            database = null;
        }
    }

    /**
     * Order matters: the first active source supplies the default sections and the -1 fallback
     * database, and getItems numbers ids in this order.
     */
    public static DatabaseSource[] allSources = {
        new DatabaseSource("", SampleLanguage.Universal, new UpdateInfo("", SampleLanguage.Universal), null),
        new DatabaseSource("_sql", SampleLanguage.SQL, new UpdateInfo("_sql", SampleLanguage.SQL), null),
        new DatabaseSource("_1c", SampleLanguage._1C, new UpdateInfo("_1c", SampleLanguage._1C), null),
    };
    /**
     * Filled once by getActiveSources and reused afterwards, so language changes have no effect
     * while it stays non-null.
     */
    public static List<DatabaseSource> activeSources;

    public static Queue<Integer> pendingIds = new LinkedList<>();

    public static List<TopicItem> allItems = new ArrayList<>();
    /**
     * Set by reload when an updated database replaces a bundled one, so the next reader rebuilds
     * the item list.
     */
    public static boolean itemsStale = false;

    /**
     * Item id to owning repository; key -1 maps to the first active source's database.
     */
    public static Map<Integer, TopicRepository> databasesById = new HashMap<>();
    public static boolean databasesStale = false;

    /**
     * Starts a version-file download for each active source not already refreshing, when the last
     * check is at least two days old or must is true; the downloader decides whether an archive
     * follows.
     */
    public static void checkUpdates(boolean must) {
        List<DatabaseSource> sources = getActiveSources();
        int size = sources.size();
        // The last check's time is saved only when a check starts, so the two days run from it.
        boolean started = false;
        for (int i = 0; i < size; ++i) {
            UpdateInfo info = sources.get(i).info;

            // Only the last source of a forced check may show a dialog, so a forced check yields
            // at most one failure or no-update message.
            boolean notifyOnFailure = must && i == size - 1;

            if (!info.refreshing) {
                Date lastUpdate = Prefs.getLastUpdate();
                Date now = new Date();
                boolean update;
                // The day count is truncated: 47 hours gives 1 and skips the check, 49 hours gives
                // 2 and runs it.
                update = TimeUnit.DAYS.convert(now.getTime() - lastUpdate.getTime(), TimeUnit.MILLISECONDS) >= 2;
                if (update || must) {
                    started = true;
                    String dbname = info.dbName;
                    // Cleared by DownloadTask.finish, so a repeat call while this chain runs skips
                    // the source.
                    info.refreshing = true;
                    final String dbDirPath = AssetDatabaseHelper.getDatabasesDir(AppContext.context, dbname);
                    File version = new File(dbDirPath, UpdateInfo.VERSION_FILE);

                    String url = UpdateInfo.versionUrls.get(info.type);
                    if (url == null) {
                        url = UpdateInfo.versionUrls.get(SampleLanguage.Universal);
                    }

                    DownloadTask downloader = new DownloadTask(false, notifyOnFailure);
                    downloader.dbName = dbname;
                    downloader.source = info;
                    // The downloader compares the remote version with this repository, which
                    // reload assigns.
                    downloader.dbInfo = info.database;
                    downloader.execute(url, version.getAbsolutePath());
                }
            }
        }

        if (!started) {
            return;
        }
        Date currentTime = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm"
        );
        SharedPreferences.Editor editor = Prefs.getPrefs().edit();
        editor.putString("lastUpdateKey", dateFormat.format(currentTime));
        editor.commit();
    }

    /**
     * Universal is active unless the language is SQL or _1C; SQL is active for SQL or Universal,
     * or when getSqlStatus is Yes; _1C only for _1C. At least one source is always chosen, so
     * get(0) elsewhere finds one; language Universal yields Universal then SQL.
     */
    public static List<DatabaseSource> getActiveSources(){
        if (activeSources != null){
            return activeSources;
        }

        activeSources = new ArrayList<>();

        for (DatabaseSource source : allSources){
            boolean active =
                (
                    source.type == SampleLanguage.Universal &&
                    (
                        AppContext.getLanguageType() != SampleLanguage.SQL &&
                        AppContext.getLanguageType() != SampleLanguage._1C
                    )
                ) ||
                (
                    source.type == SampleLanguage.SQL &&
                    (
                        AppContext.getLanguageType() == SampleLanguage.SQL ||
                        AppContext.getLanguageType() == SampleLanguage.Universal ||
                        AppContext.getSqlStatus() == ThreeWayStatus.Yes
                    )
                ) ||
                (
                    source.type == SampleLanguage._1C &&
                    (
                        AppContext.getLanguageType() == SampleLanguage._1C
                    )
                );

            if (active){
                activeSources.add(source);
            }
        }

        return activeSources;
    }

    /**
     * Rebuilds the id map when empty or stale, then returns the repository for
     * AppContext.defaultCode; an id missing from the map gives null.
     */
    public static TopicRepository getDatabase(){
        refreshIfStale();

        if (databasesById.size() == 0 || databasesStale){
            databasesById.clear();

            for (TopicItem item : getItems()){
                databasesById.put(item.id, item.database);
            }

            databasesById.put(-1, getActiveSources().get(0).database);

            databasesStale = false;
        }

        return databasesById.get(AppContext.defaultCode);
    }

    /**
     * Concatenates the language items of all active sources; the first keeps its own ids and each
     * later one is numbered on from the largest id already listed.
     */
    public static List<TopicItem> getItems(){
        refreshIfStale();

        if (allItems.size() == 0 || itemsStale){
            allItems.clear();
            for (DatabaseSource source : getActiveSources()){
                TopicRepository database = source.database;
                int baseId = 0;
                if (allItems.size() != 0){
                    baseId = -1;

                    for (TopicItem item : allItems){
                        baseId = Math.max(baseId, item.id);
                    }
                }
                // Example: if the first source's ids run 1 to 5, it gets baseId 1 and keeps them;
                // the second gets baseId 6, its pageOffset becomes 6 and its items are numbered 6,
                // 7 and so on.
                baseId += 1;
                database.pageOffset = baseId;
                if (baseId != 1) {
                    for (TopicItem item : database.getLanguages()) {
                        item.id = baseId;
                        baseId++;
                    }
                }

                for (TopicItem item : source.database.getLanguages()){
                    allItems.add(item);
                }
            }

            itemsStale = false;
        }

        return allItems;
    }

    public static List<KeyValue> getDefaultSections(){
        refreshIfStale();
        return getActiveSources().get(0).database.getLocales();
    }

    public static void refreshIfStale(){
        if (needsRefresh()) {
            reload();
        }
    }

    /**
     * True when any active source has no repository yet, as before the first reload or after
     * reload returned for lack of a context.
     */
    public static boolean needsRefresh(){
        boolean needsRefresh = false;

        for (DatabaseSource source : getActiveSources()){
            needsRefresh = needsRefresh || source.database == null;
        }

        return needsRefresh;
    }

    /**
     * For each active source, opens data<suffix>.sqlite, then prefers update_data<suffix>.sqlite
     * if it passes a read test and reports a higher version. Without a context it returns before
     * opening anything.
     */
    public static void reload(){
        if (AppContext.context == null){
            return;
        }

        for (DatabaseSource source : getActiveSources()){
            String basicDatabasePath = "data" + source.suffix + ".sqlite";
            source.database = new TopicRepository(AppContext.context, basicDatabasePath, source.type, source.suffix);

            String databasesDir = AssetDatabaseHelper.getDatabasesDir(AppContext.context, "");
            File updatedDatabaseFile = new File(databasesDir, UpdateInfo.sqliteNameFor(source.suffix));

            if (updatedDatabaseFile.exists()) {
                String updatedDatabasePath = UpdateInfo.sqliteNameFor(source.suffix);
                TopicRepository updatedDatabase = new TopicRepository(AppContext.context, updatedDatabasePath, source.type, source.suffix);
                Exception exception = null;

                List<KeyValue> sections = new ArrayList<>();
                String codeExample = null;
                List<TopicData> searchResults = new ArrayList<>();
                List<TopicData> topics = new ArrayList<>();
                // Probes the downloaded file with real queries, so a damaged or incomplete
                // download throws here and is rejected.
                try {
                    sections = updatedDatabase.getLocales();
                    codeExample = updatedDatabase.loadExample(true);
                    searchResults = updatedDatabase.searchTopics("let");
                    topics = updatedDatabase.loadTopics();
                } catch (Exception x) {
                    exception = x;
                }

                // Accepted only with no exception, at least one section, and either an example or
                // some topics.
                boolean isOk =
                    (exception == null) &&
                    (sections.size() > 0) &&
                    (codeExample != null || topics.size() > 0);

                Double updatedDatabaseVersion = updatedDatabase.getVersion();
                Double basicDatabaseVersion = source.database.getVersion();

                if (isOk && updatedDatabaseVersion > basicDatabaseVersion) {
                    databasesStale = true;
                    itemsStale = true;
                    source.database = updatedDatabase;
                }
            }

            // Keeps the downloader's version comparison aligned with whichever repository is now
            // in use.
            source.info.database = source.database;
        }
    }
}
