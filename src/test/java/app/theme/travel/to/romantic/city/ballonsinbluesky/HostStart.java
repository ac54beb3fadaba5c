/*
 * Runs the widget's whole life once and prints each step: it sets up the device from system
 * properties, places the widget, fires the minute alarm with a new battery level, taps the widget
 * and disables it. The images after placing and after the alarm are saved as PNGs so the drawing
 * can be inspected.
 */
package app.theme.travel.to.romantic.city.ballonsinbluesky;

import static app.theme.travel.to.romantic.city.ballonsinbluesky.WidgetHost.*;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import app.theme.callbacks.ScreenUtils;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: places the widget on a Robolectric device, as a launcher would, and writes
 * what it pushed to target/widget-*.png. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostStart {

	@Test
	public void run() throws Exception {
		// Integer.getInteger reads a system property such as -Dbattery=15 and falls back to 57
		// when it is unset or not a number.
		int battery = Integer.getInteger("battery", 57);
		// Any value other than "true", in any case, means false.
		boolean hour24 = Boolean.parseBoolean(System.getProperty("hour24", "true"));
		boolean clockApp = Boolean.parseBoolean(System.getProperty("clockApp", "true"));
		setDevice(battery, hour24);
		if(clockApp) installClockApp();
		say("device: screen " + ScreenUtils.getScreenWidth() + " px wide, battery " + battery
				+ "%, " + (hour24 ? "24" : "12") + "-hour clock, " + (clockApp ? "a" : "no") + " clock app");

		place();
		say("placed widget " + WIDGET_ID + "; alarms: " + alarms().getScheduledAlarms().size()
				+ (alarms().getScheduledAlarms().isEmpty() ? "" : ", every " + alarms().peekNextScheduledAlarm().interval / 1000 + " s"));
		write("target/widget-placed.png");

		int later = Integer.getInteger("laterBattery", 90);
		// Keeps the same hour mode, so only the battery level differs between the two images.
		setDevice(later, hour24);
		fireAlarm();
		say("battery now " + later + "%; the alarm fired and the widget redrew");
		write("target/widget-alarm.png");

		Intent opened = tap();
		say("tapped widget_clock_3: " + (opened == null ? "nothing started" : "started " + opened));

		broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		say("removed the last widget; alarms left: " + alarms().getScheduledAlarms().size());
	}

	private static void write(String path) throws Exception {
		Bitmap image = image();
		// The path is relative to the working directory; if target does not exist,
		// FileOutputStream throws.
		try(FileOutputStream out = new FileOutputStream(path)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		say("wrote " + path + " (" + image.getWidth() + " x " + image.getHeight() + ")");
	}

	private static void say(String line) {
		System.out.println("[start] " + line);
	}
}
