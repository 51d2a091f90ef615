package com.SydaZo.music;

/**
 * How the player gets its audio: streamed from where each track lives.
 */
public enum AudioType
{
	STREAM
}
