/*
 * Supplies the due-task notification with its data: two queries over the tasks provider and one
 * formatter for each row. The due query feeds getTaskLine and is the only one that projects
 * due_date and due_time; the all-tasks query returns titles only. Both queries use the same
 * comparison bound, built from today's calendar date in GMT.
 */
package miroza.todo.toodledo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;

import miroza.todo.TasksDueNotification;
import miroza.todo.provider.SyncProviderBase;
import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.provider.Toodledo;

import java.util.Calendar;
import java.util.TimeZone;

public class ToodledoTasksDueNotification extends TasksDueNotification {

	@Override
	protected int getNotificationType() {
		return SyncProviderBase.NOTIFY_TASKS_DUE;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Cursor getDueTasksQuery(Context context) {
		// fetch expected due values
		Calendar today = Calendar.getInstance();
		Calendar compareDate = Calendar.getInstance();
		compareDate.clear();
		// The bound is built in GMT because submitNewTask stores due dates as a GMT calendar day
		// at 12:00. Only the year, month and day are taken from the local calendar.
		compareDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		compareDate.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 12, 0, 0);
		compareDate.set(Calendar.HOUR, 12);
		compareDate.set(Calendar.AM_PM, Calendar.PM);

		ContentResolver cr = context.getContentResolver();
		UriHelper uriHelper = new UriHelper(context);
		// TODO: filter by selected account?
		return cr.query(
				uriHelper.getContentUri("tasks"),
				new String[] { "task_title", "due_date", "due_time" },
				"due_date <= ? and due_date != 0 and completed_date = 0 and sync_state != 4",
				new String[] { String.valueOf(compareDate.getTimeInMillis()) }, "due_date ASC");
	}

	@Override
	protected Cursor getAllTasksQuery(Context context) {
		// fetch expected due values
		Calendar today = Calendar.getInstance();
		Calendar compareDate = Calendar.getInstance();
		compareDate.clear();
		compareDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		compareDate.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 12, 0, 0);
		compareDate.set(Calendar.HOUR, 12);
		compareDate.set(Calendar.AM_PM, Calendar.PM);

		ContentResolver cr = context.getContentResolver();
		UriHelper uriHelper = new UriHelper(context);
		// TODO: filter by selected account?
		return cr.query(
				uriHelper.getContentUri("tasks"),
				new String[] { "task_title" },
				"due_date <= ? and completed_date = 0 and sync_state != 4", new String[] { String.valueOf(compareDate
						.getTimeInMillis()) }, null);
	}
	
	@Override
	protected CharSequence getTaskLine(Context context, Cursor c) {
        // Columns are looked up by name, so the cursor must come from getDueTasksQuery, which
        // projects due_date and due_time.
        String title = c.getString(c.getColumnIndex("task_title"));
        long date = c.getLong(c.getColumnIndex("due_date"));
        String dateStr = Toodledo.getMediumDateFormat(context, date);
        long time = c.getLong(c.getColumnIndex("due_time"));
        String timeStr = Toodledo.getTimeFormat(context, time);
        
        // The title is HTML-encoded before fromHtml, so "A & B" stays literal inside the bold tag.
        // The time is appended only when due_time is nonzero, otherwise the line ends after the
        // date.
        return Html.fromHtml("<b>" + TextUtils.htmlEncode(title) + "</b>" + " - " + dateStr + (time == 0 ? "" : " " + timeStr));

	}

}
