/*
 * Keeps the application context in a static field and turns a stored repeat rule into display
 * text.
 */
package miroza.todo.toodledo;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import be.billington.calendar.recurrencepicker.EventRecurrence;
import be.billington.calendar.recurrencepicker.EventRecurrenceFormatter;

import java.util.Date;

public class ToodledoTodoToday extends Application {

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	public static Context getAppContext() {
		// Returns null until onCreate has run.
		return sContext;
	}

	public static String getRepeatDisplayString(Context context, String rrule,
			Date repeatFrom) {
		// get repeat info string
		String repeatInfo;
		// "PARENT" gives a localized phrase, a null or empty rule gives "", and any other value is
		// parsed as a recurrence rule.
		if ("PARENT".equals(rrule)) {
			repeatInfo = context
					.getString(R.string.with_parent);
		} else if (!TextUtils.isEmpty(rrule)) {
			EventRecurrence recEvent = new EventRecurrence();
			if (repeatFrom != null) {
				Time repeatFromTime = new Time();
				repeatFromTime.set(repeatFrom.getTime());
				recEvent.setStartDate(repeatFromTime);
			} else {
				// With no repeat-from date, the rule is anchored at a fresh Time instead.
				recEvent.setStartDate(new Time());
			}
			try {
				// The ";FROMCOMP" suffix is removed before parsing. If the rule still fails to
				// parse, the raw string is shown as is.
				recEvent.parse(rrule.replace(";FROMCOMP", ""));
			} catch (EventRecurrence.InvalidFormatException e) {
				// return original string when parse failed
				return rrule;
			}
			repeatInfo = EventRecurrenceFormatter.getRepeatString(context,
					context.getResources(), recEvent, true);
		} else {
			repeatInfo = "";
		}
		return repeatInfo;
	}
}
