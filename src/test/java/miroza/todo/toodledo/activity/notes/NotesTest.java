/*
 * Exercises the notes list reached from the task list's navigation drawer: the folder spinner,
 * opening, editing, adding, sorting, searching and deleting notes. openNotes seeds one account,
 * two folders, three notes and a task, then opens drawer entry 8 and waits until the list shows
 * the two notes that are not in sync_state 4. Helpers turn the screen into strings (titles,
 * spinnerRows) and a notes row into "title folder sync_state" (note), so each assertion compares
 * one string. The list loader throttles its updates, so list checks go through titlesWhen, which
 * advances the main looper's clock before polling.
 */
package miroza.todo.toodledo.activity.notes;

import static miroza.todo.toodledo.TestData.addAccount;
import static miroza.todo.toodledo.TestData.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.widget.SearchView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.TestData;
import miroza.todo.toodledo.activity.ToodledoTaskListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Notes, from the drawer's notes entry of the app's start. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	/**
	 * Set by openNotes before each test and shared by every helper that reads the screen.
	 */
	private ToodledoTaskListActivity mActivity;
	private ListView mList;

	@Before
	public void openNotes() {
		addAccount("me@example.com");
		insert("folders", "account_name", "me@example.com", "folder_id", 1, "folder_name", "Work", "archived", 0);
		insert("folders", "account_name", "me@example.com", "folder_id", 2, "folder_name", "Home", "archived", 0);
		insert("notes", "account_name", "me@example.com", "note_id", 11, "note_title", "Plan", "note_text", "Q3",
				"folder_id", 1, "modified_date", 1000, "sync_state", 2);
		insert("notes", "account_name", "me@example.com", "note_id", 12, "note_title", "Recipes", "note_text", "soup",
				"folder_id", 2, "modified_date", 2000, "sync_state", 2);
		// Note 13 is in sync_state 4, the state a confirmed delete leaves, so the list hides it
		// and the opening wait expects 2 rows, not 3.
		insert("notes", "account_name", "me@example.com", "note_id", 13, "note_title", "Old", "note_text", "gone",
				"folder_id", 1, "sync_state", 4);
		insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Buy milk");

		mActivity = Robolectric.buildActivity(ToodledoTaskListActivity.class).setup().get();
		ListView drawer = (ListView) mActivity.findViewById(R.id.left_drawer);
		// Drawer row 8 is the notes entry; the same index is passed as both the position and the
		// id.
		drawer.performItemClick(drawer.getChildAt(8), 8, 8);
		mList = (ListView) mActivity.findViewById(android.R.id.list);
		// The list loads asynchronously; the two visible notes are Plan and Recipes.
		TestData.waitUntil(() -> mList.getAdapter().getCount() == 2);
	}

	@Test
	public void viewEditAddAndDeleteNotesByFolder() {
		assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.tasklist_fragment) instanceof ToodledoNoteListFragment);
		// Each spinner row is its texts joined by spaces: an all-notes row, then the folders with
		// their note counts. Home comes before Work although Work was inserted first, and Work
		// counts 1 because the deleted note 13 is left out.
		assertEquals("[All notes Folders, Home Folders 1, Work Folders 1]", spinnerRows());
		// Navigation item 2 is the Work folder, which leaves only Plan in the list.
		mActivity.getSupportActionBar().setSelectedNavigationItem(2);
		assertEquals("[Plan]", titlesWhen("[Plan]"));

		// The click only records the started intent; the details activity is then built from that
		// intent by hand.
		mList.performItemClick(mList.getChildAt(0), 0, mList.getAdapter().getItemId(0));
		ToodledoNoteDetailsActivity details = Robolectric.buildActivity(ToodledoNoteDetailsActivity.class,
				shadowOf(mActivity).getNextStartedActivity()).setup().get();
		// The details screen shows both the note title and its folder's name.
		assertTrue(TestData.texts(details.getWindow().getDecorView()).containsAll(List.of("Plan", "Work")));
		shadowOf(details).clickMenuItem(R.id.menu_edit);
		TestData.waitUntil(() -> details.findViewById(R.id.note_title) != null);
		((EditText) details.findViewById(R.id.note_title)).setText("Plan B");
		// A second tap before the edit screen closes saves again.
		shadowOf(details).clickMenuItem(R.id.menu_save);
		shadowOf(details).clickMenuItem(R.id.menu_save);
		// Editing has ended once the title field can no longer be found, meaning the screen has
		// switched back to viewing.
		TestData.waitUntil(() -> details.findViewById(R.id.note_title) == null);
		assertTrue(TestData.texts(details.getWindow().getDecorView()).contains("Plan B"));
		// sync_state 3 and 1 are what the next sync uploads as edited and new notes
		assertEquals("Plan B 1 3", note("note_id = 11"));

		shadowOf(mActivity).clickMenuItem(R.id.menu_add_note);
		ToodledoNoteDetailsActivity add = Robolectric.buildActivity(ToodledoNoteDetailsActivity.class,
				shadowOf(mActivity).getNextStartedActivity()).setup().get();
		((EditText) add.findViewById(R.id.note_title)).setText("Ideas");
		shadowOf(add).clickMenuItem(R.id.menu_save);
		assertTrue(add.isFinishing());
		// A note added here has no server id, so it is found by a null note_id. It gets folder 1
		// while Work is the selected folder, and sync_state 1.
		assertEquals("Ideas 1 1", note("note_id is null"));

		// The details activity from the edit above is still open. Deleting there asks for
		// confirmation, and on OK it keeps the row but sets note 11 to sync_state 4.
		shadowOf(details).clickMenuItem(R.id.menu_delete);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(details.isFinishing());
		assertEquals("Plan B 1 4", note("note_id = 11"));
		// With Plan marked as deleted, the Work list now holds only the added note.
		assertEquals("[Ideas]", titlesWhen("[Ideas]"));
	}

	@Test
	public void sortDialogAndSearchOnTitleAndText() {
		// This note has no note_id or sync_state, and its modified_date of 500 is earlier than
		// Plan's 1000; by default Plan is listed first.
		insert("notes", "account_name", "me@example.com", "note_title", "Agenda", "note_text", "monday", "folder_id", 1,
				"modified_date", 500);
		mActivity.getSupportActionBar().setSelectedNavigationItem(2);
		assertEquals("[Plan, Agenda]", titlesWhen("[Plan, Agenda]"));
		shadowOf(mActivity).clickMenuItem(R.id.menu_sort);
		// Sort choice 2 reverses the two-note order from Plan, Agenda to Agenda, Plan.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("[Agenda, Plan]", titlesWhen("[Agenda, Plan]"));

		// The search view sits in the options menu, so the menu is built into a RoboMenu and the
		// SearchView is taken as the first child of the item's action view.
		RoboMenu menu = new RoboMenu(mActivity);
		mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		SearchView search = (SearchView) ((ViewGroup) menu.findItem(R.id.search).getActionView()).getChildAt(0);
		// Search matches title or text regardless of case: MONDAY finds Agenda by its text and pla
		// finds Plan by its title. soup, although it is Recipes' text, finds nothing because the
		// Work folder is still selected.
		search.setQuery("MONDAY", false);
		assertEquals("[Agenda]", titlesWhen("[Agenda]"));
		search.setQuery("pla", false);
		assertEquals("[Plan]", titlesWhen("[Plan]"));
		search.setQuery("soup", false);
		assertEquals("[]", titlesWhen("[]"));
	}

	@Test
	public void deleteFromTheListAsksThenMarksTheNoteAndRecounts() {
		// Recipes is the first row of the all-notes list (modified 2000 against Plan's 1000).
		// Cancelling leaves its sync_state at 2, while OK sets it to 4.
		deleteFirstRow(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Recipes 2 2", note("note_id = 12"));
		deleteFirstRow(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Recipes 2 4", note("note_id = 12"));
		assertEquals("[Plan]", titlesWhen("[Plan]"));
		// Home has lost its only visible note, so its spinner row is gone.
		assertEquals("[All notes Folders, Work Folders 1]", spinnerRows());
	}

	/**
	 * Sends the context menu's delete item for list row 0 straight to the activity. The item is
	 * subclassed so that getMenuInfo returns the row view, position 0 and adapter id, as a long
	 * press would supply. The item id is menu_delete_task, which the notes list also answers.
	 */
	private void deleteFirstRow(int button) {
		View row = mList.getChildAt(0);
		long id = mList.getAdapter().getItemId(0);
		mActivity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.menu_delete_task) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, id);
			}
		});
		clickDialogButton(button);
	}

	/**
	 * Clicks the button, then runs pending main-looper work so the dialog's result has taken
	 * effect before the next assertion.
	 */
	private static void clickDialogButton(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Past the list loader's 2 s update throttle, until the list shows what is expected. */
	private String titlesWhen(String expected) {
		// Advances the paused main looper's clock by 2 s so that a throttled reload can run, then
		// polls for the expected titles. The titles are read once more and returned, so the
		// caller's assertEquals makes the comparison.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestData.waitUntil(() -> titles().equals(expected));
		return titles();
	}

	private String titles() {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < mList.getAdapter().getCount(); i++) {
			// Each row is rendered fresh through getView with no recycled view, and its first text
			// is taken as the note's title.
			shown.add(TestData.texts(mList.getAdapter().getView(i, null, mList)).get(0));
		}
		return shown.toString();
	}

	private String spinnerRows() {
		// Uses the first Spinner found depth-first in the window, then renders each of its
		// dropdown rows.
		Spinner spinner = spinner(mActivity.getWindow().getDecorView());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			rows.add(String.join(" ", TestData.texts(spinner.getAdapter().getDropDownView(i, null, spinner))));
		}
		return rows.toString();
	}

	private static Spinner spinner(View view) {
		// Children are searched before the view itself; a view that is not a ViewGroup skips the
		// loop and is only tested as a Spinner.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Spinner spinner = spinner(((ViewGroup) view).getChildAt(i));
			if (spinner != null) {
				return spinner;
			}
		}
		return view instanceof Spinner ? (Spinner) view : null;
	}

	private String note(String selection) {
		// Reads only the first row that matches the selection, as title, folder_id and sync_state
		// joined by spaces.
		Cursor c = mActivity.getContentResolver().query(new UriHelper(mActivity).getContentUri("notes"),
				new String[] {"note_title", "folder_id", "sync_state"}, selection, null, null);
		c.moveToFirst();
		String note = c.getString(0) + " " + c.getString(1) + " " + c.getString(2);
		c.close();
		return note;
	}
}
