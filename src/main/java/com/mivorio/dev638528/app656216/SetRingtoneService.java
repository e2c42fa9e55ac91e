/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, asset-folder and sound-type extras. It rejects missing items, live streams and unmounted
 * storage, then opens the source: an asset, a local file or the cached download. From API 29 it
 * lets MediaStore create the entry and writes through it; below that it writes into the public
 * directory and registers the file's path. It then sets the sound as default. Every exit after the
 * null-intent check sends a broadcast, and the finally block closes both streams.
 */
package com.mivorio.dev638528.app656216;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio into the
 * shared folder of that kind, registers the copy with MediaStore and sets it as the default.
 * Replies with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev638528.app656216.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev638528.app656216.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev638528.app656216.SetRingtoneService.RINGTONE_TYPE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type means ringtone; directoryOf and flagOf also treat any unknown type as
		// ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		if (item == null) {
			broadcastError("No track given.");
			return;
		}
		// A live stream has no file to copy.
		if (item.type.isLiveStream()) {
			broadcastError("A live stream cannot be set as a sound.");
			return;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			broadcastError("External storage is not mounted read-write.");
			return;
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			// The copy is named after the track's file; a cached download falls back to its cache name.
			String fileName = Uri.parse(item.location).getLastPathSegment();
			if (item.isAsset()) {
				// An asset is opened under the folder when one is given: folder "sounds" and
				// location "bell.mp3" open "sounds/bell.mp3".
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.location : item.location;
				in = getAssets().open(path);
			}
			else {
				// Items that are neither assets nor local files are read from the path
				// AudioCacheMap builds for their location; that file exists only once the track
				// has been downloaded, hence the isFile check.
				File source = item.isLocalFile() ? new File(item.location) : new File(new AudioCacheMap().createPath(item.location));
				if (!source.isFile()) {
					broadcastError("The track's file is missing: " + source.getPath());
					return;
				}
				in = new FileInputStream(source);
				if (fileName == null || fileName.length() == 0) {
					fileName = source.getName();
				}
			}

			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();
			// Without a title, the file name shows in sound pickers.
			values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(fileName));
			// Flags the entry as a ringtone, notification or alarm to match the type, so the
			// system lists it in that category.
			values.put(flagOf(type), Boolean.TRUE);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Since API 29 MediaStore places the file itself and takes no path: the entry is
				// made first and the audio is written through it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				// For example, Environment.DIRECTORY_RINGTONES for TYPE_RINGTONE.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					broadcastError("MediaStore did not take " + fileName);
					return;
				}
				out = resolver.openOutputStream(uri);
				// copy closes out, which completes the write before the entry is made the default.
				copy(in, out);
			}
			else {
				File dir = Environment.getExternalStoragePublicDirectory(directoryOf(type));
				// The result of mkdirs is not checked; if the folder cannot be made,
				// FileOutputStream throws and the IOException is broadcast.
				dir.mkdirs();
				// An existing file with the same name is overwritten, because FileOutputStream
				// truncates it.
				File target = new File(dir, fileName);
				out = new FileOutputStream(target);
				copy(in, out);

				String path = target.getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);
				// getContentUriForPath picks the audio table that matches the path's storage
				// volume.
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
				if (uri == null) {
					broadcastError("MediaStore did not take " + path);
					return;
				}
			}

			// Writing the default needs the WRITE_SETTINGS permission; without it a
			// SecurityException is thrown, caught below and broadcast.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev638528.app656216.SetRingtoneService.RINGTONE_SET");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(e.toString());
		} catch (SecurityException e) {
			e.printStackTrace();
			broadcastError(e.toString());
		} finally {
			// close skips null, so streams never opened before an early return are passed over.
			close(in);
			close(out);
		}
	}

	/** Copies all of in to out and closes out. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		out.close();
	}

	/** The audio type the file's extension names, else MP3's. */
	private static String mimeTypeOf(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// The extension is lower-cased, so "bell.OGG" gives "audio/ogg". A non-audio match such as
		// "clip.mp4" (video/mp4), or no extension at all, gives "audio/mpeg".
		String type = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US)) : null;
		return type != null && type.startsWith("audio/") ? type : "audio/mpeg";
	}

	private static String directoryOf(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	private static String flagOf(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			case RingtoneManager.TYPE_ALARM:
				return MediaStore.Audio.AudioColumns.IS_ALARM;
			default:
				return MediaStore.Audio.AudioColumns.IS_RINGTONE;
		}
	}

	private void broadcastError(String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev638528.app656216.SetRingtoneService.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers of the ERROR action read the reason from this extra.
		broadcastIntent.putExtra("com.mivorio.dev638528.app656216.extra.ERROR_MESSAGE", message);
		sendBroadcast(broadcastIntent);
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
