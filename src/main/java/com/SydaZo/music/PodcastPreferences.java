package com.SydaZo.music;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The listener's saved audio choices.
 */
public final class PodcastPreferences
{
	private PodcastPreferences() {}

	/**
	 * The saved audio type, or STREAM when none is saved.
	 */
	public static AudioType getAudioType(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("com.SydaZo.music.PodcastPreferences", Context.MODE_PRIVATE);
		return AudioType.valueOf(prefs.getString("AUDIO_TYPE", AudioType.STREAM.name()));
	}
}
