package ui;

import com.meltanix.dupdate2.DUpdate;

/**
 * State 0: the sync has started, 1: it has ended; shown on the activity that owns the client.
 */
public final class SyncStateRunnable implements Runnable {
    public final DUpdate.SyncClient syncClient;
    public final int state;

    public SyncStateRunnable(DUpdate.SyncClient syncClient, int state) {
        this.syncClient = syncClient;
        this.state = state;
    }

    @Override
    public final void run() {
        syncClient.getActivity().setSyncing(state == 0);
    }
}
