/*
 * Runs one maintenance action per button tap, picked by the integer code fixed at construction: a
 * native backup, a picker for a backup to restore, a PIN prompt, or one of two upload tasks.
 * Backup results go straight to the activity's log, while the upload tasks write their own log
 * lines.
 */
package app.ui;

import android.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.View;

import com.meltanix.dupdate2.NDK;
import com.meltanix.dupdate2.R;
import com.meltanix.dupdate2.Wartung;

import java.io.File;
import java.util.Arrays;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final Wartung activity;

    public ActionClickListener(Wartung activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Code 0 makes a backup, 1 shows the restore picker, 2 prompts for a PIN with false, 3
        // starts UploadTask in mode 1, 4 starts MtrUploadTask, and any other code prompts with
        // true.
        switch (this.action) {
            case 0: {
                activity.appendLog(NDK.createBackup());
                break;
            }
            case 1: {
                // listFiles gives null when the path is not a readable directory; in that case, as
                // with an empty list, no dialog is shown.
                File[] files = new File(NDK.getRestorePath()).listFiles();
                if ((files != null) && (files.length != 0)) {
                    // Sorting by pathname keeps the labels and the files array in the same order,
                    // so the index the dialog reports picks the matching File in
                    // RestoreSelectListener.
                    Arrays.sort(files);
                    // get file name and last modified(display as description)
                    String[] info = new String[files.length];
                    for (int i = 0; i < files.length; i++) {
                        // Each label is the file name, then " -- ", then its modification time as
                        // day.month.year hours:minutes:seconds.
                        info[i] = files[i].getName() + " -- " + DateFormat.format("dd.MM.yyyy HH:mm:ss", files[i].lastModified());
                    }
                    AlertDialog.Builder ad = new AlertDialog.Builder(activity);
                    ad.setTitle(activity.getString(R.string.SelectBackupToRestore));
                    ad.setItems(info, new RestoreSelectListener(activity, files));
                    ad.setNegativeButton(android.R.string.cancel, null);
                    ad.show();
                }
                break;
            }
            case 2: {
                activity.promptPin(false, null);
                break;
            }
            case 3: {
                new UploadTask(activity, 1).execute();
                break;
            }
            case 4: {
                new MtrUploadTask(activity).execute();
                break;
            }
            default: {
                activity.promptPin(true, null);
                break;
            }
        }
    }
}
