/*
 * Robolectric tests that drive ClockWidgetProvider through WidgetHost the way a launcher would,
 * and check the drawn bitmap by sampling pixels. Each test sets the battery level and 12/24-hour
 * mode, places the widget, then reads colours at fractions of the centred 720 x 400 background, or
 * scans a region for white pixels to detect text. The text itself is checked through
 * TimeFormatter, whose shared snapshot holds what the last redraw used.
 */
package app.theme.travel.to.romantic.city.ballonsinbluesky;

import static app.theme.travel.to.romantic.city.ballonsinbluesky.WidgetHost.*;
import static org.junit.Assert.*;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.provider.AlarmClock;
import app.theme.callbacks.TimeFormatter;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetProviderTest {

	// Colours of the placeholder art in res/drawable-xxhdpi.
	static final int BG = 0xFF1A4C8B, TITLE = 0xFFF8BBD0, BAT20 = 0xFFE53935, BAT40 = 0xFFFB8C00, BAT50 = 0xFFFDD835,
			BAT60 = 0xFFC0CA33, BAT80 = 0xFF43A047, BAT100 = 0xFF00E5FF;

	@Before
	public void newProcess() {
		// Resets the provider's static flag the way a new process would, so state from an earlier
		// test does not carry into this one.
		ReflectionHelpers.setStaticField(ClockWidgetProvider.class, "intentInitialized", false);
	}

	/** The pixel at that fraction of the 720 x 400 background, centred in the image. */
	static int at(float x, float y) {
		return at(image(), x, y);
	}

	static int at(Bitmap image, float x, float y) {
		// Offsets by half the margin around the background: in a 768-pixel-wide image, x 0.5 maps
		// to 24 + 360 = 384.
		return image.getPixel((image.getWidth() - 720) / 2 + (int) (720 * x), (image.getHeight() - 400) / 2 + (int) (400 * y));
	}

	static int icon() {
		return at(0.59f, 0.14f);
	}

	/** Whether white text is drawn in that part of the background. */
	static boolean text(float x0, float y0, float x1, float y1) {
		Bitmap image = image();
		// Steps of about 1.4 px across and 2 px down; any pure white sample counts as text.
		for(float x = x0; x < x1; x += 0.002f)
			for(float y = y0; y < y1; y += 0.005f)
				if(at(image, x, y) == 0xFFFFFFFF) return true;
		return false;
	}

	static boolean amPm() {
		return text(0.57f, 0.35f, 0.8f, 0.45f);
	}

	/** The drawn text matches the pattern at the time before or after the redraw. */
	static void assertDrawn(String pattern, String drawn, Date before) {
		// Accepting either time covers a minute that rolls over between before and the redraw.
		String then = new SimpleDateFormat(pattern).format(before), now = new SimpleDateFormat(pattern).format(new Date());
		assertTrue(drawn, drawn.equals(then) || drawn.equals(now));
	}

	@Test
	public void placingDrawsTimeDateAndBatteryIn24HourMode() {
		setDevice(57, true);
		// A pattern left from before: the provider sets "EEE" after refresh, and it applies in that redraw.
		TimeFormatter.getInstance().setWeekdayPattern("yyyy");
		Date before = new Date();
		place();
		assertEquals(768, image().getWidth());
		assertEquals(BG, at(0.02f, 0.02f));
		assertEquals(BAT60, icon());
		assertTrue("57%", text(0.66f, 0.2f, 0.9f, 0.3f));
		assertTrue("time", text(0.1f, 0.35f, 0.53f, 0.55f));
		assertTrue("date", text(0.1f, 0.75f, 0.7f, 0.9f));
		assertFalse(amPm());
		TimeFormatter f = TimeFormatter.getInstance();
		assertDrawn("HH:mm", f.getHour() + ":" + f.getMinute(), before);
		assertDrawn("EEE dd,MMM yyyy", f.getWeekday() + " " + f.getDay() + "," + f.getMonth() + " " + f.getYear(), before);
	}

	@Test
	public void twelveHourModeDrawsAmPm() {
		setDevice(15, false);
		Date before = new Date();
		place();
		assertTrue(amPm());
		assertEquals(BAT20, icon());
		assertDrawn("hh:mm", TimeFormatter.getInstance().getHour() + ":" + TimeFormatter.getInstance().getMinute(), before);
	}

	@Test
	public void batteryIconFollowsTheLevelRanges() {
		setDevice(57, true);
		place();
		// Each pair tests both sides of a range boundary: 20 is the top of the lowest range and 21
		// the bottom of the next. -5 falls into the lowest range, while 101 falls into none and
		// leaves the title colour at the icon spot.
		int[][] cases = {{-5, BAT20}, {20, BAT20}, {21, BAT40}, {40, BAT40}, {41, BAT50}, {50, BAT50}, {51, BAT60},
				{60, BAT60}, {61, BAT80}, {80, BAT80}, {81, BAT100}, {100, BAT100}, {101, TITLE}};
		for(int[] c : cases) {
			// Calls the provider directly, skipping the service, so the level arrives raw without
			// the scale division.
			ClockWidgetProvider.updateWidget(app(), c[0]);
			assertEquals("level " + c[0], Integer.toHexString(c[1]), Integer.toHexString(icon()));
		}
	}

	@Test
	public void minuteAlarmRedrawsWithTheNewLevel() {
		setDevice(57, true);
		place();
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(60_000, alarm.interval);
		// The first trigger lands on a whole minute, as WidgetScheduler computes it.
		assertEquals(0, alarm.triggerAtTime % 60_000);
		// The sticky battery broadcast changes before the alarm fires, so the service reads 90,
		// which falls in the top range.
		setDevice(90, true);
		fireAlarm();
		assertEquals(BAT100, icon());
	}

	@Test
	public void removingTheLastWidgetStopsTheAlarmAndALaterUpdateDrawsAgain() {
		setDevice(57, true);
		place();
		Bitmap first = image();
		broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		// Disabling must free the pushed bitmap, so the update after it has to draw into a new
		// one.
		assertTrue(first.isRecycled());
		broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		assertNotSame(first, image());
		assertEquals(BAT60, icon());
	}

	@Test
	public void tapOpensTheClockApp() {
		installClockApp();
		setDevice(57, true);
		place();
		assertEquals(AlarmClock.ACTION_SHOW_ALARMS, tap().getAction());
	}

	@Test
	public void withoutAClockAppTheWidgetDrawsAndHasNoClickHandler() {
		setDevice(57, true);
		place();
		assertEquals(BAT60, icon());
		assertNull(tap());
	}
}
