/*
 * Starts the activity's sync when the sign-on dialog is confirmed. The listener is built with the
 * activity, two signature pads and a user list.
 */
package ui;

import android.content.DialogInterface;

import com.meltanix.dupdate2.DUpdate;

import app.io.SignaturePad;

/**
 * OK of the sign-on dialog starts the sync.
 */
public final class SignatureConfirmListener implements DialogInterface.OnClickListener {
    public final DUpdate activity;
    public final SignaturePad signaturePad1;
    public final SignaturePad signaturePad2;
    public final String[] users;

    public SignatureConfirmListener(DUpdate activity, SignaturePad signaturePad1, SignaturePad signaturePad2, String[] users) {
        this.activity = activity;
        this.signaturePad1 = signaturePad1;
        this.signaturePad2 = signaturePad2;
        this.users = users;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is not checked, so any dialog button that carries this listener starts the sync.
        activity.startSync();
    }
}
