/*
 * Exercises the new-task bar above the task list. The helper buttons and pickers append markers to
 * the bar, and the return button either inserts a task parsed from those markers or opens the task
 * editor. Stored rows are read back with SQL expressions that join the folder, context, priority,
 * star, tags and due date into one string. The folder picked in the action-bar spinner becomes the
 * default for entries without a +folder marker and for the menu's add action.
 */
package miroza.todo.toodledo.activity;

import static miroza.todo.toodledo.TestData.addAccount;
import static miroza.todo.toodledo.TestData.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.ListView;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.TestData;
import miroza.todo.toodledo.activity.tasks.ToodledoTaskDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The new-task bar with its smart-add markers and helper pickers. */
@RunWith(RobolectricTestRunner.class)
public class QuickAddTest {

	@Test
	public void barAddsTaskFromMarkersOrOpensTheEditor() {
		addAccount("me@example.com");
		insert("folders", "account_name", "me@example.com", "folder_id", 10, "folder_name", "Home Stuff");
		insert("folders", "account_name", "me@example.com", "folder_id", 11, "folder_name", "Work Bench");
		insert("contexts", "account_name", "me@example.com", "context_id", 20, "context_name", "Phone");
		insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Old", "folder_id", 10);
		ToodledoTaskListActivity activity = Robolectric.buildActivity(ToodledoTaskListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Waits for the background loader to show the one existing task before the bar is touched.
		TestData.waitUntil(() -> list.getAdapter().getCount() == 1);

		EditText bar = (EditText) activity.findViewById(R.id.newtask);
		bar.requestFocus();
		// Focusing the bar must reveal the helper strip holding the folder, context, priority and
		// date buttons.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.newtaskhelper).getVisibility());
		bar.setText("Buy eggs");
		// Item 0 of each picker is the first folder or context, and item 1 of the priority picker
		// yields "!2". Spaces in names become underscores, as in "+Home_Stuff" below.
		pickHelperItem(activity, R.id.folder_helper, 0);
		pickHelperItem(activity, R.id.context_helper, 0);
		pickHelperItem(activity, R.id.priority_helper, 1);
		activity.findViewById(R.id.date_helper).performClick();
		// With a condition that never holds, waitUntil runs the looper for all 300 rounds, giving
		// the date dialog fragment time to be added.
		TestData.waitUntil(() -> false);
		DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		// The month argument is zero-based: 4 stands for May, which gives "^2030-5-3" in the bar.
		picker.onDayOfMonthSelected(2030, 4, 3);
		picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
		bar.append("#shop *");
		assertEquals("Buy eggs +Home_Stuff @Phone !2  ^2030-5-3 #shop *", bar.getText().toString());
		activity.findViewById(R.id.return_button).performClick();

		// SQLite's date(due_date / 1000, 'unixepoch') turns the stored milliseconds into a UTC
		// calendar day for comparison.
		Cursor cursor = activity.getContentResolver().query(new UriHelper(activity).getContentUri("tasks"), new String[] { "account_name || ' ' || folder_id || ' '"
				+ " || context_id || ' ' || priority || ' ' || star || ' ' || tags || ' ' || date(due_date / 1000, 'unixepoch')" }, "task_title = 'Buy eggs'", null, null);
		cursor.moveToFirst();
		// Each marker has to resolve: +Home_Stuff to folder 10, @Phone to context 20, !2 to
		// priority 2, * to star 1 and #shop to tag shop.
		assertEquals("me@example.com 10 20 2 1 shop 2030-05-03", cursor.getString(0));
		cursor.close();
		// A successful add clears the bar for the next entry.
		assertEquals("", bar.getText().toString());

		// Navigation item 1 is the first folder, id 10, which becomes the folder that new entries
		// default to.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		bar.setText("!1 @Phone");
		// Text made only of markers, with no title, is not inserted. Instead it opens the editor
		// with the raw text and the selected folder id as a string extra.
		activity.findViewById(R.id.return_button).performClick();
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(ToodledoTaskDetailsActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("!1 @Phone", editor.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("10", editor.getStringExtra("folder_id"));

		// A titled entry goes to the picked folder, unless a +folder marker names another.
		bar.setText("Oil the hinges");
		activity.findViewById(R.id.return_button).performClick();
		bar.setText("Tidy the shed +Work_Bench");
		activity.findViewById(R.id.return_button).performClick();
		cursor = activity.getContentResolver().query(new UriHelper(activity).getContentUri("tasks"), new String[] { "task_title || ' ' || folder_id" },
				"task_title in ('Oil the hinges', 'Tidy the shed')", null, "task_title");
		cursor.moveToFirst();
		// No marker names a folder here, so the task takes folder 10 from the spinner selection.
		assertEquals("Oil the hinges 10", cursor.getString(0));
		cursor.moveToNext();
		// The +Work_Bench marker overrides the spinner selection, giving folder 11.
		assertEquals("Tidy the shed 11", cursor.getString(0));
		cursor.close();

		// The menu's add action opens the editor with the selected folder but no text extra.
		TaskListBrowseTest.find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu().performIdentifierAction(R.id.menu_add_task, 0);
		editor = shadowOf(activity).getNextStartedActivity();
		assertEquals("10", editor.getStringExtra("folder_id"));
		assertFalse(editor.hasExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Opens a helper's picker and clicks the given item of the most recent alert dialog.
	 */
	private static void pickHelperItem(ToodledoTaskListActivity activity, int helper, int item) {
		activity.findViewById(helper).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}
}
