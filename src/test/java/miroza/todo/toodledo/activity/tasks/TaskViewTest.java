/*
 * Tests the task view screen reached from the task list, and holds the helpers that the other task
 * tests import: openFromList, columns and idle. openFromList builds the list activity, taps the
 * row whose adapter id equals the task's row id, and builds the details activity from the intent
 * the list started. The single test checks the fields shown, the share intent, starring, the note
 * dialog, adding a subtask, opening a subtask row and deleting it.
 */
package miroza.todo.toodledo.activity.tasks;

import static miroza.todo.toodledo.TestData.addAccount;
import static miroza.todo.toodledo.TestData.insert;
import static miroza.todo.toodledo.TestData.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.TestData;
import miroza.todo.toodledo.activity.ToodledoTaskListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A task opened from the list. */
@RunWith(RobolectricTestRunner.class)
public class TaskViewTest {

	/** Taps the list row of the task with the given row id and launches the screen it asks for. */
	static Activity openFromList(Uri task) {
		// Each call builds its own list activity and waits for the list's loader to deliver rows.
		ToodledoTaskListActivity list = Robolectric.buildActivity(ToodledoTaskListActivity.class).setup().get();
		ListView view = (ListView) list.findViewById(android.R.id.list);
		long id = Long.parseLong(task.getLastPathSegment());
		TestData.waitUntil(() -> view.getAdapter().getCount() > 0);
		// The row is found by adapter id rather than position, and performItemClick is given a
		// null view. If no id matches, no row is clicked.
		for (int row = 0; row < view.getAdapter().getCount(); row++) {
			if (view.getAdapter().getItemId(row) == id) {
				view.performItemClick(null, row, id);
			}
		}
		Intent next = shadowOf(list).getNextStartedActivity();
		Activity details = Robolectric.buildActivity(ToodledoTaskDetailsActivity.class, next).setup().get();
		// Lets the details screen finish loading before callers read it.
		idle();
		return details;
	}

	static String columns(Uri task, String... names) {
		// Reads the given columns from the task's own uri and joins them with spaces.
		Cursor c = TestData.context().getContentResolver().query(task, names, null, null, null);
		c.moveToFirst();
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			values.append(i > 0 ? " " : "").append(c.getString(i));
		}
		c.close();
		return values.toString();
	}

	static void idle() {
		// The condition is true at once, so whatever this does comes only from waitUntil's own
		// steps before it checks the condition.
		TestData.waitUntil(() -> true);
	}

	@Test
	public void viewShowsTheTaskAndActsOnIt() throws Exception {
		addAccount("me@example.com");
		ContentValues pro = new ContentValues();
		pro.put("pro", 1);
		// No selection is given, so every accounts row, here the single one, gets pro = 1.
		TestData.context().getContentResolver().update(new UriHelper(TestData.context()).getContentUri("accounts"), pro, null, null);
		// Adds the lists; folder 5 is Home, which the view is expected to show.
		TaskEditTest.lists("me@example.com");
		Uri task = insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Buy milk",
				"folder_id", 5, "due_date", 1700049600000L, "due_date_mod", 1, "repeat", "FREQ=WEEKLY",
				"status", 1, "tags", "food", "length", 90, "note", "two litres");
		// The subtask's parent_id of 1 matches the task_id of the task above, not its row id.
		Uri subtask = insert("tasks", "account_name", "me@example.com", "task_id", 2, "parent_id", 1, "task_title", "Skim");
		Activity details = openFromList(task);
		View screen = details.getWindow().getDecorView();
		List<String> shown = texts(screen);
		// Among the expected texts, length 90 is shown as 1 hour 30 minutes, status 1 as Next
		// action, and the subtask Skim appears under its parent.
		assertTrue(shown.toString(), shown.containsAll(List.of("me@example.com", "Buy milk", "Due on Nov 15, 2023",
				"Weekly on Wednesday", "Home", "Next action", "food", "1 hour 30 minutes", "two litres", "Skim", "+ Add subtask")));

		// The share item's provider keeps its intent in ActionBarSherlock's chooser model.
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		// Both methods are looked up by reflection and made accessible, so the test can reach the
		// model without opening the menu.
		Method get = model.getMethod("get", Context.class, String.class), getIntent = model.getMethod("getIntent");
		get.setAccessible(true);
		getIntent.setAccessible(true);
		// The model is fetched by its history file name; the receiver is null because get is
		// static.
		Object shareModel = get.invoke(null, details, "share_history.xml");
		Intent share = (Intent) getIntent.invoke(shareModel);
		assertEquals("Buy milk", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("two litres", share.getStringExtra(Intent.EXTRA_TEXT));

		// Tapping the star writes star = 1 immediately.
		screen.findViewById(R.id.star).performClick();
		assertEquals("1", columns(task, "star"));

		screen.findViewById(R.id.note).performClick();
		// The note dialog is the latest dialog shown.
		Dialog noteDialog = ShadowDialog.getLatestDialog();
		((TextView) noteDialog.findViewById(R.id.comment)).setText("three litres");
		noteDialog.findViewById(R.id.okay).performClick();
		// After saving, the screen refreshes, and the share intent's text follows the new note as
		// well.
		TestData.waitUntil(() -> texts(screen).contains("three litres"));
		assertEquals("three litres", columns(task, "note"));
		assertEquals("three litres", ((Intent) getIntent.invoke(shareModel)).getStringExtra(Intent.EXTRA_TEXT));

		// Add subtask opens a new task under this one; saving returns to the view, which lists it.
		screen.findViewById(R.id.add_subtask).performClick();
		idle();
		((TextView) details.findViewById(R.id.edit_task_name)).setText("Cream");
		shadowOf(details).clickMenuItem(R.id.menu_save);
		TestData.waitUntil(() -> texts(details.getWindow().getDecorView()).contains("Cream"));
		// The new subtask is the third task in the database. It gets parent_id 1 and folder 5 from
		// the task it was added under.
		assertEquals("1 5 Cream", columns(new UriHelper(details).getContentIdUri("tasks", "3"), "parent_id",
				"folder_id", "task_title"));

		// A subtask row opens the subtask, which shows its parent; delete asks, then marks it.
		ViewGroup subtasks = (ViewGroup) details.findViewById(R.id.layout_subtasks);
		// The first and last children are skipped; only the rows between them are searched for
		// Skim.
		for (int i = 1; i < subtasks.getChildCount() - 1; i++) {
			if (texts(subtasks.getChildAt(i)).contains("Skim")) {
				subtasks.getChildAt(i).performClick();
			}
		}
		idle();
		// The subtask's screen names its parent as "Parent task" followed by the parent's title.
		assertTrue(texts(details.getWindow().getDecorView()).containsAll(List.of("Skim", "Parent task", "Buy milk")));
		shadowOf(details).clickMenuItem(R.id.menu_delete);
		// sync_state is still 0 while the dialog waits; confirming sets it to 4 and closes the
		// screen.
		assertEquals("0", columns(subtask, "sync_state"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("4", columns(subtask, "sync_state"));
		assertTrue(details.isFinishing());
	}
}
