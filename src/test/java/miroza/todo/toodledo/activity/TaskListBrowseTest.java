/*
 * Drives the task list through the drawer, the navigation spinner, the search view, the sort and
 * filter dialogs and the refresh menu, checking which rows are shown after each step. Each test
 * stores its activity in a field that the helper methods read. assertRows polls the main looper
 * because loaders deliver their results asynchronously. rows takes the first visible text of each
 * row as its title, and find does a depth-first search for the first view of a given type.
 */
package miroza.todo.toodledo.activity;

import static miroza.todo.toodledo.TestData.addAccount;
import static miroza.todo.toodledo.TestData.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.SearchManager;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miroza.todo.toodledo.R;
import miroza.todo.toodledo.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

/** Browsing the task list by drawer mode and spinner item, search, sort, show/hide filter, refresh. */
@RunWith(RobolectricTestRunner.class)
public class TaskListBrowseTest {

	/**
	 * Each test must set this before calling pickDrawerEntry, spinnerItems or the one-argument
	 * assertRows, which all read it.
	 */
	private ToodledoTaskListActivity activity;

	@Test
	public void drawerSpinnerSearchSortFilterAndRefresh() {
		Account me = addAccount("me@example.com");
		Account other = addAccount("other@example.com");
		insert("folders", "account_name", "me@example.com", "folder_id", 10, "folder_name", "Home", "sort_order", 1);
		insert("folders", "account_name", "me@example.com", "folder_id", 11, "folder_name", "Work", "sort_order", 2);
		insert("contexts", "account_name", "me@example.com", "context_id", 20, "context_name", "Phone");
		insert("notes", "account_name", "me@example.com", "note_id", 1, "note_title", "Recipes", "folder_id", 10);
		insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Buy milk", "folder_id", 10);
		insert("tasks", "account_name", "me@example.com", "task_id", 2, "task_title", "Call Bob", "folder_id", 11, "context_id", 20, "star", 1);
		insert("tasks", "account_name", "me@example.com", "task_id", 3, "task_title", "Audit", "folder_id", 11);

		activity = Robolectric.buildActivity(ToodledoTaskListActivity.class).setup().get();
		assertRows("Call Bob", "Buy milk", "Audit");

		// Drawer entry 2 switches the spinner to contexts: "All tasks" followed by each context
		// with its task count.
		pickDrawerEntry(2);
		// Each inner list holds the shown texts of one drop-down view: name, mode label and, for
		// real items, a count.
		assertEquals("[[All tasks, Contexts], [Phone, Contexts, 1]]", spinnerItems());
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		assertRows("Call Bob");
		// Drawer entry 8 switches to notes; Home holds the one note, so it shows a count of 1.
		pickDrawerEntry(8);
		assertEquals("[[All notes, Folders], [Home, Folders, 1]]", spinnerItems());
		pickDrawerEntry(1);
		// Folders appear in sort_order (Home 1, Work 2) with task counts of 1 and 2.
		assertEquals("[[All tasks, Folders], [Home, Folders, 1], [Work, Folders, 2]]", spinnerItems());
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		// Spinner item 2 is Work, which holds two tasks.
		assertRows("Call Bob", "Audit");
		activity.getSupportActionBar().setSelectedNavigationItem(0);
		assertRows("Call Bob", "Buy milk", "Audit");

		Menu menu = find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
		MenuItem search = menu.findItem(R.id.search);
		search.expandActionView();
		// "phone" matches only the task in context Phone, even though its title lacks the word.
		find(search.getActionView(), SearchView.class).setQuery("phone", false);
		assertRows("Call Bob");
		// Collapsing the search view drops the query and brings back all three rows.
		search.collapseActionView();
		assertRows("Call Bob", "Buy milk", "Audit");

		menu.performIdentifierAction(R.id.menu_sort, 0);
		// Sort choice 4 orders the rows by title, alphabetically.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertRows("Audit", "Buy milk", "Call Bob");

		menu.performIdentifierAction(R.id.menu_filter, 0);
		// Toggling filter choice 4 leaves only the starred task.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertRows("Call Bob");

		menu.performIdentifierAction(R.id.menu_refresh, 0);
		// Refresh must request exactly one sync for each account, with the "full" flag set, not
		// just for one of them.
		for (Account account : new Account[] { me, other }) {
			ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, activity.getString(R.string.CONTENT_AUTHORITY));
			assertEquals(1, status.syncRequests);
			assertTrue(status.syncExtras.getBoolean("full"));
		}
	}

	@Test
	public void searchActionSurvivesRotation() {
		addAccount("me@example.com");
		insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Buy milk");
		insert("tasks", "account_name", "me@example.com", "task_id", 2, "task_title", "Call Bob");
		Intent search = new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra(SearchManager.QUERY, "milk");
		// recreate rebuilds the activity as on a configuration change; the "milk" query from the
		// launching search intent must still apply afterwards.
		activity = Robolectric.buildActivity(ToodledoTaskListActivity.class, search).setup().recreate().get();
		assertRows("Buy milk");
	}

	private void pickDrawerEntry(int position) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Clicks with a null view. The always-false wait then runs the looper for its full 300
		// rounds so the spinner's adapter can change.
		drawer.performItemClick(null, position, position);
		TestData.waitUntil(() -> false);
	}

	private String spinnerItems() {
		Spinner spinner = find(activity.getWindow().getDecorView(), Spinner.class);
		List<List<String>> items = new ArrayList<List<String>>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			// Renders each entry's drop-down view so its visible texts can be read.
			items.add(TestData.texts(spinner.getAdapter().getDropDownView(i, null, spinner)));
		}
		return items.toString();
	}

	private void assertRows(String... titles) {
		assertRows((ListView) activity.findViewById(android.R.id.list), titles);
	}

	/** Waits for the list to show these task titles, in this order. */
	static void assertRows(ListView list, String... titles) {
		List<String> expected = Arrays.asList(titles);
		// Polls for up to 300 looper rounds until the rows match, then asserts, so a timeout fails
		// with a readable list comparison.
		TestData.waitUntil(() -> rows(list).equals(expected));
		assertEquals(expected, rows(list));
	}

	private static List<String> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Element 0 is the title; a row with no visible text would throw an
			// IndexOutOfBoundsException here.
			titles.add(TestData.texts(adapter.getView(i, null, list)).get(0));
		}
		return titles;
	}

	/**
	 * Returns the first match in depth-first child order, or null when there is none; callers
	 * dereference the result without checking.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
