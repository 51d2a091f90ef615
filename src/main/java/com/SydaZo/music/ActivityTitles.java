package com.SydaZo.music;

import android.content.Context;

/**
 * The titles of the app's screens, parallel to R.array.activity_000_classes.
 */
public final class ActivityTitles
{
	private ActivityTitles() {}

	/**
	 * The app's name for an index with no title.
	 */
	public static String getTitle(Context context, int index)
	{
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
	}
}
