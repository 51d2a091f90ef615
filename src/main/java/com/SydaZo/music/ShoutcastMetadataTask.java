/*
 * Resolves /7.html against the stream's host, reads about 64 KiB of it at most and hands the text
 * to ShoutcastMetadata.parse. Any exception or null result becomes ShoutcastMetadata.empty() in
 * TrackInfoTask.
 */
package com.SydaZo.music;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * For a live stream: reads its server's status page, /7.html.
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String>
{
	public ShoutcastMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected ShoutcastMetadata lookUp(String streamUrl) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
		// Shoutcast servers answer the status page to browsers only.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try
		{
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The size check runs before each write, so the page can pass 65536 bytes by up to one
			// buffer: 65535 bytes read still let 4096 more in.
			for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536; )
				page.write(buffer, 0, n);
			in.close();
			return ShoutcastMetadata.parse(page.toString("UTF-8"));
		}
		finally
		{
			connection.disconnect();
		}
	}
}
