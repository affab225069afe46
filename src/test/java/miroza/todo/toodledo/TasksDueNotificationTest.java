/*
 * Checks the due-today notification and the task reminders using Robolectric's shadow alarm and
 * notification managers. Each test inserts task rows through the provider and finds the alarms the
 * app scheduled. It fires an alarm by sending its pending intent and idling the main looper, then
 * inspects notification id 2 or counts the notifications shown. The two fields shadow the single
 * application context's services, so every alarm set during a test shows up in its later lookups.
 * reminders picks a task's alarms by the URI in their saved intent, and time reduces a trigger
 * time to local day, hour and minute.
 */
package miroza.todo.toodledo;

import static miroza.todo.toodledo.TestData.addAccount;
import static miroza.todo.toodledo.TestData.context;
import static miroza.todo.toodledo.TestData.insert;
import static miroza.todo.toodledo.TestData.noonGmt;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import miroza.todo.TodoToday;
import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.activity.ToodledoTaskListActivity;
import miroza.todo.toodledo.provider.Toodledo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The due-today notification and the task reminders. */
@RunWith(RobolectricTestRunner.class)
public class TasksDueNotificationTest {

	/**
	 * getScheduledAlarms on this shadow lists every alarm set so far. That includes the repeating
	 * daily one and any alarm a task change schedules.
	 */
	private final ShadowAlarmManager alarms = shadowOf(context().getSystemService(AlarmManager.class));
	private final NotificationManager notifications = context().getSystemService(NotificationManager.class);

	@Test
	public void listSchedulesTheDailyNotificationOfDueTasks() throws Exception {
		addAccount("me@example.com");
		// Setting up the list activity is expected to schedule the repeating daily alarm. If no
		// alarm has a one-day interval, daily stays null and the assertion below throws a
		// NullPointerException.
		Robolectric.buildActivity(ToodledoTaskListActivity.class).setup();
		// Task changes schedule their own refresh beside the daily alarm.
		insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Pay rent", "due_date", noonGmt(-1));
		insert("tasks", "account_name", "me@example.com", "task_id", 2, "task_title", "Plan trip", "due_date", noonGmt(7));

		ScheduledAlarm daily = null;
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Alarms with any other repeat interval are skipped; if several repeat daily, the last
			// one listed is kept.
			if (alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY) {
				daily = alarm;
			}
		}
		// time returns [day of year, hour, minute], and subList(1, 3) drops the day. So the daily
		// alarm must trigger at 00:01 local time, whatever date it falls on.
		assertEquals(Arrays.asList(0, 1), time(daily.getTriggerAtMs()).subList(1, 3));

		// Only the task due yesterday counts; the one due in seven days does not, which gives the
		// title "1 tasks due today".
		fire(daily);
		Notification shown = shadowOf(notifications).getNotification(2);
		assertEquals("1 tasks due today", shown.extras.getString(Notification.EXTRA_TITLE));
		// The first text line pairs the task title with its due date in the app's medium date
		// format.
		assertEquals("Pay rent - " + Toodledo.getMediumDateFormat(context(), noonGmt(-1)),
				shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
		assertEquals(TodoToday.getTaskListActivityClass(context()).getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// "Off" in Settings: the alarm still fires, and clears the notification instead.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("pref_notification_due_today", "off").commit();
		// With the preference set to "off", firing the same daily alarm leaves no notification at
		// all.
		fire(daily);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void taskChangesRefreshTheNotification() throws Exception {
		addAccount("me@example.com");
		// The insert alone must schedule an alarm. getNextScheduledAlarm returns the earliest
		// pending one, and firing it shows the notification for the overdue task.
		Uri task = insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Pay rent", "due_date", noonGmt(-1));
		fire(alarms.getNextScheduledAlarm());
		assertEquals(1, shadowOf(notifications).size());

		ContentValues postponed = new ContentValues();
		postponed.put("due_date", noonGmt(7));
		context().getContentResolver().update(task, postponed, null, null);
		// After the due date moves a week ahead, the next alarm fires with nothing due today, so
		// the notification is removed.
		fire(alarms.getNextScheduledAlarm());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void dailyNotificationOpensTheList() throws Exception {
		addAccount("me@example.com");
		// Choosing "daily" explicitly must still produce a notification that opens the task list.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("pref_notification_due_today", "daily").commit();
		insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Pay rent", "due_date", noonGmt(-1));
		fire(alarms.getNextScheduledAlarm());
		Notification shown = shadowOf(notifications).getNotification(2);
		assertEquals(TodoToday.getTaskListActivityClass(context()).getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void dueTimeSetsTheTaskReminder() throws Exception {
		addAccount("me@example.com");
		// This is six hours after noon GMT on today's local date. The update below moves it one
		// hour later, to 19:00 GMT.
		long dueTime = noonGmt(0) + 6 * 3600 * 1000L;
		Uri task = insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Call Bob", "due_date", noonGmt(0), "due_time", dueTime);
		ContentValues later = new ContentValues();
		later.put("due_time", dueTime + 3600 * 1000L);
		context().getContentResolver().update(task, later, null, null);

		List<ScheduledAlarm> reminders = reminders(task);
		assertEquals(1, reminders.size());
		// Exactly one reminder must remain for the task after the update, so the first one is
		// replaced rather than kept. It fires at hour 19, minute 0 on today's day of year, which
		// is the updated due time.
		assertEquals(Arrays.asList(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), 19, 0), time(reminders.get(0).getTriggerAtMs()));
		// The task is due today, so firing its reminder posts the same due-today notification as
		// the daily alarm.
		fire(reminders.get(0));
		assertEquals("1 tasks due today", shadowOf(notifications).getNotification(2).extras.getString(Notification.EXTRA_TITLE));

		// A cleared due time (0, the app's "no time") takes the reminder away.
		ContentValues cleared = new ContentValues();
		cleared.put("due_time", 0);
		context().getContentResolver().update(task, cleared, null, null);
		assertEquals(0, reminders(task).size());

		// Through the list, an update whose selection its new due time no longer matches
		assertEquals(1, context().getContentResolver().update(new UriHelper(context()).getContentUri("tasks"),
				later, "due_time = ?", new String[] {"0"}));
	}

	/**
	 * Keeps only the alarms whose pending intent carries this task's URI as data. The daily alarm
	 * and other tasks' reminders fall out unless their intent data equals this URI.
	 */
	private List<ScheduledAlarm> reminders(Uri task) {
		List<ScheduledAlarm> reminders = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (task.equals(shadowOf(alarm.operation).getSavedIntent().getData())) {
				reminders.add(alarm);
			}
		}
		return reminders;
	}

	private static void fire(ScheduledAlarm alarm) throws Exception {
		// send delivers the pending intent; idling the main looper then runs the work posted to
		// it, so assertions see the outcome.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Day of year, hour and minute of a time, local. */
	private static List<Integer> time(long millis) {
		// Uses the default time zone, so the fields returned are local to whatever zone the test
		// runs in.
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		return Arrays.asList(time.get(Calendar.DAY_OF_YEAR), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
	}
}
