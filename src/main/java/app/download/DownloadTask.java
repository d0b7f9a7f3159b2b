/*
 * Downloads one file on a background thread and drives a topic database's two-stage update from
 * the result. The first stage fetches a version file; if its number beats the repository in
 * dbInfo, a second task with a progress dialog fetches the archive. The archive stage unpacks it,
 * places the database under the name DatabaseRegistry.reload looks for, reloads the registry and
 * notifies the main activity. Failure, cancellation, no newer version and a finished install all
 * call finish, which clears the source's refreshing flag so checkUpdates can start again.
 */
package app.download;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import app.database.AssetDatabaseHelper;
import app.database.DatabaseRegistry;
import app.database.TopicRepository;
import app.ui.AppContext;
import app.ui.AppHelpers;
import app.ui.SampleLanguage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class DownloadTask extends AsyncTask<String, Integer, String> {
    /**
     * Shared with the registry source; its refreshing flag stays true from the version request
     * until a stage ends.
     */
    public UpdateInfo source;
    public boolean showProgress;
    /**
     * When true, failures and the absence of a newer version are reported in a dialog.
     */
    public boolean notifyOnFailure;
    public TopicRepository dbInfo;
    public String dbName;
    public ProgressDialog progressDialog;
    public boolean progressShown = false;
    /**
     * Set when the version stage has started an archive download.
     */
    public boolean updateStarted;

    /**
     * The dialog is built even when not shown; cancelling it cancels the task with interruption,
     * which stops the read loop and routes to onCancelled instead of onPostExecute.
     */
    public DownloadTask(boolean x_showProgress, boolean x_notifyOnFailure){
        showProgress = x_showProgress;
        notifyOnFailure = x_notifyOnFailure;
        progressDialog = new ProgressDialog(AppContext.context);
        progressDialog.setMessage(AppContext.context.getString(R.string.db_download));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DownloadTask.this.cancel(true);
            }
        });
    }

    public final void finish(){
        if (source != null){
            source.refreshing = false;
        }
        updateStarted = false;
    }

    /**
     * Copies sUrl[0] into the file sUrl[1], creating its parent directories, and returns that
     * path; a non-200 reply, cancellation or any exception returns null.
     */
    @Override
    public String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl[0]);
            String destination = sUrl[1];
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            int fileLength = connection.getContentLength();

            input = connection.getInputStream();
            new File(new File(destination).getParent()).mkdirs();
            output = new FileOutputStream(new File(destination));

            // Read in 4 KB chunks; a cancelled download returns null, and the bytes already
            // written stay in the destination file.
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {

                if (isCancelled()) {
                    input.close();
                    return null;
                }

                // Percent example: 2,048 of 8,192 bytes publishes 25; with no length from the
                // server (-1), nothing is published and the dialog stays indeterminate.
                total += count;

                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));

                output.write(data, 0, count);
            }

            try {
                output.close();
                input.close();
            } catch (IOException ignored) {
            }

            return destination;
        } catch (Exception e) {
            Log.e("ErrDownload", String.valueOf(e.getMessage()));
            return null;
        } finally {
            // Closing again after the explicit close is harmless and covers the early returns and
            // exceptions.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Runs on the main thread. A null path is a failure; otherwise the file name picks the stage:
     * the version file is compared with dbInfo, and the archive is installed.
     */
    @Override
    public void onPostExecute(String path){
        if (progressShown) {
            try{
                progressDialog.dismiss();
            } catch (Exception x){}
        }
        progressShown = false;
        if (path == null){
            finish();
            if (notifyOnFailure && !updateStarted){
                AppContext.showMessageDialog(
                    AppContext.context.getString(R.string.db_download),
                    AppContext.context.getString(R.string.internet_problem)
                );
            }
            return; /* DO NOT trigger the update process. */
        }

        if (path.endsWith(UpdateInfo.VERSION_FILE)){
            // Lines are joined with newlines; Double.valueOf ignores surrounding whitespace, so a
            // file holding 2.5 and a line break parses as 2.5.
            StringBuilder versionBuilder = new StringBuilder();
            String currentLine;
            String updatedLine = null;
            boolean hasFailed = false;
            try {
                BufferedReader reader = new BufferedReader(new FileReader(path));

                while ((currentLine = reader.readLine()) != null) {
                    versionBuilder.append(currentLine).append('\n');
                }

                reader.close();
            }
            catch (IOException ioe){
                hasFailed = true;
            }

            if (!hasFailed){
                updatedLine = versionBuilder.toString();
            }

            Double updatedVersion;
            try {
                updatedVersion = Double.valueOf(updatedLine);
            } catch (NumberFormatException | NullPointerException e) {
                // An unreadable version file (no text, or not a number) is a failed download.
                onPostExecute(null);
                return;
            }
            // dbInfo is the repository reload chose, bundled or updated, so an installed version
            // is not fetched again.
            Double currentVersion = dbInfo.getVersion();
            if (updatedVersion > currentVersion) {
                // refreshing stays true because finish is not called here; the archive task clears
                // it when it ends.
                updateStarted = true;

                final String dbDirPath = AssetDatabaseHelper.getDatabasesDir(AppContext.context, dbName);
                File updateFile = new File(dbDirPath, UpdateInfo.zipNameFor(dbName));

                String url = UpdateInfo.dataUrls.get(source.type);

                if (url == null){
                    url = UpdateInfo.dataUrls.get(SampleLanguage.Universal);
                }

                // Same source and notify setting, now with a progress dialog.
                DownloadTask archiveDownloader = new DownloadTask(true, notifyOnFailure);
                archiveDownloader.dbName = dbName;
                archiveDownloader.source = source;
                archiveDownloader.dbInfo = dbInfo;
                archiveDownloader.execute(url, updateFile.getAbsolutePath());
            } else {
                if (notifyOnFailure){
                    AppContext.showMessageDialog(
                        "",
                        AppContext.context.getString(R.string.no_update)
                    );
                }
                finish();
            }

        }
        else if (path.endsWith(UpdateInfo.zipNameFor(dbName))){
            if (new File(path).exists()) {
                final String dbDirPath = AssetDatabaseHelper.getDatabasesDir(AppContext.context, dbName);
                try {
                    // An archive that fails to unpack is handled as a failed download.
                    AppHelpers.unzip(dbDirPath, new FileInputStream(path), UpdateInfo.UPDATE_PREFIX);
                } catch (IOException e) {
                    e.printStackTrace();
                    onPostExecute(null);
                    return;
                }

                // A suffixed source unpacks into its own directory, so its database is copied to
                // the shared one as update_data<suffix>.sqlite, the name reload looks for; with an
                // empty dbName both directories come from the same call and no copy is made.
                if (dbName.length() != 0) {
                    String archiveDatabaseFilePath = AssetDatabaseHelper.getDatabasesDir(AppContext.context, dbName) + UpdateInfo.UPDATE_PREFIX + "data.sqlite";
                    String mainDatabaseFilePath = AssetDatabaseHelper.getDatabasesDir(AppContext.context, "") + UpdateInfo.UPDATE_PREFIX + "data" + dbName + ".sqlite";
                    File archiveDatabase = new File(archiveDatabaseFilePath);
                    File mainDatabase = new File(mainDatabaseFilePath);
                    try {
                        AppContext.copyFile(archiveDatabase, mainDatabase);
                        archiveDatabase.delete();
                    } catch (IOException e) {
                        onPostExecute(null);
                        return;
                    }
                }

                AssetDatabaseHelper.deleteExtraFiles(AppContext.context, dbName);
            }
            // Reload runs even if the archive file is missing, so the registry reflects the files
            // present.
            DatabaseRegistry.reload();
            // Only a MainActivity context is notified.
            if (AppContext.context instanceof MainActivity){
                MainActivity mainActivity = (MainActivity) AppContext.context;
                mainActivity.onDatabaseUpdated();
            }
            finish();
        }
    }

    /**
     * Called instead of onPostExecute after cancel, so the refreshing flag is still cleared.
     */
    @Override
    public void onCancelled() {
        finish();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // If showing fails, progressShown stays false and later progress updates and dismiss are
        // skipped.
        if (showProgress) {
            try {
                progressDialog.show();
                progressShown = true;
            } catch (Exception x) {
            }
        }
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        if (showProgress && progressShown) {
            // The first known percentage turns the dialog from indeterminate into a 0 to 100 bar.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }
    }
}
