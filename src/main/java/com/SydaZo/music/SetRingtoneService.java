/*
 * Runs on the IntentService worker thread, one intent at a time: it reads the item, folder and
 * type extras, copies the track, replaces its media store row and sets the default. It ends with a
 * local broadcast whether the work succeeds or throws an IOException or RuntimeException.
 */
package com.SydaZo.music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default sound of a type (RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION
 * or TYPE_ALARM): copies it into the shared folder for that type, registers it with the media
 * store as that kind of sound and sets it as the default. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.SydaZo.music.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type extra the track becomes the ringtone. The type also picks the public folder
		// and which of the IS_ flags are set below.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try
		{
			// Any type other than notification or alarm falls to the ringtones folder. The result
			// of mkdirs is ignored, so a folder that can't be made shows up as a failure when the
			// copy opens the file.
			File dir = Environment.getExternalStoragePublicDirectory(
					type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: Environment.DIRECTORY_RINGTONES);
			dir.mkdirs();
			// An asset's uri is a path, so its last segment is the name, while URLUtil guesses the
			// name for a web uri. A file of that name already in the folder is overwritten.
			String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
			File file = new File(dir, name);
			// Assets are read relative to the folder extra when it is non-empty: folder "tones"
			// and uri "a.mp3" open "tones/a.mp3".
			copy(item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream(), file);

			String path = file.getAbsolutePath();
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// getContentUriForPath picks the external or internal audio table by the path.
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			// A copy set before is registered anew.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			Uri uri = getContentResolver().insert(table, values);
			if (uri == null)
				throw new IOException("The media store did not take " + path);
			// If the platform refuses this call, the RuntimeException it throws ends in the ERROR
			// broadcast.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (IOException | RuntimeException e)
		{
			// The success intent is replaced, so the reply carries RINGTONE_SET or ERROR, never
			// both. String.valueOf turns a null message into "null".
			result = new Intent(PREFIX + "ERROR");
			result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Putting the request's extras into the reply lets the receiver match it to the item and
		// type it asked for.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Both streams are closed even when a read or write fails, and the input is closed even when
	 * the output file can't be opened.
	 */
	private static void copy(InputStream in, File file) throws IOException
	{
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}
}
