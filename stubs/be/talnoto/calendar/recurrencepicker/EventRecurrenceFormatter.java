// Small working replacement of the recurrence picker library, which no registry serves,
// with only the members the app calls.
// Turns a parsed rule into English text such as "Every 2 weeks on Mon, Wed".
package be.talnoto.calendar.recurrencepicker;

import android.content.Context;
import android.content.res.Resources;

public class EventRecurrenceFormatter {

	static final String[] DAY_NAMES = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	private static final String[] FULL_DAY_NAMES = { "Sunday", "Monday", "Tuesday",
			"Wednesday", "Thursday", "Friday", "Saturday" };
	static final String[] SINGLE = { "Daily", "Weekly", "Monthly", "Yearly" };
	private static final String[] UNITS = { "days", "weeks", "months", "years" };
	private static final String[] ORDINALS = { "first", "second", "third", "fourth", "fifth" };

	/**
	 * With showDays false only the frequency and interval are given; otherwise the BYDAY and
	 * BYMONTHDAY parts are added.
	 */
	public static String getRepeatString(Context context, Resources r,
			EventRecurrence recurrence, boolean showDays) {
		StringBuilder sb = new StringBuilder();
		if (recurrence.mInterval > 1) {
			sb.append("Every ").append(recurrence.mInterval).append(' ')
					.append(UNITS[recurrence.mFreq]);
		} else {
			sb.append(SINGLE[recurrence.mFreq]);
		}
		if (!showDays) {
			return sb.toString();
		}
		for (int i = 0; i < recurrence.mByDay.length; i++) {
			int day = recurrence.mByDay[i];
			int num = recurrence.mByDayNum[i];
			sb.append(i == 0 ? " on " : ", ");
			if (num == 0) {
				sb.append(DAY_NAMES[day]);
			} else {
				sb.append("the ").append(ordinal(num)).append(' ').append(FULL_DAY_NAMES[day]);
			}
		}
		for (int i = 0; i < recurrence.mByMonthDay.length; i++) {
			int day = recurrence.mByMonthDay[i];
			sb.append(i == 0 ? " on " : ", ");
			if (day > 0) {
				sb.append("day ").append(day);
			} else {
				sb.append("the ").append(ordinal(day)).append(" day");
			}
		}
		return sb.toString();
	}

	// 1 gives "first", -1 "last", -2 "second to last".
	private static String ordinal(int num) {
		if (num == -1) {
			return "last";
		}
		int n = Math.abs(num);
		String word = n <= ORDINALS.length ? ORDINALS[n - 1] : n + "th";
		return num > 0 ? word : word + " to last";
	}
}
