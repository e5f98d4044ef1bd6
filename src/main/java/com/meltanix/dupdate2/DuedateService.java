/*
 * Counts upcoming due dates in two read-only SQLite files. When any of them fall inside a window
 * set by the "duedate" preference, it shows one notification per file, and it schedules an alarm
 * that restarts the service later. Each onStartCommand first cancels the previous alarm and both
 * notifications, then calls countDuedates for mea.db and mze.db. That method also reports the
 * earliest due date beyond the window through a one-element array. That earliest date, moved back
 * by the window length, becomes the next wake-up time, and the service stops itself after every
 * run.
 */
package com.meltanix.dupdate2;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import app.io.IoUtils;
import app.io.StoragePaths;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class DuedateService extends Service {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Returns how many rows of table t1 have a DUEDATE from now up to reminder. It also stores in
     * avis[0] a copy of the earliest due date after reminder, replacing what the caller put there
     * only when the new date is earlier. Rows with a null value, a length other than 16, or a
     * year, month or day that parses to 0 are skipped.
     */
    public int countDuedates(String dbf, Calendar reminder, Calendar[] avis) {
        int ret = 0;
        String path = StoragePaths.getDbfDir(this);
        Calendar now = Calendar.getInstance();
        // Reused for every row; set() below overwrites year through minute, so seconds and
        // milliseconds stay those of the moment it was created.
        Calendar duedate = Calendar.getInstance();

        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path + dbf, null, SQLiteDatabase.OPEN_READONLY);
             SQLiteCursor cursor = (SQLiteCursor) db.query("t1", new String[] { "rowid", "DUEDATE" }, "", null, "", "", "", "")) {
            if (cursor.moveToFirst()) {
                do {
                    String dueIn = cursor.getString(cursor.getColumnIndex("DUEDATE"));
                    // Only the first 12 of the 16 characters are read: four digits of year, then
                    // two each of month, day, hour and minute.
                    if (dueIn != null && dueIn.length() == 16) {
                        int due_year = IoUtils.parseIntOrDefault(dueIn.substring(0, 4), DEFAULT_VALUE);
                        int due_month = IoUtils.parseIntOrDefault(dueIn.substring(4, 6), DEFAULT_VALUE);
                        int due_day = IoUtils.parseIntOrDefault(dueIn.substring(6, 8), DEFAULT_VALUE);
                        int due_hours = IoUtils.parseIntOrDefault(dueIn.substring(8, 10), DEFAULT_VALUE);
                        int due_mins = IoUtils.parseIntOrDefault(dueIn.substring(10, 12), DEFAULT_VALUE);

                        // DEFAULT_VALUE doubles as the parse-failure marker, so a zero year, month
                        // or day is treated as unreadable; hour and minute 0 are valid and not
                        // checked.
                        if (due_year != DEFAULT_VALUE && due_month != DEFAULT_VALUE && due_day != DEFAULT_VALUE) {
                            // Calendar months start at 0, so a stored month of 01 becomes 0.
                            duedate.set(due_year, due_month - 1, due_day, due_hours, due_mins);

                            // Past due dates are ignored; one at exactly the same instant as now
                            // still counts.
                            if (!duedate.before(now)) {
                                if (duedate.before(reminder)) {
                                    writeLog("notification=" + hoursUntil(duedate));
                                    ret++;
                                } else {
                                    if (avis[0] == null || duedate.before(avis[0])) {
                                        // Cloned because duedate is overwritten by the next row.
                                        avis[0] = (Calendar) duedate.clone();
                                        writeLog("next=" + hoursUntil(avis[0]));
                                    }
                                }
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any failure, such as a missing database file, ends the scan; the count reached so
            // far is still returned.
            Log.e("dg", String.valueOf(e.getMessage()));
            writeLog((e.getMessage() != null) ? "e=" + e.getMessage() + '!' : "exception!");
        }

        return ret;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        writeLog("onStartCommand");

        // Clearing the old alarm and both notifications first means each run rebuilds them from
        // current data, so a file with nothing left in the window loses its notification.
        cancelAlarms(this);

        // no notifications when started with an MEA or MZE extra
        boolean alarmOnly = false;
        if (intent != null) {
            alarmOnly |= intent.getBooleanExtra("MEA", false);
            alarmOnly |= intent.getBooleanExtra("MZE", false);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference holds the window in hours as text; empty or non-numeric text gives 0, and
        // then nothing is counted or scheduled.
        int hours = IoUtils.parseIntOrDefault(prefs.getString("duedate", ""), DEFAULT_VALUE);
        writeLog("hours=" + hours);
        if (hours > 0) {
            // The window ends at now plus hours plus 30 minutes; with hours 24, due dates up to
            // 24.5 hours ahead are counted.
            Calendar reminder = Calendar.getInstance();
            reminder.add(Calendar.HOUR, hours);
            reminder.add(Calendar.MINUTE, 30);

            // One-element arrays let countDuedates hand back the earliest later due date in
            // addition to its count.
            Calendar[] mea = new Calendar[1];
            Calendar[] mze = new Calendar[1];

            writeLog("mea");
            int meaNum, mzeNum;
            meaNum = countDuedates("mea.db", reminder, mea);
            if (!alarmOnly && (meaNum > 0)) {
                writeLog("setNotificationMEA");
                Intent explicit = new Intent(Intent.ACTION_MAIN).setClassName("com.meltanix.mea", "com.meltanix.mea.MEA").putExtra("duedate", true);
                showNotification(R.drawable.mea, "MEA", String.valueOf(meaNum) + " " + getResources().getText((meaNum > 1) ? R.string.Duedates : R.string.Duedate).toString(), explicit);
            }

            writeLog("mze");
            mzeNum = countDuedates("mze.db", reminder, mze);
            if (!alarmOnly && (mzeNum > 0)) {
                writeLog("setNotificationMZE");
                Intent explicit = new Intent(Intent.ACTION_MAIN).setClassName("com.meltanix.mze", "com.meltanix.mze.MZE").putExtra("duedate", true);
                showNotification(R.drawable.mze, "MZE", String.valueOf(mzeNum) + " " + getResources().getText((mzeNum > 1) ? R.string.Duedates : R.string.Duedate).toString(), explicit);
            }

            // schedule next alarm for the earlier of both due dates
            Calendar avis = mea[0];
            // On a tie the mze date is taken, which is the same instant.
            if (avis == null || (mze[0] != null && !avis.before(mze[0]))) {
                avis = mze[0];
            }
            if (avis != null) {
                // The alarm fires when the due date enters the window: a due date 50 hours ahead
                // with hours 24 gives an alarm in 26 hours. This changes the Calendar held in mea
                // or mze, neither of which is read afterwards.
                avis.add(Calendar.HOUR, -hours);
                writeLog("setAlarm=" + hoursUntil(avis));
                AlarmManager alm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                // Request code 0 with the same explicit intent matches the PendingIntent in
                // cancelAlarms, so the next run can cancel this alarm. The intent carries no MEA
                // or MZE extra, so the run it starts shows notifications.
                PendingIntent pi = PendingIntent.getService(this, 0, new Intent(this, DuedateService.class), PendingIntent.FLAG_UPDATE_CURRENT);
                alm.set(AlarmManager.RTC_WAKEUP, avis.getTimeInMillis(), pi);
            }
        }

        writeLog("stopService");
        // The service stops after each run; later runs come from the alarm or from Settings
        // starting it.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static so Settings can clear the alarm and notifications when the preference is emptied. The
     * notification ids are the icon resources that showNotification uses as ids.
     */
    public static void cancelAlarms(Context context) {
        writeLog("cancelAlarm");
        AlarmManager alm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, DuedateService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alm.cancel(pi);

        writeLog("cancelNotifications");
        NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(R.drawable.mea);
        mgr.cancel(R.drawable.mze);
    }

    /**
     * Appends the message with an hour:minute:second prefix to the file at path, creating the file
     * if needed. It returns without writing when path is empty, and any IOException drops the
     * message.
     */
    public static void writeLog(String str) {
        // no log file configured
        String path = null;
        if (IoUtils.isEmpty(path)) {
            return;
        }

        File f = new File(path);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                return;
            }
        }

        try {
            BufferedWriter out  = new BufferedWriter(new FileWriter(f, true));
            out.append(DateFormat.format("kk:mm:ss ", new Date()).toString());
            out.append(str);
            out.newLine();
            out.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns signed hours from now to avis, or 0 for null. Milliseconds are cut to whole seconds
     * first: 5,400,000 ms gives 5400 s and 1.5 hours. Past times give negative values.
     */
    public float hoursUntil(Calendar avis) {
        float ret = 0;
        if (avis != null) {
            ret = (avis.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000L / 3600.0F;
        }

        return ret;
    }

    /**
     * The id serves as both small icon and notification id, so a new notification for the same
     * file replaces the earlier one and cancelAlarms can remove it. With a null intent, tapping
     * opens nothing.
     */
    public void showNotification(int id, String title, String text, Intent intent) {
        PendingIntent pi = null;
        if (intent != null) {
            pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // init
        Notification.Builder builder;
        NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new Notification.Builder(this)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(id)
            .setContentIntent(pi);

        // create channel (at least on android 8 or higher)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "10001";

            // channel
            String channelName = "app_notification";
            // The channel is created only when missing, so its low importance without lights or
            // vibration is set once on Android 8 and later.
            NotificationChannel notificationChannel = mgr.getNotificationChannel(channelId);
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                mgr.createNotificationChannel(notificationChannel);
            }

            builder.setChannelId(channelId);
        }

        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // Auto-cancel removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mgr.notify(id, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        writeLog("onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        writeLog("onDestroy");
    }
}
