/*
 * One click handler serves several pick dialogs. Whichever constructor ran fills one context
 * field, and onClick tests those fields in a fixed order (settings, edit, query, search, then
 * wartung) to decide what the picked index does. The items or backups array is indexed by the
 * dialog's which, so it must line up with the list the dialog shows.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.meltanix.dupdate2.Settings;
import com.meltanix.dupdate2.Wartung;
import com.meltanix.shared.Query;
import com.meltanix.shared.SearchActivity;

import java.io.File;

/**
 * One list-item listener for the pick dialogs: a server from the history, an answer from the
 * history into its field, the signature's Delete button, a search term, a backup to restore.
 */
public final class RestoreSelectListener implements DialogInterface.OnClickListener {
    /**
     * Each field stays null unless its constructor sets it, so onClick depends on exactly one
     * context field being non-null.
     */
    public Settings settings;
    public View edit;
    public Query query;
    public Query.SignaturePreference signaturePreference;
    public SearchActivity search;
    public Wartung wartung;
    public String[] items;
    public File[] backups;

    public RestoreSelectListener(Settings settings, String[] urls) {
        this.settings = settings;
        this.items = urls;
    }

    public RestoreSelectListener(View edit, String[] items) {
        this.edit = edit;
        this.items = items;
    }

    public RestoreSelectListener(Query query, Query.SignaturePreference signaturePreference) {
        this.query = query;
        this.signaturePreference = signaturePreference;
    }

    public RestoreSelectListener(SearchActivity search, String[] terms) {
        this.search = search;
        this.items = terms;
    }

    public RestoreSelectListener(Wartung wartung, File[] backups) {
        this.wartung = wartung;
        this.backups = backups;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (settings != null) {
            settings.saveServer(items[which]);
        } else if (edit != null) {
            ((EditText) edit).setText(items[which]);
        } else if (query != null) {
            // The picked index is not used here. The signature is emptied, and changed marks the
            // query as edited.
            signaturePreference.signature = "";
            signaturePreference.updateSummary();
            query.changed = true;
        } else if (search != null) {
            search.searchField.setText(items[which]);
            // Passing the Go button to the activity's own click handler runs the search as if the
            // user had tapped it.
            search.onClick(search.goButton);
        } else {
            // This branch is reached only when every earlier field is null, which means the
            // Wartung constructor ran. The backup's path goes to promptPin with false.
            wartung.promptPin(false, backups[which].getPath());
        }
    }
}
