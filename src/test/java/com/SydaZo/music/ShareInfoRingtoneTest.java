/*
 * Robolectric tests of what the screen does with one track: share it, show its info, or make it
 * the ringtone, notification or alarm sound, plus the status page parser. launch() writes the
 * given items as the saved playlist, registers a media provider that records every insert in
 * media, starts the screen and lays out its list so rows exist, and records RINGTONE_SET
 * broadcasts in sent. serve() starts a local HTTP server: /7.html answers with page, any other
 * path with the tone_e.wav asset, and each request first waits on gate. Context-menu actions are
 * chosen by group id through entry() and pick().
 */
package com.SydaZo.music;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareInfoRingtoneTest
{
	/**
	 * Becomes the playlist name in launch(), and its UTF-8 bytes give the name-based UUID used as
	 * the playlist id.
	 */
	private static final String NAME = "Audio566315/playlist_1006458_872899_566315";
	private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> sent = new ArrayList<>();
	/**
	 * Each inserted row in insert order; the nth insert gets id n, which row() maps back to index
	 * n - 1.
	 */
	private final List<ContentValues> media = new ArrayList<>();
	private AndroidHost host;
	private ActivityController<Audio566315> controller;
	private Audio566315 screen;
	private HttpServer server;
	/**
	 * Body served for /7.html: six numbers and then the title, e.g. 12 listeners, status 1, peak
	 * 30, maximum 100, 9 unique and 128 kbps for "Some Song". Volatile because the server thread
	 * reads it while the test thread may replace it.
	 */
	private volatile String page = "<html><body>12,1,30,100,9,128,Some Song</body></html>";
	/**
	 * A count of 0 lets requests through at once; a test that swaps in a count of 1 holds every
	 * response until it counts down.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);

	@After
	public void stop()
	{
		// Releases any handler still waiting on gate before the server stops.
		gate.countDown();
		if (server != null)
			server.stop(0);
	}

	private String serve() throws IOException
	{
		// Port 0 makes the system pick a free port, which is read back for the returned URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					gate.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				// Any path other than /7.html, such as /song.wav, gets the tone_e.wav bytes.
				byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
						? page.getBytes("UTF-8") : asset("tone_e.wav");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static String item(String uri, String title, String type, String more)
	{
		// Builds one playlist item as JSON without escaping; more is appended as it is, so it is
		// empty or starts with a comma.
		return "{\"uri\":\"" + uri + "\",\"title\":\"" + title + "\",\"type\":\"" + type + "\"" + more + "}";
	}

	/**
	 * Starts the screen on a device with storage and a media store, with these tracks saved as
	 * its playlist (the app's own tracks when there are none).
	 */
	private void launch(String... items) throws IOException
	{
		if (items.length > 0)
			Files.write(new File(app.getFilesDir(), "Audio566315_playlist.json").toPath(), ("{\"savedAt\":"
					+ System.currentTimeMillis() + ",\"playlist\":{\"id\":\"" + UUID.nameUUIDFromBytes(NAME.getBytes("UTF-8"))
					+ "\",\"name\":\"" + NAME + "\",\"items\":[" + String.join(",", items) + "]}}").getBytes("UTF-8"));
		// Fake media store: query finds nothing, getType reads MIME_TYPE from the recorded row,
		// insert records the values and returns the URI with the row's id, and delete and update
		// change nothing.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return row(u).getAsString(AudioColumns.MIME_TYPE); }
			public Uri insert(Uri u, ContentValues v) { media.add(v); return ContentUris.withAppendedId(u, media.size()); }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		host = new AndroidHost();
		controller = Robolectric.buildActivity(Audio566315.class).setup();
		screen = controller.get();
		host.settle();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		IntentFilter set = new IntentFilter("com.SydaZo.music.SetRingtoneService.RINGTONE_SET");
		set.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent.getAction());
			}
		}, set);
	}

	private ContentValues row(Uri uri)
	{
		// e.g. a URI ending in /3 gives media.get(2).
		return media.get((int) ContentUris.parseId(uri) - 1);
	}

	private static byte[] asset(String name) throws IOException
	{
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1; )
				out.write(b);
			return out.toByteArray();
		}
	}

	private void writeSettings(int mode)
	{
		// Sets the app's WRITE_SETTINGS app-op: MODE_ERRORED makes it denied, MODE_ALLOWED
		// granted.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private MenuItem entry(int pos, int group)
	{
		// Builds the row's context menu as Android would and returns its first item in the given
		// group, or null when the row offers none.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(pos).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		return null;
	}

	private void pick(int pos, int group)
	{
		// The screen must report the selection as handled.
		assertTrue(screen.onContextItemSelected(entry(pos, group)));
	}

	private String shared()
	{
		// The next started activity must be a send intent; its text is what was shared.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The texts of the info dialog's visible rows, a divider as "-". */
	private static String rows(Dialog dialog)
	{
		// The scroll view's only child holds the rows in order.
		ViewGroup rows = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.scrollview)).getChildAt(0);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++)
			if (rows.getChildAt(i).getVisibility() == View.VISIBLE)
				text.append(rows.getChildAt(i) instanceof TextView ? ((TextView) rows.getChildAt(i)).getText() : "-").append('|');
		return text.toString();
	}

	private void assertSet(int type, String dir, String flag, String file, String audio) throws IOException
	{
		File copy = new File(Environment.getExternalStoragePublicDirectory(dir), file);
		assertArrayEquals(asset(audio), Files.readAllBytes(copy.toPath()));
		// The default sound URI for the type resolves to a recorded media row through its id.
		ContentValues sound = row(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		assertEquals(copy.getAbsolutePath(), sound.getAsString(AudioColumns.DATA));
		assertTrue(sound.getAsBoolean(flag));
		// Exactly one RINGTONE_SET since the last check; clearing lets a test call this again.
		assertEquals(Arrays.asList("com.SydaZo.music.SetRingtoneService.RINGTONE_SET"), sent);
		sent.clear();
	}

	@Test
	public void shareSendsWhatIsListenedTo() throws Exception
	{
		launch(item("tone_a.wav", "Tone A", "ASSET", ",\"album\":\"Al\",\"artist\":\"Ar\",\"year\":\"1999\""));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// With nothing playing the toolbar share names no track.
		assertEquals("Listening to Music", shared());
		pick(0, 4);
		// Group 4 shares the chosen track, with album, artist and year in brackets.
		assertEquals("Listening to Tone A (Al, Ar, 1999)", shared());
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
		host.settle();
		assertTrue(host.service(AudioService.class).isPlaying());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// Once the track plays, the toolbar share names it without the details.
		assertEquals("Listening to Tone A", shared());
	}

	@Test
	public void trackInfoShowsTheRowsThatHaveValues() throws Exception
	{
		String url = serve();
		launch(item("tone_a.wav", "Tone A", "ASSET", ",\"description\":\"A tone\""),
				item(url + "/live", "Radio", "LIVE_STREAM", ""));
		pick(0, 6);
		// Group 6 asks for info: dialog 3 shows progress during the lookup and is gone afterwards,
		// and dialog 2 shows the result.
		assertTrue(((ProgressDialog) shadowOf(screen).getDialogById(3)).isShowing());
		host.settle();
		assertNull(shadowOf(screen).getDialogById(3));
		AlertDialog info = (AlertDialog) shadowOf(screen).getDialogById(2);
		assertTrue(info.isShowing());
		assertEquals("Tone A|Description|-|A tone|", rows(info));

		String nl = System.getProperty("line.separator");
		// First pass parses page into title and stream rows; the page is then set to one that
		// cannot be parsed, so the second pass shows only the name.
		for (String shown : new String[] { "Radio" + nl + nl + "Some Song|Stream|-|Server online" + nl
				+ "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl + "Maximum listeners: 100" + nl
				+ "Bitrate: 128 kbps|", "Radio|" })
		{
			info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Robolectric prepares a kept dialog only when it creates it; Android does on each show.
			screen.removeDialog(2);
			pick(1, 6);
			host.settle();
			info = (AlertDialog) shadowOf(screen).getDialogById(2);
			assertEquals(shown, rows(info));
			page = "<html><body>Server is down</body></html>";
		}
	}

	@Test
	public void cancellingTrackInfoStopsTheLookup() throws Exception
	{
		String url = serve();
		launch(item(url + "/live", "Radio", "LIVE_STREAM", ""));
		gate = new CountDownLatch(1);
		pick(0, 6);
		// Cancels the progress dialog and runs the main looper before the held request is
		// released, so the late answer opens no info dialog.
		shadowOf(screen).getDialogById(3).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		gate.countDown();
		host.settle();
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}

	@Test
	public void trackInfoRestoredWhileThePlaylistLoadsStillShows() throws Exception
	{
		launch(item("tone_a.wav", "Tone A", "ASSET", ",\"description\":\"A tone\""));
		pick(0, 6);
		// The screen is recreated while the playlist manager is busy loading.
		app.getSharedPreferences("com.SydaZo.music.Audio566315.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", "LOADING").commit();
		screen = controller.recreate().get();
		// Android shows the saved progress dialog again; Robolectric keeps no managed dialogs.
		screen.showDialog(3);
		host.settle();
		assertEquals("Tone A|Description|-|A tone|", rows(shadowOf(screen).getDialogById(2)));
	}

	@Test
	public void ringtoneAsksForWriteSettingsThenStorage() throws Exception
	{
		launch();
		writeSettings(AppOpsManager.MODE_ERRORED);
		// Group 1 sets the ringtone; with write settings denied it asks no permission yet and
		// shows a confirmation first.
		pick(0, 1);
		assertNull(shadowOf(screen).getLastRequestedPermission());
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request),
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		// Confirming opens the system write-settings page for this package with request code 50.
		assertEquals(50, settings.requestCode);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.SydaZo.music", settings.intent.getDataString());

		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		// Once write settings is allowed, the result leads to the storage permission request with
		// code 1.
		assertEquals(1, storage.requestCode);
		assertArrayEquals(new String[] { WRITE }, storage.requestedPermissions);

		shadowOf(app).grantPermissions(WRITE);
		screen.onRequestPermissionsResult(1, storage.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		host.settle();
		assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, AudioColumns.IS_RINGTONE,
				"tone_a.wav", "tone_a.wav");
	}

	@Test
	public void notificationAndAlarmSoundsAreSetWhenAllowed() throws Exception
	{
		String url = serve();
		launch(item("tone_c.wav", "Tone C", "ASSET", ""), item(url + "/song.wav", "Song", "FILE", ""));
		// With storage granted, both sounds are set without any dialog.
		shadowOf(app).grantPermissions(WRITE);
		pick(0, 2);
		host.settle();
		assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, AudioColumns.IS_NOTIFICATION,
				"tone_c.wav", "tone_c.wav");
		pick(1, 3);
		host.settle();
		// The second track is fetched from the server and saved under its URL's file name,
		// song.wav, holding the tone_e.wav bytes.
		assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, AudioColumns.IS_ALARM,
				"song.wav", "tone_e.wav");
	}

	@Test
	public void soundsThatCannotBeSetAreRefused() throws Exception
	{
		String url = serve();
		launch(item("tone_a.wav", "Tone A", "ASSET", ""), item(url + "/live", "Radio", "LIVE_STREAM", ""));
		shadowOf(app).grantPermissions(WRITE);
		pick(1, 2);
		// A live stream cannot become a sound, whatever the storage state.
		assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pick(0, 3);
		assertEquals("Unable to set the alarm sound: no external storage is available", ShadowToast.getTextOfLatestToast());
		host.settle();
		// Neither refused sound sent a RINGTONE_SET broadcast.
		assertTrue(sent.isEmpty());

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// With no phone the ringtone entry (group 1) is not offered, the notification entry (group
		// 2) still is.
		assertNull(entry(0, 1));
		assertNotNull(entry(0, 2));
	}

	@Test
	public void statusPageRules()
	{
		ShoutcastMetadata md = ShoutcastMetadata.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>3,0,15,200,2,64,Artist, Band - Song, Live</body></html>\n");
		// The first six fields are numbers; everything after the sixth comma, commas included, is
		// the title.
		assertEquals("Artist, Band - Song, Live", md.getSongTitle());
		assertEquals(Arrays.asList(3, 0, 15, 200, 2, 64), Arrays.asList(md.currentListeners, md.serverStatus,
				md.peakListeners, md.maxListeners, md.uniqueListeners, md.bitrate));
		// Too few fields, or a field that is not a number where one is expected, makes parse
		// return null.
		assertNull(ShoutcastMetadata.parse("<html><body>1,1,2,3</body></html>"));
		assertNull(ShoutcastMetadata.parse("<html><body>a,1,2,3,4,5,Song</body></html>"));
	}
}
