/*
 * Arms and disarms one repeating alarm that starts WidgetUpdateService every minute. Both methods
 * build equal PendingIntents, which is what lets cancel match the alarm that schedule set.
 */
package app.theme.callbacks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.theme.travel.to.romantic.city.ballonsinbluesky.WidgetUpdateService;

public class WidgetScheduler {

	private static final long MINUTE = 60 * 1000;

	/** Starts WidgetUpdateService at the start of each minute from the next one on. */
	public static void schedule(Context context) {
		long now = System.currentTimeMillis();
		// Subtracting now % MINUTE rounds down to the current minute, and adding MINUTE gives the
		// next boundary: at 90 500 ms the first trigger is 120 000. RTC does not wake a sleeping
		// device.
		alarmManager(context).setRepeating(AlarmManager.RTC, now - now % MINUTE + MINUTE, MINUTE, updateIntent(context));
	}

	public static void cancel(Context context) {
		alarmManager(context).cancel(updateIntent(context));
	}

	private static AlarmManager alarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent updateIntent(Context context) {
		Intent intent = new Intent(context, WidgetUpdateService.class);
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}
}
