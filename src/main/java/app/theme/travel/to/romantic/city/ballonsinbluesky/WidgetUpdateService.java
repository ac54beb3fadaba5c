/*
 * Each start runs one redraw: the scheduler's alarm or startUpdate starts the service, which
 * passes the battery percentage to ClockWidgetProvider.updateWidget and then stops.
 */
package app.theme.travel.to.romantic.city.ballonsinbluesky;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

/** Reads the battery level, redraws every placed widget and stops. */
public class WidgetUpdateService extends Service {

	public static void startUpdate(Context context) {
		context.startService(new Intent(context, WidgetUpdateService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With a null receiver, the call only returns the sticky battery broadcast and registers
		// nothing.
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Multiplying before dividing keeps integer division from truncating: level 45 of scale 50
		// gives 90.
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		ClockWidgetProvider.updateWidget(this, level);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
