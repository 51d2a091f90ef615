package com.SydaZo.music;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's items by key (a track's uri). Their files lie in one directory on the
 * external storage; the map itself is kept in a cache file in the app's private files.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleteResult(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	private static final int FILE_VERSION = 1;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	public DeleteCallback deleteCallback;
	public EventCallback eventCallback;

	public AudioCacheMap(DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	/**
	 * CacheItem.empty() for a key the map does not hold.
	 */
	public CacheItem getItem(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.ItemState getItemState(String key)
	{
		return getItem(key).state;
	}

	public boolean containsItem(String key)
	{
		return key != null && items.containsKey(key);
	}

	/**
	 * True for an item that has its file in the cache directory allotted.
	 */
	public boolean isReady(String key)
	{
		String filename = getItem(key).filename;
		return filename != null && filename.length() > 0;
	}

	/**
	 * The full path of the item's file, or "" when it has none.
	 */
	public String getItemPath(String key)
	{
		return isReady(key) ? new File(getDirectory(), getItem(key).filename).getPath() : "";
	}

	public void setPath(String key, String path)
	{
		item(key).filename = new File(path).getName();
	}

	/**
	 * A path in the cache directory for the key's file, named after the uri's file name.
	 */
	public String allocatePath(String key)
	{
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		return new File(getDirectory(), name).getPath();
	}

	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.SydaZo.music/files/audio_cache").getPath();
	}

	public void setCached(String key, boolean cached)
	{
		item(key).cached = cached;
	}

	/**
	 * Tells eventCallback of the change.
	 */
	public void setItemStatus(String key, CacheItem.ItemState state)
	{
		item(key).state = state;
		if (eventCallback != null)
			eventCallback.onStatusChanged(key, state);
	}

	public void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Takes the items of other over its own. Where one of its own items had another file, that
	 * file is deleted and deleteCallback told.
	 */
	public void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			String key = entry.getKey();
			String path = getItemPath(key);
			items.put(key, entry.getValue());
			if (path.length() > 0 && !path.equals(getItemPath(key)) && new File(path).exists())
			{
				boolean deleted = new File(path).delete();
				if (deleteCallback != null)
					deleteCallback.onDeleteResult(key, path, deleted);
			}
		}
	}

	void write(DataOutputStream out) throws IOException
	{
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
		out.writeInt(FILE_VERSION);
		out.writeInt(entries.size());
		for (Map.Entry<String, CacheItem> entry : entries)
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filename != null ? item.filename : "");
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
	}

	/**
	 * Throws IOException for a file this map did not write.
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException
	{
		if (in.readInt() != FILE_VERSION)
			throw new IOException("Not an audio cache file");
		AudioCacheMap map = new AudioCacheMap(null);
		for (int count = in.readInt(); count > 0; count--)
		{
			CacheItem item = map.item(in.readUTF());
			item.filename = in.readUTF();
			item.cached = in.readBoolean();
			try {
				item.state = CacheItem.ItemState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			item.progress = in.readInt();
		}
		return map;
	}
}
