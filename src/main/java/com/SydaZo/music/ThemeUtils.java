/*
 * Resolves a single theme attribute through a short-lived TypedArray or TypedValue. The text
 * colour helpers take an explicit theme, such as one from getStyledTheme, rather than the
 * context's own.
 */
package com.SydaZo.music;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resource ids out of themes.
 */
public final class ThemeUtils
{
	private ThemeUtils() {}

	public static int getColorAttr(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// An attribute the theme leaves unset gives 0, which is fully transparent.
		int color = a.getColor(0, 0);
		// The pooled array is recycled only after its colour has been read.
		a.recycle();
		return color;
	}

	/**
	 * 0 when the theme does not set attr to a resource.
	 */
	public static int getResourceIdAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The context's theme with the style themeResId laid over it.
	 */
	public static Resources.Theme getStyledTheme(Context context, int themeResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		// Copying the context's theme first means the style, applied with force true, overrides
		// only the attributes it sets.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	public static int getPrimaryTextColor(Resources.Theme theme)
	{
		// The primary colour falls back to black, while the secondary one lets the caller choose.
		return getTextColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
	}

	public static int getSecondaryTextColor(Resources.Theme theme, int fallback)
	{
		return getTextColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	private static int getTextColor(Resources.Theme theme, int attr, int fallback)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
