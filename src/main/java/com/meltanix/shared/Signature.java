/*
 * Captures a customer and an employee signature for the row passed as "rowid". onCreate places two
 * SignaturePad views into their frames and builds a header table from the JSON rows of
 * getSignatureTitle. It then loads both stored signatures from the "kunde" and "monteur" fields of
 * getSignature. On back, if either pad is dirty, both are saved with setSignature; a reply of
 * "ok", in any letter case, sets RESULT_OK, and anything else is shown as a toast. The menu clears
 * one pad at a time.
 */
package com.meltanix.shared;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.meltanix.dupdate2.R;

import app.io.SignaturePad;

import org.json.JSONArray;
import org.json.JSONObject;

public class Signature extends Activity
{
    public int rowId;
    /**
     * Both pads are filled in onCreate and read only on back, through their dirty flags and data.
     */
    public SignaturePad customerSignature, employeeSignature;

    @Override
    public void onBackPressed()
    {
        if (customerSignature.dirty || employeeSignature.dirty)
        {
            // setSignature takes the employee data before the customer data.
            final String result = setSignature(rowId, employeeSignature.data, customerSignature.data);
            if (result.equalsIgnoreCase("ok"))
                setResult(RESULT_OK);
            else
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        }

        // The activity closes whether or not saving succeeded.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Stays the result unless a save replies "ok".
        setResult(RESULT_CANCELED);

        if (getActionBar() != null)
        {
            getActionBar().setTitle("Unterschrift");
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        else
            setTitle(" :: Unterschrift");

        setContentView(R.layout.signature);
        rowId = getIntent().getIntExtra("rowid", 0);

        FrameLayout frame;
        frame = (FrameLayout) findViewById(R.id.frameKunde);
        customerSignature = new SignaturePad(this, null);
        frame.addView(customerSignature);
        frame = (FrameLayout) findViewById(R.id.frameMonteur);
        employeeSignature = new SignaturePad(this, null);
        frame.addView(employeeSignature);

        customerSignature.setTitle("Kunde");
        employeeSignature.setTitle("Mitarbeiter");

        final TableLayout tblTitle = (TableLayout) findViewById(R.id.tblTitle);
        tblTitle.setStretchAllColumns(true);
        tblTitle.setBackgroundColor(getResources().getColor(R.color.colorBG2));
        try
        {
            final JSONArray ja = new JSONArray(getSignatureTitle(rowId));
            // Each row is a JSON array of cell texts, e.g. [["A","B"]] gives one row whose first
            // cell is padded at both sides and whose second is centred.
            for (int row = 0; row < ja.length(); row++)
            {
                final TableRow tr = new TableRow(this);
                tblTitle.addView(tr);
                for (int col = 0; col < ja.getJSONArray(row).length(); col++)
                {
                    final TextView tv = new TextView(this);
                    tv.setText(ja.getJSONArray(row).getString(col));
                    tv.setTextColor(getResources().getColor(R.color.colorText));
                    tv.setTextSize(16);
                    if (col > 0)
                        tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    else
                        tv.setPadding(4, 0, 4, 0);
                    tr.addView(tv);
                }
            }

            final JSONObject jo = new JSONObject(getSignature(rowId));
            // Shares the try with the header, so a malformed header leaves both pads without their
            // stored signatures.
            customerSignature.load(jo.getString("kunde"));
            employeeSignature.load(jo.getString("monteur"));
        }
        catch (Exception ex)
        {
            JNI.showException(this, ex);
        }

        // Fixes the orientation so sensor rotation does not turn the screen while signing.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_signature, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        else if (item.getItemId() == R.id.mnuClearMonteur)
            employeeSignature.clear();
        else if (item.getItemId() == R.id.mnuClearKunde)
            customerSignature.clear();

        return true;
    }

    public static native String getSignatureTitle(int rowId);

    public static native String getSignature(int rowId);

    public static native String setSignature(int rowId, String employee, String customer);
}
