/*
 * Plays the launcher, the device and the alarm system. Tests call setDevice, and optionally
 * installClockApp, before place; after that, image, tap, fireAlarm and broadcast all act on the
 * single bound WIDGET_ID. A broadcast drains the main looper, and both broadcasts and alarms then
 * run any services started, so each call returns only after the widget has redrawn.
 */
package app.theme.travel.to.romantic.city.ballonsinbluesky;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.RemoteViews;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The launcher's and the device's part, for the tests and the start: Robolectric records no
 * updateAppWidget(ComponentName, RemoteViews), so this shadow sends the views to every id bound to
 * that provider, as Android does.
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

	public static final int WIDGET_ID = 1;
	public static final ComponentName CLOCK_APP = new ComponentName("com.example.clock", "com.example.clock.AlarmsActivity");

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Delegates to the id-array overload, which the shadow does record, so image and tap see
		// the views the provider pushed.
		updateAppWidget(getAppWidgetIds(provider), views);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static AppWidgetManager widgets() {
		return AppWidgetManager.getInstance(app());
	}

	public static ShadowAlarmManager alarms() {
		return shadowOf(app().getSystemService(AlarmManager.class));
	}

	public static void setDevice(int batteryLevel, boolean hour24) {
		// The broadcast is sticky, so the service's later registerReceiver(null, ...) still reads
		// it; a scale of 100 makes the level equal to the percentage.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// The tests expect AM/PM to be drawn only when this setting is "12".
		Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, hour24 ? "24" : "12");
	}

	/** Registers an app that answers ACTION_SHOW_ALARMS. */
	public static void installClockApp() {
		IntentFilter filter = new IntentFilter(AlarmClock.ACTION_SHOW_ALARMS);
		// Implicit activity intents carry CATEGORY_DEFAULT, so resolveActivity would not match a
		// filter without it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(CLOCK_APP);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(CLOCK_APP, filter);
	}

	/** Binds the widget id and sends what a launcher's first widget gets. */
	public static void place() {
		ComponentName provider = new ComponentName(app(), ClockWidgetProvider.class);
		// Binding before the broadcasts makes getAppWidgetIds return WIDGET_ID when the provider
		// pushes its views.
		shadowOf(widgets()).bindAppWidgetId(WIDGET_ID, provider);
		// Sends ENABLED and then UPDATE, the order a launcher uses for the first instance.
		broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
		broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	}

	public static void broadcast(String action) {
		app().sendBroadcast(new Intent(action).setComponent(new ComponentName(app(), ClockWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET_ID}));
		// Runs the queued receiver first, so its startService calls are recorded before the
		// services are drained.
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices();
	}

	public static void fireAlarm() {
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		runStartedServices();
	}

	/** Robolectric records startService but runs nothing: the host runs each started service. */
	public static void runStartedServices() {
		// Drains every recorded start, so each start queued by one broadcast causes its own
		// redraw.
		for(Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			Robolectric.buildService(WidgetUpdateService.class, intent).create().startCommand(0, 1);
		}
	}

	public static Bitmap image() {
		// Reads the bitmap the provider set on widget_3; the cast fails if that view holds any
		// other drawable.
		ImageView view = shadowOf(widgets()).getViewFor(WIDGET_ID).findViewById(R.id.widget_3);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Taps the widget; returns the activity that started, or null. */
	public static Intent tap() {
		// Clicking fires the click PendingIntent if one was set; idling lets the resulting
		// activity start be recorded before it is read.
		shadowOf(widgets()).getViewFor(WIDGET_ID).findViewById(R.id.widget_clock_3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app()).getNextStartedActivity();
	}
}
