/*
 * Expands crontab-style field strings into explicit comma-separated integer lists and parses those
 * lists into int arrays. "*" becomes the full range for a field index, and "a-b" becomes every
 * value from a to b. Any other string passes through unchanged. It also builds Calendar instances
 * for a month/day in the current year and turns them into epoch milliseconds or seconds.
 */
package jp.co.jalmevik.android.aries.localNotification.utils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public final class CronUtils {

	/**
	 * Field index 0 is minutes, 1 hours, 2 days, 3 months, 4 weekdays; any other index yields "".
	 */
	private static String cronFieldValues(int type) {
		String res = "";
		switch (type) {
		case 0:
			res = rangeToList(0, 59); // minutes
			break;

		case 1:
			res = rangeToList(0, 23); // hours
			break;

		case 2:
			res = rangeToList(1, 31); // days
			break;

		case 3:
			res = rangeToList(1, 12); // months
			break;

		case 4:
			res = rangeToList(0, 6); // weekDays
			break;

		default:
			break;
		}
		return res;
	}

	/**
	 * The range is inclusive, e.g. (3, 6) gives "3,4,5,6" and (5, 5) gives "5"; min greater than
	 * max gives "".
	 */
	private static String rangeToList(int min, int max) {
		String res = "";
		if (min <= max) {
			res = String.valueOf(min);
			StringBuffer sb = new StringBuffer(res);
			for (int value=min+1; value<max+1; value++) {
				sb.append(",");
				sb.append(value);
			}
			
			res = sb.toString();
		}
		return res;
	}
	
	/**
	 * The month is 1-based, and the time of day and year stay those of the current moment. Returns
	 * null when the day does not exist in that month, e.g. month 2 with day 30.
	 */
	public static Calendar createCalendar(int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MONTH, month-1);
		// Without this, setting February while today is the 31st would let the lenient Calendar
		// roll over into March.
		calendar.set(Calendar.DAY_OF_MONTH, 1); // Avoid day overflow
		if (day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			calendar = null;
		} else {
			calendar.set(Calendar.DAY_OF_MONTH, day);
		}
		return calendar;
	}
	
	/**
	 * Example: "1-5" gives "1,2,3,4,5". With more than one dash, only the first two parts are
	 * used. A list such as "1,3" is returned as is.
	 */
	public static String formatCrontabExpression(final int unit, final String value) {
		
		String result = value;
		
		if ("*".equals(result)) {
			result = cronFieldValues(unit);
			
		} else if (value.indexOf("-") != -1) {
			
			final String[] values = value.split("-");
			result = rangeToList(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
			
		}
		
		return result;
	}
	
	public static long getMilliSecondsFromCalendar(final Calendar calendar) {
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Whole seconds, truncated toward zero.
	 */
	public static long getSecondsFromCalendar(final Calendar calendar) {
		final long milliseconds = CronUtils.getMilliSecondsFromCalendar(calendar);
		return TimeUnit.MILLISECONDS.toSeconds(milliseconds);
	}
	
	/**
	 * Example: "5,10,15" gives [5, 10, 15] and "7" gives [7]. A non-numeric part throws
	 * NumberFormatException.
	 */
	public static int[] getTimes(final String str) {
		
		int[] times;
		
		int idx;
		
		if (str.indexOf(",") != -1) {
			final String[] strings = str.split(",");
			times = new int[strings.length];
			for (idx=0; idx<strings.length; idx++) {
				times[idx] = Integer.parseInt(strings[idx]);
			}
		} else {
			times = new int[1];
			times[0] = Integer.parseInt(str);
		}
		
		return times;
	}

}
