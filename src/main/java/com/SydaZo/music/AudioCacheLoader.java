package com.SydaZo.music;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a map registered under that name, and broadcasts
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends AudioCacheFileService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
		String result;
		try
		{
			AudioCacheMap map = read(filename);
			if (cancelled)
				result = "CANCELLED";
			else
			{
				AudioCacheService.putCacheMap(filename, map);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		broadcast(result, intent);
	}
}
