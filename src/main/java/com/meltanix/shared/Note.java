/*
 * Edits a free-text note for the row passed as the "rowid" extra. onCreate loads a JSON object
 * from the native loadNotes with the note text, two label values and a list of choices. Any edit
 * sets modified, and saveNote writes the text back through saveNotes only when modified; this
 * happens on back, on the home button and from the save menu. A barcode scan started from the menu
 * comes back through onActivityResult and is appended to the text. The activity reports RESULT_OK
 * only after a save.
 */
package com.meltanix.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meltanix.dupdate2.R;

import app.ui.DeviceTypeSelectListener;

import app.io.IoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Note extends Activity implements TextWatcher, View.OnClickListener
{
    public int rowId;
    public boolean modified;
    public TextView textLabel;
    public EditText notesEdit;
    public Button chooseButton;
    /**
     * Choices from the "items" array for the choose dialog; stays null when rowId is 0 or loading
     * fails.
     */
    public String[] items;

    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            String barcode = intent != null ? intent.getStringExtra("SCAN_RESULT") : "";
            // Scans are comma-joined: text "A1" plus scan "B2" becomes "A1, B2"; an empty field
            // gets just the code.
            if (notesEdit.getText().length() > 0)
                notesEdit.append(", ");
            notesEdit.append(barcode);
        }
        else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        // Saving first lets setResult take effect before super finishes the activity.
        saveNote();

        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == chooseButton)
        {
            new AlertDialog.Builder(this).setTitle(R.string.select).setItems(items, new DeviceTypeSelectListener(this)).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note);
        setTitle(R.string.notes);

        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        rowId = getIntent().getIntExtra("rowid", 0);

        textLabel = (TextView) findViewById(R.id.textLbl);
        notesEdit = (EditText) findViewById(R.id.editDesc);
        chooseButton = (Button) findViewById(R.id.btnChoose);
        // The listener is attached before the text is loaded, so the later setText marks the note
        // modified; the flag is reset at the end of onCreate.
        notesEdit.addTextChangedListener(this);
        chooseButton.setOnClickListener(this);

        if (rowId > 0)
        {
            try
            {
                JSONObject jo = new JSONObject(loadNotes(rowId));
                notesEdit.setText(jo.getString("notes"));

                textLabel.setText(getResources().getString(R.string.KdNr) + ": " + jo.getString("kdnr") + "\n" + getResources().getString(R.string.ZNr) + ": " + jo.getString("znr"));

                JSONArray jsonArray = jo.getJSONArray("items");
                items = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    items[i] = jsonArray.getString(i);
                }
            }
            catch (Exception e)
            {
                // A failure partway leaves earlier fields filled and items possibly null.
                JNI.showException(this, e);
            }
        }

        modified = false;
        // Canceled stays the result until saveNote runs with changes.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_note, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        else if (item.getItemId() == R.id.mnuClear)
        {
            // Clearing counts as a change, so the empty text is saved when leaving.
            notesEdit.setText("");
        }
        else if (item.getItemId() == R.id.mnuSave)
        {
            saveNote();
            finish();
        }
        else if (item.getItemId() == R.id.mnuScan)
        {
            startBarcodeScan();
        }

        return true;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        modified = true;
    }

    public static native String loadNotes(int rowId);

    public static native String saveNotes(int rowId, String note);

    public void saveNote()
    {
        if (!modified)
            return;

        final String errMsg = saveNotes(rowId, notesEdit.getText().toString());

        // Null messages and messages of length 0 or 1 are treated as no error; the result is set
        // to OK either way.
        if (errMsg != null && errMsg.length() > 1)
            Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();

        setResult(Activity.RESULT_OK);
        modified = false;
    }

    /**
     * Request code 1 ties the scan result to onActivityResult; if no app can handle the intent,
     * the exception message is shown as a toast.
     */
    void startBarcodeScan()
    {
        // These Samsung models always scan with zxing, even if the barcode app is installed
        final String vendor = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        final boolean stupidBrand = vendor.equalsIgnoreCase("samsung SM-G388F") || vendor.equalsIgnoreCase("samsung SM-G389F");

        boolean barcodeInstalled = IoUtils.isPackageInstalled(this, "com.meltanix.dgbarcode");

        try
        {
            final Intent intent;

            // The own barcode app is used only when it is installed and the device is not one of
            // the two listed models.
            if (!barcodeInstalled || stupidBrand)
                intent = new Intent("com.google.zxing.client.android.SCAN").setPackage("com.google.zxing.client.android").putExtra("SAVE_HISTORY", false);
            else
                intent = new Intent("android.intent.action.MAIN").setClassName("com.meltanix.dgbarcode", "com.meltanix.dgbarcode.BarcodeActivity").putExtra("scan", true);

            startActivityForResult(intent, 1);
        }
        catch (final Exception e)
        {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
