package com.SydaZo.music;

/**
 * Told of the info found for a track, or null when none was found.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo trackInfo);
}
