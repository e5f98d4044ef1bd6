/*
 * Opens a dialog to edit the server address when its preference is clicked. The HTTPS box, host,
 * port and path are prefilled from the stored "server" value as parsed by ServerConfig. Saving is
 * left to ServerSaveListener, which gets the same ServerConfig and the four input views; Cancel
 * only closes the dialog.
 */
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
        CheckBox httpsCheckBox;
        EditText serverEdit;
        EditText portEdit;
        EditText pathEdit;
        View v = settings.getLayoutInflater().inflate(R.layout.server_addr, null);

        httpsCheckBox = v.findViewById(R.id.chkHttps);
        serverEdit = v.findViewById(R.id.edServer);
        portEdit = v.findViewById(R.id.edPort);
        pathEdit = v.findViewById(R.id.edPath);

        String url = PreferenceManager.getDefaultSharedPreferences(settings).getString("server", "");
        ServerConfig serverConfig = new ServerConfig(url);
        httpsCheckBox.setChecked(serverConfig.https);
        serverEdit.setText(serverConfig.server);
        portEdit.setText(serverConfig.port);
        pathEdit.setText(serverConfig.path);

        new AlertDialog.Builder(settings)
                .setTitle(R.string.ServerIP)
                .setView(v)
                .setPositiveButton(android.R.string.ok, new ServerSaveListener(settings, serverConfig, httpsCheckBox, serverEdit, portEdit, pathEdit))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Returning true tells the preference framework that the click was handled, so its default
        // click handling does not run.
        return true;
    }
}
