package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils
{
	private ThemeUtils() {
	}

	/** The colour the theme gives the attribute. */
	static int getAttributeColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** The resource the theme gives the attribute, or 0 when it gives none. */
	static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if(!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	static Context createThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour. */
	static int getActiveColor(Context themed) {
		return getAttributeColor(themed, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or the active colour at half its alpha. */
	static int getInactiveColor(Context themed, int activeColor) {
		int color = getAttributeColor(themed, android.R.attr.textColorSecondary);
		if(color == 0)
			color = (activeColor & 0x00FFFFFF) | ((activeColor >>> 25) << 24);
		return color;
	}
}
