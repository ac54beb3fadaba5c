/*
 * Measures and converts in pixels using the system display metrics, without needing a Context.
 */
package app.theme.callbacks;

import android.content.res.Resources;

public class ScreenUtils {

	/** The display's width in pixels. Needs no Context, so static initialisers can read it. */
	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int dpToPx(float dp) {
		// Rounds to the nearest pixel: 0.5 dp at density 1.5 is 0.75, which gives 1 px.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
