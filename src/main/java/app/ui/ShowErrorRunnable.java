package app.ui;

import android.view.View;

import com.meltanix.dupdate2.BTSelectDevice;
import com.meltanix.dupdate2.DUpdate;

/**
 * Shows a message on the UI thread. For DUpdate: mode 1 appends a line to the log and scrolls to
 * the end, mode 2 appends without a newline, mode 0 hands the APK path to the installer app.
 * For a connect thread the message is the activity's toast.
 */
public final class ShowErrorRunnable implements Runnable {
    public final DUpdate activity;
    public final BTSelectDevice.ConnectThread connectThread;
    public final String msg;
    public final int mode;

    public ShowErrorRunnable(DUpdate activity, String msg, int mode) {
        this.activity = activity;
        this.connectThread = null;
        this.msg = msg;
        this.mode = mode;
    }

    public ShowErrorRunnable(BTSelectDevice.ConnectThread connectThread, String msg) {
        this.activity = null;
        this.connectThread = connectThread;
        this.msg = msg;
        this.mode = -1;
    }

    @Override
    public final void run() {
        if (connectThread != null) {
            connectThread.getActivity().showToast(msg);
        } else if (mode == 0) {
            activity.startActivity(activity.createInstallIntent(msg));
        } else if (mode == 1) {
            activity.logView.append(msg + "\n");
            activity.logScroll.fullScroll(View.FOCUS_DOWN);
        } else {
            activity.logView.append(msg);
        }
    }
}
