package com.SydaZo.music;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android that Robolectric leaves out, for the start and the tests: it runs the
 * real service for each intent the app starts (one instance per service, destroyed once it has
 * stopped itself and gone quiet), hands bound clients the real service's binder, runs AsyncTasks
 * on a worker it can wait for, and decodes media for ShadowMediaPlayer as a device would: a WAV
 * file's duration from its header, anything else as an endless stream, nothing for a source that
 * can't be read.
 */
public final class AndroidHost
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private final List<Intent> bindIntents = new ArrayList<>();
	private final ThreadPoolExecutor tasks =
			new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private int startId;

	public AndroidHost()
	{
		// Each test is a new process on a device with its storage mounted: no receivers, cache
		// maps or playlist are left from the last one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		Audio566315_PlaylistManager.setCurrentPlaylist(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				return "fd:" + wavDuration(new FileInputStream(fd).getChannel(), offset);
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return decode(ReflectionHelpers.<String>getField(source, "dataSource"));
			}
		});
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		bindable(new Intent("com.SydaZo.music.audio.action.START", null, app, AudioService.class), true);
		bindable(new Intent("com.SydaZo.music.audio.action.PLAY", null, app, AudioService.class), false);
		bindable(new Intent(app, AudioCacheService.class), true);
	}

	/**
	 * Robolectric records a bind among the started services too: an intent the app only binds
	 * with is not started. A PLAY that the screen also binds with, while its player is unbound,
	 * is started twice here.
	 */
	private void bindable(Intent intent, boolean bindOnly)
	{
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				intent, intent.getComponent(), service(intent.getComponent()).onBind(intent));
		if (bindOnly)
			bindIntents.add(intent);
	}

	private boolean isBind(Intent intent)
	{
		for (Intent bind : bindIntents)
			if (bind.filterEquals(intent))
				return true;
		return false;
	}

	/**
	 * The running instance of the service, created when there is none.
	 */
	public Service service(ComponentName component)
	{
		Service service = services.get(component.getClassName());
		if (service == null)
		{
			try {
				Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
				service = Robolectric.buildService(type, null).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			services.put(component.getClassName(), service);
		}
		return service;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type)
	{
		return (T) service(new ComponentName(app, type));
	}

	/**
	 * Runs what the app has started until the services, their workers, the tasks and the main
	 * looper are quiet.
	 */
	public void settle()
	{
		for (int round = 0; round < 10000; round++)
		{
			boolean busy = false;
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true)
				if (!isBind(intent))
					service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
			for (Service service : new ArrayList<>(services.values()))
			{
				if (!(service instanceof IntentService))
					continue;
				Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
				if (!shadowOf(worker).isIdle())
				{
					shadowOf(worker).idle();
					busy = true;
				}
				else if (shadowOf(service).isStoppedBySelf())
				{
					services.remove(service.getClass().getName());
					service.onDestroy();
					busy = true;
				}
			}
			if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty())
			{
				busy = true;
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
		throw new IllegalStateException("The app did not settle");
	}

	private static ShadowMediaPlayer.MediaInfo decode(String source)
	{
		int duration = -1;
		if (source.startsWith("fd:"))
			duration = Integer.parseInt(source.substring(3));
		else if (source.startsWith("http"))
		{
			try (InputStream in = new URL(source).openStream()) {
				byte[] header = new byte[44];
				int n = 0;
				for (int r; n < 44 && (r = in.read(header, n, 44 - n)) != -1; n += r);
				duration = n == 44 ? wavDuration(ByteBuffer.wrap(header)) : Integer.MAX_VALUE;
			} catch (IOException e) {
				return null;
			}
		}
		return duration >= 0 ? new ShadowMediaPlayer.MediaInfo(duration, 0) : null;
	}

	private static int wavDuration(java.nio.channels.FileChannel channel, long offset)
	{
		ByteBuffer header = ByteBuffer.allocate(44);
		try {
			channel.read(header, offset);
		} catch (IOException e) {
			return -1;
		}
		header.flip();
		return header.remaining() == 44 ? wavDuration(header) : -1;
	}

	/**
	 * Milliseconds of a canonical 44-byte WAV header; an endless stream for any other data.
	 */
	private static int wavDuration(ByteBuffer header)
	{
		header.order(ByteOrder.LITTLE_ENDIAN);
		if (header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157)
			return Integer.MAX_VALUE;
		return (int) (header.getInt(40) * 1000L / header.getInt(28));
	}
}
