/*
 * Reads values from the current theme and from style resources. getThemeStyle and getColor work as
 * a pair: the first obtains a one-entry TypedArray, and the second reads it and recycles it. Each
 * array must therefore reach getColor exactly once and must not be used afterwards.
 */
package com.mivorio.dev638528.app656216;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id the theme attribute points to, or 0 when the theme does not set it. */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows attribute references through to the final resource, so the id
		// returned is the resource itself, not another attribute.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The style's primary text colour, for getColor. */
	public static TypedArray getThemeStyle(Context context, int styleRes) {
		return context.obtainStyledAttributes(styleRes, new int[] {android.R.attr.textColorPrimary});
	}

	/** Reads the colour of getThemeStyle (0 when unset) and recycles the array. */
	public static int getColor(TypedArray array) {
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}
}
