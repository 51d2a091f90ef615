package com.SydaZo.music;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public final class Downloader
{
	public interface ProgressListener
	{
		/**
		 * Bytes to read between two reports.
		 */
		int getUpdateThreshold();

		void setTotalBytes(long totalBytes);

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long progressBytes);
	}

	private Downloader() {}

	/**
	 * Throws IOException for a response other than 200, a type in unacceptableMimeTypes, or a
	 * failed read or write; a failed or stopped download leaves no file behind.
	 */
	public static void download(String fromUri, File outFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try
		{
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + fromUri);
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable type " + type + " for " + fromUri);

			listener.setTotalBytes(connection.getContentLength());
			long progress = 0;
			long reported = 0;
			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(outFile);
			try
			{
				byte[] buffer = new byte[16384];
				boolean stopped = false;
				for (int n; !stopped && (n = in.read(buffer)) != -1; )
				{
					out.write(buffer, 0, n);
					progress += n;
					if (progress - reported >= listener.getUpdateThreshold())
					{
						reported = progress;
						stopped = listener.onProgress(progress);
					}
				}
				complete = !stopped && (reported == progress || !listener.onProgress(progress));
			}
			finally
			{
				out.close();
				in.close();
				if (!complete)
					outFile.delete();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
