package com.SydaZo.music;

/**
 * Told of every change of a cache item's state.
 */
public interface EventCallback
{
	void onStatusChanged(String key, CacheItem.ItemState status);
}
