package com.SydaZo.music;

/**
 * What a track-info lookup found: the song title, and for a live stream the figures of its
 * Shoutcast server's status page. empty() is the one instance for "nothing found".
 */
public class ShoutcastMetadata
{
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("");

	public int serverStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String songTitle;

	ShoutcastMetadata(String songTitle)
	{
		this.songTitle = songTitle != null ? songTitle : "";
	}

	public static ShoutcastMetadata empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * Reads a status page (7.html) whose text, inside its HTML tags, is "current listeners,
	 * server status,peak,max,unique listeners,bitrate,song title". Null for any other text.
	 */
	static ShoutcastMetadata parse(String page)
	{
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return null;
		ShoutcastMetadata md = new ShoutcastMetadata(fields[6]);
		try
		{
			md.currentListeners = Integer.parseInt(fields[0].trim());
			md.serverStatus = Integer.parseInt(fields[1].trim());
			md.peakListeners = Integer.parseInt(fields[2].trim());
			md.maxListeners = Integer.parseInt(fields[3].trim());
			md.uniqueListeners = Integer.parseInt(fields[4].trim());
			md.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return md;
	}
}
