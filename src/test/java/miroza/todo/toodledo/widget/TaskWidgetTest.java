/*
 * Checks the home screen widget under Robolectric: each test stores an account and tasks through
 * TestData, creates a TaskWidgetProvider widget through the shadow widget manager, and reads the
 * views the host would show. Rows come from the widget's RemoteViewsFactory: factory() binds
 * ToodledoTaskWidgetService for a widget id, and show() applies each RemoteViews row into the
 * widget's ListView as a host adapter would. Clicks on the title and on a row are checked through
 * the next activity the application started. The older ToodledoTaskWidgetService_v10, the
 * days-at-top preference and the provider's single worker thread are checked separately.
 */
package miroza.todo.toodledo.widget;

import static miroza.todo.toodledo.TestData.addAccount;
import static miroza.todo.toodledo.TestData.context;
import static miroza.todo.toodledo.TestData.insert;
import static miroza.todo.toodledo.TestData.noonGmt;
import static miroza.todo.toodledo.TestData.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import miroza.todo.TodoToday;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.activity.tasks.ToodledoTaskDetailsActivity;
import miroza.todo.widget.TaskWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home screen widget. */
@RunWith(RobolectricTestRunner.class)
public class TaskWidgetTest {

	/**
	 * Shadow of the application's widget manager: createWidget() builds the provider and its
	 * layout, and getViewFor() returns the inflated host view that later updates are applied to.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context()));

	@Test
	public void widgetListsOpenTasksAndOpensThem() {
		addAccount("me@example.com");
		insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Pay rent", "priority", 3, "due_date", noonGmt(-1));
		int id = widgets.createWidget(TaskWidgetProvider.class, R.layout.widget);
		View widget = widgets.getViewFor(id);

		widget.findViewById(R.id.title).performClick();
		assertEquals(TodoToday.getTaskListActivityClass(context()).getName(), nextStartedActivity().getComponent().getClassName());

		RemoteViewsFactory factory = factory(id);
		ListView list = (ListView) widget.findViewById(R.id.tasks);
		List<View> rows = show(factory, list);
		// Row texts in view order: title, the "Overdue" label, then the due day formatted "d MMM"
		// in local time; priority 3 is expected to paint the priority strip red.
		assertEquals(Arrays.asList("Pay rent", "Overdue", DateFormat.format("d MMM", localDay(-1)).toString()), texts(rows.get(0)));
		assertEquals(context().getResources().getColor(R.color.toodledo_red),
				((ColorDrawable) rows.get(0).findViewById(R.id.task_priority).getBackground()).getColor());

		insert("tasks", "account_name", "me@example.com", "task_id", 2, "task_title", "Call Bob");
		// The factory re-reads tasks only on onDataSetChanged(), so the count moves from 1 to 2
		// here and not on insert.
		factory.onDataSetChanged();
		assertEquals(2, factory.getCount());

		// The list's adapter still holds the rows built by show() before the insert, so child 0 is
		// "Pay rent"; its row click must open the details with the task id "1" as a string extra.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent open = nextStartedActivity();
		assertEquals(ToodledoTaskDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("_id"));
	}

	@Test
	public void daysAtTopSettingOrdersAndLabelsTheRows() {
		addAccount("me@example.com");
		insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Undated");
		insert("tasks", "account_name", "me@example.com", "task_id", 2, "task_title", "Soon", "due_date", noonGmt(10));
		// With 14 days at top, the task due in 10 days comes first and shows its weekday ("E") and
		// date, while the undated task follows with its title only.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("pref_days_at_top", "14").commit();
		int id = widgets.createWidget(TaskWidgetProvider.class, R.layout.widget);

		List<View> rows = show(factory(id), (ListView) widgets.getViewFor(id).findViewById(R.id.tasks));
		assertEquals(Arrays.asList("Soon", DateFormat.format("E", localDay(10)).toString(), DateFormat.format("d MMM", localDay(10)).toString()),
				texts(rows.get(0)));
		assertEquals(Arrays.asList("Undated"), texts(rows.get(1)));
	}

	@Test
	public void olderServiceFillsTheFourRowWidget() {
		addAccount("me@example.com");
		for (int i = 1; i <= 5; i++) {
			// Priorities run -1 to 3 for tasks 1 to 5; the four-row layout is expected to show the
			// highest four in priority order, Task 5 (priority 3) first.
			insert("tasks", "account_name", "me@example.com", "task_id", i, "task_title", "Task " + i, "priority", i - 2);
		}
		int id = widgets.createWidget(TaskWidgetProvider.class, R.layout.widget);
		// The service hands its views to AppWidgetManager.updateAppWidget(ComponentName, ...), which
		// the host lacks; the test puts them on the widget.
		ToodledoTaskWidgetService_v10 service = Robolectric.buildService(ToodledoTaskWidgetService_v10.class).create().get();
		AppWidgetManager.getInstance(context()).updateAppWidget(id, service.buildUpdate(service, new Intent()));

		View rows = widgets.getViewFor(id).findViewById(R.id.widget_tasklist);
		assertEquals(Arrays.asList("Task 5", "Task 4", "Task 3", "Task 2"), texts(rows));
		assertEquals(context().getResources().getColor(R.color.color_priority_3),
				((ColorDrawable) rows.findViewById(R.id.taskpriority1).getBackground()).getColor());
	}

	@Test
	public void widgetBroadcastsShareOneWorkerThread() {
		int before = workerThreads();
		for (int i = 0; i < 3; i++) {
			widgets.createWidget(TaskWidgetProvider.class, R.layout.widget);
		}
		// Threads are counted by name across the whole VM, so three widget broadcasts may add at
		// most one worker; zero is allowed too.
		assertTrue(workerThreads() - before <= 1);
	}

	private static int workerThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			count += "TaskWidgetProvider worker".equals(thread.getName()) ? 1 : 0;
		}
		return count;
	}

	/** The host binds the service of the widget's remote adapter and asks its factory for the rows. */
	private RemoteViewsFactory factory(int widgetId) {
		// The widget id extra is what lets the factory serve this widget; the same intent goes to
		// onGetViewFactory.
		Intent intent = new Intent(context(), ToodledoTaskWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		RemoteViewsFactory factory = Robolectric.buildService(ToodledoTaskWidgetService.class, intent).create().get().onGetViewFactory(intent);
		// The host calls onCreate and then onDataSetChanged before asking for rows, and the tests
		// read getCount() right after.
		factory.onCreate();
		factory.onDataSetChanged();
		return factory;
	}

	/** The host's collection adapter: the factory's rows shown in the widget's list. */
	private static List<View> show(RemoteViewsFactory factory, ListView list) {
		final List<View> rows = new ArrayList<View>();
		for (int i = 0; i < factory.getCount(); i++) {
			RemoteViews row = factory.getViewAt(i);
			// Marks each row as a collection child, as the host does for the rows of a collection
			// widget.
			row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
			rows.add(row.apply(context(), list));
		}
		// Resource 0 is never inflated, because getView returns the prebuilt row view.
		list.setAdapter(new ArrayAdapter<View>(context(), 0, rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getItem(position);
			}
		});
		// Measuring and laying out makes the ListView create child views, which getChildAt(0)
		// needs; 480 passed as a raw MeasureSpec has zero mode bits, so it is UNSPECIFIED with
		// size 480.
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		return rows;
	}

	private static Intent nextStartedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Offsets from now in the default time zone, matching the local dates the widget formats.
	 */
	private static Calendar localDay(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, days);
		return day;
	}
}
