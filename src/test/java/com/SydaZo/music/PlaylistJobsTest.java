/*
 * Robolectric tests that drive the playlist manager service, either by starting the Audio566315
 * screen or by sending it command intents directly, and check what it reports: its broadcasts, the
 * status extra they carry, the rows the list shows and the file it saves. setUp registers one
 * local receiver that records every manager broadcast in arrival order. actions() drains that
 * record as short action names, so each test reads status(i) first, because actions() clears what
 * status() indexes into. launch() destroys any screen it showed before, so only one Audio566315 is
 * alive at a time.
 */
package com.SydaZo.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest
{
	/**
	 * Name of the saved playlist in the app's private files directory; the tests check it exists,
	 * read it back and overwrite it.
	 */
	private static final String FILE = "Audio566315_playlist.json";
	/**
	 * Prefix shared by the manager's broadcasts (prefix + "broadcast." + name) and commands
	 * (prefix + "action." + name).
	 */
	private static final String MANAGER = "com.SydaZo.music.Audio566315.PlaylistManager.";

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every recorded broadcast intent, oldest first; the receiver adds to it and only actions()
	 * empties it.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private AndroidHost host;

	@Before
	public void setUp()
	{
		host = new AndroidHost();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(MANAGER + "broadcast." + action);
		// A filter that lists the default category still matches broadcasts that carry it, and
		// intents with no category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Controller of the screen last built by launch(); a test that tears the screen down itself
	 * must set this to null so launch() does not destroy it twice.
	 */
	private ActivityController<Audio566315> shown;

	private Audio566315 launch()
	{
		if (shown != null)
			shown.pause().stop().destroy();
		shown = Robolectric.buildActivity(Audio566315.class).setup();
		// Settling after setup lets the start-up broadcasts land in broadcasts before a test reads
		// them.
		host.settle();
		return shown.get();
	}

	private List<String> rows(Audio566315 screen)
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// RecyclerView creates its child rows only during layout, so without measure and layout
		// getChildCount() would stay 0; the bounds only need to fit the few rows the tests expect.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_item_title)).getText().toString());
		return titles;
	}

	private List<String> actions()
	{
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts)
			actions.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length()));
		// After clearing, the next call and status() see only broadcasts sent after this point.
		broadcasts.clear();
		return actions;
	}

	private String status(int index)
	{
		// Index counts from the last actions() call, so status(0) is the first broadcast since
		// then.
		return broadcasts.get(index).getStringExtra("com.SydaZo.music.PlaylistManager.extra.STATUS");
	}

	@Test
	public void firstStartBuildsShowsAndSavesThePlaylist()
	{
		Audio566315 screen = launch();
		// With no saved file the first broadcast is PLAYLIST_NOT_LOADED with status NOT_FOUND; it
		// is read before actions() clears the list.
		assertEquals("NOT_FOUND", status(0));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
		assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E"), rows(screen));
		assertEquals(PlaylistStatus.SAVED, Audio566315_PlaylistManager.getStatus(screen));
		assertTrue(screen.getFileStreamPath(FILE).exists());
	}

	@Test
	public void nextStartReadsTheSavedPlaylistAndAStaleOneIsRebuilt() throws Exception
	{
		launch();
		// Drops the first start's broadcasts so only the second start's are checked.
		actions();
		Audio566315 again = launch();
		List<String> actions = actions();
		// Only the second broadcast of this start is pinned down; whatever comes first is not
		// checked here.
		assertEquals("PLAYLIST_LOADED", actions.get(1));
		assertTrue(!actions.contains("PLAYLIST_EXPANDED"));
		assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E"), rows(again));

		// The second screen is torn down by hand and shown is nulled so the next launch() will not
		// destroy it again; the following actions() discards what the teardown sent.
		shown.pause().stop().destroy();
		shown = null;
		host.settle();
		actions();
		Playlist.Storage storage = new Playlist.Storage();
		storage.load(app, FILE);
		String json = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8");
		// 86400000 ms is 24 hours and 60000 ms one minute, so the saved time moves just over a day
		// into the past.
		long dayAndMore = 86400000L + 60000L;
		try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath(FILE))) {
			// Plain text replacement of the savedAt number, e.g. 1000000000000 becomes
			// 999913540000.
			out.write(json.replace(String.valueOf(storage.savedAt), String.valueOf(storage.savedAt - dayAndMore)).getBytes("UTF-8"));
		}
		Audio566315 third = launch();
		// The back-dated file is rejected as STALE and the playlist is rebuilt and saved again.
		assertEquals("STALE", status(0));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
		assertEquals(3, rows(third).size());
		storage.load(app, FILE);
		// The fresh save stamped the current time, so savedAt lies within the last minute.
		assertTrue(System.currentTimeMillis() - storage.savedAt < 60000L);
	}

	@Test
	public void refreshShowsProgressUntilTheListIsRebuilt()
	{
		Audio566315 screen = launch();
		actions();
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// The refresh item has no action view while idle, one while the rebuild runs and none
		// again once it is done.
		assertNull(refresh.getActionView());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertNotNull(refresh.getActionView());
		host.settle();
		assertNull(refresh.getActionView());
		// Refreshing skips loading: only the expansion and the save are broadcast.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
		assertEquals(3, rows(screen).size());
	}

	private void startManager(String action, String filename)
	{
		// Explicit intent aimed at the manager class, so it reaches that service whatever the
		// action string.
		Intent intent = new Intent(MANAGER + "action." + action, null, app, Audio566315_PlaylistManager.class);
		// A null filename leaves the extra out, which the SAVE-without-filename case relies on.
		if (filename != null)
			intent.putExtra("com.SydaZo.music.PlaylistManager.extra.FILENAME", filename);
		app.startService(intent);
	}

	@Test
	public void unreadableFileAndSavesWithoutPlaylistOrFilenameAreErrors() throws Exception
	{
		// Text that is not valid JSON, so loading fails with ERROR_LOADING.
		try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("{not json".getBytes("UTF-8"));
		}
		startManager("LOAD", FILE);
		host.settle();
		assertEquals("ERROR_LOADING", status(0));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());

		// After the failed load there is no playlist, so even a SAVE with a filename fails.
		startManager("SAVE", FILE);
		host.settle();
		assertEquals("ERROR_SAVING", status(0));
		// Gives the manager a playlist, so this second SAVE fails only for the missing filename.
		Audio566315_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
		startManager("SAVE", null);
		host.settle();
		// Index 1 because actions() was not called between the two saves, so both error broadcasts
		// are still recorded.
		assertEquals("ERROR_SAVING", status(1));
		assertEquals(Arrays.asList("ERROR", "ERROR"), actions());
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio566315_PlaylistManager.getStatus((android.content.ContextWrapper) app));
	}

	@Test
	public void cancelStopsALoadOrAnExpansionInProgress()
	{
		launch();
		actions();
		for (String action : new String[] { "LOAD", "EXPAND" })
		{
			// Reads the service's private mServiceLooper and pauses it, so LOAD or EXPAND and then
			// CANCEL are both sent before the worker handles the first one.
			Looper worker = ReflectionHelpers.getField(host.service(Audio566315_PlaylistManager.class), "mServiceLooper");
			shadowOf(worker).pause();
			startManager(action, FILE);
			startManager("CANCEL", null);
			host.settle();
			assertEquals(action.equals("LOAD") ? "CANCELLED_LOADING" : "CANCELLED_EXPANDING", status(0));
			assertTrue(!actions().contains(action.equals("LOAD") ? "PLAYLIST_LOADED" : "PLAYLIST_EXPANDED"));
		}
	}

	@Test
	public void aSavedPlaylistReadsBackAsTheSamePlaylist() throws Exception
	{
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.name = "Audio566315/list";
		builder.playMode = Playlist.PlayMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Four parallel arrays with one entry per track.
		builder.setTracks(new String[] { "a.wav", "http://127.0.0.1/b.wav" }, new String[] { "A", "B" },
				new String[] { "first", "second" }, new String[] { "asset", "file" });
		Playlist saved = builder.build();
		// Set after build, so the round trip also covers a field that setTracks does not fill.
		saved.items.get(1).artist = "Someone";
		// Shuffling and moving the current index make the saved file carry a shuffle order and a
		// position to compare.
		saved.shuffle();
		saved.setCurrentIndex(1);
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("list.json", Context.MODE_PRIVATE))) {
			new Playlist.Storage(saved).write(out);
		}
		Playlist.Storage storage = new Playlist.Storage();
		storage.load(app, "list.json");
		Playlist loaded = new Playlist(storage, app);
		assertTrue(loaded.isSameAs(saved));
		assertEquals(saved.items, loaded.items);
		assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.PlayMode.SHUFFLE, loaded.playMode);
		Playlist.Expander expander = new Playlist.Expander(saved.id, saved.name);
		// The same id and name with no tracks added still counts as the same playlist, while a
		// changed name (below) does not.
		assertTrue(expander.addTracks(new String[0], new String[0], new String[0], new String[0]).build().isSameAs(saved));
		builder.name = "Audio566315/other";
		assertTrue(!builder.build().isSameAs(saved));
	}
}
