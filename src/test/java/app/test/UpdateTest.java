/*
 * Tests the database update against an HTTP server on loopback. serve starts a server on a free
 * port that answers /version.txt with a given text and /data.zip with given bytes, and points the
 * Universal update URLs at it; stop shuts it after each test. newerData builds the upgrade from
 * the shipped asset: it unpacks the first entry to a temp file, raises the version to 2.0, adds a
 * Collections section with a Lists sample, and zips the result as data.sqlite. The tests cover the
 * update button, the check that runs on start, the two-day wait and failed checks.
 */
package app.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import androidx.recyclerview.widget.RecyclerView;

import app.download.UpdateInfo;
import app.ui.AppContext;
import app.ui.Prefs;
import app.ui.SampleLanguage;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ru.ixmelin.obraztsov_develop.codesamples.AboutActivity;
import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

/** The download host is a loopback HTTP server serving version.txt and data.zip. */
public class UpdateTest extends AppTestBase {
    HttpServer server;

    void serve(String version, byte[] zip) throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.txt", exchange -> send(exchange, version.getBytes("UTF-8")));
        server.createContext("/data.zip", exchange -> send(exchange, zip));
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        UpdateInfo.versionUrls.put(SampleLanguage.Universal, host + "/version.txt");
        UpdateInfo.dataUrls.put(SampleLanguage.Universal, host + "/data.zip");
    }

    static void send(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
        // An empty body passes 0, which this server treats as a chunked response; closing the
        // stream with nothing written ends it.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void stop() {
        // Tests that never call serve leave server null.
        if (server != null) {
            server.stop(0);
        }
    }

    /** The shipped database with version 2 and a section it lacks, zipped. */
    static byte[] newerData() throws Exception {
        File newer = File.createTempFile("newer", ".sqlite");
        try (ZipInputStream shipped = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("data.zip"))) {
            // Moves the stream to the first entry, so the copy reads only that entry's bytes.
            shipped.getNextEntry();
            Files.copy(shipped, newer.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(newer.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // 2.0 is above the shipped version; sameVersionShowsNoUpdate serves "1.0" as equal to it.
        db.execSQL("update parameter set version = ?", new Object[] {2.0});
        // Topic 3 sits at the root and 31 under it. The Lists sample is stored for language code
        // 2, the Java code used elsewhere.
        db.execSQL("insert into topic values (?, ?, ?, ?, ?)", new Object[] {3, 0, 0, "Collections", "Коллекции"});
        db.execSQL("insert into topic values (?, ?, ?, ?, ?)", new Object[] {31, 3, 0, "Lists", "Списки"});
        db.execSQL("insert into example (id_topic, id_lang, example) values (?, ?, ?)",
                new Object[] {31, 2, "List<String> names = new ArrayList<>();"});
        // Closed before the file is read back, so the zip holds every change.
        db.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("data.sqlite"));
            zip.write(Files.readAllBytes(newer.toPath()));
        }
        return bytes.toByteArray();
    }

    // Each test first lets the check that MainActivity starts end (against no server) before
    // Settings' update button starts one of its own.
    @Test
    public void updateButtonSwapsInANewerDatabase() throws Exception {
        MainActivity main = launch();
        topicList(main);
        serve("2.0", newerData());
        AboutActivity about = about(main);
        about.findViewById(R.id.update_button).performClick();
        // Runs the queued background work: the version fetch, the download and the swap.
        background();

        // A fresh About on tab 0 reads the version from the swapped database.
        AboutActivity again = (AboutActivity) start(AboutActivity.createIntentForTab(about, 0), about);
        assertEquals("Universal: 2.0", AboutTest.text(again, R.id.db_version_text_view));
        back(main);
        // Collections sorts between Basics and Strings, as row 1.
        assertEquals("Collections", rowTitle(topicList(main), 1));
    }

    @Test
    public void checkOnStartRefreshesMainActivity() throws Exception {
        serve("2.0", newerData());
        MainActivity main = launch();
        RecyclerView list = topicList(main);
        // Three root rows now, because the launch's own check found 2.0 and refreshed the list.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Collections", rowTitle(list, 1));
    }

    @Test
    public void sameVersionShowsNoUpdate() throws Exception {
        MainActivity main = launch();
        background();
        // The served version matches the installed one, so the button ends in the no-update
        // dialog.
        serve("1.0", new byte[0]);
        AboutActivity about = about(main);
        about.findViewById(R.id.update_button).performClick();
        background();
        dialog(about.getString(R.string.no_update));
    }

    @Test
    public void checkOnStartWaitsTwoDaysFromTheLastCheck() throws Exception {
        AppContext.context = RuntimeEnvironment.getApplication();
        // Stores the last check one day back in the app's date format. One day is under the
        // two-day wait, so the start skips the check.
        String dayAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() - 86400000L));
        Prefs.getPrefs().edit().putString("lastUpdateKey", dayAgo).commit();
        serve("2.0", newerData());
        MainActivity main = launch();
        assertEquals(2, topicList(main).getAdapter().getItemCount());
        // The stamp is unchanged, which shows that no check ran.
        assertEquals(dayAgo, Prefs.getPrefs().getString("lastUpdateKey", ""));
    }

    @Test
    public void noServerOrAnUnreadableVersionShowsAnInternetProblem() throws Exception {
        AboutActivity about = about(launch());
        // Lets the start-up check end first, so the button starts the only check.
        background();
        about.findViewById(R.id.update_button).performClick();
        background();
        // Dismissed so the second lookup finds a new dialog, not this one.
        dialog(about.getString(R.string.internet_problem)).dismiss();

        // An HTML page served where a version is expected fails in the same way.
        serve("<html>Not found</html>", new byte[0]);
        about.findViewById(R.id.update_button).performClick();
        background();
        assertTrue(dialog(about.getString(R.string.internet_problem)).isShowing());
    }
}
