/*
 * Exercises the suite's shared screens (about, note, questionnaire, search and signature) under
 * Robolectric. Each test seeds values with data(), opens a screen through an intent whose extras
 * name the row, drives the screen, and then checks both the widgets and what a fresh screen for
 * the same row reads back. Dialogs are reached as the latest dialog Robolectric recorded, so each
 * lookup must directly follow the action that opens the wanted dialog.
 */
package com.meltanix.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.meltanix.dupdate2.Apps;
import com.meltanix.dupdate2.NDK;
import com.meltanix.dupdate2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens another app of the suite opens, after DUpdate has loaded the native library. */
@RunWith(RobolectricTestRunner.class)
public class SharedScreensTest {

    @Before
    public void setUp() throws Exception {
        // NDK.deleteDB empties the database after the launch, so each test sees only the values it
        // seeds itself.
        Apps.launch();
        NDK.deleteDB();
    }

    /** Data arrives as a sync brings it: a data diff of key<TAB>value lines. */
    private static void data(String... lines) {
        // The number after the dot in each key is the row: "notes.5" is the note that a screen
        // opened with rowid 5 shows.
        NDK.setDataDiff(false, false, "", "0", String.join("\n", lines));
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent extras) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views and preferences exist when the test reads them.
        return Robolectric.buildActivity(screen, new Intent(Apps.app(), screen).putExtras(extras)).setup();
    }

    private static AlertDialog dialog() {
        // Returns whichever dialog was shown last.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutShowsTheExtraOrElseTheNativeText() {
        // With an "about" extra the text is shown as given; without one the screen falls back to
        // text it gets from the native side.
        dlgAbout given = open(dlgAbout.class, new Intent().putExtra("about", "version 1")).get();
        assertEquals("version 1", ((TextView) given.findViewById(R.id.tvAbout)).getText().toString());

        dlgAbout nativeText = open(dlgAbout.class, new Intent()).get();
        assertTrue(((TextView) nativeText.findViewById(R.id.tvAbout)).getText().toString().contains("stand-in"));
    }

    @Test
    public void notesAreLoadedEditedAndSavedOnBack() {
        // Row 5 gets a note, the kdnr and znr values that appear in the label, and a ;-separated
        // items list for the choose dialog.
        data("notes.5\tgate locked", "kdnr.5\tK-17", "znr.5\tZ-99", "items.5\tno access;meter broken");
        Note note = open(Note.class, new Intent().putExtra("rowid", 5)).get();
        assertEquals("gate locked", note.notesEdit.getText().toString());
        assertTrue(note.textLabel.getText().toString().contains("K-17"));
        assertTrue(note.textLabel.getText().toString().contains("Z-99"));

        note.chooseButton.performClick();
        // Item 1 is "meter broken". Choosing it appends to the existing note after a comma and a
        // space, giving "gate locked, meter broken".
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("gate locked, meter broken", note.notesEdit.getText().toString());

        // Back after a change saves the note and returns RESULT_OK, and a second Note for row 5
        // reads the saved text.
        note.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        assertEquals("gate locked, meter broken", open(Note.class, new Intent().putExtra("rowid", 5)).get().notesEdit.getText().toString());
    }

    @Test
    public void notesClearScanAndUnchangedBack() {
        data("notes.6\tfirst");
        Note note = open(Note.class, new Intent().putExtra("rowid", 6)).get();
        // Back without an edit returns RESULT_CANCELED.
        note.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(note).getResultCode());

        note = open(Note.class, new Intent().putExtra("rowid", 6)).get();
        // Clear empties the field before the scans, so the two scan results make up the whole
        // note.
        shadowOf(note).clickMenuItem(R.id.mnuClear);
        assertEquals("", note.notesEdit.getText().toString());
        shadowOf(note).clickMenuItem(R.id.mnuScan);
        Intent scan = shadowOf(note).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // Scan results are appended like chosen items: into the empty field "4711" goes in bare,
        // then ", 4712" follows, giving "4711, 4712".
        note.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4711"));
        note.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4712"));
        assertEquals("4711, 4712", note.notesEdit.getText().toString());
        // Save finishes the screen and stores the text, as the reopened Note shows.
        shadowOf(note).clickMenuItem(R.id.mnuSave);
        assertTrue(note.isFinishing());
        assertEquals("4711, 4712", open(Note.class, new Intent().putExtra("rowid", 6)).get().notesEdit.getText().toString());
    }

    @Test
    public void questionnaireShowsSavesAndOffersHistory() {
        // Seven questions of types 0 to 4, 99 and 42 are expected to give six entries. Answer keys
        // read answer.<row>.<query>.<question id>: rows 1 and 2 give question 2 a history of 815
        // and 1200, and row 3 holds X for question 1 and bad for question 3.
        data("questions.7\t[{\"id\":1,\"type\":0,\"title\":\"Sealed\"},{\"id\":2,\"type\":1,\"title\":\"Reading\"},"
                        + "{\"id\":3,\"type\":2,\"title\":\"State\",\"items\":\"good;bad\"},{\"id\":4,\"type\":3,\"title\":\"Remark\"},"
                        + "{\"id\":5,\"type\":4,\"title\":\"Signature\"},{\"id\":6,\"type\":99,\"title\":\"End\"},{\"id\":7,\"type\":42,\"title\":\"Unknown\"}]",
                "answer.1.7.2\t815", "answer.2.7.2\t1200", "answer.3.7.1\tX", "answer.3.7.3\tbad");
        ActivityController<Query> controller = open(Query.class, new Intent().putExtra("rowid", 3).putExtra("query", 7).putExtra("title", "Check"));
        Query query = controller.get();
        assertEquals(6, query.entries.size());
        // Row 3's X checks the type-0 box, and its "bad" selects that item of the "good;bad" list.
        assertTrue(((CheckBoxPreference) query.entries.get(0).preference).isChecked());
        assertEquals("bad", ((ListPreference) query.entries.get(2).preference).getValue());

        EditTextPreference reading = (EditTextPreference) query.entries.get(1).preference;
        // A long click on the reading lists the earlier answers 815 and 1200; item 1 puts 1200
        // into the field.
        reading.getEditText().performLongClick();
        AlertDialog history = dialog();
        assertEquals(2, shadowOf(history).getItems().length);
        shadowOf(history).clickOnItem(1);
        assertEquals("1200", reading.getEditText().getText().toString());

        // The change listener has to accept the value (return true) before setText stores it, as a
        // real preference change would do.
        assertTrue(reading.getOnPreferenceChangeListener().onPreferenceChange(reading, "1200"));
        reading.setText("1200");
        // Tearing the screen down saves the answers and reports their count in a toast.
        controller.pause().stop().destroy();
        assertEquals("5 answers saved", ShadowToast.getTextOfLatestToast());
        // loadQValues(3) reads row 3 back: (7, 2) is the 1200 just set, and (7, 1) is still the
        // seeded X.
        Query.loadQValues(3);
        assertEquals("1200", Query.getQValue(7, 2));
        assertEquals("X", Query.getQValue(7, 1));
    }

    @Test
    public void questionnaireSignatureItemAndUnchangedClose() {
        data("questions.8\t[{\"id\":1,\"type\":4,\"title\":\"Signature\"}]");
        ActivityController<Query> controller = open(Query.class, new Intent().putExtra("rowid", 4).putExtra("query", 8));
        Query query = controller.get();
        Query.SignaturePreference signature = (Query.SignaturePreference) query.entries.get(0).preference;

        // Confirming the signature dialog with nothing drawn stores an empty signature and marks
        // the query changed.
        signature.getOnPreferenceClickListener().onPreferenceClick(signature);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", signature.signature);
        assertTrue(query.changed);
        // A signature set beforehand survives OK when no new stroke is drawn.
        signature.signature = "|ABABABAB";
        signature.getOnPreferenceClickListener().onPreferenceClick(signature);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("|ABABABAB", signature.signature);
        signature.getOnPreferenceClickListener().onPreferenceClick(signature);
        // The neutral button clears the signature, and the summary then reports a length of 0.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", signature.signature);
        assertEquals(query.getString(R.string.signatureLen) + ": 0", signature.getSummary().toString());

        // ShadowToast.reset drops earlier toasts, so the null check sees only this close; with
        // changed reset to false, closing shows no toast.
        ShadowToast.reset();
        query.changed = false;
        controller.pause().stop().destroy();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void searchListsHitsOffersHistoryAndReturnsTheRow() {
        // Rows 11 and 12 carry "street" in text1, and row 13 has only a text1.
        data("text1.11\tMain street 1", "text2.11\tBerlin", "text3.11\tM-001", "text1.12\tSide street 2", "text2.12\tBonn", "text3.12\tM-002", "text1.13\tSquare");
        SearchActivity search = open(SearchActivity.class, new Intent()).get();
        // Searching with an empty field leaves results null instead of listing every row.
        search.goButton.performClick();
        assertNull(search.results);

        search.searchField.setText("street");
        search.goButton.performClick();
        // There are two hits, and position 1 is row 12, with its three texts in the three views of
        // the row.
        assertEquals(2, search.getListAdapter().getCount());
        ListView list = search.getListView();
        android.view.View row = search.getListAdapter().getView(1, null, list);
        assertEquals("Side street 2", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals("Bonn", ((TextView) row.findViewById(R.id.text2)).getText().toString());
        assertEquals("M-002", ((TextView) row.findViewById(R.id.text3)).getText().toString());

        // Searches go into a history, newest first. After "street" and then "Square", item 0 is
        // Square and item 1 is street. Picking street refills the field and runs the search again,
        // which gives two hits.
        search.searchField.setText("Square");
        search.goButton.performClick();
        search.searchField.setText("");
        search.searchField.performClick();
        AlertDialog history = dialog();
        assertEquals("Square", shadowOf(history).getItems()[0].toString());
        shadowOf(history).clickOnItem(1);
        assertEquals("street", search.searchField.getText().toString());
        assertEquals(2, search.getListAdapter().getCount());

        // A click on position 0 returns that hit's rowid, 11, with RESULT_OK.
        search.onItemClick(list, row, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(11, shadowOf(search).getResultIntent().getIntExtra("rowid", 0));
    }

    /**
     * Sends one gesture: DOWN at the first x,y pair, MOVE for each further pair, and UP at the
     * last pair again, all with the same timestamp. stroke(pad, 10,10, 60,60, 120,30) gives
     * DOWN(10,10), MOVE(60,60), MOVE(120,30), UP(120,30). At least one pair is needed.
     */
    private static void stroke(android.view.View pad, int... xy) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    @Test
    public void signaturesLoadTitleAndPadsAndSaveOnBack() {
        // sigtitle is a JSON array of two rows, which becomes two table rows; kunde holds a stored
        // signature and monteur an empty one.
        data("sigtitle.21\t[[\"Customer\",\"Date\"],[\"Miller\",\"17.12.\"]]", "kunde.21\t|ABABABAB", "monteur.21\t");
        Signature signature = open(Signature.class, new Intent().putExtra("rowid", 21)).get();
        assertEquals(2, ((TableLayout) signature.findViewById(R.id.tblTitle)).getChildCount());
        // The stored string "|ABABABAB" loads as one path.
        assertEquals("|ABABABAB", signature.customerSignature.data);
        assertEquals(1, signature.customerSignature.paths.size());

        // A stroke on the employee pad and clearing the customer pad both count as changes, so
        // back saves and returns RESULT_OK.
        stroke(signature.employeeSignature, 10, 10, 60, 60, 120, 30);
        shadowOf(signature).clickMenuItem(R.id.mnuClearKunde);
        assertEquals("", signature.customerSignature.data);
        signature.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
        // The reopened screen reads back the emptied customer data and the employee data, which
        // rebuilds into one path.
        Signature reopened = open(Signature.class, new Intent().putExtra("rowid", 21)).get();
        assertEquals("", reopened.customerSignature.data);
        assertEquals(signature.employeeSignature.data, reopened.employeeSignature.data);
        assertEquals(1, reopened.employeeSignature.paths.size());

        // Clearing only the employee pad and going back returns RESULT_CANCELED, and
        // getSignature(21) then holds no "monteur":"" entry.
        shadowOf(reopened).clickMenuItem(R.id.mnuClearMonteur);
        assertEquals("", reopened.employeeSignature.data);
        reopened.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reopened).getResultCode());
        assertFalse(Signature.getSignature(21).contains("\"monteur\":\"\""));
    }
}
