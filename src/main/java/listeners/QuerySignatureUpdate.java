/*
 * On the signature dialog's OK, copies the pad's encoded strokes into the signature preference,
 * refreshes its summary and flags the query as changed.
 */
package listeners;

import android.content.DialogInterface;

import com.meltanix.shared.Query;

import app.io.SignaturePad;

/**
 * OK of the signature dialog: the drawn strokes become the item's signature.
 */
public final class QuerySignatureUpdate implements DialogInterface.OnClickListener {
    public final Query query;
    public final SignaturePad signaturePad;
    public final Query.SignaturePreference signaturePreference;

    public QuerySignatureUpdate(Query query, SignaturePad signaturePad, Query.SignaturePreference signaturePreference) {
        this.query = query;
        this.signaturePad = signaturePad;
        this.signaturePreference = signaturePreference;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is not checked, so any button that carries this listener stores the pad's data.
        signaturePreference.signature = signaturePad.data;
        signaturePreference.updateSummary();
        query.changed = true;
    }
}
