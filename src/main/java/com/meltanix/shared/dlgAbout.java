/*
 * Shows an about text taken from the "about" intent extra or, when that extra is absent, from the
 * native "about" action.
 */
package com.meltanix.shared;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.meltanix.dupdate2.R;

public class dlgAbout extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);
        setTitle(R.string.About);

        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        String about = getIntent().getStringExtra("about");
        // Only a missing extra falls back to the native call; an empty extra is shown as is, and
        // native errors appear in a dialog.
        if (about == null)
        {
            JNI jni = new JNI("about");
            about = jni.fetchResult(this);
        }

        TextView textView = ((TextView) findViewById(R.id.tvAbout));
        textView.setText(about);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return true;
    }
}
