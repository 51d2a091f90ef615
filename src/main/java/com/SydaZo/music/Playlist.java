package com.SydaZo.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * An ordered list of tracks with the index of the current one and the modes that decide which
 * track follows it. Every copy of one playlist (built, saved, loaded or expanded) keeps the id
 * derived from its name.
 */
public class Playlist
{
	public enum PlayMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * AUTOMATIC goes on to the following track when one ends; MANUAL stops there.
	 */
	public enum ContinueMode { AUTOMATIC, MANUAL }

	/**
	 * MANUAL is a move the listener asked for; AUTOMATIC follows the end of a track.
	 */
	public enum MoveType { MANUAL, AUTOMATIC }

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public String id;
	public String name;
	public String ownerClassName;
	public String folder;
	public List<AudioItem> items = new ArrayList<>();
	public List<Integer> shuffleOrder;
	public PlayMode playMode = PlayMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ContinueMode continueMode = ContinueMode.AUTOMATIC;
	public Builder.Storage storage = Builder.Storage.FILE;
	public AudioService.State state = AudioService.State.Stopped;
	public String sourceStreamUrl;
	public String sourceStreamDescription;
	public String sourceUrl;
	public int itemsPerPage;
	private int currentIndex = -1;

	private Playlist(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * The playlist that storage has just loaded.
	 */
	public Playlist(Storage storage, Context context)
	{
		JSONObject o = storage.json;
		id = o.optString("id", null);
		name = o.optString("name", null);
		ownerClassName = o.optString("ownerClassName", null);
		folder = o.optString("folder", null);
		playMode = PlayMode.valueOf(o.optString("playMode", playMode.name()));
		repeatMode = RepeatMode.valueOf(o.optString("repeatMode", repeatMode.name()));
		continueMode = ContinueMode.valueOf(o.optString("continueMode", continueMode.name()));
		sourceStreamUrl = o.optString("sourceStreamUrl", null);
		sourceStreamDescription = o.optString("sourceStreamDescription", null);
		sourceUrl = o.optString("sourceUrl", null);
		itemsPerPage = o.optInt("itemsPerPage");
		JSONArray a = o.optJSONArray("items");
		for (int i = 0; a != null && i < a.length(); i++)
		{
			JSONObject j = a.optJSONObject(i);
			AudioItem item = new AudioItem(j.optString("uri", null), j.optString("title", null),
					j.optString("description", null), AudioItem.Type.valueOf(j.optString("type")));
			item.album = j.optString("album", null);
			item.artist = j.optString("artist", null);
			item.year = j.optString("year", null);
			items.add(item);
		}
		a = o.optJSONArray("shuffleOrder");
		if (a != null)
		{
			shuffleOrder = new ArrayList<>();
			for (int i = 0; i < a.length(); i++)
				shuffleOrder.add(a.optInt(i));
		}
		setCurrentIndex(o.optInt("currentIndex", -1));
	}

	private JSONObject toJson() throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("id", id).put("name", name).put("ownerClassName", ownerClassName).put("folder", folder);
		o.put("playMode", playMode.name()).put("repeatMode", repeatMode.name()).put("continueMode", continueMode.name());
		o.put("sourceStreamUrl", sourceStreamUrl).put("sourceStreamDescription", sourceStreamDescription);
		o.put("sourceUrl", sourceUrl).put("itemsPerPage", itemsPerPage).put("currentIndex", currentIndex);
		JSONArray a = new JSONArray();
		for (AudioItem item : items)
		{
			a.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
					.put("album", item.album).put("artist", item.artist).put("year", item.year)
					.put("type", item.type.name()));
		}
		o.put("items", a);
		if (shuffleOrder != null)
			o.put("shuffleOrder", new JSONArray(shuffleOrder));
		return o;
	}

	private static String idFor(String name)
	{
		return name != null ? UUID.nameUUIDFromBytes(name.getBytes(UTF_8)).toString() : null;
	}

	private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
	{
		for (int i = 0; i < files.length; i++)
		{
			items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
					i < descriptions.length ? descriptions[i] : "", AudioItem.Type.parse(types[i])));
		}
	}

	public static boolean isExpandable(Context context)
	{
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/**
	 * Null for an index outside the list.
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * An index outside the list leaves the current one as it is.
	 */
	public void setCurrentIndex(int index)
	{
		if (isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * The key the download cache knows the track by: its uri.
	 */
	public String getItemKey(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isSameAs(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * A new random play order for SHUFFLE.
	 */
	public void shuffle()
	{
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	private boolean shuffled()
	{
		if (playMode != PlayMode.SHUFFLE)
			return false;
		if (shuffleOrder == null || shuffleOrder.size() != items.size())
			shuffle();
		return true;
	}

	/**
	 * Makes the track that follows the current one current and returns its index. After the
	 * end of a track, ONE_TRACK keeps the same track, and OFF returns -1 after the last one;
	 * otherwise the order wraps around to its start. SHUFFLE follows shuffleOrder.
	 */
	public int next(MoveType type)
	{
		int size = items.size();
		if (size == 0)
			return -1;
		if (type == MoveType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return currentIndex;
		boolean shuffled = shuffled();
		int position = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + 1;
		if (position >= size)
		{
			if (type == MoveType.AUTOMATIC && repeatMode == RepeatMode.OFF)
				return -1;
			position = 0;
		}
		currentIndex = shuffled ? shuffleOrder.get(position) : position;
		return currentIndex;
	}

	/**
	 * Makes the track before the current one current, wrapping from the first to the last, and
	 * returns its index.
	 */
	public int previous()
	{
		int size = items.size();
		if (size == 0)
			return -1;
		boolean shuffled = shuffled();
		int position = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) - 1;
		if (position < 0)
			position = size - 1;
		currentIndex = shuffled ? shuffleOrder.get(position) : position;
		return currentIndex;
	}

	/**
	 * Builds a playlist from the track arrays of the resources.
	 */
	public static class Builder
	{
		/**
		 * MEMORY playlists are built anew on each start; FILE playlists are saved and loaded.
		 */
		public enum Storage { MEMORY, FILE }

		public String name;
		public String ownerClassName;
		public Storage storage = Storage.FILE;
		public ContinueMode continueMode = ContinueMode.AUTOMATIC;
		public PlayMode playMode = PlayMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private String[] files, titles, descriptions, types;

		public Builder(Context context)
		{
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
		}

		public Playlist build()
		{
			Playlist p = new Playlist(idFor(name), name);
			p.ownerClassName = ownerClassName;
			p.storage = storage;
			p.continueMode = continueMode;
			p.playMode = playMode;
			p.repeatMode = repeatMode;
			if (files != null)
				p.addTracks(files, titles, descriptions, types);
			return p;
		}
	}

	/**
	 * Reads and writes a playlist file: JSON holding the time it was saved and the playlist.
	 */
	public static class Storage
	{
		public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile State state = State.IDLE;
		public long savedAt;
		private final Playlist playlist;
		private JSONObject json;

		public Storage()
		{
			this(null);
		}

		public Storage(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when it
		 * can't be read as a playlist. A cancel made meanwhile stays in state.
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = State.LOADING;
			InputStream in = context.openFileInput(filename);
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
					bytes.write(buffer, 0, n);
				JSONObject root = new JSONObject(new String(bytes.toByteArray(), UTF_8));
				savedAt = root.getLong("savedAt");
				json = root.getJSONObject("playlist");
			}
			catch (JSONException e)
			{
				state = State.FAILED;
				throw new IOException(e);
			}
			finally
			{
				in.close();
			}
			if (state == State.LOADING)
				state = State.DONE;
		}

		public void write(DataOutputStream output) throws IOException
		{
			try
			{
				savedAt = System.currentTimeMillis();
				JSONObject root = new JSONObject().put("savedAt", savedAt).put("playlist", playlist.toJson());
				output.write(root.toString().getBytes(UTF_8));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a new copy of the playlist with the given id from the track arrays, unless it is
	 * cancelled first.
	 */
	public static class Expander
	{
		public enum State { STARTED, RUNNING, DONE, CANCELLED }

		public volatile State state = State.STARTED;
		public String sourceStreamUrl;
		public String sourceStreamDescription;
		public String sourceUrl;
		public int itemsPerPage;
		private final Playlist playlist;

		public Expander(String id, String name)
		{
			playlist = new Playlist(id, name);
		}

		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (!isCancelled())
			{
				state = State.RUNNING;
				playlist.addTracks(files, titles, descriptions, types);
			}
			return this;
		}

		/**
		 * Null once cancelled.
		 */
		public Playlist build()
		{
			if (isCancelled())
				return null;
			playlist.sourceStreamUrl = sourceStreamUrl;
			playlist.sourceStreamDescription = sourceStreamDescription;
			playlist.sourceUrl = sourceUrl;
			playlist.itemsPerPage = itemsPerPage;
			state = State.DONE;
			return playlist;
		}

		public void cancel()
		{
			state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}
	}
}
