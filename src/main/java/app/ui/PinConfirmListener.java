/*
 * Handles the OK button of a PIN dialog. In upload mode a matching PIN starts the backup upload.
 * Otherwise a different PIN either deletes the database or restores the chosen backup into the
 * image directory. A wrong PIN in either mode logs the InvalidPIN text.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import app.io.StoragePaths;

import com.meltanix.dupdate2.NDK;
import com.meltanix.dupdate2.R;
import com.meltanix.dupdate2.Wartung;

public final class PinConfirmListener implements DialogInterface.OnClickListener {
    public final Wartung activity;
    public final EditText pinField;
    public final boolean uploadMode;
    public final String backupPath;

    public PinConfirmListener(Wartung activity, EditText pinField, boolean uploadMode, String backupPath) {
        this.activity = activity;
        this.pinField = pinField;
        this.uploadMode = uploadMode;
        this.backupPath = backupPath;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String msg;
        String pin = this.pinField.getText().toString();
        if (this.uploadMode) {
            if ("052021".equals(pin)) {
                new UploadTask(activity, 0).execute();
                // Returns without logging, because UploadTask writes its own start, progress and
                // result lines.
                return;
            } else {
                msg = activity.getString(R.string.InvalidPIN);
            }
        } else {
            if ("1294".equals(pin)) {
                // A null backupPath means the database is deleted; a non-null path names the
                // backup to restore from.
                if (this.backupPath == null) {
                    msg = NDK.deleteDB();
                } else {
                    msg = NDK.createRestore(this.backupPath, StoragePaths.getImageDir(activity));
                }
            } else {
                msg = activity.getString(R.string.InvalidPIN);
            }
        }
        activity.appendLog(msg);
    }
}
