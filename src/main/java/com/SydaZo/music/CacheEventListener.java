package com.SydaZo.music;

/**
 * Marks the part that owns the download cache and sends its events (AudioCacheService).
 */
public interface CacheEventListener
{
}
