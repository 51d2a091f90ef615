package com.SydaZo.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer and tells the screen what it does through local
 * broadcasts. Started with the actions below, and bound by the screen.
 */
public class AudioService extends Service implements
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener
{
	public enum State { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.SydaZo.music.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String EXTRA_PREFIX = "com.SydaZo.music.extra.";
	private static final String BROADCAST_PREFIX = "com.SydaZo.music.broadcast.";

	/**
	 * The service that runs now, if any; read and written on the main thread only.
	 */
	private static AudioService running;

	public int errorCount;
	private Playlist playlist;
	private MediaPlayer player;
	private State state = State.Stopped;
	private AudioItem currentItem;
	private int duration = -1;
	private int playerType;
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		running = this;
	}

	@Override
	public void onDestroy()
	{
		release();
		if (running == this)
			running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (action != null)
		{
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			if (ACTION_PLAY.equals(action))
				play(intent);
			else if (ACTION_PAUSE.equals(action))
			{
				if (state == State.Playing)
				{
					player.pause();
					setState(State.Paused);
				}
			}
			else if (ACTION_STOP.equals(action))
				stop();
			else if (ACTION_PREVIOUS.equals(action) && playlist != null)
			{
				playlist.previous();
				playCurrent();
			}
			else if (ACTION_NEXT.equals(action) && playlist != null)
			{
				playlist.next(Playlist.MoveType.MANUAL);
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Resumes the paused track when the intent names it or no track; otherwise plays the named
	 * track, the current one, or the first. A playlist id the service does not hold is loaded
	 * first through the intent's load intent, and its track played once the manager has it.
	 */
	private void play(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		if (id != null && (playlist == null || !id.equals(playlist.id)))
		{
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			if (loadIntent != null)
			{
				pendingPlaylistId = id;
				pendingTrackIndex = index;
				autoPlay = true;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					autoPlay = false;
				}
			}
			return;
		}
		if (playlist == null)
			return;
		if (state == State.Paused && (index == -1 || AudioItem.isSame(currentItem, playlist.getItem(index))))
		{
			player.start();
			setState(State.Playing);
			return;
		}
		startTrack(index);
	}

	private void startTrack(int index)
	{
		playlist.setCurrentIndex(index);
		if (playlist.getCurrentIndex() == -1)
			playlist.next(Playlist.MoveType.MANUAL);
		playCurrent();
	}

	private void playCurrent()
	{
		release();
		currentItem = playlist.getCurrentItem();
		duration = -1;
		if (currentItem == null)
		{
			setState(State.Stopped);
			return;
		}
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				String folder = playlist.folder;
				AssetFileDescriptor afd = getAssets().openFd(
						folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			}
			else
				player.setDataSource(currentItem.uri);
			setState(State.Preparing);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			fail();
		}
	}

	private void stop()
	{
		release();
		setState(State.Stopped);
	}

	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	/**
	 * Stops and tells the screen that the current track can't be played.
	 */
	private void fail()
	{
		errorCount++;
		stop();
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, getTitle(currentItem)));
		broadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		duration = currentItem.type.isLiveStream() ? -1 : mp.getDuration();
		mp.start();
		setState(State.Playing);
	}

	/**
	 * Goes on as the playlist's modes say, or stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist.continueMode == Playlist.ContinueMode.AUTOMATIC
				&& playlist.next(Playlist.MoveType.AUTOMATIC) != -1)
			playCurrent();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}

	private void setState(State newState)
	{
		state = newState;
		if (playlist != null)
			playlist.state = newState;
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		broadcast(intent);
		intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private static String getTitle(AudioItem item)
	{
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	/**
	 * Hands the running service a new copy of a playlist; called from the playlist manager's
	 * worker thread.
	 */
	static void onPlaylistLoaded(Playlist newPlaylist)
	{
		takeNewCopyLater(newPlaylist);
	}

	static void onPlaylistExpanded(Playlist newPlaylist)
	{
		takeNewCopyLater(newPlaylist);
	}

	private static void takeNewCopyLater(final Playlist newPlaylist)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (running != null && newPlaylist != null)
					running.takeNewCopy(newPlaylist);
			}
		});
	}

	/**
	 * Plays the track that waited for this playlist to load. Otherwise takes the copy in place of
	 * the same playlist only where it holds the track played last, which stays current.
	 */
	private void takeNewCopy(Playlist newPlaylist)
	{
		if (autoPlay && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId))
		{
			autoPlay = false;
			playlist = newPlaylist;
			startTrack(pendingTrackIndex);
			return;
		}
		if (playlist == null || currentItem == null || playlist == newPlaylist || !playlist.isSameAs(newPlaylist))
			return;
		int index = newPlaylist.items.size() - 1;
		while (index >= 0 && !AudioItem.isSame(currentItem, newPlaylist.items.get(index)))
			index--;
		if (index == -1)
			return;
		newPlaylist.setCurrentIndex(index);
		newPlaylist.state = state;
		playlist = newPlaylist;
	}

	public State getState() { return state; }

	public Playlist getPlaylist() { return playlist; }

	public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

	/**
	 * True while a playlist that waits to be loaded is to play as soon as it arrives.
	 */
	public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

	public boolean hasCurrentTrack() { return currentItem != null && state != State.Stopped; }

	public AudioItem getCurrentItem() { return currentItem; }

	public String getNowPlayingText()
	{
		return hasCurrentTrack() ? getTitle(currentItem) : getString(R.string.no_track);
	}

	/**
	 * Milliseconds, or -1 when nothing is loaded.
	 */
	public int getCurrentPosition()
	{
		return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
	}

	/**
	 * Milliseconds, or -1 when unknown: before the track is prepared, and for a live stream.
	 */
	public int getDuration() { return hasCurrentTrack() ? duration : -1; }

	public boolean isPlaying() { return state == State.Playing; }

	public boolean isPaused() { return state == State.Paused; }

	public boolean isStopped() { return state == State.Stopped; }

	public boolean isStreaming() { return currentItem != null && !currentItem.isAsset(); }

	public void seekTo(int milliseconds)
	{
		if (state == State.Playing || state == State.Paused)
		{
			player.seekTo(milliseconds);
			Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", milliseconds);
			broadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlayMode getPlayMode()
	{
		return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
	}

	public String getPlayAction() { return ACTION_PLAY; }

	public String getPauseAction() { return ACTION_PAUSE; }

	public String getStopAction() { return ACTION_STOP; }

	public String getPreviousAction() { return ACTION_PREVIOUS; }

	public String getNextAction() { return ACTION_NEXT; }
}
