/*
 * Checks the rules under the list: smart-add parsing by ToodledoSmartAddHelper, the ORDER BY from
 * Toodledo.getSortOrder, the clauses ToodledoTasklistFilter appends, and status and priority
 * navigation filters that override hiding preferences. Most tests query the provider through
 * titles with a selection and sort order, then compare the titles joined by single spaces.
 * addTasks seeds four tasks whose due dates, priorities, status and modified dates differ enough
 * to tell each sort and filter apart.
 */
package miroza.todo.toodledo.activity;

import static miroza.todo.toodledo.TestData.addAccount;
import static miroza.todo.toodledo.TestData.context;
import static miroza.todo.toodledo.TestData.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import miroza.todo.SmartAddHelper;
import miroza.todo.activity.TaskListActivityBase.NavigationMode;
import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.TestData;
import miroza.todo.toodledo.ToodledoSmartAddHelper;
import miroza.todo.toodledo.activity.tasks.ToodledoTaskListFragment;
import miroza.todo.toodledo.activity.tasks.ToodledoTasklistFilter;
import miroza.todo.toodledo.provider.Toodledo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the task list and the new-task bar rest on: smart-add parsing, sort orders, show/hide clauses, status and priority rewrites. */
@RunWith(RobolectricTestRunner.class)
public class TaskListRulesTest {

	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void smartAddReadsMarkersAndDates() {
		addAccount("me@example.com");
		insert("folders", "account_name", "me@example.com", "folder_id", 10, "folder_name", "Home Stuff");
		insert("contexts", "account_name", "me@example.com", "context_id", 20, "context_name", "Phone");
		ToodledoSmartAddHelper helper = new ToodledoSmartAddHelper(context(), "me@example.com");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

		// Each marker is taken out of the title and parsed. Both #tags are kept in order, "*" sets
		// the star and "^" gives the date.
		SmartAddHelper.TaskDetails task = helper.createSmartTask("Buy eggs !2 +Home_Stuff @Phone #shop #food * ^2030-5-3");
		assertEquals("Buy eggs 2 10 20 [shop, food] true 2030-05-03", task.task + " " + task.priority + " " + task.taskGroupId + " " + task.contextId + " "
				+ task.tags + " " + task.starred + " " + day.format(task.date));

		// "on 5 March 2031" is read as a date and removed. "!4" stays in the title and the
		// priority is null. The unknown folder +Nowhere is removed with a null folder id.
		task = helper.createSmartTask("Party on 5 March 2031 !4 +Nowhere");
		assertEquals("Party !4 null null 2031-03-05", task.task + " " + task.priority + " " + task.taskGroupId + " " + day.format(task.date));

		// A number before a word that starts like a month is no date; padded months and days are.
		task = helper.createSmartTask("Hang 3 decorations and 2 mayonnaise jars");
		// Neither "3 decorations" nor "2 mayonnaise" is read as a date, so the text stays whole
		// and the date is null.
		assertEquals("Hang 3 decorations and 2 mayonnaise jars null", task.task + " " + task.date);
		task = helper.createSmartTask("Launch ^2031-05-07");
		assertEquals("Launch 2031-05-07", task.task + " " + day.format(task.date));
		task = helper.createSmartTask("Land ^2031-5-07");
		assertEquals("Land 2031-05-07", task.task + " " + day.format(task.date));

		task = helper.createSmartTask("Pay mon rent due ^fri");
		// "due ^fri" is removed but "mon" in the middle is kept; getDay returns 5 for Friday,
		// counting Sunday as 0.
		assertEquals("Pay mon rent 5", task.task + " " + task.date.getDay());
		// The date must be the next Friday, strictly after now and no more than seven days ahead.
		assertTrue(task.date.getTime() > System.currentTimeMillis() && task.date.getTime() <= System.currentTimeMillis() + 7 * DAY);
	}

	@Test
	public void sortOrdersFollowTheSortChoice() {
		addTasks();
		// One expected title order for each sort preference from 0 to 5, indexed by that
		// preference value.
		String[] expected = { "Delta Charlie Bravo Alpha", "Bravo Charlie Alpha Delta", "Charlie Bravo Alpha Delta", "Delta Bravo Alpha Charlie",
				"Alpha Bravo Charlie Delta", "Alpha Charlie Bravo Delta" };
		for (int sort = 0; sort < expected.length; sort++) {
			PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("sort", sort).commit();
			// The preference is written before getSortOrder builds the ORDER BY; only incomplete
			// tasks (completed_date = 0) are listed.
			assertEquals("sort " + sort, expected[sort], titles("completed_date = 0", new String[0], Toodledo.getSortOrder(context(), 6 * DAY)));
		}
	}

	@Test
	public void showHideChoicesLimitTheList() {
		addTasks();
		// A plain Activity is enough to host the filter dialog. Its item clicks set the
		// preferences that appendFilter reads in filtered.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ToodledoTasklistFilter.showFilterSelectionDialog(activity);
		// With no choice changed, all four tasks pass the filter.
		assertEquals("Alpha Bravo Charlie Delta", filtered());
		// each row: the choices ticked or unticked, then the tasks left
		Object[][] cases = { { 0, "Alpha Bravo Charlie" }, { 2, "Alpha Bravo Delta" }, { 3, "Charlie" }, { 6, "Bravo Charlie Delta" },
				{ 8, "Alpha Bravo Charlie" }, { 11, "Alpha Bravo Delta" } };
		for (Object[] c : cases) {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem((Integer) c[0]);
			assertEquals("choice " + c[0], c[1], filtered());
			// Clicking the same item again reverts the choice, so each case starts from the
			// unfiltered state.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem((Integer) c[0]);
		}
	}

	@Test
	public void statusAndPriorityItemsOverrideTheirHiddenValues() {
		addTasks();
		insert("tasks", "account_name", "me@example.com", "task_id", 5, "task_title", "Echo", "status", 1);
		for (String hidden : new String[] { "filter_hide_status_planning", "filter_hide_status_reference", "filter_hide_negative_priority" }) {
			PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(hidden, true).commit();
		}
		ToodledoTaskListActivity activity = Robolectric.buildActivity(ToodledoTaskListActivity.class).setup().get();
		ToodledoTaskListFragment fragment = (ToodledoTaskListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tasklist_fragment);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Hiding planning, reference and negative priority removes Charlie (status 3) and Delta
		// (priority -1), while Echo (status 1) stays.
		TaskListBrowseTest.assertRows(list, "Bravo", "Alpha", "Echo");

		// Navigating straight to a status or priority must show those tasks even though the
		// preferences hide them.
		fragment.setNavigationFilter(NavigationMode.STATUS, "3");
		TaskListBrowseTest.assertRows(list, "Charlie");
		fragment.setNavigationFilter(NavigationMode.STATUS, "1");
		TaskListBrowseTest.assertRows(list, "Echo");
		fragment.setNavigationFilter(NavigationMode.PRIORITY, "-1");
		TaskListBrowseTest.assertRows(list, "Delta");
	}

	/** Alpha due in two days, low priority; Bravo the same day, top priority; Charlie started, undated, planning; Delta overdue, negative. */
	private static void addTasks() {
		addAccount("me@example.com");
		long now = System.currentTimeMillis();
		// Alpha and Bravo share a due date; only Alpha sets due_date_mod, and the modified dates
		// 3, 1 and 2 separate the first three tasks.
		insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Alpha", "due_date", now + 2 * DAY, "due_date_mod", 1, "modified_date", 3);
		insert("tasks", "account_name", "me@example.com", "task_id", 2, "task_title", "Bravo", "due_date", now + 2 * DAY, "priority", 3, "modified_date", 1);
		insert("tasks", "account_name", "me@example.com", "task_id", 3, "task_title", "Charlie", "start_date", now - DAY, "priority", 1, "status", 3, "modified_date", 2);
		insert("tasks", "account_name", "me@example.com", "task_id", 4, "task_title", "Delta", "due_date", now - 2 * DAY, "priority", -1);
	}

	private static String filtered() {
		// Runs the looper for all 300 rounds so work posted by the dialog click completes before
		// the filter is read.
		TestData.waitUntil(() -> false);
		// The base selection excludes completed tasks and rows with sync_state 4. appendFilter
		// extends both the selection and its argument list in place.
		StringBuffer selection = new StringBuffer("completed_date = 0 and sync_state != ?");
		ArrayList<String> args = new ArrayList<String>(Arrays.asList("4"));
		ToodledoTasklistFilter.appendFilter(context(), selection, args);
		return titles(selection.toString(), args.toArray(new String[0]), "task_title");
	}

	/**
	 * Returns the titles joined by single spaces, or an empty string if no row matches.
	 */
	private static String titles(String selection, String[] args, String sortOrder) {
		Cursor cursor = context().getContentResolver().query(new UriHelper(context()).getContentUri("tasks"), new String[] { "task_title" }, selection, args, sortOrder);
		StringBuilder titles = new StringBuilder();
		while (cursor.moveToNext()) {
			titles.append(titles.length() > 0 ? " " : "").append(cursor.getString(0));
		}
		cursor.close();
		return titles.toString();
	}
}
