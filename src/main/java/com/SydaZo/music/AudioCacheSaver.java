package com.SydaZo.music;

import android.content.Intent;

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
		String result = map != null ? save(map, filename) : "ERROR";
		broadcast(result, intent);
	}
}
