package com.SydaZo.music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up what there is to show of a track off the main thread and hands it to its listener;
 * ShoutcastMetadata.empty() when there is nothing or the lookup fails.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastMetadata>
{
	public interface Listener
	{
		void onTrackInfo(ShoutcastMetadata metadata);
	}

	private final Listener listener;

	protected TrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	protected abstract ShoutcastMetadata lookUp(P source) throws Exception;

	@SafeVarargs
	@Override
	protected final ShoutcastMetadata doInBackground(P... sources)
	{
		try
		{
			ShoutcastMetadata md = lookUp(sources[0]);
			return md != null ? md : ShoutcastMetadata.empty();
		}
		catch (Exception e)
		{
			return ShoutcastMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata)
	{
		listener.onTrackInfo(metadata);
	}

	/**
	 * The title tag that retriever has read, or null; releases it.
	 */
	static ShoutcastMetadata titleOf(MediaMetadataRetriever retriever) throws IOException
	{
		try
		{
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			return title != null && title.length() > 0 ? new ShoutcastMetadata(title) : null;
		}
		finally
		{
			retriever.release();
		}
	}
}
