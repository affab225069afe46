/*
 * Drives the two share targets with plain-text ACTION_SEND intents and reads back what they stored
 * through the content provider. Each test builds the receiving activity through share, which adds
 * the text and an optional subject. It then checks three things: that the activity is finishing,
 * which toast was shown last, and the single row written to the tasks or notes table, read back
 * through row or count. Account rows and the default-account preference are written before any
 * activity is built, because the expected rows carry the default account's name.
 */
package miroza.todo.toodledo.activity.notes;

import static miroza.todo.toodledo.TestData.addAccount;
import static miroza.todo.toodledo.TestData.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;

import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Text shared to the app becomes a task or a note. */
@RunWith(RobolectricTestRunner.class)
public class NoteToSelfTest {

	/**
	 * The task share target is in the tasks package, so it is named in full here; the notes target
	 * of the same simple name is used unqualified because it is in this package.
	 */
	private static final Class<? extends Activity> TASK = miroza.todo.toodledo.activity.tasks.ToodledoNoteToSelfActivity.class;

	@Test
	public void sharedTextBecomesATaskOrANoteOfTheDefaultAccount() {
		addAccount("me@example.com");
		addAccount("work@example.com");
		// With two accounts present, this preference chooses where shared text goes, and the test
		// expects the second account rather than the first one added.
		PreferenceManager.getDefaultSharedPreferences(TestData.context()).edit().putString("defaultAccount", "work@example.com").commit();
		// Context 7, named Home, in the default account lets the @Home marker in the shared text
		// resolve to context_id 7.
		insert("contexts", "account_name", "work@example.com", "context_id", 7, "context_name", "Home");

		// A null subject leaves EXTRA_SUBJECT off. The markers are taken out of the text: !3
		// becomes priority 3, @Home becomes context 7 and #family becomes the tags, and the words
		// before them become the title.
		Activity task = share(TASK, null, "Call Bob !3 @Home #family");
		assertTrue(task.isFinishing());
		assertEquals("Add task", ShadowToast.getTextOfLatestToast());
		// The expected columns are the default account, the title without markers, priority 3,
		// context 7, the tags, folder 0 and sync_state 1, which NotesTest names as the state the
		// next sync uploads as new.
		assertEquals("work@example.com|Call Bob|3|7|family|0|1",
				row("tasks", "account_name", "task_title", "priority", "context_id", "tags", "folder_id", "sync_state"));

		// For a note, the subject becomes note_title and the text becomes note_text.
		Activity note = share(ToodledoNoteToSelfActivity.class, "Link", "http://example.com");
		assertTrue(note.isFinishing());
		assertEquals("Add note", ShadowToast.getTextOfLatestToast());
		assertEquals("work@example.com|Link|http://example.com|0|1",
				row("notes", "account_name", "note_title", "note_text", "folder_id", "sync_state"));
	}

	@Test
	public void nothingIsAddedWithoutAnAccount() {
		// With no account row, both targets still finish, but they show no toast and write nothing
		// to either table.
		assertTrue(share(ToodledoNoteToSelfActivity.class, "Link", "http://example.com").isFinishing());
		assertTrue(share(TASK, null, "Call Bob").isFinishing());
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(0, count("notes") + count("tasks"));
	}

	@Test
	public void aNoteSharedWithASubjectAloneOpens() {
		addAccount("me@example.com");
		// Only a subject is shared; EXTRA_TEXT is still put, with a null value, and a note is
		// stored anyway, since row below finds exactly one.
		share(ToodledoNoteToSelfActivity.class, "Link", null);
		// The details screen is opened on the stored note's _id, read through row, which also
		// fails unless the notes table holds exactly one row.
		Activity note = Robolectric.buildActivity(ToodledoNoteDetailsActivity.class,
				new Intent().putExtra("_id", row("notes", "_id"))).setup().get();
		assertTrue(TestData.texts(note.getWindow().getDecorView()).contains("Link"));
	}

	/**
	 * Builds the activity with a plain-text send intent and runs it through setup, so it has been
	 * created, started and resumed before it is returned.
	 */
	private static Activity share(Class<? extends Activity> activity, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/**
	 * Queries the whole table and fails unless it holds exactly one row, using the cursor dump as
	 * the failure message. The row's values are joined with |; for example, values x and 0 give
	 * x|0.
	 */
	private static String row(String table, String... columns) {
		Cursor c = TestData.context().getContentResolver().query(new UriHelper(TestData.context()).getContentUri(table), columns, null, null, null);
		assertEquals(DatabaseUtils.dumpCursorToString(c), 1, c.getCount());
		c.moveToFirst();
		StringBuilder row = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			row.append(i == 0 ? "" : "|").append(c.getString(i));
		}
		c.close();
		return row.toString();
	}

	/**
	 * Counts every row of a table through the provider, with no projection and no selection.
	 */
	private static int count(String table) {
		Cursor c = TestData.context().getContentResolver().query(new UriHelper(TestData.context()).getContentUri(table), null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
}
