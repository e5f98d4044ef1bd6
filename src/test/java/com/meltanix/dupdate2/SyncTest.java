/*
 * Robolectric checks of DUpdate's sync and install against SyncServer, run on a free local port
 * over a temporary folder. Setup installs the app packages, launches DUpdate and points the
 * "server" setting at that port. Each test writes files into the server folder or the apps'
 * folders and presses connect. It then checks the log text, which files moved where, the native
 * data, the installer requests and the state of the connect button. rulesOfTheSyncClient drives
 * SyncClient's methods directly, without a full sync.
 */
package com.meltanix.dupdate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.meltanix.shared.Note;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.SyncServer;

/** Sync and install against the sync server stand-in; the tests begin behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder;
    private SyncServer server;
    private DUpdate activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        for (String app : new String[] { "com.meltanix.dginstall", "com.meltanix.dgimage2" }) {
            Apps.install(app, true);
        }
        for (String app : new String[] { "com.meltanix.dtrack", "com.meltanix.mze", "com.meltanix.mea" }) {
            Apps.install(app, false);
        }
        activity = (DUpdate) Apps.launch().get();
        // what initializeInstall does once the licence is valid
        new File(activity.dataDir).mkdirs();
        NDK.deleteDB();
        folder = tmp.newFolder("server");
        // Port 0 lets the system pick a free port, which port() reads back.
        server = new SyncServer(folder, 0);
        prefs = PreferenceManager.getDefaultSharedPreferences(Apps.app());
        // The address has no scheme or path; the log in errorsEndTheSyncWithAbort shows the app
        // turning such an address into an http URL ending in /sync.
        prefs.edit().putString("server", "127.0.0.1:" + server.port()).commit();
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port between tests.
        server.stop();
    }

    private void write(String path, String content) throws Exception {
        // Absolute paths are written as given; relative paths go under the server folder.
        File f = new File(path.startsWith("/") ? path : folder + "/" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private String log() {
        return activity.logView.getText().toString();
    }

    private void sync() throws Exception {
        // The click starts the sync; the log is read only after Apps.waitSync returns.
        activity.connectButton.performClick();
        Apps.waitSync();
    }

    private void products() throws Exception {
        write("products", "1\n2\n");
        // In the server's products file, product 1 is logged as MZE and product 2 as MEA. The byte
        // sizes of these files reappear in the log.
        write("maxmin", "10;20");
        write("billing", "20261231");
        write("strings", "\"unit\":\"kWh\"");
        write("registration", "R1");
        write("registration2", "R22");
        // Forms and data lines are key, tab, value: notes.5 reaches Note.loadNotes(5), and
        // questions.7 starts the forms hashes.
        write("forms.txt", "questions.7\t[]\n");
        write("data.txt", "notes.5\tfrom the server\ntext1.1\tMain street\n");
    }

    @Test
    public void productsSyncSendsAndReceivesEverything() throws Exception {
        products();
        write("config/a.cfg", "x=1");
        // The server's old.cfg is empty, and afterwards the local old.cfg is expected to be gone
        // while a.cfg is copied.
        write("config/old.cfg", "");
        write("maps/city.map", "MAPDATA");
        write(activity.dataDir + "old.cfg", "stale");
        String images = Apps.externalDir("com.meltanix.dgimage2");
        // Photos in the image app's external folder are uploaded to inbox/foto, and MZE_1.jpg is
        // then removed locally.
        write(images + "MZE_1.jpg", "jpg1");
        write(images + "MEA_2.jpg", "jpg2");
        write(Apps.dataDir("com.meltanix.mze") + "mtr/m1.mtr", "mtr");
        // Radio logs are uploaded to inbox/log and deleted locally.
        write(app.io.StoragePaths.getRadioLogDir(Apps.app()) + "r1.log", "log");
        // The backed-up foto setting is sent inside mzeData.txt as "setting.foto\t1".
        Settings.backupSetting("foto", "1");

        sync();

        String log = log();
        // Sizes are byte counts of the files above: "10;20" is 5 B, "20261231" is 8 B, the strings
        // entry is 12 B, "R1" is 2 B and "R22" is 3 B.
        for (String step : new String[] { "MZE 28.0", "MEA 27.0", "Time difference: ", "MaxMin 5 B", "DatumAbrechnung 8 B",
                "Grundeinstellungen 12 B", "Registrierung 2 B", "Registrierung2 3 B", "1 changes", "2 changes", "sync done: " }) {
            assertTrue(step + " in " + log, log.contains(step));
        }
        assertFalse(log, log.contains("error"));
        assertEquals("jpg1", read(folder + "/inbox/foto/MZE_1.jpg"));
        assertEquals("jpg2", read(folder + "/inbox/foto/MEA_2.jpg"));
        assertFalse(new File(images + "MZE_1.jpg").exists());
        assertEquals("mtr", read(folder + "/inbox/mtr/m1.mtr"));
        assertEquals("log", read(folder + "/inbox/log/r1.log"));
        assertFalse(new File(app.io.StoragePaths.getRadioLogDir(Apps.app()) + "r1.log").exists());
        assertTrue(read(folder + "/inbox/mzeData.txt").contains("setting.foto\t1"));
        assertEquals("x=1", read(activity.dataDir + "a.cfg"));
        assertFalse(new File(activity.dataDir + "old.cfg").exists());
        assertEquals("MAPDATA", read(Apps.dataDir("com.meltanix.dtrack") + "maps/city.map"));
        assertTrue(Note.loadNotes(5).contains("from the server"));
        assertTrue(DUpdate.getForms_Hashes().startsWith("questions.7\t"));
        // One entry is expected in the dgbak/b0 folder after the sync.
        assertEquals(1, new File(Apps.externalDir("com.meltanix.dginstall") + "dgbak/b0").list().length);
        assertEquals(DuedateService.class.getName(), shadowOf(Apps.app()).getNextStartedService().getComponent().getClassName());
        // After the sync the connect button is enabled again and unchecked.
        assertTrue(activity.connectButton.isEnabled());
        assertFalse(activity.connectButton.isChecked());
    }

    @Test
    public void anUpdateIsWrittenToTheMappedFolders() throws Exception {
        // Under update/, meltanix/dbf maps to the app's dataDir and meltanix/maps to appDir plus
        // maps/. Update.Id names the update.
        write("update/Update.Id", "7");
        write("update/meltanix/dbf/Update.Id", "7");
        write("update/meltanix/dbf/ver.lst", "MZE 28");
        write("update/meltanix/dbf/tables/t.dbf", "table");
        write("update/meltanix/maps/readme.txt", "maps");

        sync();

        assertEquals("7", read(activity.dataDir + "Update.Id"));
        assertEquals("MZE 28", read(activity.dataDir + "ver.lst"));
        assertEquals("table", read(activity.dataDir + "tables/t.dbf"));
        assertEquals("maps", read(activity.appDir + "maps/readme.txt"));
        assertTrue(log().contains("t.dbf"));
        assertTrue(log().contains(activity.getString(R.string.disconnect)));

        // the same Update.Id: no files, the products are synced
        products();
        sync();
        assertTrue(log().contains("MEA 27.0"));
    }

    @Test
    public void errorsEndTheSyncWithAbort() throws Exception {
        products();
        // The server's clock runs 1000 s ahead. The clock check accepts 170 s but refuses 190 s,
        // as rulesOfTheSyncClient shows, so this sync ends in the time-difference error.
        server.clockOffsetSeconds = 1000;
        sync();
        assertTrue(log(), log().contains("error: " + activity.getString(R.string.TimeDifferenceTooBig) + "!\nabort"));

        server.clockOffsetSeconds = 0;
        // Without a billing file the sync stops with an error naming it.
        new File(folder, "billing").delete();
        sync();
        assertTrue(log(), log().contains("error: missing billing on the server!\nabort"));

        // without a port the app's default 217 is taken
        prefs.edit().putString("server", "127.0.0.1").commit();
        sync();
        // Even a failed connection begins by recalculating the hash, and the log shows the URL
        // with port 217 and /sync appended.
        assertTrue(log(), log().startsWith("recalc hash ") && log().contains("connecting http://127.0.0.1:217/sync...\nerror: "));

        prefs.edit().putString("server", "http://127.0.0.1:" + server.port()).commit();
        // With the server stopped, the attempt is logged, the sync aborts and the button becomes
        // usable again.
        server.stop();
        sync();
        assertTrue(log(), log().contains("connecting http://127.0.0.1:" + server.port() + "/sync..."));
        assertTrue(log(), log().contains("abort"));
        assertTrue(activity.connectButton.isEnabled());
    }

    @Test
    public void anUnknownTokenAborts() throws Exception {
        products();
        server.stop();
        server = new SyncServer(folder, 0) {
            @Override
            public byte[] answer(String path, Map<String, String> q, byte[] body) throws java.io.IOException {
                byte[] answer = super.answer(path, q, body);
                if ("getProducts".equals(q.get("act"))) {
                    // The server forgets every token right after answering getProducts, so the
                    // client's next request carries an unknown token.
                    tokens.clear();
                }
                return answer;
            }
        };
        prefs.edit().putString("server", "127.0.0.1:" + server.port()).commit();
        sync();
        assertTrue(log(), log().contains("error: "));
        assertTrue(log(), log().contains("abort"));
    }

    @Test
    public void aFailedDiffRequestEndsTheKeepAliveThread() throws Exception {
        products();
        server.stop();
        server = new SyncServer(folder, 0) {
            @Override
            public void handle(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
                // Only requests whose query contains "_Diff" fail with status 500. The body is
                // read before the answer is sent.
                if (!ex.getRequestURI().getQuery().contains("_Diff")) {
                    super.handle(ex);
                    return;
                }
                ex.getRequestBody().readAllBytes();
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        };
        prefs.edit().putString("server", "127.0.0.1:" + server.port()).commit();
        // MZE fails at its data diff, MEA at its forms diff
        for (String product : new String[] { "1", "2" }) {
            write("products", product + "\n");
            sync();
            assertTrue(log(), log().contains("abort"));
            // After each abort, any KeepAliveThread still present must end within 3 s.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof DUpdate.SyncClient.KeepAliveThread) {
                    t.join(3000);
                    assertFalse(t.isAlive());
                }
            }
        }
    }

    @Test
    public void signOnUsersAreAskedFirst() throws Exception {
        products();
        // The signon.users entry makes the connect click first show a choice of users. Nothing is
        // logged, and the sync runs only after OK.
        NDK.setDataDiff(false, false, "", "0", "signon.users\tAnna;Ben");
        // A scheme and a trailing slash in the address are accepted as well.
        prefs.edit().putString("server", "http://127.0.0.1:" + server.port() + "/").commit();
        activity.connectButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(Arrays.asList("Anna", "Ben"), Arrays.asList(shadowOf(dialog).getItems()));
        assertEquals("", log());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.waitSync();
        assertTrue(log().contains("MZE 28.0"));
    }

    @Test
    public void receivedApksGoToTheInstallerOneByOne() throws Exception {
        // With the di2 package installed, received apks are handed to it as installer.
        Apps.install("com.meltanix.di2", false);
        write("update/Update.Id", "8");
        write("update/meltanix/apk/MZE.apk", "mze");
        write("update/meltanix/apk/MEA.apk", "mea");
        write("update/meltanix/dUpdate.apk", "self");
        sync();
        // The apk folder's files are queued in name order (MEA before MZE), and the app's own
        // dUpdate.apk comes last.
        assertEquals(Arrays.asList(activity.appDir + "apk/MEA.apk", activity.appDir + "apk/MZE.apk", activity.appDir + "dUpdate.apk"), activity.pendingApks);

        Bundle state = new Bundle();
        // The pending list survives a save and restore of the instance state.
        activity.onSaveInstanceState(state);
        activity.pendingApks = null;
        activity.onRestoreInstanceState(state);
        assertEquals(3, activity.pendingApks.size());

        ShadowActivity.IntentForResult first = shadowOf(activity).getNextStartedActivityForResult();
        // Installer requests use codes counting up from 1000; the second apk uses 1001.
        assertEquals(1000, first.requestCode);
        assertEquals(activity.appDir + "apk/MEA.apk", first.intent.getStringExtra("apk"));
        // The package name is derived from the apk name: MEA.apk becomes com.meltanix.mea.
        assertEquals("com.meltanix.mea", first.intent.getStringExtra("package"));
        activity.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("apk", activity.appDir + "apk/MEA.apk"));
        shadowOf(Looper.getMainLooper()).idle();
        // An apk is deleted once its install result is OK.
        assertFalse(new File(activity.appDir + "apk/MEA.apk").exists());
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("apk", activity.appDir + "apk/MZE.apk"));
        shadowOf(Looper.getMainLooper()).idle();
        // The app's own apk is started with startActivity, not for a result.
        Intent self = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.appDir + "dUpdate.apk", self.getStringExtra("apk"));
        assertEquals("com.meltanix.dupdate2", self.getStringExtra("package"));

        // A cancelled install is logged as the apk name followed by the notInstalledCanceled text.
        activity.onActivityResult(1000, Activity.RESULT_CANCELED, new Intent().putExtra("apk", activity.appDir + "apk/MZE.apk"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log().contains("MZE.apk" + activity.getString(R.string.notInstalledCanceled)));
    }

    @Test
    public void afterTheLastApkTheSyncRunsAgain() throws Exception {
        Apps.install("com.meltanix.di2", false);
        write("update/Update.Id", "9");
        write("update/meltanix/dbf/Update.Id", "9");
        write("update/meltanix/apk/MZE.apk", "mze");
        products();
        sync();
        // The result for the last apk starts the sync again, and this time the products are
        // synced.
        activity.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("apk", activity.appDir + "apk/MZE.apk"));
        Apps.waitSync();
        assertTrue(log(), log().contains("MZE 28.0"));
    }

    @Test
    public void withoutTheInstallerAPromptNamesTheApk() throws Exception {
        write("update/Update.Id", "8");
        write("update/meltanix/apk/MZE.apk", "mze");
        sync();
        // Without the installer package, a dialog names both that package and the apk.
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("com.meltanix.di2") && message.contains("MZE.apk"));
    }

    @Test
    public void rulesOfTheSyncClient() throws Exception {
        DUpdate.SyncClient client = activity.new SyncClient();
        long now = System.currentTimeMillis() / 1000;
        // The token is a name, a tab and the server's seconds. A difference of 170 s passes and
        // 190 s fails; a value that is not a number, or no tab at all, fails too.
        assertTrue(client.isClockInSync("mze\t" + (now + 170)));
        assertFalse(client.isClockInSync("mze\t" + (now - 190)));
        assertFalse(client.isClockInSync("mze\tnot a number"));
        assertFalse(client.isClockInSync("unknown token"));

        // paths outside the mapped folder are refused
        client.downloadFileList("evil.txt\tmeltanix/dbf/../../\tx/\nfar.txt\tmeltanix/../../\tx/\n");
        assertFalse(new File(new File(activity.dataDir).getParentFile().getParentFile(), "evil.txt").exists());
        assertEquals(0, activity.pendingApks.size());

        // an interrupted map download resumes from the length of its .tmp file
        write("maps/city.map", "0123456789");
        String maps = Apps.dataDir("com.meltanix.dtrack") + "maps/";
        write(maps + "city.map.tmp", "01234");
        // No sync ran, so the URL and token are set by hand, and the token is registered with the
        // server so that it accepts the request.
        activity.serverUrl = "http://127.0.0.1:" + server.port() + "/sync";
        client.sessionToken = "t1";
        server.tokens.add("t1");
        client.receiveMaps();
        assertEquals("0123456789", read(maps + "city.map"));
        assertFalse(new File(maps + "city.map.tmp").exists());
        // The resume message reaches the log through the main thread, so the looper is idled
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log().contains("resume from 5"));
    }
}
