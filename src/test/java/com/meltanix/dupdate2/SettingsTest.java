/*
 * Robolectric checks of the Settings screen. Each test launches DUpdate, seeds the server, proxy
 * password and proxy server settings, and opens Settings through the main menu's intent. Changes
 * to preferences are checked in their summaries and in the backup that Settings.restoreSettings
 * returns. Restoring from that backup is checked, as are the server dialog's parsing and refusals,
 * the server presets and history, and the due-date setting's effect on DuedateService and its
 * alarm.
 */
package com.meltanix.dupdate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SharedPreferences prefs;
    private Settings settings;

    @Before
    public void setUp() throws Exception {
        DUpdate main = (DUpdate) Apps.launch().get();
        NDK.deleteDB();
        prefs = PreferenceManager.getDefaultSharedPreferences(Apps.app());
        // commit stores the values before Settings is built, so its summaries show them.
        prefs.edit().putString("server", "https://sync.example:8443/dg").putString("proxyPwd", "secret").putString("proxyServer", "proxy.local").commit();
        shadowOf(main).clickMenuItem(R.id.mnuSettings);
        Intent opened = shadowOf(main).getNextStartedActivity();
        // Building Settings from the intent the menu started passes on whatever extras that intent
        // carries.
        settings = Robolectric.buildActivity(Settings.class, opened).setup().get();
    }

    private void pressOk() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the click, such as toasts and saves, before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void summariesShowValuesAndChangesAreBackedUpAndRestored() throws Exception {
        assertEquals("https://sync.example:8443/dg", settings.server.getSummary().toString());
        // The password summary is masked rather than showing the stored value.
        assertEquals("******", settings.findPreference("proxyPwd").getSummary().toString());
        assertEquals("proxy.local", settings.findPreference("proxyServer").getSummary().toString());
        // the first start seeds the backup with every value
        assertTrue(Settings.restoreSettings().contains("{\"key\":\"proxyServer\",\"val\":\"proxy.local\"}"));

        EditTextPreference proxyServer = (EditTextPreference) settings.findPreference("proxyServer");
        // Setting the text alone updates both the summary and the backup entry; no save step is
        // needed.
        proxyServer.setText("10.0.0.1");
        assertEquals("10.0.0.1", proxyServer.getSummary().toString());
        assertTrue(Settings.restoreSettings().contains("{\"key\":\"proxyServer\",\"val\":\"10.0.0.1\"}"));

        // The id is trimmed at both ends but keeps its inner space, so "  dev 7 " is stored as
        // "dev 7".
        settings.id.setText("  dev 7 ");
        assertEquals("dev 7", prefs.getString("id", null));
        assertTrue(Settings.restoreSettings().contains("{\"key\":\"id\",\"val\":\"dev 7\"}"));

        // the app's settings are lost while the screen is closed; the backup is not
        settings.onPause();
        prefs.edit().clear().commit();
        // This instance is built without the menu's intent, after every setting was cleared.
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertNull(prefs.getString("proxyServer", null));
        // These three entries are written straight into the backup. Restoring them drives the side
        // effects checked below: the native data, the swipe flag and the service start.
        Settings.backupSetting("dgRadioDatabase", "mea.db");
        Settings.backupSetting("duedate", "24");
        Settings.backupSetting("swipeInMeterView", "1");
        shadowOf(settings).clickMenuItem(R.id.mnuRestoreSettings);
        // restored values reach the native side and the due-date service as a change does
        assertTrue(NDK.getData(false, false, "", "0").contains("dgRadioDb\tmea.db"));
        assertTrue(Settings.swipeInMeterView(false, false));
        // A restored duedate value starts DuedateService just as a change of the setting does.
        assertEquals(DuedateService.class.getName(), shadowOf(Apps.app()).getNextStartedService().getComponent().getClassName());
        assertEquals("10.0.0.1", prefs.getString("proxyServer", null));
        assertEquals("dev 7", prefs.getString("id", null));
        assertEquals(settings.getString(R.string.SettingsRestored), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServerDialogSavesTheAddressAndRefusesEmptyOrSpaces() {
        // Item 0 of the preference screen is the server entry, whose click opens the server
        // dialog.
        settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        CheckBox https = dialog.findViewById(R.id.chkHttps);
        EditText server = dialog.findViewById(R.id.edServer);
        EditText port = dialog.findViewById(R.id.edPort);
        EditText path = dialog.findViewById(R.id.edPath);
        assertTrue(https.isChecked());
        assertEquals("sync.example", server.getText().toString());
        assertEquals("8443", port.getText().toString());
        assertEquals("dg", path.getText().toString());

        https.setChecked(false);
        server.setText(" 127.0.0.1 ");
        port.setText("");
        path.setText("/a/b/");
        pressOk();
        assertEquals("http://127.0.0.1/a/b", prefs.getString("server", null));
        assertEquals("http://127.0.0.1/a/b", settings.server.getSummary().toString());

        settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.edServer)).setText("");
        pressOk();
        assertEquals(settings.getString(R.string.ServerNotEmpty), ShadowToast.getTextOfLatestToast());
        settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.edServer)).setText("my server");
        pressOk();
        assertEquals(settings.getString(R.string.ServerNoSpaces), ShadowToast.getTextOfLatestToast());
        // Both refusals left the previously saved address in place.
        assertEquals("http://127.0.0.1/a/b", prefs.getString("server", null));
    }

    @Test
    public void presetsAndHistory() {
        shadowOf(settings).clickMenuItem(R.id.mnuServerTest);
        assertEquals("http://test.server.example", prefs.getString("server", null));
        shadowOf(settings).clickMenuItem(R.id.mnuServerZFA);
        assertEquals("https://main.server.example", prefs.getString("server", null));
        shadowOf(settings).clickMenuItem(R.id.mnuServerTest);
        // The history lists the newest first, separated by tabs. The test server chosen twice is
        // stored once.
        assertEquals("http://test.server.example\thttps://main.server.example", prefs.getString("serverHistory", null));

        shadowOf(settings).clickMenuItem(R.id.mnuServerHistory);
        ShadowAlertDialog history = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals(2, history.getItems().length);
        // Choosing an entry from the history makes it the server and moves it to the front of the
        // history.
        history.clickOnItem(1);
        assertEquals("https://main.server.example", prefs.getString("server", null));
        assertEquals("https://main.server.example\thttp://test.server.example", prefs.getString("serverHistory", null));
    }

    @Test
    public void aDueDateStartsTheServiceAndEmptyCancelsItsAlarm() {
        ListPreference duedate = settings.duedate;
        // The listener returns true, so the value is accepted; setValue then stores it.
        assertTrue(duedate.getOnPreferenceChangeListener().onPreferenceChange(duedate, "24"));
        duedate.setValue("24");
        assertEquals(DuedateService.class.getName(), shadowOf(Apps.app()).getNextStartedService().getComponent().getClassName());
        assertEquals("24 hours", duedate.getSummary().toString());

        AlarmManager alarms = (AlarmManager) Apps.app().getSystemService(Context.ALARM_SERVICE);
        // This alarm targets DuedateService through a service PendingIntent with request code 0.
        // The empty value's listener call must remove it.
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000,
                PendingIntent.getService(Apps.app(), 0, new Intent(Apps.app(), DuedateService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        assertTrue(duedate.getOnPreferenceChangeListener().onPreferenceChange(duedate, ""));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // An empty value removes the alarm and starts no service.
        assertNull(shadowOf(Apps.app()).getNextStartedService());
    }
}
