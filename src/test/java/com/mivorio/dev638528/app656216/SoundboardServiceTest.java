/*
 * Sends SoundboardService its soundboard.action.* intents through ServiceHost.start and checks
 * playback state, position, audio focus and notification title. setUp registers media info for
 * each sound and starts the service once with STOP to get the instance. It then gives the service
 * a three-track playlist of two remote sounds and a live stream. send starts an intent and runs
 * main-looper work that is already due without moving the clock, and idle moves the clock by a
 * given number of milliseconds. Each assertion therefore follows from the 100 ms preparation and
 * the 2000 ms length.
 */
package com.mivorio.dev638528.app656216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.mivorio.dev638528.app656216.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** SoundboardService: its soundboard.action.* intents, as Android delivers them to it. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	private static final String P = "com.mivorio.dev638528.app656216.";
	private static final String SOUND = "https://sounds.example.com/";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceHost host;
	private SoundboardService service;

	@Before
	public void setUp() {
		// Each sound lasts 2000 ms and takes 100 ms to prepare; c.mp3 is kept out of the playlist
		// for the URL action.
		for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3", "live"}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND + name), new ShadowMediaPlayer.MediaInfo(2000, 100));
		}
		host = new ServiceHost();
		// STOP creates the instance; as a plain service it stays in the host's map, so every later
		// send reaches the same one.
		service = (SoundboardService) host.start(intent("STOP"));
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Soundboard/sounds", null);
		builder.addTracks(new String[] {SOUND + "a.mp3", SOUND + "b.mp3", SOUND + "live"},
				new String[] {"A", "B", "Live"}, new String[] {"", "", ""},
				new String[] {"REMOTE", "REMOTE", "LIVE_STREAM"});
		service.setPlaylist(builder.build());
	}

	/** Play takes transient duckable focus; a repeated play restarts the sound when the player can seek. */
	@Test
	public void repeatedPlayRestartsASeekableSound() {
		send(intent("PLAY").putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.PLAYER_TYPE", 1));
		// It stays Preparing until 100 ms pass.
		assertEquals(PlaybackState.Preparing, service.getPlaybackState());
		idle(100);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals("A (playing)", notificationTitle());
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audio).getLastAudioFocusRequest().durationHint);

		idle(1000);
		send(intent("PLAY").putExtra(P + "extra.TRACK_INDEX", 0));
		// After 1000 ms of play, a second play of the same index seeks back to 0, within 20 ms.
		assertEquals(0, service.getPosition(), 20);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());

		// The end of a sound leads nowhere; playing it again starts it over.
		idle(2500);
		// 2500 ms runs past the 2000 ms end; the index stays at 0, and the next play starts the
		// sound over.
		assertEquals(0, service.trackIndex);
		send(intent("PLAY").putExtra(P + "extra.TRACK_INDEX", 0));
		assertTrue(service.player.isPlaying());
		assertEquals(0, service.getPosition(), 20);

		// A live stream cannot seek, so a repeated play lets it go on.
		send(intent("PLAY").putExtra(P + "extra.TRACK_INDEX", 2));
		idle(600);
		send(intent("PLAY").putExtra(P + "extra.TRACK_INDEX", 2));
		// 600 ms minus 100 ms of preparation leaves 500 ms played, so the second play did not
		// restart the stream.
		assertEquals(500, service.getPosition(), 20);
	}

	/** Pause toggles, the conditional pause and play, rewind, skip, stop and a URL of its own. */
	@Test
	public void pauseStopSkipRewindAndUrlActions() {
		send(intent("PLAY").putExtra(P + "extra.TRACK_INDEX", 0));
		send(intent("PAUSE"));
		// A pause during preparation changes nothing.
		assertEquals(PlaybackState.Preparing, service.getPlaybackState());
		// After 1100 ms the sound plays, and each PAUSE then toggles it.
		idle(1100);
		send(intent("PAUSE"));
		assertEquals(PlaybackState.Paused, service.getPlaybackState());
		send(intent("PAUSE"));
		assertEquals(PlaybackState.Playing, service.getPlaybackState());

		send(intent("PAUSE_IF_PLAYING"));
		assertEquals(PlaybackState.Paused, service.getPlaybackState());
		// A second PAUSE_IF_PLAYING leaves it paused.
		send(intent("PAUSE_IF_PLAYING"));
		assertEquals(PlaybackState.Paused, service.getPlaybackState());
		// PLAY_IF_PAUSED resumes and seeks to SEEK_TO, here 500 ms.
		send(intent("PLAY_IF_PAUSED").putExtra(P + "extra.SEEK_TO", 500));
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals(500, service.getPosition(), 20);
		send(intent("PLAY_IF_PAUSED").putExtra(P + "extra.SEEK_TO", 1500));
		// Ignored while playing: the position stays near 500, not 1500.
		assertEquals(500, service.getPosition(), 20);

		send(intent("REWIND"));
		assertEquals(0, service.getPosition(), 20);
		send(intent("SKIP"));
		// SKIP moves to track 1, which plays after its 100 ms preparation.
		idle(100);
		assertEquals(1, service.trackIndex);
		assertEquals("B (playing)", notificationTitle());
		send(intent("STOP"));
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());

		// URL plays a location outside the playlist.
		send(intent("URL").setData(Uri.parse(SOUND + "c.mp3")));
		idle(100);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals(SOUND + "c.mp3", service.getCurrentItem().location);
	}

	private static Intent intent(String action) {
		return new Intent(P + "soundboard.action." + action, null, RuntimeEnvironment.getApplication(), SoundboardService.class);
	}

	private void send(Intent intent) {
		host.start(intent);
		// A zero advance runs only work that is already due.
		idle(0);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String notificationTitle() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the title of the first notification posted.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
	}
}
