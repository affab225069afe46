/*
 * Checks rules that the task screens rely on, calling them directly. Toodledo.postponeTask is
 * checked on start and due dates, the edit fragment's priority spinner on stored values, including
 * the PARENT repeat, and ToodledoTodoToday.getRepeatDisplayString on a table of rules. Dates come
 * from TestData.noonGmt with small offsets, so expected values are built the same way as the
 * inputs.
 */
package miroza.todo.toodledo.activity.tasks;

import static miroza.todo.toodledo.TestData.addAccount;
import static miroza.todo.toodledo.TestData.context;
import static miroza.todo.toodledo.TestData.insert;
import static miroza.todo.toodledo.TestData.noonGmt;
import static miroza.todo.toodledo.activity.tasks.TaskViewTest.columns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import java.util.Date;
import java.util.TimeZone;


import miroza.todo.toodledo.R;
import miroza.todo.toodledo.TestData;
import miroza.todo.toodledo.ToodledoTodoToday;
import miroza.todo.toodledo.provider.Toodledo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the task view and edit screens rest on: postponing, priority positions, repeat rules. */
@RunWith(RobolectricTestRunner.class)
public class TaskRulesTest {

	@Test
	public void postponeMovesTheDatesByTheirCase() {
		// An afternoon hour: the rule must not depend on the time of day.
		TimeZone zone = TestData.useAfternoonTimeZone();
		try {
			addAccount("me@example.com");
			// No start date and an earlier due date: postponing by 1 moves the due date to
			// noonGmt(1), counted from now rather than from the old due date.
			Uri overdue = insert("tasks", "account_name", "me@example.com", "task_title", "a", "start_date", 0, "due_date", noonGmt(-3));
			// Start in the past and due at noonGmt(0): postponing by 7 moves only the due date, to
			// noonGmt(7), and keeps the start date.
			Uri started = insert("tasks", "account_name", "me@example.com", "task_title", "b", "start_date", noonGmt(-2), "due_date", noonGmt(0));
			// Start at noonGmt(0) and due at noonGmt(2): postponing by 1 moves both dates by 1, to
			// noonGmt(1) and noonGmt(3).
			Uri ahead = insert("tasks", "account_name", "me@example.com", "task_title", "c", "start_date", noonGmt(0), "due_date", noonGmt(2));
			Toodledo.postponeTask(context(), overdue.getLastPathSegment(), 1);
			Toodledo.postponeTask(context(), started.getLastPathSegment(), 7);
			Toodledo.postponeTask(context(), ahead.getLastPathSegment(), 1);
			assertEquals("0 " + noonGmt(1), columns(overdue, "start_date", "due_date"));
			assertEquals(noonGmt(-2) + " " + noonGmt(7), columns(started, "start_date", "due_date"));
			assertEquals(noonGmt(1) + " " + noonGmt(3), columns(ahead, "start_date", "due_date"));
		} finally {
			// Puts back the zone returned by useAfternoonTimeZone even if an assertion fails, so
			// the change does not reach other tests.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void priorityAndParentRepeatPositionsAreLoadedAndSaved() {
		addAccount("me@example.com");
		Uri task = insert("tasks", "account_name", "me@example.com", "task_id", 2, "parent_id", 1, "task_title", "t",
				"repeat", "PARENT");
		String id = task.getLastPathSegment();
		// The edit extra opens the screen straight into editing, without going through the list.
		ToodledoTaskDetailsActivity details = Robolectric.buildActivity(ToodledoTaskDetailsActivity.class,
				new Intent().putExtra("_id", id).putExtra("edit", true)).setup().get();
		// The edit fragment is the content view's fragment, so its load and save methods can be
		// called directly.
		ToodledoTaskEditFragment edit = (ToodledoTaskEditFragment) details.getSupportFragmentManager().findFragmentById(android.R.id.content);
		Spinner priority = (Spinner) details.findViewById(R.id.edit_priority);
		String[] labels = { "Negative", "Low", "Medium", "High", "Top" };
		// Each stored priority from -1 to 3 is written, reloaded and checked against labels[stored
		// + 1]; for example, stored 2 shows High.
		for (int stored = -1; stored <= 3; stored++) {
			ContentValues values = new ContentValues();
			values.put("priority", stored);
			context().getContentResolver().update(task, values, null, null);
			edit.onLoadTaskData(id);
			assertEquals(labels[stored + 1], priority.getSelectedItem().toString());
		}
		// The PARENT repeat loads as With Parent.
		assertEquals("With Parent", ((Spinner) details.findViewById(R.id.edit_repeat)).getSelectedItem());
		// Position 4 saves as -1, so the spinner runs from Top down to Negative, the reverse of
		// labels.
		priority.setSelection(4);
		edit.onSaveTask();
		assertEquals("-1", columns(task, "priority"));
	}

	@Test
	public void repeatRulesAreParsedAndShown() {
		Date due = new Date(1700049600000L);
		// Pairs of stored rule and expected text. A monthly rule with INTERVAL=3 and BYMONTHDAY
		// still shows just Monthly. INTERVAL=2 without FREQ, and the empty rule, come back
		// unchanged.
		String[][] shown = {
				{ "FREQ=DAILY", "Daily" },
				{ "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE", "Every 2 weeks on Mon, Wed" },
				{ "FREQ=MONTHLY;BYDAY=-1FR;FROMCOMP", "Monthly (on every third Wednesday)" },
				{ "FREQ=MONTHLY;INTERVAL=3;BYMONTHDAY=1", "Monthly" },
				{ "FREQ=YEARLY", "Yearly" },
				{ "PARENT", "With Parent" },
				{ "INTERVAL=2", "INTERVAL=2" },
				{ "", "" } };
		for (String[] rule : shown) {
			assertEquals(rule[1], ToodledoTodoToday.getRepeatDisplayString(context(), rule[0], due));
		}
		// A null due date still gives the frequency text.
		assertEquals("Daily", ToodledoTodoToday.getRepeatDisplayString(context(), "FREQ=DAILY", null));

	}
}
