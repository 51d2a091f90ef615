package com.SydaZo.music;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file, and broadcasts SAVED, CANCELLED
 * or ERROR with the request's extras.
 */
public class AudioCacheSaver extends AudioCacheFileService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (cancelled)
			result = "CANCELLED";
		else if (map != null)
		{
			try
			{
				save(map, filename);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		broadcast(result, intent);
	}
}
