/*
 * Draws a clock widget into an offscreen bitmap and pushes it to every instance of this provider.
 * The system's onUpdate hands off to WidgetUpdateService, and updateWidget builds the views from a
 * battery level. On that path, updateSettings sets up the shared TimeFormatter singleton and
 * stores the level, then prepareBitmap clears one reused bitmap. drawTexts paints the background,
 * battery, time, date and AM/PM onto it, and pushUpdate sends the result. Drawing relies on static
 * fields that updateSettings writes first, so the order within buildViews matters.
 */
package app.theme.travel.to.romantic.city.ballonsinbluesky;

import app.theme.callbacks.ClickIntentFactory;
import app.theme.callbacks.FontLoader;
import app.theme.callbacks.ScreenUtils;
import app.theme.callbacks.TimeFormatter;
import app.theme.callbacks.WidgetScheduler;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

public class ClockWidgetProvider extends AppWidgetProvider {

	/**
	 * Written by updateSettings on each update and read by drawBattery to pick the icon and the
	 * percentage text.
	 */
	public static int batteryLevel;

	/**
	 * One bitmap and canvas are created lazily and reused across updates until recycleBitmap
	 * clears them.
	 */
	private static Bitmap bitmap;
	private static Canvas canvas;

	private static PendingIntent clickIntent;
	/**
	 * The click intent is built once per process, and later updates reuse it.
	 */
	private static boolean intentInitialized = false;

	/**
	 * A screen wider than 1000 px gets a base of 720, otherwise 600. For a 1080-px screen:
	 * baseSize 720, scale about 0.556, ratio about 0.667.
	 */
	private static final float baseSize = (ScreenUtils.getScreenWidth() > 1000) ? 720 : 600;
	private static final float scale = 400f / baseSize;
	private static final float ratio = baseSize / 1080f;

	/**
	 * Capped at baseSize. At 1080 px this is min(720, 720) = 720 wide and about 400 high; at 800
	 * px it is min(444, 600) = 444 wide and about 296 high.
	 */
	private static final int widgetWidth = Math.min((int) (ScreenUtils.getScreenWidth() * ratio), (int) baseSize);
	private static final int widgetHeight = (int) (widgetWidth * scale);

	private static boolean is12HourFormat = false;
	/**
	 * Added on every side of the bitmap, so the canvas is widgetWidth + 2*padding by widgetHeight
	 * + 2*padding.
	 */
	private static final int padding = ScreenUtils.dpToPx(8.0F);
	private static String[] dayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};


	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) { }

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Redrawing is delegated to the service rather than done here.
		WidgetUpdateService.startUpdate(context);
	}

	@Override
	public void onEnabled(Context context) {
		WidgetScheduler.schedule(context);
	}

	@Override
	public void onDisabled(Context context) {
		// Frees the shared bitmap when the last widget is removed; the next prepareBitmap
		// recreates it.
		recycleBitmap();
		WidgetScheduler.cancel(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) { }

	/**
	 * Entry point for a redraw: builds fresh RemoteViews with the given battery level and replaces
	 * the content of all widgets of this provider.
	 */
	public static void updateWidget(Context context, int batteryLevel){
		RemoteViews views = buildViews(context, batteryLevel);
		pushUpdate(context, views);
	}

	private static void recycleBitmap() {
		// Guards against recycling twice; nulling the field makes prepareBitmap allocate a new
		// bitmap.
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
			bitmap = null;
		}
		if(canvas != null){
			canvas = null;
		}
	}

	private static RemoteViews buildViews(Context context, int batteryLevel) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main_3);
		// Must run before prepareBitmap, because drawing reads batteryLevel, is12HourFormat and
		// the formatter's current values.
		updateSettings(context, batteryLevel);
		views.setImageViewBitmap(R.id.widget_3, prepareBitmap(context));

		if(!intentInitialized){
			clickIntent = ClickIntentFactory.create(context);
			intentInitialized = true;
		}

		// If the factory returned null, the widget is shown without a click action, and it is not
		// retried.
		if(clickIntent != null) views.setOnClickPendingIntent(R.id.widget_clock_3, clickIntent);
		return views;
	}

	private static void updateSettings(Context context, int batteryLevel) {
		// The system 24-hour setting picks the hour pattern and also decides whether drawTexts
		// paints the AM/PM marker.
		if(DateFormat.is24HourFormat(context)){
			TimeFormatter.getInstance().setTimePattern("HH", "mm");
			is12HourFormat = false;
		}else{
			TimeFormatter.getInstance().setTimePattern("hh", "mm");
			is12HourFormat = true;
		}

		ClockWidgetProvider.batteryLevel = batteryLevel;
		TimeFormatter.getInstance().setDatePattern("MMM", "dd", "yyyy");
		TimeFormatter.getInstance().refresh(context);
		TimeFormatter.getInstance().setWeekdayPattern("EEE");
	}

	private static Bitmap prepareBitmap(Context context) {
		if(bitmap == null){
			bitmap = Bitmap.createBitmap(widgetWidth + (padding * 2), widgetHeight + (padding * 2), Bitmap.Config.ARGB_8888);
		}
		if(canvas == null){
			canvas = new Canvas(bitmap);
		}
		// The bitmap is reused, so the previous frame is cleared before redrawing.
		bitmap.eraseColor(Color.TRANSPARENT);
		drawTexts(context);
		return bitmap;
	}

	private static void drawTexts(Context context) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Bitmap bgBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_bg_3);

		Matrix matrix = new Matrix();
		// An identity scale, so the copy has the same size as the decoded drawable.
		matrix.postScale(1f, 1f);
		Bitmap scaledBackground = Bitmap.createBitmap(bgBitmap, 0, 0, bgBitmap.getWidth(), bgBitmap.getHeight(), matrix, true);

		int backgroundWidth = scaledBackground.getWidth();
		int backgroundHeight = scaledBackground.getHeight();
		// Centres the background inside the padded area. With padding 21, widgetWidth 720 and a
		// 640-wide background: 21 + 40 = 61.
		int backgroundX = padding + (widgetWidth - backgroundWidth) / 2;
		int backgroundY = padding + (widgetHeight - backgroundHeight) / 2;
		canvas.drawBitmap(scaledBackground, backgroundX , backgroundY, paint);

		drawBattery(context);
		String amPm = TimeFormatter.getInstance().getAmPm();
		String outHour = TimeFormatter.getInstance().getHour();
		String outMinute = TimeFormatter.getInstance().getMinute();
		String outYear = TimeFormatter.getInstance().getYear();
		String outMonth = TimeFormatter.getInstance().getMonth();
		String outDay = TimeFormatter.getInstance().getDay();
		String outWeekday = TimeFormatter.getInstance().getWeekday();

		Rect bounds = new Rect();
		paint.setTypeface(FontLoader.load(context, context.getResources().getString(R.string.time_font_type)));

		// Time is skipped unless both hour and minute are non-empty.
		if(!TextUtils.isEmpty(outHour) && !TextUtils.isEmpty(outMinute)) {
			String timeStr = outHour + ":" + outMinute;
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setTextSize(context.getResources().getDimension(R.dimen.time_font_size_3));
			paint.setColor(context.getResources().getColor(R.color.time_font_color));
			paint.getTextBounds(timeStr, 0, timeStr.length(), bounds);
			// Right-aligned, so the time ends at 53% of the background width. The baseline sits at
			// 35% of its height plus the text height, so the glyph tops land near 35%. For a
			// background 300 high: 105 + bounds.height().
			int timeX = (int)(backgroundWidth * (53) / 100f);
			int timeY = backgroundY + (int)(backgroundHeight * (35)/100f) + bounds.height();
			canvas.drawText(timeStr, timeX + backgroundX, timeY, paint);
		}

		if(!TextUtils.isEmpty(outWeekday) && !TextUtils.isEmpty(outDay) && !TextUtils.isEmpty(outMonth) && !TextUtils.isEmpty(outYear)) {
			// Produces text such as "MON 05,JAN 2024", left-aligned at 10% of the width and about
			// 75% of the height.
			String dateStr = outWeekday.toUpperCase() + " " + outDay + "," + outMonth.toUpperCase() + " " + outYear;
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTypeface(FontLoader.load(context, context.getResources().getString(R.string.date_font_type)));
			paint.setTextSize(context.getResources().getDimension(R.dimen.date_font_size_3));
			paint.setColor(context.getResources().getColor(R.color.time_font_color));
			paint.getTextBounds(dateStr, 0, dateStr.length(), bounds);
			int dateX = (int)(backgroundWidth * (10) / 100f);
			int dateY = backgroundY + (int)(backgroundHeight * (75)/100f) + bounds.height();
			canvas.drawText(dateStr, dateX + backgroundX, dateY, paint);
		}

		// Only shown in 12-hour mode. Left-aligned at 57%, it sits just right of the time, which
		// ends at 53%.
		if(is12HourFormat && !TextUtils.isEmpty(amPm)){
			amPm = amPm.toUpperCase();
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTypeface(FontLoader.load(context, context.getResources().getString(R.string.time_font_type)));
			paint.setTextSize(context.getResources().getDimension(R.dimen.ampm_font_size_3));
			paint.setColor(context.getResources().getColor(R.color.time_font_color));
			paint.getTextBounds(amPm, 0, amPm.length(), bounds);
			int amPmX = (int)(backgroundWidth * (57) / 100f);
			int amPmY = backgroundY + (int)(backgroundHeight * (35)/100f) + bounds.height();
			canvas.drawText(amPm, amPmX + backgroundX, amPmY, paint);
		}
	}

	/**
	 * Decodes the background again to get the same geometry as drawTexts, then draws the title
	 * image, one battery icon and the percentage onto the shared canvas. It must be called after
	 * prepareBitmap has created the canvas.
	 */
	public static void drawBattery(Context context) {
		Bitmap bgBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_bg_3);
		Bitmap titleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget3_font);

		Matrix matrix = new Matrix();
		matrix.postScale(1f, 1f);
		Bitmap scaledBackground = Bitmap.createBitmap(bgBitmap, 0, 0, bgBitmap.getWidth(), bgBitmap.getHeight(), matrix, true);

		Bitmap bat20Img = BitmapFactory.decodeResource(context.getResources(), R.drawable.baterry_20);
		Bitmap bat40Img = BitmapFactory.decodeResource(context.getResources(), R.drawable.baterry_40);
		Bitmap bat50Img = BitmapFactory.decodeResource(context.getResources(), R.drawable.baterry_50);
		Bitmap bat60Img = BitmapFactory.decodeResource(context.getResources(), R.drawable.baterry_60);
		Bitmap bat80Img = BitmapFactory.decodeResource(context.getResources(), R.drawable.baterry_80);
		Bitmap bat100Img = BitmapFactory.decodeResource(context.getResources(), R.drawable.baterry_100);

		Bitmap bat20Scaled = Bitmap.createBitmap(bat20Img, 0, 0, bat20Img.getWidth(), bat20Img.getHeight(), matrix, true);
		Bitmap bat40Scaled = Bitmap.createBitmap(bat40Img, 0, 0, bat40Img.getWidth(), bat40Img.getHeight(), matrix, true);
		Bitmap bat50Scaled = Bitmap.createBitmap(bat50Img, 0, 0, bat50Img.getWidth(), bat50Img.getHeight(), matrix, true);
		Bitmap bat60Scaled = Bitmap.createBitmap(bat60Img, 0, 0, bat60Img.getWidth(), bat60Img.getHeight(), matrix, true);
		Bitmap bat80Scaled = Bitmap.createBitmap(bat80Img, 0, 0, bat80Img.getWidth(), bat80Img.getHeight(), matrix, true);
		Bitmap bat100Scaled = Bitmap.createBitmap(bat100Img, 0, 0, bat100Img.getWidth(), bat100Img.getHeight(), matrix, true);

		int backgroundWidth = scaledBackground.getWidth();
		int backgroundHeight = scaledBackground.getHeight();

		int backgroundX = padding + (widgetWidth - backgroundWidth) / 2;
		int backgroundY = padding + (widgetHeight - backgroundHeight) / 2;

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// The title image goes at 54% across and 10% down; the icon at 55%, 10% overlaps it by
		// design of the layout values.
		float titleX = backgroundWidth * (54) / 100f + backgroundX;
		int titleY = (int)(backgroundHeight * (10) / 100f) + backgroundY;

		canvas.drawBitmap(titleBitmap, titleX , titleY , paint);

		// Pick the battery icon matching the current level range
		float batteryIconX = backgroundWidth * (55) / 100f + backgroundX;
		int batteryIconY = (int)(backgroundHeight * (10) / 100f) + backgroundY;
		// The ranges do not overlap, so at most one icon is drawn. 45 falls in 41–50 and gets the
		// 50 icon. Any value at or below 20, including negatives, gets the 20 icon, and values
		// above 100 get none.
		if(batteryLevel <= 20){
			canvas.drawBitmap(bat20Scaled, batteryIconX , batteryIconY , paint);
		}
		if(batteryLevel > 20 && batteryLevel <= 40){
			canvas.drawBitmap(bat40Scaled, batteryIconX , batteryIconY , paint);
		}
		if(batteryLevel > 40 && batteryLevel <= 50){
			canvas.drawBitmap(bat50Scaled, batteryIconX , batteryIconY , paint);
		}
		if(batteryLevel > 50 && batteryLevel <= 60){
			canvas.drawBitmap(bat60Scaled, batteryIconX , batteryIconY , paint);
		}
		if(batteryLevel > 60 && batteryLevel <= 80){
			canvas.drawBitmap(bat80Scaled, batteryIconX , batteryIconY , paint);
		}
		if(batteryLevel > 80 && batteryLevel <= 100){
			canvas.drawBitmap(bat100Scaled, batteryIconX , batteryIconY , paint);
		}

		Rect bounds = new Rect();
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTypeface(FontLoader.load(context, context.getResources().getString(R.string.battery_font_type_3)));
		paint.setColor(context.getResources().getColor(R.color.battery_color_3));
		paint.setTextSize(context.getResources().getDimension(R.dimen.battery_size_3));

		// For a level of 45 this is "45%".
		String batText = batteryLevel + "%";
		paint.getTextBounds(batText, 0, batText.length(), bounds);

		int batteryTextX = (int)(backgroundWidth * (66) / 100f);
		// Left-aligned at 66% of the background width. The baseline is at 20% of its height plus
		// the text height.
		int batteryTextY = bounds.height() + (int)(backgroundHeight * (20) / 100f) + backgroundY;

		canvas.drawText(batText, batteryTextX + backgroundX, batteryTextY, paint);
	}

	private static void pushUpdate(Context context, RemoteViews views) {
		// Targets the provider class, so every placed instance gets the same views.
		ComponentName thisWidget = new ComponentName(context, ClockWidgetProvider.class);
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		mgr.updateAppWidget(thisWidget, views);
	}
}
