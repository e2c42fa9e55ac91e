package com.mivorio.dev638528.app656216;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		if (item == null) {
			broadcastError("No track given.");
			return;
		}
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
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.location : item.location;
				in = getAssets().open(path);
			}
			else {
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

			File dir = Environment.getExternalStoragePublicDirectory(directoryOf(type));
			dir.mkdirs();
			File target = new File(dir, fileName);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			out = null;

			String path = target.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(flagOf(type), Boolean.TRUE);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
			if (uri == null) {
				broadcastError("MediaStore did not take " + path);
				return;
			}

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
			close(in);
			close(out);
		}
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
