package com.SydaZo.music;

import java.util.Locale;

public final class TimeFormat
{
	private TimeFormat() {}

	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour up. Example: 187000 gives "3:07".
	 */
	public static String format(int milliseconds)
	{
		int seconds = Math.max(milliseconds, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
				: String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
