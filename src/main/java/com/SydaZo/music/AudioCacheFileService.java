package com.SydaZo.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The common part of the services that read and write cache files in the app's private files. A
 * foreground one shows a notification while it runs, on AudioCacheService's channel. The system
 * stopping one marks it cancelled.
 */
abstract class AudioCacheFileService extends IntentService
{
	static final String EXTRA_PREFIX = "com.exampleapp.music.extra.";

	private final String broadcastPrefix;
	private final boolean foreground;
	protected volatile boolean cancelled;

	AudioCacheFileService(String name, boolean foreground)
	{
		super(name);
		broadcastPrefix = "com.exampleapp.music." + name + ".broadcast.";
		this.foreground = foreground;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		if (foreground)
			startForeground(R.id.audio_cache_file_notification,
					new NotificationCompat.Builder(this, "audio_cache")
							.setContentTitle(getString(R.string.status_saving_audio_cache))
							.setSmallIcon(android.R.drawable.stat_notify_sync)
							.build());
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		if (foreground)
			stopForeground(true);
		super.onDestroy();
	}

	AudioCacheMap read(String filename) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
		try {
			return AudioCacheMap.read(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes map to the cache file unless cancelled, and returns the result to broadcast.
	 */
	String save(AudioCacheMap map, String filename)
	{
		if (cancelled)
			return "CANCELLED";
		try
		{
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
			try {
				map.write(out);
			} finally {
				out.close();
			}
			return "SAVED";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return "ERROR";
		}
	}

	/**
	 * Broadcasts the result with the request's extras.
	 */
	void broadcast(String result, Intent request)
	{
		Intent intent = new Intent(broadcastPrefix + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
