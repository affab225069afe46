// Small working replacement of the recurrence picker library, which no registry serves,
// with only the members the app calls.
// Parses and writes RFC 5545 RRULE text limited to FREQ (DAILY, WEEKLY, MONTHLY, YEARLY),
// INTERVAL, BYDAY (with optional ordinals such as 1MO or -1FR) and BYMONTHDAY.
package be.talnoto.calendar.recurrencepicker;

import android.text.format.Time;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventRecurrence {

	public static final int DAILY = 0;
	public static final int WEEKLY = 1;
	public static final int MONTHLY = 2;
	public static final int YEARLY = 3;

	static final String[] FREQ_NAMES = { "DAILY", "WEEKLY", "MONTHLY", "YEARLY" };
	// Indexed like Time.SUNDAY..Time.SATURDAY.
	static final String[] DAY_CODES = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

	private static final Pattern DAY_PATTERN = Pattern
			.compile("([+-]?\\d{1,2})?(SU|MO|TU|WE|TH|FR|SA)");

	public static class InvalidFormatException extends RuntimeException {
		InvalidFormatException(String msg) {
			super(msg);
		}
	}

	Time mStartDate;
	int mFreq = -1;
	int mInterval = 1;
	// Parallel arrays: day index and ordinal (0 when none).
	int[] mByDay = new int[0];
	int[] mByDayNum = new int[0];
	int[] mByMonthDay = new int[0];

	public void setStartDate(Time startDate) {
		mStartDate = startDate;
	}

	public void parse(String recur) {
		mFreq = -1;
		mInterval = 1;
		mByDay = new int[0];
		mByDayNum = new int[0];
		mByMonthDay = new int[0];
		for (String part : recur.split(";")) {
			int eq = part.indexOf('=');
			if (eq <= 0) {
				throw new InvalidFormatException("Missing '=' in " + part);
			}
			String name = part.substring(0, eq);
			String value = part.substring(eq + 1);
			if ("FREQ".equals(name)) {
				mFreq = indexOf(FREQ_NAMES, value);
				if (mFreq < 0) {
					throw new InvalidFormatException("Bad FREQ " + value);
				}
			} else if ("INTERVAL".equals(name)) {
				mInterval = parseInt(value, 1, Integer.MAX_VALUE);
			} else if ("BYDAY".equals(name)) {
				String[] days = value.split(",");
				mByDay = new int[days.length];
				mByDayNum = new int[days.length];
				for (int i = 0; i < days.length; i++) {
					Matcher m = DAY_PATTERN.matcher(days[i]);
					if (!m.matches()) {
						throw new InvalidFormatException("Bad BYDAY " + days[i]);
					}
					mByDay[i] = indexOf(DAY_CODES, m.group(2));
					if (m.group(1) != null) {
						mByDayNum[i] = parseInt(m.group(1), -53, 53);
						if (mByDayNum[i] == 0) {
							throw new InvalidFormatException("Bad BYDAY " + days[i]);
						}
					}
				}
			} else if ("BYMONTHDAY".equals(name)) {
				String[] days = value.split(",");
				mByMonthDay = new int[days.length];
				for (int i = 0; i < days.length; i++) {
					mByMonthDay[i] = parseInt(days[i], -31, 31);
					if (mByMonthDay[i] == 0) {
						throw new InvalidFormatException("Bad BYMONTHDAY " + value);
					}
				}
			} else {
				throw new InvalidFormatException("Unsupported part " + name);
			}
		}
		if (mFreq < 0) {
			throw new InvalidFormatException("Missing FREQ in " + recur);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("FREQ=").append(FREQ_NAMES[mFreq]);
		if (mInterval > 1) {
			sb.append(";INTERVAL=").append(mInterval);
		}
		if (mByDay.length > 0) {
			sb.append(";BYDAY=");
			for (int i = 0; i < mByDay.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				if (mByDayNum[i] != 0) {
					sb.append(mByDayNum[i]);
				}
				sb.append(DAY_CODES[mByDay[i]]);
			}
		}
		if (mByMonthDay.length > 0) {
			sb.append(";BYMONTHDAY=");
			for (int i = 0; i < mByMonthDay.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(mByMonthDay[i]);
			}
		}
		return sb.toString();
	}

	private static int indexOf(String[] names, String value) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	private static int parseInt(String value, int min, int max) {
		try {
			int n = Integer.parseInt(value);
			if (n >= min && n <= max) {
				return n;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new InvalidFormatException("Bad number " + value);
	}
}
