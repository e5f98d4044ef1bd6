/*
 * Drives the Wartung screen under Robolectric against a local HTTP server and a TLS proxy, both of
 * which serve from one temporary folder. setUp installs three apps, launches DUpdate, empties the
 * database, starts both servers on free ports and points the server and proxy preferences at them;
 * tearDown stops both servers. Each test opens Wartung from a DUpdate menu item, presses buttons
 * and answers PIN dialogs through the helpers, then checks the log text and the files that reached
 * the folder's inbox. The click and pin helpers poll the log for a "with error=" line before a
 * test checks it.
 */
package com.meltanix.dupdate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.meltanix.shared.Note;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.SyncServer;

/** Maintenance and upload, with the sync and transfer server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WartungTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so inbox files left by one
     * test cannot satisfy another test's asserts.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder;
    private SyncServer server;
    private SyncServer.TransferProxy transfer;
    private DUpdate main;
    private Wartung wartung;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // dginstall and dgradio are installed with true and mze with false; the tests use the
        // external folders of the first two and the data folder of mze.
        Apps.install("com.meltanix.dginstall", true);
        Apps.install("com.meltanix.dgradio", true);
        Apps.install("com.meltanix.mze", false);
        main = (DUpdate) Apps.launch().get();
        NDK.deleteDB();
        folder = tmp.newFolder("server");
        // Port 0 lets the system pick a free port; port() reads the real one back for the
        // preferences below.
        server = new SyncServer(folder, 0);
        // The proxy loads its certificate from the file named by javax.net.ssl.trustStore, the
        // same file the JVM uses to decide what to trust, so the client side accepts the
        // certificate the proxy presents.
        transfer = new SyncServer.TransferProxy(folder, 0, new File(System.getProperty("javax.net.ssl.trustStore")), "changeit");
        prefs = PreferenceManager.getDefaultSharedPreferences(Apps.app());
        // commit() writes synchronously, unlike apply(), so these settings are in place before
        // Wartung opens and reads them.
        prefs.edit().putString("server", "127.0.0.1:" + server.port()).putBoolean("useProxy", true)
                .putString("proxyServer", "127.0.0.1").putString("proxyPort", String.valueOf(transfer.port())).commit();
    }

    /**
     * Closes both listeners; every test starts its own pair on new ports.
     */
    @After
    public void tearDown() throws Exception {
        server.stop();
        transfer.stop();
    }

    /**
     * Clicks the DUpdate menu item, takes the intent it started and builds Wartung from that
     * intent with setup(). The screen therefore gets the extras the menu passed; mnuWartung and
     * mnuUpload show different sets of buttons.
     */
    private Wartung open(int menuItem) {
        shadowOf(main).clickMenuItem(menuItem);
        return Robolectric.buildActivity(Wartung.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private String log() {
        return wartung.logView.getText().toString();
    }

    /**
     * Returns only once the log holds "with error=", which marks the end of an upload.
     */
    private void click(int button) throws InterruptedException {
        wartung.findViewById(button).performClick();
        Apps.waitFor(() -> log().contains("with error="));
    }

    /**
     * Types the PIN into the latest dialog's EditText, confirms it, and idles the main looper so
     * the dialog's click handler runs. The wait condition is true at once for any PIN other than
     * "052021"; only with that PIN does the helper wait for the "with error=" line.
     */
    private void pin(String pin) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Apps.waitFor(() -> log().contains("with error=") || !pin.equals("052021"));
    }

    /**
     * Creates the parent folders first, because Files.write fails when the directory is missing.
     */
    private static void write(String path, String content) throws Exception {
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void backupRestoreAndDeleteBehindThePin() throws Exception {
        // Seeds two notes, so the backup and the later restore and delete each count 2 values.
        NDK.setDataDiff(false, false, "", "0", "notes.1\tfirst\nnotes.2\tsecond");
        wartung = open(R.id.mnuWartung);
        // The maintenance entry hides the upload buttons and shows the backup ones; the upload
        // test checks the reverse.
        assertEquals(View.GONE, wartung.findViewById(R.id.btnUploadZ).getVisibility());
        assertEquals(View.VISIBLE, wartung.findViewById(R.id.btnBackup).getVisibility());

        wartung.findViewById(R.id.btnBackup).performClick();
        // The backup is expected as exactly one file in dgbak/b0 under dginstall's external
        // folder, and the log must name it.
        String[] backups = new File(Apps.externalDir("com.meltanix.dginstall") + "dgbak/b0").list();
        assertEquals(1, backups.length);
        assertTrue(log().contains(backups[0]));

        // Changes the data after the backup, so a successful restore shows up as "first" coming
        // back.
        NDK.setDataDiff(false, false, "", "0", "notes.1\tchanged");
        wartung.findViewById(R.id.btnRestore).performClick();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Restore lists the backups as "<name> -- ..." items, and picking one opens a PIN dialog.
        assertTrue(list.getItems()[0].toString().startsWith(backups[0] + " -- "));
        list.clickOnItem(0);
        // A wrong PIN ends the log with InvalidPIN and leaves the changed note in place.
        pin("0000");
        assertTrue(log().endsWith(wartung.getString(R.string.InvalidPIN)));
        assertTrue(Note.loadNotes(1).contains("changed"));

        wartung.findViewById(R.id.btnRestore).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // PIN 1294 is accepted here: the restore writes back both values from the backup.
        pin("1294");
        assertTrue(log().endsWith("2 values restored"));
        assertTrue(Note.loadNotes(1).contains("first"));

        // Delete also asks for the PIN and empties the data, so getStats(true) then reports 0
        // values.
        wartung.findViewById(R.id.btnDelete).performClick();
        pin("1294");
        assertTrue(log().endsWith("2 values deleted"));
        assertEquals("0 values, 0 changed", NDK.getStats(true));
    }

    @Test
    public void uploadSendsZennerFilesAndBackupsToTheTransferSite() throws Exception {
        // The two files written under this external folder of dgradio are the ones btnUploadZ
        // sends.
        String zenner = Apps.externalDir("com.meltanix.dgradio") + "Zenner/";
        write(zenner + "z1.txt", "one");
        write(zenner + "z2.txt", "two");
        wartung = open(R.id.mnuUpload);
        assertEquals(View.GONE, wartung.findViewById(R.id.btnBackup).getVisibility());
        assertEquals(View.VISIBLE, wartung.findViewById(R.id.btnFiles).getVisibility());
        // On opening, the upload screen's log names the transfer host.
        assertTrue(log().contains("transfer.server.example"));

        click(R.id.btnUploadZ);
        // Both files reach inbox/transfer through the proxy, and each sent file is removed from
        // the device.
        assertTrue(log(), log().endsWith("Upload files: successfully=2, with error=0"));
        assertEquals("one", new String(Files.readAllBytes(new File(folder, "inbox/transfer/z1.txt").toPath())));
        assertFalse(new File(zenner + "z1.txt").exists());

        NDK.setDataDiff(false, false, "", "0", "notes.1\tfirst");
        String backup = NDK.createBackup();
        // Clears the log so that the endsWith checks see only this button's output.
        wartung.logView.setText("");
        wartung.findViewById(R.id.btnUploadBak).performClick();
        // The PIN that restore accepted is refused for a backup upload; only "052021" lets the
        // upload run.
        pin("1294");
        assertTrue(log().endsWith(wartung.getString(R.string.InvalidPIN)));
        wartung.logView.setText("");
        wartung.findViewById(R.id.btnUploadBak).performClick();
        pin("052021");
        assertTrue(log(), log().endsWith("Uploaded = [ b0(1) ], with error=0"));
        // The proxy saves under inbox/transfer/<path>. The upload's path is expected to be a
        // single folder starting with "b_" that holds b0/<backup name>.
        File[] sent = new File(folder, "inbox/transfer").listFiles(File::isDirectory);
        assertEquals(1, sent.length);
        assertTrue(sent[0].getName().startsWith("b_"));
        assertTrue(new File(sent[0], "b0/" + backup).exists());

        wartung.findViewById(R.id.btnFiles).performClick();
        // Files opens the transfer site as an ACTION_VIEW intent for the browser.
        Intent site = shadowOf(wartung).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertTrue(site.getDataString().startsWith("https://a1b2c3d4e5f60718:@transfer.example"));
    }

    @Test
    public void uploadSendsMtrFilesToTheServerOrSaysWhatStoppedIt() throws Exception {
        // the proxy is on, but neither its server nor its port is set
        prefs.edit().putString("proxyServer", "").putString("proxyPort", "").commit();
        // mtr files in mze's data folder are sent to the sync server, which saves them under
        // inbox/mtr.
        write(Apps.dataDir("com.meltanix.mze") + "mtr/m1.mtr", "mtr");
        wartung = open(R.id.mnuUpload);
        click(R.id.btnUploadMtr);
        assertTrue(log(), log().endsWith("Upload files: successfully=1, with error=0"));
        assertEquals("mtr", new String(Files.readAllBytes(new File(folder, "inbox/mtr/m1.mtr").toPath())));

        write(Apps.dataDir("com.meltanix.mze") + "mtr/m2.mtr", "mtr");
        // With the sync server stopped, the upload ends on a ConnectException, counts zero files
        // either way, and leaves m2.mtr in place.
        server.stop();
        wartung.logView.setText("");
        click(R.id.btnUploadMtr);
        assertTrue(log(), log().contains("successfully=0, with error=0\n\nstopped with exception = java.net.ConnectException"));
        assertTrue(new File(Apps.dataDir("com.meltanix.mze") + "mtr/m2.mtr").exists());
    }
}
