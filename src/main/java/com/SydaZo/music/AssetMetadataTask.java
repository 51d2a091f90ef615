package com.SydaZo.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * For a track shipped in the assets: its own title tag. Closes the descriptor.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor>
{
	public AssetMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected ShoutcastMetadata lookUp(AssetFileDescriptor afd) throws Exception
	{
		try
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return titleOf(retriever);
		}
		finally
		{
			afd.close();
		}
	}
}
