/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager. Each load, expand and save sets a
 * PlaylistStatus both in a field and in private SharedPreferences, which the static getters read
 * back; error broadcasts carry the field value. A successful load or expansion replaces the static
 * currentPlaylist, which a save intent then writes to a file. A cancel intent is handled in
 * onStartCommand on the main thread, where it marks the running Storage or Expander cancelled so
 * that onHandleIntent reports a CANCELLED status.
 */
package com.SydaZo.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio566315_PlaylistManager extends IntentService 
{

	/**
	 * All action and broadcast names share ACTION_PREFIX, which getActionPrefix exposes; the
	 * extras use PACKAGE_PREFIX instead.
	 */
	private static final String ACTION_PREFIX = "com.SydaZo.music.Audio566315.PlaylistManager.";
	/**
	 * The status is kept in its own private prefs file under one key, so the static getters can
	 * read it from any ContextWrapper without a service instance.
	 */
	private static final String STATUS_PREFS_NAME = "com.SydaZo.music.Audio566315.PlaylistManager";
	private static final String STATUS_PREFS_ITEM_STATUS = "STATUS";
	
	private static final String PACKAGE_PREFIX = "com.SydaZo.music.PlaylistManager.";
	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST = ACTION_PREFIX+"broadcast.ERROR";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	private static final String EXTRA_FILENAME = PACKAGE_PREFIX+"extra.FILENAME";
	private static final String EXTRA_FILES_RESOURCE_ID = PACKAGE_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = PACKAGE_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = PACKAGE_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = PACKAGE_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = PACKAGE_PREFIX+"extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX+"extra.PLAYLIST_ID";
	
	/**
	 * Volatile because these are written on the worker thread and read or changed from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.Storage loader;
	private volatile Playlist.Expander expander;

	/**
	 * Shared with callers through the static accessors; inside this class it is replaced only
	 * after a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set by a cancel intent and never reset in this class, so once it is true it affects every
	 * later intent this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	private LocalBroadcastManager broadcastManager;

	public Audio566315_PlaylistManager() 
	{
		super("Audio566315_PlaylistManager");
	}
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// The intent targets this service directly; a max age of 0 makes loadPlaylist accept a
		// saved copy of any age, unlike the one-day default used when the extra is absent.
		Intent intent = 
				new Intent(ACTION_LOAD_PLAYLIST,null,context,Audio566315_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// always load if called externally
		return intent;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFS_ITEM_STATUS))
		{
			// valueOf turns the stored name back into the enum, so the stored string must be a
			// PlaylistStatus constant name, as setStatus writes it; with nothing stored the result
			// is UNKNOWN.
			String name = prefs.getString(STATUS_PREFS_ITEM_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// The field changes before the prefs write, and commit writes synchronously on the calling
		// thread before setStatus returns.
		status = newStatus;
		SharedPreferences prefs = 
				getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREFS_ITEM_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// A save in progress is left to finish: the loader is marked cancelled only when status is
		// not SAVING, and only a started or running expansion is cancelled.
		if (!(status == PlaylistStatus.SAVING) &&
			loader != null	&&
			(loader.state == Playlist.Storage.State.LOADING || 
			 loader.state == Playlist.Storage.State.SAVING))
			loader.state = Playlist.Storage.State.CANCELLED;
		if (expander != null &&
			(expander.state == Playlist.Expander.State.STARTED ||
			 expander.state == Playlist.Expander.State.RUNNING))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day by default; if <= 0 any saved version is accepted
				if (filename != null && !"".equals(filename))
				{
					Intent bcast = null;
					
					Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over the result: the service flag, a cancelled loader or a
					// cancelled expander all report CANCELLED_LOADING, even if a playlist came
					// back.
					if (cancelled ||
							(loader != null &&
							loader.isCancelled()) ||
							(expander != null &&
							expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl == null)
					{
						// Here loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, and
						// that status goes out in the not-loaded broadcast.
						bcast = new Intent();
						bcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, filename);
					}
					else
					{
						if (pl != null)
						{
							bcast = new Intent();
							bcast.setAction(PLAYLIST_LOADED_BROADCAST);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so
							// receivers calling getCurrentPlaylist see the new playlist.
							currentPlaylist = pl;
							bcast.putExtra(EXTRA_FILENAME, filename);
							bcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						}
					}

					if (bcast != null)
						broadcastManager.sendBroadcast(bcast);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion merges onto currentPlaylist; when none is loaded it reports
				// ERROR_EXPANDING carrying neither a filename nor an id.
				final Playlist old = currentPlaylist;
				Playlist newPl = null;
				
				if (old != null)
				{
					final int filesId = 
							intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesId = 
							intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save after expanding; a missing extra
					// defaults to false.
					final boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old.id);
					}
					else
					{
						Resources res = getResources();
						if (res != null)
						{
							// The new Expander keeps the old id and name and copies the stream and
							// paging fields before the resource arrays are merged in; it is stored
							// in the field so that onStartCommand can cancel it.
							expander = new Playlist.Expander(old.id, old.name);
							String[] filenames = res.getStringArray(filesId);
							String[] names = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] typesStr = res.getStringArray(trackTypesId);
							// Copy original values
							expander.sourceStreamUrl = old.sourceStreamUrl;
							expander.sourceStreamDescription = old.sourceStreamDescription;
							expander.sourceUrl = old.sourceUrl;
							expander.itemsPerPage = old.itemsPerPage;
							// Merge old array with new array
							newPl = expander.addTracks(filenames, names, descriptions, typesStr).build();
						}
					}
					
					if (expander != null &&
							expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old.id);
					}
					else if (!cancelled)
					{
						if (newPl != null)
						{
							// Order matters: AudioService is told about the old playlist,
							// currentPlaylist is swapped, and the expanded broadcast goes out.
							// Only then does the optional save move the status to SAVING and on to
							// SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(old);
							Intent bcast = new Intent();
							bcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPl;
							bcast.putExtra(EXTRA_PLAYLIST_ID, newPl.id);

							broadcastManager.sendBroadcast(bcast);
							if (saveAfterExpanding)
								savePlaylist(newPl, filename);

						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, old.id);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist reports ERROR_SAVING when no playlist is current or the filename is
				// null or empty.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing; used only to stop service from
				// onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as soon as the intent arrives, ahead of queued work, so a
		// cancel reaches a load or expansion already running on the worker thread. The cancel
		// intent is still passed to super and queued, where onHandleIntent does nothing with it.
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			// Forcibly cancel the state of any asynch routines
			// running so onHandleIntent can interpret them correctly
			if (loader != null)
				loader.state = Playlist.Storage.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.Storage();
		try
		{
			long ageInterval;
			// The time is taken before loading, and age is that time minus savedAt. With savedAt
			// 1,000 and now 5,000, age 4,000 is within one day and gives FRESH. A negative age or
			// one above the limit gives STALE, unless maxAgeMillisecs is 0 or less.
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load leaves the status at LOADING, and onHandleIntent detects the cancel
			// itself.
			if (loader.isCancelled() ||
				loader.state == Playlist.Storage.State.FAILED)
			{
				// Loading failed or was cancelled
				if (loader.state == Playlist.Storage.State.FAILED)
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			else if (maxAgeMillisecs <= 0 ||
						((ageInterval = (currentTime - loader.savedAt)) >= 0 && 
						ageInterval <= maxAgeMillisecs))
			{
				playlist = new Playlist(loader, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else
			{
				// Signal to the client that the calling
				// program needs to get a new version
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.Storage(playlist);
			
			try
			{
				DataOutputStream output = null;
				try
				{
					loader.state = Playlist.Storage.State.SAVING;
					output =
						new DataOutputStream(
							new BufferedOutputStream(
									openFileOutput(
											filename,
											Context.MODE_PRIVATE)));
					loader.write(output);
					loader.state = Playlist.Storage.State.DONE;
				}
				catch (IOException e)
				{
					// The storage is marked FAILED before rethrowing, so the outer catch leads on
					// to ERROR_SAVING.
					loader.state = Playlist.Storage.State.FAILED;
					throw e;
				}
				finally
				{
					// An IOException from flush or close also reaches the outer catch, so the
					// result is ERROR_SAVING even after state became DONE. A failed flush still
					// closes the file.
					if (output != null)
					{
						try
						{
							output.flush();
						}
						finally
						{
							output.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);			// call only on successful save
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId)
	{
		// Callers set status first, because the error broadcast carries the current field value;
		// the filename and id extras are added only when they are non-null.
		Intent error = new Intent();
		error.setAction(ERROR_BROADCAST);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(error);
	}
}
