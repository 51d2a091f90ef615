/*
 * Tests the player screen and AudioService together. Each test builds the screen through launch,
 * which creates a fresh AndroidHost, settles it and lays the window out at 480 by 800. The test
 * then drives taps, clicks, touches and menu items and checks both the service's state and what
 * the views show. Time moves only through advance, which runs the main looper clock forward and
 * settles again, so playback positions and the blinking follow those steps. Two tests write a
 * saved playlist file before starting, and one runs the service with no screen at all.
 */
package com.SydaZo.music;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private AndroidHost host;
	private ActivityController<Audio566315> controller;
	private Audio566315 screen;
	private AudioService service;

	private void launch(Intent intent)
	{
		// A new host resets shared static state before the activity is built, so nothing carries
		// over from an earlier test.
		host = new AndroidHost();
		controller = Robolectric.buildActivity(Audio566315.class, intent).setup();
		screen = controller.get();
		host.settle();
		service = host.service(AudioService.class);
		View window = screen.getWindow().getDecorView();
		// Exact 480 by 800 specs give the views real sizes, and the seek bar drag depends on the
		// bar's width.
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
	}

	private RecyclerView list()
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Both specs of 0 mean unspecified; laying out into 1000 by 2000 makes the RecyclerView
		// attach its rows as children so they can be clicked and inspected.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		return list;
	}

	private void tapRow(int position)
	{
		list().getChildAt(position).performClick();
		host.settle();
	}

	private int highlightedRow()
	{
		RecyclerView list = list();
		for (int i = 0; i < list.getChildCount(); i++)
			if (((ColorDrawable) list.getChildAt(i).getBackground()).getColor() != 0)
				return i;
		return -1;
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void advance(int millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String playing()
	{
		// Returns null when the service is not playing, so a paused or stopped service never
		// matches a title.
		return service.isPlaying() ? service.getCurrentItem().title : null;
	}

	private boolean checked(int id)
	{
		// The options menu is never shown, so a throwaway menu is filled by the screen's own
		// create and prepare callbacks to read the checked state it would show.
		Menu menu = new PopupMenu(screen, screen.findViewById(R.id.play)).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isChecked();
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow()
	{
		launch(null);
		tapRow(1);
		assertEquals("Tone C", playing());
		assertEquals("Tone C", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		// At 2100 ms the bar must be between 2000 and 2999, and the clock shows whole seconds,
		// 0:02.
		advance(2100);
		int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
		assertTrue(progress >= 2000 && progress < 3000);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void pauseBlinksTheTimePlayResumesAndStopResetsTheTimes()
	{
		launch(null);
		click(R.id.play);
		assertEquals("Tone A", playing());
		advance(1100);
		click(R.id.pause);
		int position = service.getCurrentPosition();
		assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
		// While paused the current time blinks: hidden after 500 ms and shown again after 1000 ms,
		// while the position stays put.
		advance(500);
		assertFalse(shown(R.id.time_current));
		advance(500);
		assertTrue(shown(R.id.time_current));
		assertEquals(position, service.getCurrentPosition());
		click(R.id.play);
		assertEquals("Tone A", playing());
		// Resuming continues from the paused position instead of restarting, gaining under 100 ms.
		assertTrue(service.getCurrentPosition() - position < 100);
		assertTrue(shown(R.id.pause) && shown(R.id.time_current));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.settle();
		assertTrue(service.isStopped() && shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void previousAndNextMoveTheServiceOrElseTheList()
	{
		launch(null);
		tapRow(0);
		click(R.id.next);
		// From row 0, next plays row 1; two prevs from row 1 wrap past row 0 to the last track.
		assertEquals("Tone C", playing());
		assertEquals("Tone C", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Tone E", playing());
		Playlist.Builder other = new Playlist.Builder(screen);
		other.name = "Other";
		other.setTracks(new String[] { "tone_a.wav" }, new String[] { "Other A" }, new String[] { "" }, new String[] { "asset" });
		// Once the service holds a different playlist, next and prev move the screen's highlighted
		// row and leave the service's track alone: next from row 2 wraps to 0, and prev wraps back
		// to 2.
		service.setPlaylist(other.build());
		click(R.id.next);
		assertEquals(0, highlightedRow());
		click(R.id.prev);
		assertEquals(2, highlightedRow());
		assertEquals("Tone E", playing());
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		launch(null);
		tapRow(0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		float y = seekBar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down at x = 1, then move and up at half the bar's width: the progress must land between
		// 1000 and 2000 ms, and the service must seek to exactly that value.
		seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, seekBar.getWidth() / 2f, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f, y, 0));
		host.settle();
		int progress = seekBar.getProgress();
		assertTrue(progress > 1000 && progress < 2000);
		assertEquals(progress, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatButtonsSwitchShowAndKeepTheMode()
	{
		launch(null);
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		// The play button's filter serves as the active tint that an enabled indicator should
		// match.
		Object active = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
		android.content.SharedPreferences preferences =
				screen.getSharedPreferences("com.SydaZo.music.AudioActivity", Context.MODE_PRIVATE);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(active, shuffle.getColorFilter());
		assertTrue(checked(R.id.shuffle_mode_on));
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertNotEquals(active, shuffle.getColorFilter());
		assertTrue(checked(R.id.shuffle_mode_off));
		assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());

		String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		int[] items = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
		int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp };
		// Each click moves repeat one step through ONE_TRACK, ALL_TRACKS and OFF; the indicator
		// keeps the active tint for the first two and shows the one-track icon only for the first.
		for (int i = 0; i < 3; i++)
		{
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getRepeatMode());
			assertEquals(modes[i].name(), preferences.getString("REPEAT_MODE", null));
			assertTrue(checked(items[i]));
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(i < 2, active.equals(repeat.getColorFilter()));
		}
	}

	@Test
	public void launchIntentAutoPlaysTheTrack()
	{
		// Track index 2 in the launch intent starts Tone E without a tap.
		launch(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
		assertEquals("Tone E", playing());
		assertEquals("Tone E", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		// After a stop, recreating the activity with the same intent must not start the track
		// again.
		controller.recreate();
		host.settle();
		assertTrue(service.isStopped());
	}

	@Test
	public void aTrackThatCannotBeOpenedShowsTheError() throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A 404 with length -1 sends no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		try
		{
			Context app = RuntimeEnvironment.getApplication();
			Playlist.Builder saved = new Playlist.Builder(app);
			saved.name = "Audio566315/playlist_1006458_872899_566315";
			saved.setTracks(new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/gone.wav" },
					new String[] { "Gone" }, new String[] { "" }, new String[] { "file" });
			// Saved under the file name the screen loads, so launch shows this single unreachable
			// track.
			try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio566315_playlist.json", 0))) {
				new Playlist.Storage(saved.build()).write(out);
			}
			launch(null);
			tapRow(0);
			assertTrue(service.isStopped());
			assertEquals("Unable to play Gone", text(R.id.track_title));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void aPlaylistTheServiceLacksIsLoadedAndPlayedAndALaterCopyKeepsTheTrack() throws IOException
	{
		Context app = RuntimeEnvironment.getApplication();
		Playlist.Builder saved = new Playlist.Builder(app);
		saved.name = "Audio566315/playlist_1006458_872899_566315";
		saved.setTracks(app.getResources().getStringArray(R.array.Audio566315_track_files),
				app.getResources().getStringArray(R.array.Audio566315_track_titles),
				app.getResources().getStringArray(R.array.Audio566315_track_descriptions),
				app.getResources().getStringArray(R.array.Audio566315_track_types));
		Playlist playlist = saved.build();
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio566315_playlist.json", 0))) {
			new Playlist.Storage(playlist).write(out);
		}
		// No activity here: the service is created and driven only through intents.
		host = new AndroidHost();
		service = host.service(AudioService.class);
		Intent load = Audio566315_PlaylistManager.createLoadIntent(app, "Audio566315_playlist.json");
		// The PLAY intent carries the track index, the playlist id and a PendingIntent that loads
		// the saved playlist, which the service must use to get the playlist before playing.
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.SydaZo.music.extra.TRACK_INDEX", 2)
				.putExtra("com.SydaZo.music.extra.PLAYLIST_ID", playlist.id)
				.putExtra("com.SydaZo.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
		host.settle();
		assertEquals("Tone E", playing());
		Playlist played = service.getPlaylist();
		assertTrue(played.isSameAs(playlist));

		// Loading the same file again yields a new Playlist object, yet the current index stays 2
		// and Tone E keeps playing.
		app.startService(load);
		host.settle();
		assertNotSame(played, service.getPlaylist());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals("Tone E", playing());
	}

	@Test
	public void aTrackEndGoesOnAsTheRepeatModeSays()
	{
		launch(null);
		tapRow(1);
		// Tone C shows a total of 0:03, so 3100 ms passes its end and play moves on to row 2; at
		// the last track, with repeat off, play stops.
		advance(3100);
		assertEquals("Tone E", playing());
		advance(3100);
		assertTrue(service.isStopped() && shown(R.id.play));
		// As the repeat test shows, one click from the start sets ONE_TRACK, so the last track
		// restarts instead of stopping and is under 1000 ms in.
		click(R.id.indicator_repeat);
		tapRow(2);
		advance(3100);
		assertEquals("Tone E", playing());
		assertTrue(service.getCurrentPosition() < 1000);
	}
}
