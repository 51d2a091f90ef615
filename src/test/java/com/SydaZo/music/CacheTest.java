/*
 * Tests the audio cache end to end against a local HTTP server: downloads started by intent or
 * from the screen's context menu, cancels, failures, deletes, and the merging of saved cache map
 * files. Each test checks the outcome through the local broadcasts recorded in heard, the
 * service's map and the files on disk. Each test gets a fresh AndroidHost and the cache service it
 * creates, and runs work to completion with host.settle. The server returns a 10-second WAV for
 * any .wav path and an HTML page otherwise, and a 404 for paths under /missing. For /slow paths it
 * holds back all but the first 100 bytes until the test releases them.
 */
package com.SydaZo.music;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.SydaZo.music.CacheItem.ItemState.CANCELLED;
import static com.SydaZo.music.CacheItem.ItemState.DOWNLOADED;
import static com.SydaZo.music.CacheItem.ItemState.ERROR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	/**
	 * Prefix for the cache's actions and extras, used both for the intents the test starts and for
	 * the broadcast actions it listens for.
	 */
	private static final String P = "com.exampleapp.music.";
	private static final String B = P + "AudioCache.broadcast.";
	private static final String F = P + "FileDownloader.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every matching local broadcast in the order received; find returns the first of a kind, so a
	 * check on a later repeat reads the tail of the list instead.
	 */
	private final List<Intent> heard = new ArrayList<>();
	/**
	 * Counts the HTTP requests the server receives, so a test can prove a download was answered
	 * from the cache or refused before any request was made.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * slowStarted opens once a /slow response has sent its first 100 bytes; slowRelease lets that
	 * response finish.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * A cached pool lets a held /slow response block one thread while other requests are still
	 * served.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();
	/**
	 * 80000 bytes of 8-bit mono samples at 8000 bytes per second; the host's header decoding gives
	 * 80000 * 1000 / 8000 = 10000 ms.
	 */
	private final byte[] wav = wav(80000);
	private HttpServer server;
	private AndroidHost host;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException
	{
		// Port 0 lets the system pick a free port; url reads the actual port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(pool);
		server.createContext("/", this::serve);
		server.start();
		// Built after the server so that the cache service it creates, after the constructor has
		// reset the static cache maps, belongs to this test alone.
		host = new AndroidHost();
		cache = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter(F + "CANCELLED");
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "ERROR"})
			filter.addAction(B + action);
		// An intent filter matches only if every category of the intent is in the filter, so
		// broadcasts that carry the default category would be missed without this line.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// Releases any held /slow response first, so its handler does not sit out the 10-second
		// wait.
		slowRelease.countDown();
		server.stop(0);
		pool.shutdownNow();
	}

	@Test
	public void downloadFetchesCachesAndSavesTheFile() throws Exception
	{
		String uri = url("a.wav");
		menu(launch(uri).get(), 12, 0);
		host.settle();
		Intent done = heard(B + "DOWNLOADED");
		assertEquals(uri, done.getStringExtra(P + "extra.FROM_URI"));
		File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
		assertEquals(new File(cache.currentMap.getDirectory()), file.getParentFile());
		assertArrayEquals(wav, Files.readAllBytes(file.toPath()));
		assertTrue(cache.getItem(uri).cached);
		assertEquals(DOWNLOADED, cache.getItem(uri).state);
		assertTrue(read("audio_cache.dat").getItem(uri).cached);

		start("DOWNLOAD", "FROM_URI", uri);
		host.settle();
		assertEquals(file.getPath(), heard(B + "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		// One request in total: the second DOWNLOAD was answered from the existing file with
		// ALREADY_IN_CACHE and the same path.
		assertEquals(1, requests.get());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		String uri = url("slow.wav");
		Audio566315 screen = launch(uri).get();
		menu(screen, 12, 0);
		Intent download = shadowOf(app).getNextStartedService();
		// The downloader is driven by hand instead of through settle, so the cancel can be
		// delivered while the server is still holding back the body.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
		downloader.get().onStartCommand(download, 0, 1);
		// Waits until the server has sent the first 100 bytes, which proves the download is in
		// progress.
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		menu(screen, 13, 0);
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Android destroys a service that stopped itself, dropping the intents still queued.
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		downloader.destroy();
		slowRelease.countDown();
		// After the release, the download's worker thread is joined for up to 10 seconds, so its
		// outcome is recorded before settle and the checks.
		ReflectionHelpers.<Looper>getField(downloader.get(), "mServiceLooper").getThread().join(10000);
		host.settle();
		assertEquals(uri, heard(F + "CANCELLED").getStringExtra(P + "extra.FROM_URI"));
		assertEquals(CANCELLED, cache.getItem(uri).state);
		assertFalse(cache.getItem(uri).cached);
		assertFalse(new File(cache.getItemPath(uri)).exists());
		// The download that was running must not also report success.
		assertNull(find(B + "DOWNLOADED"));
		// A cancel with no extras stops whatever is running.
		app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
		host.settle();
		assertEquals(F + "CANCELLED", heard.get(heard.size() - 1).getAction());
	}

	@Test
	public void failedDownloadsEndInErrorAndNoFile() throws Exception
	{
		// missing.wav gets a 404 and page.html gets an HTML page; both must end in ERROR.
		start("DOWNLOAD", "FROM_URI", url("missing.wav"));
		start("DOWNLOAD", "FROM_URI", url("page.html"));
		host.settle();
		assertEquals(ERROR, cache.getItem(url("missing.wav")).state);
		assertEquals(ERROR, cache.getItem(url("page.html")).state);
		int errors = 0;
		for (Intent intent : heard)
			errors += intent.getAction().equals(B + "ERROR") ? 1 : 0;
		assertEquals(2, errors);
		// No partial file may be left in the cache directory.
		assertEquals(0, new File(cache.currentMap.getDirectory()).list().length);

		// With no active network the download must fail before reaching the server, so requests
		// stays at 2 from the two earlier attempts.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start("DOWNLOAD", "FROM_URI", url("a.wav"));
		host.settle();
		Intent noNetwork = heard.get(heard.size() - 1);
		assertEquals(B + "ERROR", noNetwork.getAction());
		assertEquals(url("a.wav"), noNetwork.getStringExtra(P + "extra.FILE"));
		assertEquals(2, requests.get());
		assertFalse(cache.isItemReady(url("a.wav")));
		assertEquals(0, new File(cache.currentMap.getDirectory()).list().length);
	}

	@Test
	public void deleteRemovesTheDownloadedFileOfflineToo() throws Exception
	{
		String uri = url("a.wav"), b = url("b.wav");
		start("DOWNLOAD", "FROM_URI", uri);
		start("DOWNLOAD", "FROM_URI", b);
		host.settle();
		File file = new File(cache.getItemPath(uri)), fileB = new File(cache.getItemPath(b));
		assertTrue(file.exists());
		// The network is turned off before the delete to show that deleting needs no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start("DELETE", "FROM_URI", uri);
		host.settle();
		Intent deleted = heard(B + "DELETED");
		assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(cache.getItem(uri).cached);

		// A delete that ends after the service is gone is still recorded in its map.
		AudioCacheMap map = cache.currentMap;
		// The map was captured before onDestroy so that its entry for b can still be read once the
		// service is gone.
		assertTrue(cache.deleteItem(b));
		cache.onDestroy();
		host.settle();
		assertFalse(fileB.exists() || map.getItem(b).cached);
	}

	@Test
	public void connectingLoadsMergesAndChecksTheCacheFiles() throws Exception
	{
		String a = url("a.wav"), b = url("b.wav"), c = url("c.wav");
		start("DOWNLOAD", "FROM_URI", a);
		start("DOWNLOAD", "FROM_URI", b);
		host.settle();
		File fileA = new File(cache.getItemPath(a)), fileB = new File(cache.getItemPath(b));
		// Saves the live map to audio_cache.dat, the file a new process would load.
		start("SAVE_CACHE", "FILENAME", "audio_cache.dat");
		host.settle();
		assertEquals("audio_cache.dat", heard(B + "SAVED").getStringExtra(P + "extra.FILENAME"));
		// The second map points a at a different file, old_a.wav, and adds c, which the live map
		// lacks.
		AudioCacheMap old = new AudioCacheMap(null);
		File oldA = put(old, a, "old_a.wav"), fileC = put(old, c, "c.wav");
		AudioCacheService.putCacheMap("Audio566315_cache.dat", old);
		// AudioCacheSaver writes the map registered under that name to Audio566315_cache.dat.
		app.startService(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "Audio566315_cache.dat"));
		host.settle();
		// As in a new process, the maps are known only from their files.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService.putCacheMap("Audio566315_cache.dat", null);

		// Launching with a, b and c connects the screen to the cache, which must load
		// audio_cache.dat, merge the other file into it and then delete that file.
		ActivityController<Audio566315> controller = launch(a, b, c);
		assertEquals("audio_cache.dat", cache.currentFilename);
		assertFalse(app.getFileStreamPath("Audio566315_cache.dat").exists());
		// For a, the live map's file wins over the old entry, whose file is deleted with a DELETED
		// broadcast; c is taken over from the old map.
		assertEquals(fileA.getPath(), cache.getItemPath(a));
		assertEquals(fileC.getPath(), cache.getItemPath(c));
		assertTrue(cache.getItem(a).cached && cache.getItem(b).cached && cache.getItem(c).cached);
		assertEquals(oldA.getPath(), heard(B + "DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(oldA.exists());

		// b's file is removed outside the cache, then the screen is stopped and restarted, so the
		// reconnect must notice the missing file and mark only b as not cached.
		assertTrue(fileB.delete());
		controller.pause().stop().restart().start().resume();
		host.settle();
		assertFalse(cache.getItem(b).cached);
		assertTrue(cache.getItem(a).cached && cache.getItem(c).cached);
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception
	{
		String uri = url("a.wav");
		// The file goes in the current map's directory but is recorded in other.dat; mkdirs must
		// succeed, so the directory held nothing before.
		File file = new File(cache.currentMap.getDirectory(), "a.wav");
		assertTrue(file.getParentFile().mkdirs());
		// FileDownloader is started directly with the target path and the name of the cache file
		// that should record the result.
		app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.TO_PATH", file.getPath()).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
		host.settle();
		AudioCacheMap other = read("other.dat");
		assertTrue(other.getItem(uri).cached);
		assertEquals(DOWNLOADED, other.getItem(uri).state);
		assertEquals(file.getPath(), other.getItemPath(uri));
		// The live map learns nothing of this download, though the DOWNLOADED broadcast is still
		// sent.
		assertFalse(cache.isItemReady(uri));
		assertEquals(uri, heard(B + "DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
	}

	@Test
	public void contextMenuDownloadsPlaysAndDeletes() throws Exception
	{
		String a = url("a.wav"), b = url("b.wav");
		Audio566315 screen = launch(a, b).get();
		AudioService player = host.service(AudioService.class);
		menu(screen, 11, 1);
		host.settle();
		assertTrue(cache.getItem(b).cached);
		assertEquals(b, player.getCurrentItem().uri);
		assertTrue(player.isPlaying());
		menu(screen, 16, 1);
		host.settle();
		assertTrue(player.isPaused());
		menu(screen, 14, 1);
		// Two seconds on the main looper clock let playback move past position 0 before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		host.settle();
		assertTrue(player.isPlaying() && player.getCurrentPosition() > 0);
		// A stored progress of 2000 is set so the next step can show it reset to 0 along with the
		// player position.
		cache.setItemProgress(b, 2000);
		menu(screen, 18, 1);
		host.settle();
		assertEquals(0, player.getCurrentPosition());
		assertEquals(0, cache.getItem(b).progress);
		// The same group on row 0, whose track a was never downloaded, must leave a known to the
		// cache but not ready, while b stays ready.
		menu(screen, 18, 0);
		assertTrue(cache.hasItem(a) && !cache.isItemReady(a) && cache.isItemReady(b));
		menu(screen, 17, 1);
		host.settle();
		assertTrue(player.isStopped());
		// The path is read before the delete, because afterwards the item is no longer cached.
		File file = new File(cache.getItemPath(b));
		menu(screen, 19, 1);
		host.settle();
		assertEquals(b, heard(B + "DELETED").getStringExtra(P + "extra.FROM_URI"));
		assertFalse(file.exists() || cache.getItem(b).cached);
	}

	private ActivityController<Audio566315> launch(String... uris) throws Exception
	{
		// The id is a name-based UUID of this name, so the same name always yields the same id.
		String name = "Audio566315/playlist_1006458_872899_566315";
		JSONArray items = new JSONArray();
		for (String uri : uris)
			items.put(new JSONObject().put("uri", uri).put("title", uri).put("type", "FILE"));
		JSONObject playlist = new JSONObject().put("name", name).put("items", items)
				.put("id", UUID.nameUUIDFromBytes(name.getBytes("UTF-8")).toString());
		// The playlist is written to the screen's saved file before the activity is built, so
		// setup loads these tracks; savedAt is the current time.
		Files.write(new File(app.getFilesDir(), "Audio566315_playlist.json").toPath(), new JSONObject()
				.put("savedAt", System.currentTimeMillis()).put("playlist", playlist).toString().getBytes("UTF-8"));
		ActivityController<Audio566315> controller = Robolectric.buildActivity(Audio566315.class).setup();
		host.settle();
		return controller;
	}

	/**
	 * Calls onContextItemSelected directly with no menu shown; the item id is the row index and
	 * the group id is set alongside it.
	 */
	private static void menu(Audio566315 screen, int group, int track)
	{
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	private void start(String action, String extra, String value)
	{
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra." + extra, value));
	}

	private Intent find(String action)
	{
		for (Intent intent : heard)
			if (intent.getAction().equals(action))
				return intent;
		return null;
	}

	private Intent heard(String action)
	{
		Intent intent = find(action);
		if (intent == null)
			fail(action + " was not broadcast");
		return intent;
	}

	/**
	 * Writes the test WAV into the map's directory and records it as a finished download, so the
	 * file and the map agree.
	 */
	private File put(AudioCacheMap map, String uri, String name) throws IOException
	{
		File file = new File(map.getDirectory(), name);
		Files.write(file.toPath(), wav);
		map.setPath(uri, file.getPath());
		map.setCached(uri, true);
		map.setItemStatus(uri, DOWNLOADED);
		return file;
	}

	private AudioCacheMap read(String filename) throws IOException
	{
		// Reads a map from the app's private file of that name, in the form AudioCacheMap.read
		// expects.
		try (DataInputStream in = new DataInputStream(new FileInputStream(app.getFileStreamPath(filename)))) {
			return AudioCacheMap.read(in);
		}
	}

	private String url(String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		requests.incrementAndGet();
		String path = exchange.getRequestURI().getPath();
		boolean audio = path.endsWith(".wav");
		byte[] body = audio ? wav : "<html><body>Not here</body></html>".getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", audio ? "audio/x-wav" : "text/html; charset=utf-8");
		// The status and full length are sent before the body, so a /slow response announces the
		// whole length and then stalls after 100 bytes.
		exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			// For other paths head is 0: the first write sends nothing and the whole body goes out
			// in the last write.
			int head = path.startsWith("/slow") ? 100 : 0;
			out.write(body, 0, head);
			out.flush();
			if (head > 0)
			{
				slowStarted.countDown();
				slowRelease.await(10, TimeUnit.SECONDS);
			}
			out.write(body, head, body.length - head);
		} catch (InterruptedException e) {
			// An interrupt while the response is held, as from shutdownNow, ends the exchange as
			// an IO failure.
			throw new IOException(e);
		}
	}

	private static byte[] wav(int samples)
	{
		// A 44-byte canonical header: RIFF size 36 + samples, a 16-byte PCM fmt chunk (format 1,
		// one channel, 8000 Hz, byte rate 8000, block align 1, 8 bits), then a data chunk of
		// samples bytes left at zero.
		ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
				.putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
		return wav.array();
	}
}
