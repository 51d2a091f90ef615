package com.SydaZo.music;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one, and saves that file. Broadcasts SAVED, CANCELLED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends AudioCacheFileService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.exampleapp.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
			{
				try {
					map = read(filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
			map.setCached(key, true);
			map.setItemStatus(key, CacheItem.ItemState.DOWNLOADED);
			result = save(map, filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		broadcast(result, intent);
	}
}
