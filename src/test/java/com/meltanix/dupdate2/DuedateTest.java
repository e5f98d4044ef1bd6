/*
 * Robolectric checks of DuedateService. Each test builds one SQLite file per app in the dbf
 * directory, holding a table t1 with a DUEDATE text column. It then runs the service once and
 * reads back the notification posted per app and the next alarm. The "duedate" setting holds the
 * window in hours and is set to 24 before each test. All dates are offsets from one captured now.
 */
package com.meltanix.dupdate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DuedateTest {
    private static final long MINUTE = 60000;
    private static final long HOUR = 60 * MINUTE;

    private NotificationManager notifications;
    private AlarmManager alarms;
    private long now;

    @Before
    public void setUp() {
        notifications = (NotificationManager) Apps.app().getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = (AlarmManager) Apps.app().getSystemService(Context.ALARM_SERVICE);
        // commit writes the window synchronously, before the service reads it.
        PreferenceManager.getDefaultSharedPreferences(Apps.app()).edit().putString("duedate", "24").commit();
        // One reference time serves both due() and the alarm checks, so their offsets line up.
        now = System.currentTimeMillis();
    }

    /** A due date as the apps write it: yyyyMMddHHmm and four more digits. */
    private String due(long in) {
        // The pattern has no seconds, so the written date can lie up to a minute before now plus
        // the offset. This is why the alarm checks allow a minute.
        return new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(now + in) + "0000";
    }

    private static void database(String name, String... duedates) {
        // The file name is appended directly to the directory string from getDbfDir.
        File file = new File(app.io.StoragePaths.getDbfDir(Apps.app()) + name);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE t1 (DUEDATE TEXT)");
        for (String d : duedates) {
            // Values are bound as parameters, so a null DUEDATE row can be stored in the malformed
            // case.
            db.execSQL("INSERT INTO t1 (DUEDATE) VALUES (?)", new Object[] { d });
        }
        db.close();
    }

    private void start(Intent intent) {
        // Running create and then onStartCommand, with flags 0 and start id 1, does the service's
        // work synchronously before the asserts.
        Robolectric.buildService(DuedateService.class, intent).create().startCommand(0, 1);
    }

    private String text(int id) {
        // Notifications are looked up by id, and these tests use each app's drawable resource id
        // as that id.
        Notification n = shadowOf(notifications).getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void dueRowsAreNotifiedAndTheNextAlarmIsSet() {
        // With the 24-hour window, mea counts the rows at 2 h and 5 h but not 30 h ahead or 2 h
        // past, giving "2". mze counts 1 h, giving "1", and its next date is at 28 h.
        database("mea.db", due(2 * HOUR), due(5 * HOUR), due(30 * HOUR), due(-2 * HOUR));
        database("mze.db", due(HOUR), due(28 * HOUR));

        start(new Intent(Apps.app(), DuedateService.class));

        assertEquals("2 " + Apps.app().getString(R.string.Duedates), text(R.drawable.mea));
        assertEquals("1 " + Apps.app().getString(R.string.Duedate), text(R.drawable.mze));
        Intent open = shadowOf(shadowOf(notifications).getNotification(R.drawable.mea).contentIntent).getSavedIntent();
        assertEquals("com.meltanix.mea.MEA", open.getComponent().getClassName());
        // the earlier next date (mze, in 28 h) less the 24 h of the setting
        long alarm = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        assertTrue(Math.abs(alarm - (now + 4 * HOUR)) < MINUTE);
    }

    @Test
    public void windowEdgesAndMalformedValues() {
        // The expected count of 1 and alarm at 31 min mean the row at 24 h 29 min is counted and
        // the row at 24 h 31 min is the next date (24 h 31 min less 24 h). None of the malformed
        // values counts: a digit dropped, a digit added, the year zeroed, letters, or null.
        database("mea.db", due(24 * HOUR + 29 * MINUTE), due(24 * HOUR + 31 * MINUTE), due(3 * HOUR).substring(1), due(3 * HOUR) + "0",
                "0000" + due(3 * HOUR).substring(4), "2026xx0112000000", null);

        start(new Intent(Apps.app(), DuedateService.class));

        assertEquals("1 " + Apps.app().getString(R.string.Duedate), text(R.drawable.mea));
        // mze.db is missing: it counts nothing
        assertNull(text(R.drawable.mze));
        long alarm = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        assertTrue(Math.abs(alarm - (now + 31 * MINUTE)) < MINUTE);
    }

    @Test
    public void alarmOnlyEmptySettingAndBoot() {
        database("mea.db", due(2 * HOUR), due(48 * HOUR));

        // With the "MEA" extra set, the service posts no notification but still schedules an
        // alarm.
        start(new Intent(Apps.app(), DuedateService.class).putExtra("MEA", true));
        assertNull(text(R.drawable.mea));
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);

        // An empty window leaves neither a notification nor a scheduled alarm.
        PreferenceManager.getDefaultSharedPreferences(Apps.app()).edit().putString("duedate", "").commit();
        start(new Intent(Apps.app(), DuedateService.class));
        assertNull(text(R.drawable.mea));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // The broadcast action is arbitrary; the receiver starts the service for it all the same.
        new BootReceiver().onReceive(Apps.app(), new Intent("any.broadcast"));
        assertEquals(DuedateService.class.getName(), shadowOf(Apps.app()).getNextStartedService().getComponent().getClassName());
    }
}
