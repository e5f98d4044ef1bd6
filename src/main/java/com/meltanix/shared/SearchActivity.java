/*
 * Searches records through the native search call and returns the chosen record's row id to the
 * caller. The go button turns the JSON array of hits, each with a rowid and three text fields,
 * into the results array. SearchResultAdapter reads that array directly to fill the list. Tapping
 * a hit sets RESULT_OK with a "rowid" extra and finishes; tapping the search field while it is
 * empty offers the search history.
 */
package com.meltanix.shared;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltanix.dupdate2.R;

import app.ui.RestoreSelectListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    public static class SearchResult
    {
        public int rowId;
        public String title, subtitle, detail;
    }

    public EditText searchField;
    public Button goButton;
    /**
     * Null until the first successful search; the adapter treats null as an empty list.
     */
    public SearchResult[] results = null;
    public final static int NONE = 0;

    @Override
    public void onClick(View v)
    {
        if (v == goButton)
        {
            final String term = searchField.getText().toString();

            // An empty term starts no search and leaves the list as it is.
            if (term.isEmpty())
                return;

            try
            {
                final JSONArray ja = new JSONArray(search(term));
                // Each search replaces the whole results array once all its hits are read; after
                // an error the previous results stay.
                final SearchResult[] found = new SearchResult[ja.length()];
                for (int i = 0; i < ja.length(); i++)
                {
                    JSONObject jo = ja.getJSONObject(i);
                    found[i] = new SearchResult();
                    found[i].rowId = jo.getInt("rowid");
                    found[i].title = jo.getString("text1");
                    found[i].subtitle = jo.getString("text2");
                    found[i].detail = jo.getString("text3");
                }
                results = found;
            }
            catch (Exception e)
            {
                JNI.showException(this, e);
            }

            // The adapter is reset even after an error, so the list shows the previous results or
            // none.
            setListAdapter(new SearchResultAdapter());

            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput switches the keyboard state, hiding it when shown and showing it
            // when hidden.
            imm.toggleSoftInput(NONE, NONE);
        }

        // A separate check: the go button is never the field, and a click on a field that holds
        // text does nothing.
        if (v == searchField && searchField.getText().toString().isEmpty())
        {
            try
            {
                final JSONArray ja = new JSONArray(getSearchHistory());
                final String[] items = new String[ja.length()];
                for (int i = 0; i < ja.length(); i++)
                {
                    items[i] = ja.getString(i);
                }

                new AlertDialog.Builder(this).setTitle(R.string.searchHistory).setItems(items, new RestoreSelectListener(this, items)).setNeutralButton(android.R.string.cancel, null).show();
            }
            catch (final Exception e)
            {
                JNI.showException(this, e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        setTitle(R.string.search);

        if (getActionBar() != null)
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        searchField = (EditText) findViewById(R.id.etSearch);
        searchField.setOnClickListener(this);
        goButton = (Button) findViewById(R.id.btnGo);
        goButton.setOnClickListener(this);
        getListView().setOnItemClickListener(this);
        // Hides the empty view so no empty-list message appears before the first search.
        getListView().getEmptyView().setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // position indexes the same results array the adapter shows.
        setResult(RESULT_OK, (new Intent()).putExtra("rowid", results[position].rowId));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return true;
    }

    /**
     * Reads the outer results field on every call, so a new search needs only a new adapter set on
     * the list.
     */
    public class SearchResultAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return results != null ? results.length : 0;
        }

        @Override
        public Object getItem(final int position)
        {
            return results[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            // A recycled row view is reused; only its three texts are replaced.
            if (convertView == null)
            {
                final LayoutInflater inflater = getLayoutInflater();
                // With a null root nothing is attached here; the list adds the returned view
                // itself.
                view = inflater.inflate(R.layout.search_item, null, true);
            }
            else
                view = convertView;

            final TextView title = (TextView) view.findViewById(R.id.text1);
            title.setText(results[position].title);
            final TextView subtitle = (TextView) view.findViewById(R.id.text2);
            subtitle.setText(results[position].subtitle);
            final TextView detail = (TextView) view.findViewById(R.id.text3);
            detail.setText(results[position].detail);

            return view;
        }
    }

    public static native String search(String term);

    /**
     * Returns a JSON array of strings listed in the field's history dialog.
     */
    public static native String getSearchHistory();
}
