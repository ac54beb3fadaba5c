/*
 * Wraps Typeface.createFromAsset so callers can load a bundled font from its asset path alone.
 */
package app.theme.callbacks;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {

	/** Returns the typeface of the font file at that path in the assets. */
	public static Typeface load(Context context, String assetPath) {
		return Typeface.createFromAsset(context.getAssets(), assetPath);
	}
}
