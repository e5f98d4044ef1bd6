package app.ui;

import android.content.DialogInterface;

import com.meltanix.dupdate2.BTSelectDevice;
import com.meltanix.dupdate2.DUpdate;
import com.meltanix.shared.Note;

/**
 * A picked device type is stored and shown; a picked note item is appended to the notes.
 */
public final class DeviceTypeSelectListener implements DialogInterface.OnClickListener {
    public final BTSelectDevice selectDevice;
    public final Note note;

    public DeviceTypeSelectListener(BTSelectDevice selectDevice) {
        this.selectDevice = selectDevice;
        this.note = null;
    }

    public DeviceTypeSelectListener(Note note) {
        this.selectDevice = null;
        this.note = note;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (selectDevice != null) {
            selectDevice.deviceType = which;
            DUpdate.setDevice(selectDevice.deviceKind, selectDevice.deviceType, selectDevice.mac, selectDevice.deviceName);
            selectDevice.updateButtons();
            dialog.dismiss();
        } else {
            // as the scan result: ", " before the item when the text is not empty
            if (note.notesEdit.getText().length() > 0)
                note.notesEdit.append(", ");
            note.notesEdit.append(note.items[which]);
        }
    }
}
