/*
 * Holds per-source update state and the file names and download addresses the registry and
 * downloader share.
 */
package app.download;

import app.database.TopicRepository;
import app.ui.SampleLanguage;

import java.util.HashMap;
import java.util.Map;

public class UpdateInfo{
    /**
     * The repository reload put in use; the downloaded version is compared with it.
     */
    public TopicRepository database;
    public String dbName;
    public SampleLanguage type;
    /**
     * True while a download chain for this source runs; checkUpdates skips the source then.
     */
    public boolean refreshing = false;

    public UpdateInfo(String x_dbName, SampleLanguage x_type){
        dbName = x_dbName;
        type = x_type;
    }

    public static String VERSION_FILE = "version.txt";

    /**
     * For suffix _sql these give data_sql.zip and update_data_sql.sqlite; an empty suffix gives
     * data.zip and update_data.sqlite.
     */
    public static String zipNameFor(String suffix){ return "data" + suffix + ".zip"; }
    public static String UPDATE_PREFIX = "update_";
    public static String sqliteNameFor(String suffix) { return UPDATE_PREFIX + "data" + suffix + ".sqlite"; }

    /**
     * SqlEN shares the SQL addresses; other types are absent, and callers fall back to Universal.
     */
    public static Map<SampleLanguage, String> versionUrls = new HashMap<SampleLanguage, String>() {{
        put(SampleLanguage.Universal, "https://downloads.example/s/universal/version.txt?dl=1");
        put(SampleLanguage._1C, "https://downloads.example/s/1c/version.txt?dl=1");
        put(SampleLanguage.SQL, "https://downloads.example/s/sql/version.txt?dl=1");
        put(SampleLanguage.SqlEN, "https://downloads.example/s/sql/version.txt?dl=1");
    }};

    public static Map<SampleLanguage, String> dataUrls = new HashMap<SampleLanguage, String>() {{
        put(SampleLanguage.Universal, "https://downloads.example/s/universal/data.zip?dl=1");
        put(SampleLanguage._1C, "https://downloads.example/s/1c/data.zip?dl=1");
        put(SampleLanguage.SQL, "https://downloads.example/s/sql/data.zip?dl=1");
        put(SampleLanguage.SqlEN, "https://downloads.example/s/sql/data.zip?dl=1");
    }};

}
