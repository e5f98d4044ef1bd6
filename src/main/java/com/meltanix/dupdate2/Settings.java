/*
 * Shows the preference screen and keeps each value mirrored in a native settings backup. onCreate
 * fills in summaries and, when no backup exists, writes every value; onSharedPreferenceChanged
 * then writes each later change. The restore menu item reads the backup back as a JSON array of
 * key/value objects and applies it, and the restoring flag stops those writes from being backed up
 * again. Changes to three preferences are also forwarded to native code or to DuedateService
 * through onPreferenceChange, and chosen servers are kept in a tab-separated history, most recent
 * first.
 */
package com.meltanix.dupdate2;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.meltanix.shared.JNI;

import app.ui.RestoreSelectListener;
import app.ui.ServerPrefClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
    public static native void setDgRadioDb(String val);
    public static native boolean hasBackupSettings();
    public static native void backupSetting(String key, String val);
    public static native String restoreSettings();
    public static native boolean swipeInMeterView(boolean set, boolean val);
    public static final int DEFAULT_VALUE = 0;

    public ListPreference dgRadioDb, duedate;
    public EditTextPreference id;
    public String serverHistoryKey = "serverHistory";
    public Preference server;
    public CheckBoxPreference swipeInMeterView;
    /**
     * True only during the restore loop in onOptionsItemSelected; onSharedPreferenceChanged checks
     * it to skip backups.
     */
    public boolean restoring = false;

    /**
     * Saves url as the server and moves it to the front of the history without duplicates: with
     * history b then a and url a, the new history is a then b. An empty history splits into one
     * empty string, giving url followed by a tab.
     */
    public void saveServer(String url) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("server", url).apply();
        server.setSummary(url);

        // move entry to front
        String history = prefs.getString(serverHistoryKey, "");
        StringBuilder newurls = new StringBuilder();
        newurls.append(url);
        for (String s : history.split("\t")) {
            if (!s.equals(url)) {
                newurls.append("\t");
                newurls.append(s);
            }
        }
        prefs.edit().putString(serverHistoryKey, newurls.toString()).apply();
    }

    public void updateSummary(Preference p) {
        String toset = null;

        // The password summary shows one star per character, so only its length is visible; a null
        // text gives an empty summary.
        if (p.getKey().equals("proxyPwd")) {
            // replace with stars
            EditTextPreference instance = (EditTextPreference) p;
            String text = instance.getText();
            if (text != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < text.length(); i++) {
                    sb.append('*');
                }
                toset = sb.toString();
            } else {
                toset = "";
            }
        } else if (p instanceof EditTextPreference) {
            EditTextPreference instance = (EditTextPreference) p;
            toset = instance.getText();
        } else if (p instanceof ListPreference) {
            ListPreference instance = (ListPreference) p;
            CharSequence selectedText = instance.getEntry();
            // A list whose value matches no entry keeps its old summary.
            if (selectedText == null) {
                return;
            }
            toset = selectedText.toString();
        } else {
            // Checkboxes and other types keep whatever summary they already have.
            return;
        }

        p.setSummary(toset);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.mnuRestoreSettings) {
            // skip backups while the restored values are being applied
            restoring = true;

            // apply restored values to the matching preferences
            try {
                // Checkbox values arrive as 1 and 0, the same encoding backupPreference writes.
                String backup = restoreSettings();
                JSONArray summary = new JSONArray(backup);
                for (int i = 0; i < summary.length(); i++) {
                    JSONObject entry = summary.getJSONObject(i);
                    String key = entry.getString("key");
                    String val = entry.getString("val");

                    // Keys without a preference on this screen are skipped.
                    Preference p = findPreference(key);
                    if (p != null) {
                        // The setters skip onPreferenceChange, so it is called first.
                        if (p instanceof EditTextPreference) {
                            ((EditTextPreference) p).setText(val);
                        } else if (p instanceof ListPreference && onPreferenceChange(p, val)) {
                            ((ListPreference) p).setValue(val);
                        } else if (p instanceof CheckBoxPreference && onPreferenceChange(p, val.equals("1"))) {
                            ((CheckBoxPreference) p).setChecked(val.equals("1"));
                        }
                    }
                }
                // The toast shows only when the whole loop succeeds; a JSON error shows the
                // exception and keeps the values applied before it.
                Toast.makeText(this, R.string.SettingsRestored, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                JNI.showException(this, e);
            }

            // Cleared after the try, so a failed restore does not leave backups switched off.
            restoring = false;
        } else if (item.getItemId() == R.id.mnuServerTest) {
            saveServer("http://test.server.example");
        } else if (item.getItemId() == R.id.mnuServerZFA) {
            saveServer("https://main.server.example");
        } else if (item.getItemId() == R.id.mnuServerHistory) {
            // get list
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String historyString = prefs.getString(serverHistoryKey, "");
            // Entries are separated by tabs as written by saveServer; RestoreSelectListener
            // handles the chosen entry.
            final String[] historyItems = historyString.split("\t");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.history)
                    .setItems(historyItems, new RestoreSelectListener(this, historyItems))
                    .setNeutralButton(android.R.string.cancel, null);
            builder.show();
        }
        // Every item is reported as handled, including unknown ids.
        return true;
    }

    /**
     * Always accepts the change. For duedate it acts only when the new value differs from the
     * stored one: an empty value cancels the alarm and notifications, and any other value starts
     * DuedateService to recount and reschedule.
     */
    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
        if (p == dgRadioDb) {
            // dgRadioDb and swipeInMeterView values are passed straight to the native setters.
            setDgRadioDb((String) newValue);
        } else if (p == duedate) {
            String dd = (String) newValue;
            String value = duedate.getValue();
            if (!value.equals(dd)) {
                if (dd.isEmpty()) {
                    DuedateService.cancelAlarms(this);
                } else {
                    Intent ds = new Intent(this, DuedateService.class);
                    startService(ds);
                }
            }
        } else if (p == swipeInMeterView) {
            swipeInMeterView(true, (Boolean) newValue);
        }

        return true;
    }

    /**
     * Writes one value to the native backup as text: the list value, the edit text, or 1/0 for a
     * checkbox. A null value or any other preference type is stored as an empty string.
     */
    public void backupPreference(Preference p) {
        String value = null;
        if (p instanceof EditTextPreference) {
            EditTextPreference instance = (EditTextPreference) p;
            value = instance.getText();
        } else if (p instanceof ListPreference) {
            ListPreference instance = (ListPreference) p;
            value = instance.getValue();
        } else if (p instanceof CheckBoxPreference) {
            CheckBoxPreference instance = (CheckBoxPreference) p;
            value = (instance.isChecked()) ? "1" : "0";
        }
        if (value == null) {
            value = "";
        }
        backupSetting(p.getKey(), value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.id = (EditTextPreference) findPreference("id");

        this.dgRadioDb = (ListPreference) findPreference("dgRadioDatabase");
        this.dgRadioDb.setOnPreferenceChangeListener(this);

        this.duedate = (ListPreference) findPreference("duedate");
        this.duedate.setOnPreferenceChangeListener(this);

        this.server = findPreference("server");
        this.server.setSummary(PreferenceManager.getDefaultSharedPreferences(this).getString("server", ""));
        this.server.setOnPreferenceClickListener(new ServerPrefClickListener(this));

        this.swipeInMeterView = (CheckBoxPreference) findPreference("swipeInMeterView");
        // The native return value, read with set false, seeds the checkbox instead of the stored
        // preference.
        swipeInMeterView.setChecked(swipeInMeterView(false, false));
        this.swipeInMeterView.setOnPreferenceChangeListener(this);

        // back up all values only when no settings backup exists yet
        boolean hasBackup = hasBackupSettings();

        // Only top-level preferences and direct children of categories are visited; anything
        // nested deeper is not.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = getPreferenceScreen().getPreference(i);
            if (p instanceof PreferenceCategory) {
                PreferenceCategory pc = (PreferenceCategory) p;
                for (int j = 0; j < pc.getPreferenceCount(); j++) {
                    Preference sub = pc.getPreference(j);
                    updateSummary(sub);
                    if (!hasBackup) {
                        backupPreference(sub);
                    }
                }
            } else {
                updateSummary(p);
                if (!hasBackup) {
                    backupPreference(p);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        // The listener is registered only between onResume and onPause, so changes made while the
        // screen is hidden are neither summarised nor backed up here.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference p = findPreference(key);
        if (p == null) {
            return;
        }

        if (p == this.id) {
            // remove leading or trailing whitespaces, but skip empty or null values
            EditTextPreference idField = (EditTextPreference) p;
            String value = idField.getText();
            // Only a leading or trailing space triggers trimming. setText persists the trimmed
            // value, which can call this method again, and on that pass the value no longer starts
            // or ends with a space.
            if (value != null && (value.startsWith(" ") || value.endsWith(" "))) {
                value = value.trim();
                idField.setText(value);
            }
        }

        updateSummary(p);

        // backup (but not when restoring settings)
        if (restoring) {
            return;
        }
        backupPreference(p);
    }
}
