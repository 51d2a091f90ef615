package com.SydaZo.music;

/**
 * What the download cache knows of one track: its file in the cache directory, whether that file
 * holds the whole download, its state and the playback progress kept for it.
 */
public class CacheItem
{
	public enum ItemState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean cached;
	public String filename;
	public ItemState state = ItemState.NONE;
	public int progress;

	/**
	 * A new item the cache does not hold.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
