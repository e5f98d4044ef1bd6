/*
 * Builds a questionnaire screen in code from the native question list and stores the answers when
 * the activity is destroyed. onCreate calls loadQValues for the row first. For each question from
 * listQuestions, it then reads the current answer with getQValue and creates a preference matching
 * the question type, keeping each added preference in entries with its id and type.
 * onPreferenceChange marks the screen changed and updates summaries, and onDestroy, only when
 * changed, writes each selectable entry back with setQValue and ends with saveQValues.
 * Long-pressing a text field shows its answer history, and tapping a signature opens a drawing
 * pad.
 */
package com.meltanix.shared;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.meltanix.dupdate2.R;

import listeners.QuerySignatureUpdate;
import app.ui.RestoreSelectListener;

import app.io.SignaturePad;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Query extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, View.OnLongClickListener
{
    /**
     * Links a preference to its question; queryId and questionId are filled only for text types 1
     * and 3, which onLongClick uses to fetch history.
     */
    public static class QueryItem
    {
        public Preference preference;
        public int type, id, questionId, queryId;
    }

    /**
     * Set only by onPreferenceChange; while false, onDestroy writes nothing.
     */
    public boolean changed = false;
    public int rowId, queryId;
    public List<QueryItem> entries = new ArrayList<>();
    public final static int NONE = 0;

    @Override
    public boolean onLongClick(View v)
    {
        // Finds the text entry whose edit field was pressed; returns true whenever a match is
        // found, even if loading history fails, and false otherwise.
        for (int i = 0; i < entries.size(); i++)
        {
            final QueryItem qi = entries.get(i);

            // only the text question types carry a history
            if (!(qi.type == 1 || qi.type == 3))
                continue;

            // The cast holds because onCreate builds types 1 and 3 as EditTextPreference.
            final EditTextPreference editTextPreference = (EditTextPreference) qi.preference;
            if (editTextPreference.getEditText() == v)
            {
                try
                {
                    final JSONArray ja = new JSONArray(getQueryHistory(entries.get(i).queryId, entries.get(i).questionId));
                    final String[] items = new String[ja.length()];
                    for (int j = 0; j < ja.length(); j++)
                    {
                        items[j] = ja.getString(j);
                    }

                    new AlertDialog.Builder(this).setTitle(R.string.history).setItems(items, new RestoreSelectListener(v, items)).setNeutralButton(android.R.string.cancel, null).show();
                }
                catch (final Exception e)
                {
                    JNI.showException(this, e);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The screen starts empty; all preferences are added in the loop below.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
        setTitle("Query :: " + getIntent().getStringExtra("title"));

        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        rowId = getIntent().getIntExtra("rowid", 0);
        queryId = getIntent().getIntExtra("query", 0);

        // Must run before the getQValue calls, which read the answers it loads for this row.
        loadQValues(rowId);
        entries.clear();
        try
        {
            JSONArray questions = new JSONArray(listQuestions(queryId));
            for (int i = 0; i < questions.length(); i++)
            {
                final JSONObject jo = questions.getJSONObject(i);
                final QueryItem e = new QueryItem();
                final Preference pref;
                e.id = jo.getInt("id");
                e.type = jo.getInt("type");
                final String q = getQValue(queryId, e.id);

                switch (e.type)
                {
                    case 0: // checkbox
                        CheckBoxPreference cb = new CheckBoxPreference(this);
                        // A checkbox answer is "X" when checked; onDestroy writes back "X" or an
                        // empty string.
                        cb.setChecked(q.equals("X"));
                        pref = cb;
                        break;
                    case 1: // short text, at most 5 characters
                        final EditTextPreference numberTextPreference = new EditTextPreference(this);
                        numberTextPreference.setText(q);
                        final InputFilter[] filters = new InputFilter[1];
                        filters[0] = new InputFilter.LengthFilter(5);
                        numberTextPreference.getEditText().setFilters(filters);
                        pref = numberTextPreference;
                        numberTextPreference.getEditText().setHint(R.string.longPress4History);
                        numberTextPreference.getEditText().setOnLongClickListener(this);
                        e.queryId = queryId;
                        e.questionId = e.id;
                        break;
                    case 3: // multi-line text
                        final EditTextPreference alphaTextPreference = new EditTextPreference(this);
                        alphaTextPreference.setText(q);
                        pref = alphaTextPreference;
                        alphaTextPreference.getEditText().setLines(10);
                        alphaTextPreference.getEditText().setGravity(Gravity.TOP);
                        alphaTextPreference.getEditText().setHint(R.string.longPress4History);
                        alphaTextPreference.getEditText().setOnLongClickListener(this);
                        e.queryId = queryId;
                        e.questionId = e.id;
                        break;
                    case 2: // choice list
                        final ListPreference listPreference = new ListPreference(this);
                        // Choices are semicolon-separated and serve as both labels and values;
                        // "a;b;c" yields three entries, and split drops trailing empty parts.
                        final String[] items = jo.getString("items").split(";");
                        listPreference.setEntryValues(items);
                        listPreference.setEntries(items);
                        // If the stored answer matches no choice, no entry appears selected.
                        listPreference.setValue(q);
                        pref = listPreference;
                        break;
                    case 4: // signature
                        final SignaturePreference signaturePreference = new SignaturePreference(this);
                        pref = signaturePreference;
                        signaturePreference.setOnPreferenceClickListener(this);
                        // Must be set before updateSummary, which reads its length.
                        signaturePreference.signature = q;
                        signaturePreference.updateSummary();
                        break;
                    case 99: // divider
                        // A non-selectable item used as a divider; onDestroy skips it through
                        // isSelectable.
                        final ListPreference dividerPreference = new ListPreference(this);
                        pref = dividerPreference;
                        dividerPreference.setSelectable(false);
                        break;
                    default:
                        // Unknown types get no preference and are not added to entries, so they
                        // are never shown or saved.
                        pref = null;
                        break;
                }
                e.preference = pref;

                if (pref != null)
                {
                    pref.setTitle(jo.getString("title"));
                    // Checkbox and divider repeat the title as summary, the signature keeps its
                    // length summary, and other types show the current answer.
                    if (e.type == 0 || e.type == 99)
                        e.preference.setSummary(jo.getString("title"));
                    else if (e.type != 4)
                        e.preference.setSummary(q);
                    e.preference.setOnPreferenceChangeListener(this);

                    getPreferenceScreen().addPreference(e.preference);
                    entries.add(e);
                }
            }
        }
        catch (Exception ex)
        {
            JNI.showException(this, ex);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (!changed)
            return;

        for (int i = 0; i < entries.size(); i++)
        {
            QueryItem qi = entries.get(i);

            // Skips dividers, the only items built non-selectable.
            if (!qi.preference.isSelectable())
                continue;

            String val = null;
            switch (qi.type)
            {
                case 0:
                    val = ((CheckBoxPreference) qi.preference).isChecked() ? "X" : "";
                    break;
                case 1:
                    val = ((EditTextPreference) qi.preference).getText();
                    break;
                case 3:
                    val = ((EditTextPreference) qi.preference).getText();
                    break;
                case 2:
                    val = ((ListPreference) qi.preference).getValue();
                    break;
                case 4:
                    val = ((SignaturePreference) qi.preference).signature;
                    break;
            }

            // val stays null for types without a case, or when a text or list has no value; those
            // are not written.
            if (val != null)
                setQValue(queryId, qi.id, val);
        }

        // Called once after all setQValue calls; its message is shown as a toast.
        final String errMsg = saveQValues(rowId);
        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        changed = true;
        // The summary follows the new text or choice; checkbox summaries keep the title.
        if (preference instanceof EditTextPreference)
            preference.setSummary(newValue.toString());
        if (preference instanceof ListPreference)
            preference.setSummary(newValue.toString());
        // Returning true lets the preference store the new value, which onDestroy later reads.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        if (preference instanceof SignaturePreference)
        {
            final SignaturePreference signaturePreference = ((SignaturePreference) preference);

            // The pad starts with the stored signature; the dialog offers OK, Delete and Cancel,
            // and Cancel only closes it.
            final SignaturePad signaturePad = new SignaturePad(this, null);
            signaturePad.load(signaturePreference.signature);
            new AlertDialog.Builder(this).setTitle(R.string.signature).setView(signaturePad)
                    .setPositiveButton(android.R.string.ok, new QuerySignatureUpdate(this, signaturePad, signaturePreference))
                    .setNeutralButton(R.string.delete, new RestoreSelectListener(this, signaturePreference)).setNegativeButton(android.R.string.cancel, null).show();
            return true;
        }
        else
            return false;
    }

    public class SignaturePreference extends Preference
    {
        /**
         * Stored signature string; onDestroy writes it back for type 4.
         */
        public String signature;

        public void updateSummary()
        {
            // Summary is the label plus the string length, e.g. a 1234-character signature shows
            // ": 1234" after the label; signature must not be null here.
            setSummary(getResources().getString(R.string.signatureLen) + ": " + signature.length());
        }

        public SignaturePreference(Context context)
        {
            super(context);
        }
    }

    /**
     * loadQValues must precede getQValue, and saveQValues follows the setQValue calls in
     * onDestroy; values are keyed by query id and question id.
     */
    public static native void loadQValues(int rowId);

    public static native String getQValue(int queryId, int questionId);

    public static native String getQueryHistory(int queryId, int questionId);

    public static native void setQValue(int queryId, int questionId, String value);

    public static native String saveQValues(int rowId);

    public static native String listQuestions(int queryId);
}
