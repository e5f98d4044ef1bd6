package app.ui;

import android.view.View;

import com.meltanix.dupdate2.BTSelectDevice;
import com.meltanix.dupdate2.DUpdate;
import com.meltanix.dupdate2.Wartung;

/**
 * Runs on the UI thread when a background step reports: a keep-alive tick shows one "." in the
 * sync log, Wartung scrolls its log to the end, and a finished connect attempt re-enables the
 * Bluetooth buttons.
 */
public final class ConnectDoneRunnable implements Runnable {
    public final DUpdate.SyncClient.KeepAliveThread keepAlive;
    public final Wartung wartung;
    public final BTSelectDevice.ConnectThread connectThread;

    public ConnectDoneRunnable(DUpdate.SyncClient.KeepAliveThread keepAlive) {
        this.keepAlive = keepAlive;
        this.wartung = null;
        this.connectThread = null;
    }

    public ConnectDoneRunnable(Wartung wartung) {
        this.keepAlive = null;
        this.wartung = wartung;
        this.connectThread = null;
    }

    public ConnectDoneRunnable(BTSelectDevice.ConnectThread connectThread) {
        this.keepAlive = null;
        this.wartung = null;
        this.connectThread = connectThread;
    }

    @Override
    public final void run() {
        if (keepAlive != null) {
            new ShowErrorRunnable(keepAlive.getActivity(), ".", 2).run();
        } else if (wartung != null) {
            wartung.logScroll.fullScroll(View.FOCUS_DOWN);
        } else {
            BTSelectDevice activity = connectThread.getActivity();
            activity.connecting = false;
            activity.updateButtons();
        }
    }
}
