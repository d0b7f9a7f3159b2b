/*
 * Unpacks a zipped database shipped in the app's assets into the app's databases folder as soon as
 * the helper is constructed, so SQLiteOpenHelper later opens a file that already exists. The
 * constructor opens the asset, clears stray files, unzips into a folder named from the asset name,
 * and then copies the unpacked data.sqlite up to the databases root. Names starting with "update_"
 * skip all of this. onCreate and onUpgrade do nothing, because the schema and rows arrive in the
 * archive.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.download.UpdateInfo;
import app.ui.AppContext;
import app.ui.AppHelpers;

import util.PathBuilder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

public class AssetDatabaseHelper extends SQLiteOpenHelper {

    public Context context;
    public String dbName;
    public String assetName;

    public AssetDatabaseHelper(Context context, String dbName, String assetName) {
        super(context, dbName, null, 1);
        this.context = context;
        this.dbName = dbName;
        this.assetName = assetName;

        // A name with the "update_" prefix opens whatever file is already there, with no
        // unpacking.
        if (this.dbName.startsWith("update_")) {
            return;
        }

        // With a null context nothing is unpacked, and only the SQLiteOpenHelper state is set up.
        if (context != null) {
            try {
                // The asset is opened before anything is deleted, so a missing archive throws
                // before any existing files are removed.
                InputStream is = this.context.getAssets().open(UpdateInfo.zipNameFor(this.assetName));
                deleteExtraFiles(this.context, this.assetName);
                String databaseFolder = getDatabasesDir(this.context, this.assetName);
                AppHelpers.unzip(databaseFolder, is, "");
                moveDatabaseFile();
            } catch (IOException e) {
                // Every IOException from opening, unzipping or moving becomes an unchecked Error,
                // so code that builds this helper gets no checked exception to handle.
                throw new Error(PathBuilder.newBuilder("ErrorCopyingDataBase ").append(e.getMessage()).toString());
            }
        }
    }

    /**
     * Removes everything except .sqlite and .txt files from the asset folder and the databases root.
     */
    public static void deleteExtraFiles(Context context, final String assetName) {
        if (context == null) {
            return;
        }
        // Two passes: i = 0 cleans the asset's own folder and i = 1 cleans the databases root,
        // whose suffix is empty.
        for (int i = 0; i < 2; i++) {
            final String assetName2 = i == 1 ? "" : assetName;
            final File[] listFiles = new File(getDatabasesDir(context, assetName2)).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String str) {
                    return !str.endsWith(".sqlite") && !str.endsWith(".txt");
                }
            });
            // listFiles gives null when the folder does not exist or cannot be listed, so a first
            // run with no folders yet deletes nothing.
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (file != null) {
                        file.delete();
                    }
                }
            }
        }
    }

    public static String getDatabasesDir(Context context, String str) {
        // The suffix is appended straight after "databases" with no separator: "_js" gives dataDir
        // + "/databases_js/", and "" gives dataDir + "/databases/".
        return context.getApplicationInfo().dataDir + "/databases" + str + "/";
    }

    public final void moveDatabaseFile() throws IOException {
        String str = this.assetName;
        // An empty asset name means the archive was unzipped into the root itself, so there is
        // nothing to move.
        if (str.length() == 0) {
            return;
        }
        String dbFile = getDatabasesDir(this.context, str) + "data.sqlite";
        // The root folder may not exist yet if the archive was unpacked only into the suffixed
        // folder.
        File file = new File(getDatabasesDir(this.context, ""));
        if (!file.exists()) {
            file.mkdirs();
        }
        // The destination sits in the databases root and is built from "data", the asset name and
        // ".sqlite", so each asset gets its own file there.
        String dst = PathBuilder
                .concatThree(new StringBuilder(getDatabasesDir(this.context, "")).append("data"),
                        this.assetName, ".sqlite");
        File fileSrc = new File(dbFile);
        File fileDst = new File(dst);
        AppContext.copyFile(fileSrc, fileDst);
        // The source is deleted only after the copy succeeds; a failed copy reaches the
        // constructor, which reports it as it does a failed unpack.
        fileSrc.delete();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
