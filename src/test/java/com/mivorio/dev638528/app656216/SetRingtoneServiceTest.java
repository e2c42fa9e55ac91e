/*
 * Runs SetRingtoneService through ServiceHost.start, which handles its intent at once, and checks
 * the broadcast it answers with and the MediaStore and RingtoneManager state it leaves. setAsSound
 * builds the intent with the same extras that setTrackAsSound puts and returns the latest
 * broadcast. assertSet then opens the default sound's URI, compares its bytes and reads its
 * MediaStore row. One test covers an asset and a downloaded episode being set; the other covers
 * three refusals, each answered with the ERROR action and a message.
 */
package com.mivorio.dev638528.app656216;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** SetRingtoneService run by the intent Podcast25007.setTrackAsSound starts. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix of the extras' names and of the reply actions RINGTONE_SET and ERROR.
	 */
	private static final String SERVICE = "com.mivorio.dev638528.app656216.SetRingtoneService";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so each test gets its own host and services.
	 */
	private final ServiceHost host = new ServiceHost();

	/** Starts the service with the extras setTrackAsSound puts and returns its reply. */
	private Intent setAsSound(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SERVICE + ".AUDIO_ITEM", item);
		intent.putExtra(SERVICE + ".AUDIO_FOLDER", folder);
		intent.putExtra(SERVICE + ".RINGTONE_TYPE", type);
		// Handled on this thread, so the reply is broadcast before start returns.
		host.start(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast is taken as the reply, since earlier ones may come from earlier calls
		// in the same test.
		Intent reply = sent.get(sent.size() - 1);
		assertTrue(reply.hasCategory(Intent.CATEGORY_DEFAULT));
		return reply;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Reads in 4096-byte chunks until read returns -1, then closes the stream.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** Checks the default sound of that type: its MediaStore entry and its audio. */
	private void assertSet(int type, byte[] audio, String directory, String name, String title, String flag) throws IOException {
		// The default for that type must point at the copied entry; a null here fails in
		// openInputStream.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		ContentResolver resolver = app.getContentResolver();
		assertArrayEquals(audio, read(resolver.openInputStream(sound)));
		// flag is the column that marks the sound's kind, such as IS_ALARM, and it must hold 1.
		Cursor row = resolver.query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
				MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE, flag}, null, null, null);
		assertTrue(row.moveToFirst());
		// The trailing slash is stripped, so "Alarms/" and "Alarms" both match DIRECTORY_ALARMS.
		assertEquals(directory, row.getString(0).replaceFirst("/$", ""));
		assertEquals(name, row.getString(1));
		assertEquals(title, row.getString(2));
		assertEquals(1, row.getInt(3));
		row.close();
	}

	@Test
	public void copiesAnAssetOrADownloadAndMakesItTheDefaultSound() throws Exception {
		// Storage must be mounted read-write, or the service refuses.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// An asset of the playlist's folder, as the alarm sound.
		AudioItem asset = TrackInfoTest.item(AudioItem.AudioType.ASSET, "chime.wav", "Chime", null);
		// folder names the asset directory, so the service copies Podcast25007/chime.wav, the same
		// bytes that are compared below.
		Intent reply = setAsSound(asset, "Podcast25007", RingtoneManager.TYPE_ALARM);
		assertEquals(SERVICE + ".RINGTONE_SET", reply.getAction());
		assertSet(RingtoneManager.TYPE_ALARM, read(app.getAssets().open("Podcast25007/chime.wav")), Environment.DIRECTORY_ALARMS,
				"chime.wav", "Chime", MediaStore.Audio.AudioColumns.IS_ALARM);

		// A downloaded episode, as the notification sound.
		byte[] audio = "ID3 episode audio".getBytes("UTF-8");
		// Written at the path AudioCacheMap gives the episode's download, so the service finds the
		// episode already downloaded.
		File download = new File(new AudioCacheMap().createPath(TrackInfoTest.EPISODE));
		download.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(download);
		out.write(audio);
		out.close();
		AudioItem episode = TrackInfoTest.item(AudioItem.AudioType.REMOTE, TrackInfoTest.EPISODE, "Episode 1", null);
		reply = setAsSound(episode, null, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(SERVICE + ".RINGTONE_SET", reply.getAction());
		assertSet(RingtoneManager.TYPE_NOTIFICATION, audio, Environment.DIRECTORY_NOTIFICATIONS, "episode1.mp3",
				"Episode 1", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
		// Only the requested types changed; the ringtone default stays unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void refusesALiveStreamMissingStorageOrAMissingDownload() throws Exception {
		AudioItem episode = TrackInfoTest.item(AudioItem.AudioType.REMOTE, TrackInfoTest.EPISODE, "Episode 1", null);
		// Storage is not mounted yet, so this first refusal is about storage even though the
		// episode was never downloaded: that check comes first.
		Intent reply = setAsSound(episode, null, RingtoneManager.TYPE_RINGTONE);
		assertEquals(SERVICE + ".ERROR", reply.getAction());
		assertEquals("External storage is not mounted read-write.", reply.getStringExtra("com.mivorio.dev638528.app656216.extra.ERROR_MESSAGE"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioItem live = TrackInfoTest.item(AudioItem.AudioType.LIVE_STREAM, "https://radio.example.com/live", "Live", null);
		// With storage mounted, a live stream is refused for its type.
		reply = setAsSound(live, null, RingtoneManager.TYPE_RINGTONE);
		assertEquals(SERVICE + ".ERROR", reply.getAction());
		assertEquals("A live stream cannot be set as a sound.", reply.getStringExtra("com.mivorio.dev638528.app656216.extra.ERROR_MESSAGE"));

		// An episode that was never downloaded.
		reply = setAsSound(episode, null, RingtoneManager.TYPE_RINGTONE);
		assertEquals(SERVICE + ".ERROR", reply.getAction());
		assertTrue(reply.getStringExtra("com.mivorio.dev638528.app656216.extra.ERROR_MESSAGE").startsWith("The track's file is missing"));

		// No refusal left a MediaStore entry or a default ringtone behind.
		Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(0, rows.getCount());
		rows.close();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
