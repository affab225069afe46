/*
 * Tests the task edit screen: loading a stored task into its fields, changing each field through
 * text, spinners and the date, time and recurrence pickers, saving, discarding, and filling a new
 * task from shared text. The package-private static helpers are shared, and lists is also called
 * by TaskViewTest. Each picker helper clicks a field, idles so the dialog fragment appears, drives
 * the dialog's own views, then idles again so the chosen value reaches the edit screen. Stored
 * values are read back with TaskViewTest.columns, and screen text with TestData.texts.
 */
package miroza.todo.toodledo.activity.tasks;

import static miroza.todo.toodledo.TestData.addAccount;
import static miroza.todo.toodledo.TestData.insert;
import static miroza.todo.toodledo.TestData.texts;
import static miroza.todo.toodledo.activity.tasks.TaskViewTest.columns;
import static miroza.todo.toodledo.activity.tasks.TaskViewTest.idle;
import static miroza.todo.toodledo.activity.tasks.TaskViewTest.openFromList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.List;

import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The edit screen, its pickers, save and discard, and shared text. */
@RunWith(RobolectricTestRunner.class)
public class TaskEditTest {

	/** The lists of an account as a sync leaves them, each with its "No ..." row 0. */
	static void lists(String account) {
		// Each entry is "kind id name". Row 0 of each kind is its "No ..." entry, and ids 5 to 9
		// are the ones the tests refer to.
		for (String row : new String[] { "folder 0 No folder", "folder 5 Home", "folder 6 Work", "context 0 No context",
				"context 7 phone", "goal 0 No goal", "goal 8 Fit", "location 0 No location", "location 9 Shop" }) {
			// A split limit of 3 keeps names with spaces, such as "No folder", in one piece.
			String[] r = row.split(" ", 3);
			// Folders and goals get archived 0. Contexts and locations repeat account_name in that
			// place, so every insert has the same number of arguments.
			boolean archivable = r[0].equals("folder") || r[0].equals("goal");
			// Table and column names are built from the kind: for example, "folder 5 Home" becomes
			// a folders row with folder_id 5 and folder_name Home.
			insert(r[0] + "s", "account_name", account, r[0] + "_id", r[1], r[0] + "_name", r[2],
					archivable ? "archived" : "account_name", archivable ? "0" : account);
		}
	}

	/**
	 * The month is zero-based, as the picker takes it, so 0 is the first month. The picker is the
	 * dialog fragment tagged "dialog".
	 */
	static void pickDate(FragmentActivity activity, int field, int year, int month, int day) {
		activity.findViewById(field).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		// Selecting a day only updates the picker; the done button is what hands the value back to
		// the edit screen.
		picker.onDayOfMonthSelected(year, month, day);
		picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
		idle();
	}

	static void pickTime(FragmentActivity activity, int field, int hour, int minute) {
		activity.findViewById(field).performClick();
		idle();
		// The same dialog tag is used as for the date picker. The time is set on the radial layout
		// directly, and done passes it to the field.
		TimePickerDialog picker = (TimePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		((RadialPickerLayout) picker.getView().findViewById(com.fourmob.datetimepicker.R.id.time_picker)).setTime(hour, minute);
		picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done_button).performClick();
		idle();
	}

	/** Opens the recurrence picker from the advanced field, turns repeat on and picks a weekly rule. */
	static void pickWeekly(FragmentActivity details, EditText advanced, String interval, String... days) {
		// The picker sets its own spinners from their listener, which Robolectric's own spinner
		// selection would call again at once; Android's selection calls it once, after layout.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			advanced.performClick();
			idle();
			// The picker is the fragment tagged recurrencePicker; it exists only after the click's
			// pending work has run.
			View picker = details.getSupportFragmentManager().findFragmentByTag("recurrencePicker").getView();
			((CompoundButton) picker.findViewById(be.billington.calendar.recurrencepicker.R.id.repeat_switch)).setChecked(true);
			((Spinner) picker.findViewById(be.billington.calendar.recurrencepicker.R.id.freqSpinner)).setSelection(1);
			// Frequency position 1 is the weekly choice, and idling lets its day toggles appear
			// before they are set.
			idle();
			((EditText) picker.findViewById(be.billington.calendar.recurrencepicker.R.id.interval)).setText(interval);
			// Day toggles are found among the touchables and matched by their on-label. Each named
			// day is checked and every other day is cleared.
			for (View view : picker.getTouchables()) {
				if (view instanceof ToggleButton) {
					((ToggleButton) view).setChecked(List.of(days).contains(((ToggleButton) view).getTextOn().toString()));
				}
			}
			picker.findViewById(be.billington.calendar.recurrencepicker.R.id.done).performClick();
			idle();
		} finally {
			// Cleared even when a step throws, so the real-selection mode does not carry over into
			// spinners used later.
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
	}

	@Test
	public void editLoadsAndSavesEveryField() {
		addAccount("me@example.com");
		lists("me@example.com");
		// Every field is set, so the edit screen's loaded value can be checked for each one.
		Uri task = insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Buy milk",
				"priority", 2, "folder_id", 5, "context_id", 7, "goal_id", 8, "location_id", 9,
				"due_date", 1700049600000L, "due_date_mod", 1, "repeat", "Weekly", "repeat_from", 1,
				"status", 1, "tags", "food", "length", 90, "note", "two litres");
		FragmentActivity details = (FragmentActivity) openFromList(task);
		shadowOf(details).clickMenuItem(R.id.menu_edit);
		idle();
		// The whole screen's texts in order, label then value. For example, priority 2 shows High,
		// folder 5 shows Home, context 7 shows phone, status 1 shows Next action and repeat_from 1
		// shows From completion date.
		assertEquals("[Buy milk, Priority, High, Start date, Due date, Due on, November 15, 2023, Repeat, Weekly, "
				+ "From completion date, Folder, Home, Context, phone, Goal, Fit, Location, Shop, Status, Next action, Length, 90, "
				+ "Tags, food, Note, two litres]", texts(details.getWindow().getDecorView()).toString());

		((EditText) details.findViewById(R.id.edit_task_name)).setText("Buy cream");
		// Turns the star on, so star is saved as 1.
		details.findViewById(R.id.edit_starred).performClick();
		pickDate(details, R.id.edit_start_date, 2024, 0, 10);
		pickDate(details, R.id.edit_due_date, 2024, 0, 12);
		pickTime(details, R.id.edit_due_time, 9, 30);
		// Pairs of spinner id and position, set in turn. Priority position 0 is saved as 3 because
		// the list runs from the highest priority down. Repeat position 4 saves as Monthly. Folder
		// position 2 is Work (No folder, Home, Work), saved as 6. The other lists go to position
		// 0, their "No ..." rows, saved as 0.
		int[] positions = { R.id.edit_priority, 0, R.id.edit_due_date_mod, 2, R.id.edit_repeat, 4, R.id.edit_repeat_from, 0,
				R.id.edit_folder, 2, R.id.edit_context, 0, R.id.edit_goal, 0, R.id.edit_location, 0, R.id.edit_status, 2 };
		for (int i = 0; i < positions.length; i += 2) {
			((Spinner) details.findViewById(positions[i])).setSelection(positions[i + 1]);
		}
		((EditText) details.findViewById(R.id.edit_length)).setText("45");
		((EditText) details.findViewById(R.id.edit_tags)).setText("dairy");
		((EditText) details.findViewById(R.id.edit_notes)).setText("one pot");
		// A second tap before the edit screen closes saves again.
		shadowOf(details).clickMenuItem(R.id.menu_save);
		shadowOf(details).clickMenuItem(R.id.menu_save);
		idle();
		// star 1, priority 3, due_date_mod 2, repeat Monthly and repeat_from 0 come from the
		// positions above. folder 6 comes from position 2, the cleared lists are 0, and status 2
		// also comes from its position. sync_state 3 is the edited state.
		assertEquals("Buy cream 1 3 1704888000000 1705060800000 1705051800000 2 Monthly 0 6 0 0 0 2 45 dairy one pot 3",
				columns(task, "task_title", "star", "priority", "start_date", "due_date", "due_time", "due_date_mod",
						"repeat", "repeat_from", "folder_id", "context_id", "goal_id", "location_id", "status", "length",
						"tags", "note", "sync_state"));
		// Due-date mode 2 is shown as "Due after", followed by the picked due date and time.
		assertTrue(texts(details.getWindow().getDecorView()).contains("Due after Jan 12, 2024 9:30 AM"));

		shadowOf(details).clickMenuItem(R.id.menu_edit);
		idle();
		((EditText) details.findViewById(R.id.edit_task_name)).setText("Buy nothing");
		// Discarding drops the typed title: the stored task and the view both keep the saved one.
		shadowOf(details).clickMenuItem(R.id.menu_discard);
		idle();
		assertEquals("Buy cream", columns(task, "task_title"));
		assertTrue(texts(details.getWindow().getDecorView()).contains("Buy cream"));
	}

	@Test
	public void sharedTextFillsANewTask() {
		addAccount("me@example.com");
		lists("me@example.com");
		// The shared text carries markers: !2 sets priority, +Work the folder, @phone the context,
		// #calls the tags, and * sets the star.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Call Bob !2 +Work @phone #calls *");
		// With no _id extra, the send intent alone makes the details activity open an edit screen
		// for a new task.
		FragmentActivity details = Robolectric.buildActivity(ToodledoTaskDetailsActivity.class, send).setup().get();
		idle();
		assertEquals("[Call Bob, Priority, High, Start date, Due date, Due by, Repeat, None, Folder, Work, Context, phone, Goal, "
				+ "No goal, Location, No location, Status, None, Length, Tags, calls, Note, Add task]",
				texts(details.getWindow().getDecorView()).toString());
		shadowOf(details).clickMenuItem(R.id.menu_save);
		idle();
		assertTrue(details.isFinishing());
		// The task saved here is the only one in the fresh database, and it is found at row id 1.
		Uri task = new UriHelper(details).getContentIdUri("tasks", "1");
		// priority 2, folder 6 (Work), context 7 (phone) and star 1 all come from the markers,
		// leaving only the words before them as the title.
		assertEquals("Call Bob 2 6 7 calls 1 me@example.com 1", columns(task, "task_title", "priority", "folder_id",
				"context_id", "tags", "star", "account_name", "sync_state"));
		// A new task's added_date and modified_date are the same value.
		assertEquals(columns(task, "added_date"), columns(task, "modified_date"));
	}

	@Test
	public void advancedRepeatGoesThroughThePicker() {
		addAccount("me@example.com");
		lists("me@example.com");
		// A raw rule in the repeat column makes the advanced field visible, showing only its
		// frequency, Monthly.
		Uri task = insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Pay rent",
				"repeat", "FREQ=MONTHLY;BYMONTHDAY=15");
		FragmentActivity details = (FragmentActivity) openFromList(task);
		shadowOf(details).clickMenuItem(R.id.menu_edit);
		idle();
		EditText advanced = (EditText) details.findViewById(R.id.edit_repeat_advanced);
		assertEquals("Monthly", advanced.getText().toString());
		assertEquals(View.VISIBLE, details.findViewById(R.id.layout_repeat_advanced).getVisibility());

		// Interval 2, with Monday and Wednesday checked.
		pickWeekly(details, advanced, "2", "Mon", "Wed");
		assertEquals("Every 2 weeks on Mon, Wed", advanced.getText().toString());
		shadowOf(details).clickMenuItem(R.id.menu_save);
		idle();
		// The saved rule is the picker's own text, including its WKST part, not something rebuilt
		// from the screen.
		assertEquals("FREQ=WEEKLY;INTERVAL=2;WKST=MO;BYDAY=MO,WE", columns(task, "repeat"));
		assertTrue(texts(details.getWindow().getDecorView()).contains("Every 2 weeks on Mon, Wed"));
	}

	@Test
	public void advancedRepeatStartsAfreshFromAPlainRepeat() {
		addAccount("me@example.com");
		lists("me@example.com");
		Uri task = insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Water plants",
				"repeat", "Biweekly");
		FragmentActivity details = (FragmentActivity) openFromList(task);
		shadowOf(details).clickMenuItem(R.id.menu_edit);
		idle();
		((Spinner) details.findViewById(R.id.edit_repeat)).setSelection(9);
		EditText advanced = (EditText) details.findViewById(R.id.edit_repeat_advanced);
		pickWeekly(details, advanced, "1", "Tue", "Thu");
		assertEquals("Weekly on Tue, Thu", advanced.getText().toString());
		shadowOf(details).clickMenuItem(R.id.menu_save);
		idle();
		// Nothing is carried over from Biweekly: an interval of 1 is left out of the rule
		// entirely.
		assertEquals("FREQ=WEEKLY;WKST=SU;BYDAY=TU,TH", columns(task, "repeat"));
		assertTrue(texts(details.getWindow().getDecorView()).contains("Weekly on Tue, Thu"));
	}
}
