/*
 * Runs one screen in either upload or maintenance mode, chosen by whether the starting intent has
 * an "upload" extra. onCreate leaves when JNI reports an empty install path. Otherwise it wires
 * six action buttons to ActionClickListener with codes 0 to 5 and a files button to
 * OpenUrlListener, then hides the buttons that belong to the other mode. appendLog adds a line to
 * the log view and then posts a ConnectDoneRunnable on the scroll view; promptPin asks for a
 * numeric PIN.
 */
package com.meltanix.dupdate2;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltanix.shared.JNI;

import app.io.IoUtils;
import app.io.StoragePaths;

import app.ui.ActionClickListener;
import app.ui.ConnectDoneRunnable;
import app.ui.OpenUrlListener;
import app.ui.PinConfirmListener;

public class Wartung extends Activity  {
    public static final int DEFAULT_VALUE = 0;

    public ScrollView logScroll;
    public TextView logView;

    /**
     * Shows a dialog with a numeric field; OK hands the field, the mode and backupPath to
     * PinConfirmListener. The dialog has no cancel button.
     */
    public void promptPin(boolean uploadMode, String backupPath) {
        EditText pinInput = new EditText(this);
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.requestFocus();
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.EnterPIN))
                .setView(pinInput)
                .setPositiveButton(
                        android.R.string.ok,
                        new PinConfirmListener(this, pinInput, uploadMode, backupPath))
                .show();
    }

    public void appendLogResource(int resId) {
        appendLog(getString(resId));
    }

    public void appendLog(String s) {
        // Each message starts on a new line; the runnable is queued on the scroll view, so it runs
        // after this call returns.
        logView.append("\n" + s);
        logScroll.post(new ConnectDoneRunnable(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wartung);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Without an install path the screen closes at once and no button is wired.
        if (JNI.getInstallPath(this).isEmpty()) {
            Toast.makeText(this, getString(R.string.dgBackupMissingOrNoSdcard), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        String deviceId = IoUtils.getDeviceId(this);
        // The device id and password are shown in upload mode and passed to the files button.
        String password = NDK.getPassword(StoragePaths.getLicenseFile(this));

        // The integer code tells ActionClickListener which button was pressed, from 0 for backup
        // through 5 for the backup upload.
        findViewById(R.id.btnBackup).setOnClickListener(new ActionClickListener(this, 0));
        findViewById(R.id.btnRestore).setOnClickListener(new ActionClickListener(this, 1));
        findViewById(R.id.btnDelete).setOnClickListener(new ActionClickListener(this, 2));
        findViewById(R.id.btnUploadZ).setOnClickListener(new ActionClickListener(this, 3));
        findViewById(R.id.btnUploadMtr).setOnClickListener(new ActionClickListener(this, 4));
        findViewById(R.id.btnUploadBak).setOnClickListener(new ActionClickListener(this, 5));
        findViewById(R.id.btnFiles).setOnClickListener(new OpenUrlListener(this, deviceId, password));

        logView = (TextView) findViewById(R.id.edLog);
        logScroll = (ScrollView) findViewById(R.id.edScroll);

        // upload mode or maintenance mode
        int[] buttonIds;
        if (getIntent().hasExtra("upload")) {
            setTitle(R.string.upload);
            // hide the maintenance buttons
            logView.setText(Html.fromHtml("<a href=\"https://transfer.server.example\">transfer.server.example</a><br/>" + deviceId + " " + password));
            buttonIds = new int[] {
                    R.id.btnBackup,
                    R.id.btnRestore,
                    R.id.btnDelete
            };
        } else {
            setTitle(R.string.Maintenance);
            buttonIds = new int[] {
                    R.id.btnUploadZ,
                    R.id.btnUploadMtr,
                    R.id.btnUploadBak,
                    R.id.btnFiles
            };
        }
        // GONE removes the hidden buttons from the layout; their listeners stay attached.
        for (int id : buttonIds) {
            findViewById(id).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // All menu items are reported as handled.
        return true;
    }
}
