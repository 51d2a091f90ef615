/*
 * Plain JUnit checks, with no Android runner, of how a three-track playlist picks the next and
 * previous track under each play and repeat mode, and of how TimeFormat writes a time given in
 * milliseconds.
 */
package com.SydaZo.music;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class PlaylistTest
{
	private static Playlist playlist(Playlist.PlayMode playMode, Playlist.RepeatMode repeatMode, int current)
	{
		// A null context is enough here because these rules only move indexes.
		Playlist.Builder builder = new Playlist.Builder(null);
		builder.name = "Rules";
		builder.setTracks(new String[] { "a", "b", "c" }, new String[0], new String[0], new String[] { "asset", "asset", "asset" });
		builder.playMode = playMode;
		builder.repeatMode = repeatMode;
		Playlist playlist = builder.build();
		playlist.setCurrentIndex(current);
		return playlist;
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		Playlist p = playlist(Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK, 1);
		// ONE_TRACK repeats track 1 when it ends by itself, but a manual skip still moves on to 2.
		assertEquals(1, p.next(Playlist.MoveType.AUTOMATIC));
		assertEquals(2, p.next(Playlist.MoveType.MANUAL));
		p = playlist(Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF, 1);
		assertEquals(2, p.next(Playlist.MoveType.AUTOMATIC));
		// With repeat OFF an automatic move past the last track gives -1 and the current index
		// stays at 2.
		assertEquals(-1, p.next(Playlist.MoveType.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		// Manual moves wrap: next from 2 gives 0, and previous from 0 gives 2.
		assertEquals(0, p.next(Playlist.MoveType.MANUAL));
		assertEquals(2, p.previous());
		p = playlist(Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS, 2);
		assertEquals(0, p.next(Playlist.MoveType.AUTOMATIC));
		p = playlist(Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF, -1);
		// With no current track (-1), a manual next starts at 0.
		assertEquals(0, p.next(Playlist.MoveType.MANUAL));
	}

	@Test
	public void shuffleFollowsTheShuffleOrder()
	{
		Playlist p = playlist(Playlist.PlayMode.SHUFFLE, Playlist.RepeatMode.OFF, -1);
		p.shuffleOrder = Arrays.asList(2, 0, 1);
		assertEquals(2, p.next(Playlist.MoveType.MANUAL));
		assertEquals(0, p.next(Playlist.MoveType.AUTOMATIC));
		assertEquals(1, p.next(Playlist.MoveType.AUTOMATIC));
		// The fixed order 2, 0, 1 runs out after track 1, so -1; previous then walks it backwards
		// and wraps: 0, 2, then 1.
		assertEquals(-1, p.next(Playlist.MoveType.AUTOMATIC));
		assertEquals(0, p.previous());
		assertEquals(2, p.previous());
		assertEquals(1, p.previous());
		p.items.remove(2);
		p.setCurrentIndex(0);
		p.next(Playlist.MoveType.MANUAL);
		// After a track is removed, the next move leaves a shuffle order with one entry per
		// remaining track.
		assertEquals(2, p.shuffleOrder.size());
	}

	@Test
	public void timeFormatShowsMinutesSecondsAndHours()
	{
		assertEquals("0:00", TimeFormat.format(0));
		assertEquals("0:00", TimeFormat.format(-1));
		// 187999 ms is 187 whole seconds, i.e. 3:07; the leftover 999 ms are dropped.
		assertEquals("3:07", TimeFormat.format(187999));
		// 3723000 ms is 3723 s, i.e. 1 h 2 min 3 s.
		assertEquals("1:02:03", TimeFormat.format(3723000));
	}
}
