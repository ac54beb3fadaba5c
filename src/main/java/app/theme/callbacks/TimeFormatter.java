/*
 * A process-wide singleton that keeps one Date snapshot and formats it one field at a time.
 * Callers refresh, set the patterns, then read each field. Every getter formats the same snapshot,
 * so hour, minute and date stay consistent within one redraw even if the clock crosses a minute
 * between reads.
 */
package app.theme.callbacks;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the time taken at the last refresh. The getters format it with the patterns set when they
 * are called, so a pattern set after refresh applies to the next read.
 */
public class TimeFormatter {

	private static final TimeFormatter instance = new TimeFormatter();

	private Date time = new Date();
	/**
	 * Each pattern stays null until its setter runs, so a setter must come before its getter;
	 * SimpleDateFormat rejects a null pattern.
	 */
	private String hourPattern, minutePattern, monthPattern, dayPattern, yearPattern, weekdayPattern;

	public static TimeFormatter getInstance() {
		return instance;
	}

	public void refresh(Context context) {
		time = new Date();
	}

	public void setTimePattern(String hour, String minute) {
		hourPattern = hour;
		minutePattern = minute;
	}

	public void setDatePattern(String month, String day, String year) {
		monthPattern = month;
		dayPattern = day;
		yearPattern = year;
	}

	public void setWeekdayPattern(String weekday) {
		weekdayPattern = weekday;
	}

	public String getHour() { return format(hourPattern); }
	public String getMinute() { return format(minutePattern); }
	public String getMonth() { return format(monthPattern); }
	public String getDay() { return format(dayPattern); }
	public String getYear() { return format(yearPattern); }
	public String getWeekday() { return format(weekdayPattern); }
	/**
	 * Always uses "a", the AM/PM marker in the default locale, whatever patterns are set.
	 */
	public String getAmPm() { return format("a"); }

	private String format(String pattern) {
		// A new formatter on each read picks up the current default locale.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(time);
	}
}
