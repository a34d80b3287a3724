package com.minonix.iportal.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * 15 × 60 × 1000 = 900,000 ms.
	 */
	private static final long FIFTEEN_MINUTES = 15 * 60 * 1000;
	private static final long TWENTY_MINUTES = 20 * 60 * 1000;

	public static boolean isInFifteenMinutes(long earlier, long later) {
		// Absolute difference, so the order of the two times does not matter.
		return Math.abs(later - earlier) < FIFTEEN_MINUTES;
	}

	/** Whether the time is less than twenty minutes ago. */
	public static boolean isInTwentyMinutes(long time) {
		// A time in the future also counts, since the difference is negative.
		return System.currentTimeMillis() - time < TWENTY_MINUTES;
	}

	/** Whether the two times fall on the same calendar day. */
	public static boolean isInOneDay(long first, long second) {
		// Compares calendar days in the default time zone, not 24-hour spans.
		Calendar a = Calendar.getInstance();
		a.setTimeInMillis(first);
		Calendar b = Calendar.getInstance();
		b.setTimeInMillis(second);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	public static Date convertLongToDate(long time) {
		return new Date(time);
	}

	public static String convertLongToDateString(long time) {
		// A new formatter on each call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
	}

	/** The time of a message: the hour today, else the date and hour. */
	public static String getDateStr2(Date date) {
		// A time today shows as "09:05"; any other day also shows its date.
		String pattern = isInOneDay(date.getTime(), System.currentTimeMillis()) ? "HH:mm" : "yyyy-MM-dd HH:mm";
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}
}
