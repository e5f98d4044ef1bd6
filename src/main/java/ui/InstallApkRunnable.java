package ui;

import com.meltanix.dupdate2.DUpdate;

/**
 * Hands one APK to the installer app; its result comes back as request code 1000 + index.
 */
public final class InstallApkRunnable implements Runnable {
    public final DUpdate activity;
    public final String path;
    public final int index;

    public InstallApkRunnable(DUpdate activity, String path, int index) {
        this.activity = activity;
        this.path = path;
        this.index = index;
    }

    @Override
    public final void run() {
        activity.startActivityForResult(activity.createInstallIntent(path), 1000 + index);
    }
}
