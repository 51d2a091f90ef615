package com.SydaZo.music;

/**
 * The details a TrackDetailsRequest finds for a track.
 */
public class TrackDetails extends TrackInfo
{
}
