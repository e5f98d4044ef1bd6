package app.ui;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.meltanix.dupdate2.R;
import com.meltanix.dupdate2.Settings;

public final class ServerPrefClickListener implements Preference.OnPreferenceClickListener {
    public final Settings settings;

    public ServerPrefClickListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(Preference pref) {
        Settings settingsScreen = this.settings;
        CheckBox mCBhttps;
        EditText mServer;
        EditText mPort;
        EditText mPath;
        View v = settingsScreen.getLayoutInflater().inflate(R.layout.server_addr, null);

        mCBhttps = v.findViewById(R.id.chkHttps);
        mServer = v.findViewById(R.id.edServer);
        mPort = v.findViewById(R.id.edPort);
        mPath = v.findViewById(R.id.edPath);

        String id = PreferenceManager.getDefaultSharedPreferences(settingsScreen).getString("server", "");
        ServerConfig serverConfig = new ServerConfig(id);
        mCBhttps.setChecked(serverConfig.https);
        mServer.setText(serverConfig.server);
        mPort.setText(serverConfig.port);
        mPath.setText(serverConfig.path);

        new AlertDialog.Builder(settingsScreen)
                .setTitle(R.string.ServerIP)
                .setView(v)
                .setPositiveButton(android.R.string.ok, new ServerSaveListener(settingsScreen, serverConfig, mCBhttps, mServer, mPort, mPath))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }
}
