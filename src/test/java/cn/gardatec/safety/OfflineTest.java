/*
 * Covers the offline mode. The app downloads a per-user task database from the stub server, runs
 * SQL the page sends through the exec bridge, and uses a work page that uploads the database and
 * brings the app back online. Answers to exec come back as javascript:sqlitePlugin.execute(result,
 * callbackId) URLs, which sqlAnswer waits for and unwraps. Offline state is read from the
 * AppPreferences shared preferences and from XRNetwork's static fields, and the database file is
 * XRNetwork.DBSourceFile.
 */
package cn.gardatec.safety;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import cn.gardatec.safety.bridge.AppJsApi;

import com.zjeasy.nbpa.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OfflineTest extends AppTestBase {

    /**
     * The app's own preference file, which holds the IsOfflineVersion and IsOfflineUser flags.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void downloadsTheTaskDatabaseAndGoesOffline() throws Exception {
        byte[] db = new byte[100000];
        // Seed 1 makes the 100000 random bytes the same on every run.
        new Random(1).nextBytes(db);
        // The server file is named zhxf_ plus the user id passed to remoteFileCreated, here u1.
        Files.write(new File(data, "zhxf_u1.db").toPath(), db);
        AppHomeActivity activity = launch().get();

        api(activity).remoteFileCreated("unit1", "u1");
        // The download is done when the web view moves to XRNetwork.offlineURL.
        waitFor(() -> XRNetwork.offlineURL.equals(lastUrl(activity)));
        assertArrayEquals(db, Files.readAllBytes(new File(XRNetwork.DBSourceFile).toPath()));
        assertTrue(prefs(activity).getBoolean("IsOfflineVersion", false));
        // The latest dialog is the download progress dialog, which ends at 100 and is dismissed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void aDatabaseTheServerLacksChangesNothing() throws Exception {
        AppHomeActivity activity = launch().get();
        api(activity).remoteFileCreated("unit1", "nobody");
        // There is no zhxf_nobody.db in data, so the app only shows a toast. The page stays on the
        // portal and the offline flag stays unset.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("https://portal.example/#/", lastUrl(activity));
        assertFalse(prefs(activity).getBoolean("IsOfflineVersion", false));
    }

    /**
     * Waits for the execute call tagged with this callback id and parses the text between prefix
     * and suffix as the JSON array of per-statement results. For example,
     * javascript:sqlitePlugin.execute([...],"cb2") yields [...].
     */
    private static JSONArray sqlAnswer(AppHomeActivity activity, String callbackId) throws Exception {
        String prefix = "javascript:sqlitePlugin.execute(";
        String suffix = ",\"" + callbackId + "\")";
        waitFor(() -> lastUrl(activity).startsWith(prefix) && lastUrl(activity).endsWith(suffix));
        String url = lastUrl(activity);
        return new JSONArray(url.substring(prefix.length(), url.length() - suffix.length()));
    }

    @Test
    public void runsTheSqlThePageSends() throws Exception {
        AppHomeActivity activity = launch().get();
        AppJsApi api = api(activity);
        api.exec("SQLitePlugin", "open", "[{\"name\":\"task.db\"}]", "cb1");
        waitFor(() -> lastUrl(activity).equals("javascript:sqlitePlugin.execute(\"Database opened: task.db\",\"cb1\")"));
        // One batch of four statements: a create, a parameterised insert whose text holds a quote
        // and angle brackets, a select with score above 2, and a select on a missing table. Each
        // statement gets its own entry in the result array, in order.
        api.exec("SQLitePlugin", "executeSqlBatch", "[{\"dbargs\":{\"dbname\":\"task.db\"},\"executes\":["
                + "{\"sql\":\"CREATE TABLE IF NOT EXISTS task (id INTEGER PRIMARY KEY, name TEXT, score REAL)\",\"params\":[]},"
                + "{\"sql\":\"INSERT INTO task (name, score) VALUES (?, ?)\",\"params\":[\"it's <ok>\",2.5]},"
                + "{\"sql\":\"SELECT id, name, score FROM task WHERE score > ?\",\"params\":[2]},"
                + "{\"sql\":\"SELECT nothing FROM nowhere\",\"params\":[]}]}]", "cb2");

        JSONArray results = sqlAnswer(activity, "cb2");
        assertEquals("success", results.getJSONObject(0).getString("type"));
        assertEquals(1, results.getJSONObject(1).getJSONObject("result").getInt("rowsAffected"));
        long id = results.getJSONObject(1).getJSONObject("result").getLong("insertId");
        JSONArray rows = results.getJSONObject(2).getJSONObject("result").getJSONArray("rows");
        assertEquals(1, rows.length());
        assertEquals(id, rows.getJSONObject(0).getLong("id"));
        assertEquals("it's <ok>", rows.getJSONObject(0).getString("name"));
        assertEquals(2.5, rows.getJSONObject(0).getDouble("score"), 0);
        // The failing statement yields an error entry carrying the SQLite message, while the
        // entries before it are still successes.
        assertEquals("error", results.getJSONObject(3).getString("type"));
        assertTrue(results.getJSONObject(3).getJSONObject("result").getString("message").contains("nowhere"));
    }

    @Test
    public void refusesUnknownActionsAndClosedDatabases() throws Exception {
        AppHomeActivity activity = launch().get();
        AppJsApi api = api(activity);
        // An unknown action is answered with a plain message string, not a result array.
        api.exec("SQLitePlugin", "vacuum", "[{}]", "cb3");
        waitFor(() -> lastUrl(activity).equals("javascript:sqlitePlugin.execute(\"Unknown action: vacuum\",\"cb3\")"));

        api.exec("SQLitePlugin", "open", "[{\"name\":\"closed.db\"}]", "cb4");
        waitFor(() -> lastUrl(activity).equals("javascript:sqlitePlugin.execute(\"Database opened: closed.db\",\"cb4\")"));
        // close names the database as path where open uses name. Once it is closed,
        // executeSqlBatch on it is answered with "Database not open".
        api.exec("SQLitePlugin", "close", "[{\"path\":\"closed.db\"}]", "cb5");
        waitFor(() -> lastUrl(activity).equals("javascript:sqlitePlugin.execute(\"Database closed: closed.db\",\"cb5\")"));
        api.exec("SQLitePlugin", "executeSqlBatch", "[{\"dbargs\":{\"dbname\":\"closed.db\"},\"executes\":[]}]", "cb6");
        waitFor(() -> lastUrl(activity).equals("javascript:sqlitePlugin.execute(\"Database not open: closed.db\",\"cb6\")"));
    }

    /**
     * showWorkPage starts WorkActivity for a result. Robolectric only records that start, so the
     * captured intent is used to build and set up the activity here.
     */
    private WorkActivity openWorkPage(AppHomeActivity home) {
        api(home).showWorkPage();
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(WorkActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(WorkActivity.class, started).setup().get();
    }

    private static void writeDatabase(byte[] content) throws Exception {
        File db = new File(XRNetwork.DBSourceFile);
        // Creates the database's directory first, since a fresh test may not have it.
        db.getParentFile().mkdirs();
        Files.write(db.toPath(), content);
    }

    @Test
    public void uploadsTheDatabaseAndGoesBackOnline() throws Exception {
        writeDatabase("offline work".getBytes());
        AppHomeActivity home = launch().get();
        WorkActivity work = openWorkPage(home);

        // The upload button sends the database to the server, which stores it under uploads/ with
        // the name XRNetwork.uploadDBFileName.
        work.findViewById(R.id.btnUpload).performClick();
        waitFor(work::isFinishing);
        assertEquals(XRNetwork.UPLOAD_DATA_RESULT_CODE, shadowOf(work).getResultCode());
        // A successful upload sets the offline-user flag both in the static field and in
        // preferences, and finishes with UPLOAD_DATA_RESULT_CODE.
        assertTrue(XRNetwork.isOfflineUser);
        assertTrue(prefs(work).getBoolean("IsOfflineUser", false));
        assertArrayEquals("offline work".getBytes(),
                Files.readAllBytes(new File(data, "uploads/" + XRNetwork.uploadDBFileName).toPath()));

        // Handing result code 1001 back to the home activity sends its page to the server's
        // /Users/login.
        shadowOf(home).receiveResult(new Intent(home, WorkActivity.class), 1001, new Intent());
        assertEquals(server.getUrl() + "/Users/login", lastUrl(home));
    }

    @Test
    public void toastsWhenTheUploadFails() throws Exception {
        // An empty database file makes the server answer "no file uploaded". The app appends that
        // to its failure toast and the work page stays open.
        writeDatabase(new byte[0]);
        WorkActivity work = openWorkPage(launch().get());
        work.findViewById(R.id.btnUpload).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("数据上传失败!no file uploaded", ShadowToast.getTextOfLatestToast());
        assertFalse(work.isFinishing());

        ShadowToast.reset();
        ConnectivityManager connectivity = (ConnectivityManager) work.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app shows a different toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        work.findViewById(R.id.btnUpload).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("请检查您的网络是否可用，然后重试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavesOnlyByExitOrTheBackBar() throws Exception {
        WorkActivity work = openWorkPage(launch().get());
        // Back is consumed: dispatchKeyEvent returns true, but the page does not finish.
        assertTrue(work.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(work.isFinishing());

        work.findViewById(R.id.btnExit).performClick();
        // Exit asks for confirmation. Confirming finishes with result code 1001, the code that
        // sends the home page to login above.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(work::isFinishing);
        assertEquals(1001, shadowOf(work).getResultCode());

        WorkActivity other = openWorkPage(launch().get());
        // llBack finishes at once without setting a result, so the result is RESULT_CANCELED.
        other.findViewById(R.id.llBack).performClick();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }
}
