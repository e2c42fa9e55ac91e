/*
 * Plays episodes end to end through the list activity, the episode screen and AudioService, with
 * Robolectric's MediaPlayer shadow playing the media registered by location and duration. Tests
 * drive the UI by clicks, long-press context menus and menu items. idle() advances the main
 * looper's clock so that preparation, playback, errors and timers happen. After each UI step the
 * ServiceHost delivers. Assertions then read the service's state and position, the cache service's
 * saved progress, the broadcasts recorded by the application shadow, the posted notification and
 * the views. openList() builds a fresh host and list, and waits for the list's background cache
 * sync before any row is read.
 */
package com.mivorio.dev638528.app656216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev638528.app656216.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Playback: episodes played from the list and the episode screen through AudioService,
 * with the host's MediaPlayer shadow playing the registered media.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Prefix of the app's broadcast actions and extra names. sent() and the assertions build full
	 * names by appending to it.
	 */
	private static final String P = "com.mivorio.dev638528.app656216.";
	/**
	 * Appending i and ".mp3" gives episode1.mp3 to episode3.mp3, which are tracks 0 to 2 of the
	 * list.
	 */
	private static final String EP = "https://podcast.example.com/episodes/episode";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceHost host;
	/**
	 * Kept so that tests can pause, stop, restart and resume the list around the episode screen.
	 */
	private ActivityController<Podcast25007> listController;

	@Before
	public void registerMedia() {
		// Each episode lasts 60,000 ms with the 100 ms preparation delay that media() sets. A new
		// stream therefore stays Preparing for the first 100 ms of idle time.
		for (int i = 1; i <= 3; ++i) {
			media(EP + i + ".mp3", 60000);
		}
	}

	/** "Stream" from a row's context menu plays that episode, reports it and marks the row. */
	@Test
	public void streamFromListMenuPlaysAndMarksTheRow() {
		Podcast25007 list = openList();
		pick(row(list, 1), "Stream");
		assertEquals(PlaybackState.Preparing, host.audioService.getPlaybackState());
		assertEquals("Buffering…", status(list, 1));
		// 1100 ms of idle time covers the 100 ms of preparation and about 1000 ms of playing.
		idle(1100);
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
		assertTrue(host.audioService.isStreaming());
		assertEquals("Playing", status(list, 1));
		assertEquals("", status(list, 0));

		List<Intent> states = sent("broadcast.STATE_CHANGED");
		assertEquals("Preparing", states.get(0).getStringExtra(P + "extra.STATE"));
		assertEquals("Playing", states.get(1).getStringExtra(P + "extra.STATE"));
		assertEquals(2, states.get(1).getIntExtra(P + "extra.PLAYER_TYPE", 0));
		// Row 1 is the second track, so the current item is episode2.mp3.
		assertEquals(EP + "2.mp3", ((AudioItem) states.get(1).getParcelableExtra(P + "extra.CURRENT_ITEM")).location);
		assertEquals(1, sent("broadcast.TRACK_CHANGED").get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
		Intent position = last("broadcast.POSITION_CHANGED");
		assertEquals(EP + "2.mp3", position.getStringExtra(P + "extra.FILE"));
		// 1100 ms idled minus 100 ms of preparation leaves the position near 1000, checked within
		// 50 ms.
		assertEquals(1000, position.getIntExtra(P + "extra.SEEK_POSITION", -1), 50);
		assertEquals("Episode 2: Around the Garden", notificationTitle());
	}

	/** The list's controls and menu pause, resume, rewind, skip and stop; a replay starts where it stopped. */
	@Test
	public void listControlsAndMenuDrivePlaybackAndSaveThePosition() {
		Podcast25007 list = openList();
		pick(row(list, 0), "Stream");
		// 3100 ms idled minus 100 ms of preparation puts playback near 3000 ms. The pause must
		// save that as the episode's progress.
		idle(3100);
		click(list, R.id.pause);
		assertEquals(PlaybackState.Paused, host.audioService.getPlaybackState());
		assertEquals("Paused", status(list, 0));
		assertEquals(3000, host.cacheService.getProgress(EP + "1.mp3"), 100);

		click(list, R.id.play);
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
		// Resuming continues from the paused position, not from 0.
		assertEquals(3000, host.audioService.getPosition(), 100);
		pick(row(list, 0), "Rewind");
		assertEquals(0, host.audioService.getPosition(), 50);
		// Rewind resets the saved progress as well as the player's position.
		assertEquals(0, host.cacheService.getProgress(EP + "1.mp3"));

		click(list, R.id.next);
		// next moves to index 1. The 200 ms covers its 100 ms of preparation.
		idle(200);
		assertEquals(1, host.audioService.trackIndex);
		assertEquals("Playing", status(list, 1));
		assertEquals("", status(list, 0));
		click(list, R.id.prev);
		// prev returns to index 0, which then plays for about 2100 ms: 2200 ms idled minus 100 ms
		// of preparation. That is why the saved progress below must be at least 2100.
		idle(2200);
		assertEquals(0, host.audioService.trackIndex);
		pick(row(list, 0), "Pause");
		assertEquals(PlaybackState.Paused, host.audioService.getPlaybackState());
		pick(row(list, 0), "Stop");
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());
		assertEquals("", status(list, 0));
		// Stopping removes the playback notification, so none is left to read.
		assertNull(notificationTitle());
		int saved = host.cacheService.getProgress(EP + "1.mp3");
		assertTrue(saved >= 2100);

		// Streaming the same row again starts at or after the saved position.
		pick(row(list, 0), "Stream");
		idle(200);
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
		assertTrue(host.audioService.getPosition() >= saved);
	}

	/**
	 * Each tap on the list's repeat indicator moves on to the next mode; at the end of a track the
	 * repeat mode chosen in the list's menu says what plays next.
	 */
	@Test
	public void repeatModesDecideWhatFollowsTheEndOfATrack() {
		for (int i = 1; i <= 3; ++i) {
			// Registering a location again replaces its 60,000 ms entry. A track now ends after
			// 100 ms of preparation plus 1000 ms of play, 1100 ms in all.
			media(EP + i + ".mp3", 1000);
		}
		Podcast25007 list = openList();
		// The order expected after each tap. The loop checks that the saved REPEAT_MODE preference
		// steps through exactly these modes.
		for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
			click(list, R.id.indicator_repeat);
			assertEquals(mode, app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE)
					.getString("REPEAT_MODE", null));
		}
		// The menu item sets ONE_TRACK directly, whatever mode the indicator left.
		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));
		pick(row(list, 2), "Stream");
		// Track 2 ends at 1100 ms and ONE_TRACK restarts it, so by 1500 ms it plays again. That
		// gives four state broadcasts: Preparing and Playing, twice.
		idle(1500);
		assertEquals(2, host.audioService.trackIndex);
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
		assertEquals(4, sent("broadcast.STATE_CHANGED").size());

		// With ALL_TRACKS, the end of track 2, the last, wraps round to track 0.
		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		idle(1000);
		assertEquals(0, host.audioService.trackIndex);

		// With OFF the tracks run in order. Track 0 ends into track 1. The end of track 2 stops
		// playback and clears that episode's saved progress.
		shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
		idle(1100);
		assertEquals(1, host.audioService.trackIndex);
		idle(4000);
		assertEquals(2, host.audioService.trackIndex);
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());
		assertEquals(0, host.cacheService.getProgress(EP + "3.mp3"));
	}

	/** Errors stop playback and are reported; requests that do not apply change nothing. */
	@Test
	public void errorsAndRequestsThatDoNotApply() {
		// 60,000 ms of media with 100 ms of preparation and an error scheduled 500 ms in. With it,
		// episode 2 starts playing and then fails.
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 100);
		broken.scheduleErrorAtOffset(500, 1, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP + "2.mp3"), broken);
		Podcast25007 list = openList();
		TextView status = list.findViewById(R.id.track_title);

		// Play with no episode chosen is reported as an error, both in the ERROR broadcast and in
		// the list's track_title view.
		click(list, R.id.play);
		assertEquals("Invalid parameters", last("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals("Invalid parameters", status.getText().toString());

		pick(row(list, 1), "Stream");
		// At 400 ms the stream is past preparation and playing. By 800 ms the error at offset 500
		// has stopped it.
		idle(400);
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
		idle(400);
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());
		assertEquals("Unable to play this episode", status.getText().toString());
		assertNull(notificationTitle());

		// From here the count of state broadcasts must rise by exactly two, so any request that
		// does not apply must add none.
		int states = sent("broadcast.STATE_CHANGED").size();
		// A pause while stopped, and a pause while the new stream is still preparing, both leave
		// the state unchanged.
		click(list, R.id.pause);
		pick(row(list, 0), "Stream");
		click(list, R.id.pause);
		assertEquals(PlaybackState.Preparing, host.audioService.getPlaybackState());
		idle(200);
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
		// The two added broadcasts are the new stream's Preparing and Playing.
		assertEquals(states + 2, sent("broadcast.STATE_CHANGED").size());

		// Another screen's list whose first item is another episode: PLAY starts that one afresh.
		click(list, R.id.pause);
		Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("Other/list", null);
		other.addTracks(new String[] {EP + "3.mp3"}, new String[] {"Three"}, new String[] {""}, new String[] {"REMOTE"});
		// The service's playlist is replaced directly, so index 0 now names an episode other than
		// the paused one, and PLAY must start it fresh.
		host.audioService.setPlaylist(other.build());
		host.start(new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0));
		assertEquals(PlaybackState.Preparing, host.audioService.getPlaybackState());
		assertEquals(EP + "3.mp3", host.audioService.getCurrentItem().location);

		// A null playlist makes PLAY fail with "No playlist" and leaves playback stopped.
		host.audioService.setPlaylist(null);
		host.start(new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0));
		assertEquals("No playlist", last("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());
	}

	/** The episode screen's play button streams its episode and the screen follows the service. */
	@Test
	public void episodeScreenPlaysPausesSeeksRewindsAndStops() {
		Podcast25007_Episode episode = openEpisode(1);
		click(episode, R.id.play);
		// Before the host delivers, a notification already exists, but it names no episode.
		assertEquals("Nothing playing", notificationTitle());
		host.deliver();
		assertEquals("Buffering…", text(episode.findViewById(R.id.status_text)));
		idle(2100);
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		// 2100 ms idled minus 100 ms of preparation is 2000 ms, shown as 0:02.
		assertEquals("0:02", text(episode.findViewById(R.id.time_current)));
		assertEquals("Streaming", text(episode.findViewById(R.id.status_text)));
		assertEquals("Episode 2: Around the Garden", notificationTitle());
		assertNotNull(shadowOf(host.audioService).getLastForegroundNotification());

		click(episode, R.id.pause);
		assertEquals(PlaybackState.Paused, host.audioService.getPlaybackState());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertEquals("Paused", text(episode.findViewById(R.id.status_text)));
		View time = episode.findViewById(R.id.time_current);
		List<Integer> blinks = new ArrayList<>();
		// While paused, the current-time view blinks. Three samples 500 ms apart must catch it
		// both shown and hidden.
		for (int i = 0; i < 3; ++i) {
			idle(500);
			blinks.add(time.getVisibility());
		}
		assertTrue(blinks.contains(View.VISIBLE) && blinks.contains(View.INVISIBLE));

		SeekBar seekBar = episode.findViewById(R.id.seekbar);
		// Calls the listener as a user drag to 10,000 ms would, with fromUser true. idle(0) runs
		// what it posted, so both the paused player and the saved progress move there.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 10000, true);
		idle(0);
		assertEquals(10000, host.audioService.getPosition());
		assertEquals(10000, host.cacheService.getProgress(EP + "2.mp3"));
		click(episode, R.id.play);
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
		// Playing again ends the blink and leaves the time view shown.
		assertEquals(View.VISIBLE, time.getVisibility());
		idle(1000);
		// 10,000 ms plus 1000 ms of play is 11,000 ms, shown as 0:11.
		assertEquals("0:11", text(episode.findViewById(R.id.time_current)));

		shadowOf(episode).clickMenuItem(R.id.rewind);
		idle(0);
		assertEquals(0, host.audioService.getPosition(), 50);
		assertEquals("0:00", text(episode.findViewById(R.id.time_current)));
		// The pause button's long-press menu offers Stop.
		pick(episode.findViewById(R.id.pause), "Stop");
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertNull(notificationTitle());
	}

	/** After a pause on the episode screen, its mark follows playback again: no "Paused" once it plays or stops. */
	@Test
	public void episodeScreenPauseLeavesNoPausedMarkOnceItPlaysOrStops() {
		Podcast25007_Episode episode = openEpisode(1);
		View status = episode.findViewById(R.id.status_text);
		click(episode, R.id.play);
		idle(1100);
		click(episode, R.id.pause);
		assertEquals("Paused", text(status));
		click(episode, R.id.play);
		idle(0);
		assertEquals("Streaming", text(status));
		shadowOf(episode).clickMenuItem(R.id.stop);
		// The host delivers and the looper idles so that the stop reaches the service and the
		// screen sees the change.
		host.deliver();
		idle(0);
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());
		assertEquals("", text(status));

		// The list returns to the front as it would after the episode screen is left. Its cache
		// sync must finish before row 1 is read, and that row must carry no Paused mark.
		Podcast25007 list = listController.restart().resume().get();
		host.deliver();
		awaitCacheSync();
		assertEquals("", status(list, 1));
	}

	/** With DOWNLOAD as play mode, play downloads with autoplay and the downloaded file plays. */
	@Test
	public void downloadPlayModeDownloadsFirstThenPlaysTheCachedFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted storage plus the DOWNLOAD default play mode make play queue a download instead
		// of a stream.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Podcast25007_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		idle(0);
		// The click starts the downloader with the source URL, the target path and AUTOPLAY.
		// Nothing plays yet.
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(EP + "1.mp3", download.getStringExtra(P + "extra.FROM_URI"));
		assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
		assertEquals(CacheItem.CacheState.QUEUED, host.cacheService.getStatus(EP + "1.mp3"));
		assertEquals(PlaybackState.Stopped, host.audioService.getPlaybackState());

		// The downloader finishes (its own work belongs to the download tests).
		String path = download.getStringExtra(P + "extra.TO_PATH");
		// The test creates the target file itself and registers it as 60,000 ms media. It then
		// sends the downloader's DOWNLOADED broadcast, with AUTOPLAY, as a finished download
		// would.
		File file = new File(path);
		file.getParentFile().mkdirs();
		file.createNewFile();
		media(path, 60000);
		app.sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(P + "extra.FROM_URI", EP + "1.mp3").putExtra(P + "extra.TO_PATH", path)
				.putExtra(P + "extra.AUTOPLAY", true));
		host.deliver();
		idle(200);
		assertEquals(PlaybackState.Playing, host.audioService.getPlaybackState());
		// Playback comes from the cached file, not from the stream.
		assertTrue(host.audioService.isCachedPlayback());
		assertFalse(host.audioService.isStreaming());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals("Playing", text(episode.findViewById(R.id.status_text)));

		// Back on the list, the downloaded episode's "Play" plays its file from where it stopped.
		idle(1000);
		pick(episode.findViewById(R.id.pause), "Stop");
		int saved = host.cacheService.getProgress(EP + "1.mp3");
		// 200 ms plus 1000 ms idled, minus 100 ms of preparation, is about 1100 ms, so at least
		// 1000 ms must be saved.
		assertTrue(saved >= 1000);
		// restart() and resume() bring the stopped list back, as a return to it would.
		Podcast25007 list = listController.restart().resume().get();
		host.deliver();
		awaitCacheSync();
		// The downloaded row offers "Play", which plays the file from the saved position.
		pick(row(list, 0), "Play");
		idle(200);
		assertTrue(host.audioService.isCachedPlayback());
		assertTrue(host.audioService.getPosition() >= saved);

		// A live stream is never downloaded.
		Playlist.PlaylistBuilder live = new Playlist.PlaylistBuilder("Podcast25007/live", null);
		live.addTracks(new String[] {"https://radio.example.com/live"}, new String[] {"Live"}, new String[] {""},
				new String[] {"LIVE_STREAM"});
		// The current playlist becomes one LIVE_STREAM track, and a new episode screen is opened
		// on it.
		Podcast25007_PlaylistManager.setCurrentPlaylist(live.build());
		Podcast25007_Episode liveEpisode = Robolectric.buildActivity(Podcast25007_Episode.class,
				new Intent(app, Podcast25007_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
		host.deliver();
		liveEpisode.findViewById(R.id.play).performClick();
		idle(0);
		// Neither a downloader start nor a cache state: play on a live stream does not follow
		// DOWNLOAD mode.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(CacheItem.CacheState.NONE, host.cacheService.getStatus("https://radio.example.com/live"));
	}

	/** An episode the app carries plays from its screen before the cache service is bound. */
	@Test
	public void anAssetEpisodePlaysBeforeTheCacheServiceIsBound() {
		host = new ServiceHost();
		// The fresh host's application cannot bind the cache service's START action, so that
		// service never connects.
		host.shadowApp.declareActionUnbindable(P + "AudioCache.action.START");
		Playlist.PlaylistBuilder assets = new Playlist.PlaylistBuilder("Podcast25007/assets", null);
		assets.addTracks(new String[] {"chime.wav"}, new String[] {"Chime"}, new String[] {""}, new String[] {"ASSET"});
		Podcast25007_PlaylistManager.setCurrentPlaylist(assets.build());
		Podcast25007_Episode episode = Robolectric.buildActivity(Podcast25007_Episode.class,
				new Intent(app, Podcast25007_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
		host.deliver();
		// Clears the services started during setup, so the next started service is the one the
		// play click starts.
		shadowOf(app).clearStartedServices();
		episode.findViewById(R.id.play).performClick();
		// Even without the cache service, the click starts a service with the PLAY action and the
		// track index.
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(P + "audio.action.PLAY", play.getAction());
		assertEquals(0, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
	}

	private Podcast25007 openList() {
		// A new host for each opened list, so the test's services start from nothing.
		host = new ServiceHost();
		listController = Robolectric.buildActivity(Podcast25007.class).setup();
		host.deliver().deliver();
		awaitCacheSync();
		Podcast25007 list = listController.get();
		View root = list.getWindow().getDecorView();
		// Measures and lays out the window at 480 by 800 so the RecyclerView creates its row
		// views. row() then reads them as children.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return list;
	}

	/** The list's cache sync runs on AsyncTask's serial executor: waits for it, and then for its result. */
	private static void awaitCacheSync() {
		// The marker task runs on the same serial executor, so it runs only after every task
		// queued before it. Its countdown therefore means the sync task has run. idle(0) then runs
		// the results that task posted to the main looper.
		final CountDownLatch synced = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				synced.countDown();
			}
		});
		try {
			// Waits at most 10 s, and fails the test instead of hanging.
			assertTrue(synced.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		idle(0);
	}

	/** Opens the episode screen from a row of the list, as a tap on it does; the list goes to the back. */
	private Podcast25007_Episode openEpisode(int index) {
		Podcast25007 list = openList();
		row(list, index).performClick();
		// Runs the click's posted work so the started activity Intent is recorded.
		idle(0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The list is paused, the episode screen is created and resumed, and then the list is
		// stopped. This is the lifecycle order when one activity starts another on top.
		listController.pause();
		Podcast25007_Episode episode = Robolectric.buildActivity(Podcast25007_Episode.class, intent).setup().get();
		listController.stop();
		host.deliver();
		return episode;
	}

	private static void media(String location, int durationMs) {
		// The second MediaInfo argument is the preparation delay, 100 ms for all media registered
		// here.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location), new ShadowMediaPlayer.MediaInfo(durationMs, 100));
	}

	private static View row(Podcast25007 list, int index) {
		// idle(0) first lets work posted by the last step reach the views before a row is read.
		idle(0);
		RecyclerView recycler = list.findViewById(R.id.recycler);
		return recycler.getChildAt(index);
	}

	private static String status(Podcast25007 list, int index) {
		return text(row(list, index).findViewById(R.id.item_status));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Clicks a view of the screen and lets the services handle what it started. */
	private void click(android.app.Activity activity, int id) {
		activity.findViewById(id).performClick();
		host.deliver();
	}

	/** Long-presses the view and picks the context menu entry with that title. */
	private void pick(View view, String title) {
		// The long press must be handled, and its context menu is then shown as an AlertDialog.
		assertTrue(view.performLongClick());
		idle(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); ++i) {
			titles.add(String.valueOf(items.getAdapter().getItem(i)));
		}
		// A missing title fails and lists the titles that were on offer.
		assertTrue(title + " not in " + titles, titles.contains(title));
		shadowOf(dialog).clickOnItem(titles.indexOf(title));
		host.deliver();
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs everything due by then, including
		// MediaPlayer shadow events and posted timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private List<Intent> sent(String action) {
		List<Intent> result = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((P + action).equals(intent.getAction())) {
				// Every broadcast with this action must carry CATEGORY_DEFAULT, checked across all
				// broadcasts sent so far.
				assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
				result.add(intent);
			}
		}
		return result;
	}

	private Intent last(String action) {
		List<Intent> all = sent(action);
		Collections.reverse(all);
		// Reversed so that index 0 is the most recent. Returns null when the action was never
		// sent.
		return all.isEmpty() ? null : all.get(0);
	}

	/** The title of the notification that shows what plays, null when there is none. */
	private String notificationTitle() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// Only the first posted notification is read.
		return all.isEmpty() ? null : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
	}
}
