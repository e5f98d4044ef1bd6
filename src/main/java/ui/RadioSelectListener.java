/*
 * Turns a pick in the radio dialog into a start of the device selection activity, passing kind
 * Radio and the numeric type and title at the picked index.
 */
package ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.meltanix.dupdate2.BTSelectDevice;
import com.meltanix.dupdate2.DUpdate;

/**
 * A picked radio opens the device selection for kind "Radio" with its type and title.
 */
public final class RadioSelectListener implements DialogInterface.OnClickListener {
    public final DUpdate activity;
    public final CharSequence[] titles;
    public final CharSequence[] types;

    public RadioSelectListener(DUpdate activity, CharSequence[] titles, CharSequence[] types) {
        this.activity = activity;
        this.titles = titles;
        this.types = types;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // types and titles are parallel arrays indexed by which. Each type must parse as an int,
        // or parseInt throws NumberFormatException.
        activity.startActivity(new Intent(activity, BTSelectDevice.class)
                .putExtra("device", "Radio")
                .putExtra("deviceRType", Integer.parseInt(types[which].toString()))
                .putExtra("title", titles[which].toString()));
    }
}
