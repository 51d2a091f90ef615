package com.SydaZo.music;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * For a track on the web: its own title tag.
 */
public class StreamMetadataTask extends TrackInfoTask<String>
{
	public StreamMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected ShoutcastMetadata lookUp(String url) throws Exception
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(url, new HashMap<String, String>());
		return titleOf(retriever);
	}
}
