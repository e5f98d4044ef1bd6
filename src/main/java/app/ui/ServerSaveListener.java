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
        Settings settingsScreen = this.settings;
        ServerConfig mServerConfig = this.serverConfig;
        CheckBox mCBhttps = this.httpsCheckBox;
        EditText mServer = this.serverEdit;
        EditText mPort = this.portEdit;
        EditText mPath = this.pathEdit;
        int msgId = -1;

        mServerConfig.https = mCBhttps.isChecked();
        mServerConfig.server = mServer.getText().toString().trim();
        mServerConfig.port = mPort.getText().toString().trim();
        mServerConfig.path = mPath.getText().toString().trim();
        if (mServerConfig.path.startsWith("/"))
            mServerConfig.path = mServerConfig.path.substring(1);
        if (mServerConfig.path.endsWith("/"))
            mServerConfig.path = mServerConfig.path.substring(0, mServerConfig.path.length() - 1);

        if (mServerConfig.server.isEmpty()) {
            msgId = R.string.ServerNotEmpty;
        } else if (mServerConfig.server.contains(" ") || mServerConfig.path.contains(" ")) {
            msgId = R.string.ServerNoSpaces;
        }
        if (msgId >= 0) {
            Toast.makeText(settingsScreen, msgId, Toast.LENGTH_LONG).show();
        } else {
            settingsScreen.saveServer(mServerConfig.toString());
        }
    }
}
