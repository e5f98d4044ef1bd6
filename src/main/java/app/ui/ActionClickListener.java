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
        Wartung wartung = this.activity;
        switch (this.action) {
            case 0: {
                activity.appendLog(NDK.createBackup());
                break;
            }
            case 1: {
                File[] files = new File(NDK.getRestorePath()).listFiles();
                if ((files != null) && (files.length != 0)) {
                    Arrays.sort(files);
                    // get file name and last modified(display as description)
                    String[] info = new String[files.length];
                    for (int i = 0; i < files.length; i++) {
                        info[i] = files[i].getName() + " -- " + DateFormat.format("dd.MM.yyyy HH:mm:ss", files[i].lastModified());
                    }
                    AlertDialog.Builder ad = new AlertDialog.Builder(wartung);
                    ad.setTitle(wartung.getString(R.string.SelectBackupToRestore));
                    ad.setItems(info, new RestoreSelectListener(wartung, files));
                    ad.setNegativeButton(android.R.string.cancel, null);
                    ad.show();
                }
                break;
            }
            case 2: {
                wartung.promptPin(false, null);
                break;
            }
            case 3: {
                new UploadTask(wartung, 1).execute();
                break;
            }
            case 4: {
                new MtrUploadTask(wartung).execute();
                break;
            }
            default: {
                wartung.promptPin(true, null);
                break;
            }
        }
    }
}
