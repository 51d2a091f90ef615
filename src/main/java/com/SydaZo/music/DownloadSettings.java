package com.SydaZo.music;

public final class DownloadSettings
{
	private DownloadSettings() {}

	/**
	 * The app offers no setting that limits downloads, so they are always allowed.
	 */
	public static boolean isDownloadAllowed()
	{
		return true;
	}
}
