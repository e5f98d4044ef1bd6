/*
 * Checks and stores the server address from the dialog when OK is pressed. The fields are written
 * back into the ServerConfig it was given and the path is normalised. An empty host, or a space in
 * the host or path, shows a long toast; otherwise the config's string form goes to
 * Settings.saveServer.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.meltanix.dupdate2.R;
import com.meltanix.dupdate2.Settings;

public final class ServerSaveListener implements DialogInterface.OnClickListener {
    public final Settings settings;
    public final ServerConfig serverConfig;
    public final CheckBox httpsCheckBox;
    public final EditText serverEdit;
    public final EditText portEdit;
    public final EditText pathEdit;

    public ServerSaveListener(Settings settings, ServerConfig serverConfig, CheckBox httpsCheckBox, EditText serverEdit, EditText portEdit, EditText pathEdit) {
        this.settings = settings;
        this.serverConfig = serverConfig;
        this.httpsCheckBox = httpsCheckBox;
        this.serverEdit = serverEdit;
        this.portEdit = portEdit;
        this.pathEdit = pathEdit;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // -1 means no error, since a valid string resource id is never negative.
        int msgId = -1;

        serverConfig.https = httpsCheckBox.isChecked();
        serverConfig.server = serverEdit.getText().toString().trim();
        serverConfig.port = portEdit.getText().toString().trim();
        serverConfig.path = pathEdit.getText().toString().trim();
        // Only one slash is removed at each end, so "/api/v1/" becomes "api/v1", while "//x" keeps
        // one leading slash.
        if (serverConfig.path.startsWith("/"))
            serverConfig.path = serverConfig.path.substring(1);
        if (serverConfig.path.endsWith("/"))
            serverConfig.path = serverConfig.path.substring(0, serverConfig.path.length() - 1);

        if (serverConfig.server.isEmpty()) {
            msgId = R.string.ServerNotEmpty;
        } else if (serverConfig.server.contains(" ") || serverConfig.path.contains(" ")) {
            msgId = R.string.ServerNoSpaces;
        }
        if (msgId >= 0) {
            Toast.makeText(settings, msgId, Toast.LENGTH_LONG).show();
        } else {
            settings.saveServer(serverConfig.toString());
        }
    }
}
