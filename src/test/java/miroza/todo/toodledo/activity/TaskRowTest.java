/*
 * Checks how task rows are drawn and what their tap and long-press menu do, reading changed
 * columns straight from the provider. row lays the list out at a fixed size so child views exist,
 * then maps an adapter item id to its child view. pick long-presses a row, clicks the menu item
 * with the given id and runs the looper, and column reads one numeric column of a task by id. The
 * second test shifts the default time zone to check that due labels follow the local date.
 */
package miroza.todo.toodledo.activity;

import static miroza.todo.toodledo.TestData.addAccount;
import static miroza.todo.toodledo.TestData.insert;
import static miroza.todo.toodledo.TestData.noonGmt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.TimeZone;

import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Task rows, their tap and their long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class TaskRowTest {

	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private ToodledoTaskListActivity activity;

	@Test
	public void rowShowsTheTaskAndItsMenuActsOnIt() {
		addAccount("me@example.com");
		insert("folders", "account_name", "me@example.com", "folder_id", 10, "folder_name", "Home");
		insert("contexts", "account_name", "me@example.com", "context_id", 20, "context_name", "Phone");
		// A due date three days back makes the row's label read "Overdue".
		insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Buy milk", "folder_id", 10, "context_id", 20,
				"priority", 3, "star", 1, "tags", "shop", "note", "two litres", "due_date", System.currentTimeMillis() - 3 * DAY);
		insert("tasks", "account_name", "me@example.com", "task_id", 2, "task_title", "Call Bob");
		activity = Robolectric.buildActivity(ToodledoTaskListActivity.class).setup().get();
		TestData.waitUntil(() -> list().getAdapter().getCount() == 2);

		View row = row(1);
		// Before expansion a row shows title, due label, folder and context; tags and the note
		// appear only after the expander is clicked.
		assertEquals("[Buy milk, Overdue, Home, Phone]", TestData.texts(row).toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.task_star).getVisibility());
		// Priority 3 is drawn as a red background on the priority strip.
		assertEquals(activity.getResources().getColor(R.color.toodledo_red), ((ColorDrawable) row.findViewById(R.id.task_priority).getBackground()).getColor());
		row.findViewById(R.id.expander).performClick();
		assertTrue(TestData.texts(row).toString(), TestData.texts(row).containsAll(Arrays.asList("shop", "two litres")));
		row.performClick();
		// Tapping the row opens the task's details, passing its id as a string extra.
		assertEquals("1", shadowOf(activity).getNextStartedActivity().getStringExtra("_id"));

		pick(1, R.id.menu_postpone_one_week);
		// The task was three days overdue, yet a one-week postpone gives noon GMT seven days from
		// today. Postponing one day then adds to that stored date, giving eight days.
		assertEquals(noonGmt(7), column(1, "due_date"));
		pick(1, R.id.menu_postpone_one_day);
		assertEquals(noonGmt(8), column(1, "due_date"));
		pick(1, R.id.menu_make_due_today);
		assertEquals(noonGmt(0), column(1, "due_date"));
		pick(1, R.id.menu_edit_task);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals("1 true", edit.getStringExtra("_id") + " " + edit.getBooleanExtra("edit", false));
		// Completing the task sets completed_date to a positive time.
		pick(1, R.id.menu_complete_task);
		assertTrue(column(1, "completed_date") > 0);
		pick(2, R.id.menu_delete_task);
		// Deleting first asks for confirmation, so sync_state is still 0 until the positive button
		// is clicked.
		assertEquals(0, column(2, "sync_state"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestData.waitUntil(() -> list().getAdapter().getCount() == 0);
		// After confirmation the row stays in the table with sync_state 4 and drops out of the
		// list.
		assertEquals(4, column(2, "sync_state"));
		assertEquals(0, list().getAdapter().getCount());
	}

	@Test
	public void dueLabelsFollowTheLocalDayInTheAfternoonToo() {
		// Switches the default zone so it is 14:xx locally; the finally block restores the
		// returned zone so later tests are unaffected.
		TimeZone zone = TestData.useAfternoonTimeZone();
		try {
			addAccount("me@example.com");
			insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Pay rent", "due_date", noonGmt(0));
			insert("tasks", "account_name", "me@example.com", "task_id", 2, "task_title", "Call Bob", "due_date", noonGmt(1));
			activity = Robolectric.buildActivity(ToodledoTaskListActivity.class).setup().get();
			TestData.waitUntil(() -> list().getAdapter().getCount() == 2);
			// Index 1 of the row texts is the due label. A task due noon GMT of today must still
			// read "Today" after local midday, and tomorrow's task must not.
			assertEquals("Today", TestData.texts(row(1)).get(1));
			assertFalse(TestData.texts(row(2)).toString(), TestData.texts(row(2)).contains("Today"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private ListView list() {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private View row(long id) {
		ListView list = list();
		// Measuring and laying out at 480x800 makes the ListView create child views for its
		// visible rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemId(i) == id) {
				// Child views are indexed from the first visible row, so the adapter position is
				// shifted; null is returned when no item has this id.
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		return null;
	}

	/** Long-presses the task's row and picks a menu item. */
	private void pick(long id, int itemId) {
		// Clicks every menu item whose id matches; if none matches, nothing is clicked but the
		// looper still runs.
		row(id).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		TestData.waitUntil(() -> false);
	}

	private long column(long id, String column) {
		// Reads the first column of the task row as a long; the result of moveToFirst is not
		// checked.
		Cursor cursor = activity.getContentResolver().query(new UriHelper(activity).getContentIdUri("tasks", String.valueOf(id)), new String[] { column }, null, null, null);
		cursor.moveToFirst();
		long value = cursor.getLong(0);
		cursor.close();
		return value;
	}
}
