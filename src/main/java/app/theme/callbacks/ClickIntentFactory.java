/*
 * Builds the widget's tap action from the alarms-screen intent, which is first checked against the
 * package manager.
 */
package app.theme.callbacks;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

public class ClickIntentFactory {

	/** Opens the clock app; null where no app on the device handles that. */
	public static PendingIntent create(Context context) {
		Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
		// If no activity resolves the intent, no PendingIntent is made, and the widget gets no
		// click target.
		if(intent.resolveActivity(context.getPackageManager()) == null) return null;
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}
}
