package com.SydaZo.music;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.util.Locale;

/**
 * One track of a playlist: a file shipped in the assets, a file on the web or a live stream.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kinds named in the track type arrays, in lower case: "asset", "file", "live_stream".
	 */
	public enum Type
	{
		ASSET,
		FILE,
		LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		public static Type parse(String name)
		{
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	public boolean isWebLink()
	{
		return URLUtil.isHttpUrl(uri) || URLUtil.isHttpsUrl(uri);
	}

	public boolean isDownloadable()
	{
		return type == Type.FILE && isWebLink();
	}

	/**
	 * Trims the uri and drops trailing slashes, so "http://a/b/" and " http://a/b" compare equal.
	 */
	public static String normalizeUri(String uri)
	{
		String s = uri.trim();
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == '/')
			end--;
		return s.substring(0, end);
	}

	/**
	 * True for the same track: both null, or uris that are equal once normalized, ignoring case.
	 */
	public static boolean isSame(AudioItem a, AudioItem b)
	{
		if (a == null || b == null)
			return a == b;
		return a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
				&& type == other.type;
	}

	@Override
	public int hashCode()
	{
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
