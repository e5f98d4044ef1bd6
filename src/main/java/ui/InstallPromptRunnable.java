/*
 * Shows an alert saying the installer is missing, naming the pending APK at index by its file
 * name.
 */
package ui;

import android.app.AlertDialog;

import com.meltanix.dupdate2.DUpdate;
import com.meltanix.dupdate2.R;

/**
 * The installer app is missing: says so, naming the APK that waits.
 */
public final class InstallPromptRunnable implements Runnable {
    public final DUpdate activity;
    public final int index;

    public InstallPromptRunnable(DUpdate activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        // The text after the last '/' is the file name. With no slash, lastIndexOf gives -1 and
        // the whole path is shown.
        String path = activity.pendingApks.get(index);
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.installerMissing, path.substring(path.lastIndexOf('/') + 1)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
