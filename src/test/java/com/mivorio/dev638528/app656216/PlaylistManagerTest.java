/*
 * Checks Podcast25007_PlaylistManager through its intents: LOAD with a maximum age, EXPAND from
 * resource arrays, and CANCEL. Most intents go through the ServiceHost. Where a cancel must
 * already be pending, the test keeps a manager, sends CANCEL through the host, and then calls
 * onHandleIntent on that manager directly. Results are read from the broadcasts the application
 * shadow recorded and from the static current playlist. setUp seeds that playlist, so each failing
 * case can show it was left unchanged.
 */
package com.mivorio.dev638528.app656216;

import static com.mivorio.dev638528.app656216.PodcastListTest.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules of Podcast25007_PlaylistManager that the podcast list rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String ACTION = ServiceHost.PKG + ".Podcast25007.PlaylistManager.action.";
	private static final String BROADCAST = ServiceHost.PKG + ".Podcast25007.PlaylistManager.broadcast.";
	private static final String EXTRA = ServiceHost.PKG + ".PlaylistManager.extra.";

	private ServiceHost host;
	private Playlist seed;

	@Before
	public void setUp() {
		host = new ServiceHost();
		// An empty playlist set as current. assertSame against it shows that a failed load or
		// expand did not replace it.
		seed = new Playlist.PlaylistBuilder(PodcastListTest.ID, "Podcast").build();
		Podcast25007_PlaylistManager.setCurrentPlaylist(seed);
	}

	private Intent intent(String action) {
		return new Intent(ACTION + action, null, host.app, Podcast25007_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", PodcastListTest.FILE);
	}

	private Intent load(long maxAgeMillis) {
		return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
	}

	private Intent expand(int files, int types) {
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast25007_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast25007_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** The broadcasts sent so far, each as its action without prefix and its STATUS extra if any. */
	private List<String> broadcasts() {
		List<String> result = new ArrayList<>();
		for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
			String status = sent.getStringExtra(EXTRA + "STATUS");
			// Drops the length of BROADCAST from each action, so every recorded broadcast is taken
			// to carry that prefix. For example, PLAYLIST_NOT_LOADED with STATUS NOT_FOUND reads
			// "PLAYLIST_NOT_LOADED NOT_FOUND".
			result.add(sent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
		}
		return result;
	}

	private String lastBroadcast() {
		List<String> sent = broadcasts();
		// Throws when nothing has been sent.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void loadTakesAFileSavedWithinMaxAgeAndTellsWhyItTakesNoOther() throws Exception {
		// 86,400,000 ms is 24 hours. No file has been written yet.
		host.start(load(86400000L));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());

		// Truncated JSON: the file exists but cannot be read.
		PodcastListTest.writeFile("{\"id\": ");
		host.start(load(86400000L));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());

		// Saved 25 hours ago, which is older than the 24-hour limit.
		PodcastListTest.writePlaylistFile(25 * HOUR, "Old");
		host.start(load(86400000L));
		assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
		// A save time later than now is no fresher.
		PodcastListTest.writePlaylistFile(-HOUR, "Later");
		host.start(load(86400000L));
		assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
		assertSame(seed, Podcast25007_PlaylistManager.getCurrentPlaylist());

		// 23 hours old is within 24 hours, so this file loads and the status reads FRESH.
		PodcastListTest.writePlaylistFile(23 * HOUR, "Fresh");
		host.start(load(86400000L));
		assertEquals("PLAYLIST_LOADED", lastBroadcast());
		assertEquals(PlaylistStatus.FRESH, Podcast25007_PlaylistManager.getStatus(host.app));
		assertEquals("Fresh", Podcast25007_PlaylistManager.getCurrentPlaylist().getItem(0).title);

		// No maximum age: any readable file loads.
		PodcastListTest.writePlaylistFile(1000 * HOUR, "Any age");
		// A maximum age of 0 turns the age check off.
		host.start(load(0));
		assertEquals("Any age", Podcast25007_PlaylistManager.getCurrentPlaylist().getItem(0).title);
	}

	@Test
	public void aCancelStopsARunningLoadOrExpandAndReportsIt() throws Exception {
		PodcastListTest.writePlaylistFile(0, "Fresh");
		// The cancel reaches the service on the main thread while its worker handles the intent.
		Podcast25007_PlaylistManager manager = host.keep(Podcast25007_PlaylistManager.class);
		// CANCEL is handled before the direct onHandleIntent call, so the load starts with the
		// cancel already pending.
		host.start(intent("CANCEL"));
		manager.onHandleIntent(load(86400000L));
		assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
		assertSame(seed, Podcast25007_PlaylistManager.getCurrentPlaylist());

		// A new manager for the expand, with its own pending cancel.
		manager = host.keep(Podcast25007_PlaylistManager.class);
		host.start(intent("CANCEL"));
		// Earlier broadcasts are counted so that only the expand's own broadcasts are examined.
		int before = broadcasts().size();
		manager.onHandleIntent(expand(R.array.Podcast25007_track_files, R.array.Podcast25007_track_types));
		List<String> sent = broadcasts().subList(before, broadcasts().size());
		assertEquals("ERROR CANCELLED_EXPANDING", sent.get(0));
		assertFalse(sent.contains("PLAYLIST_EXPANDED"));
		assertSame(seed, Podcast25007_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandTakesEqualTrackArraysOfKnownTypes() throws Exception {
		host.start(expand(R.array.Podcast25007_track_files, R.array.Podcast25007_track_types));
		assertEquals("PLAYLIST_SAVED", lastBroadcast());
		assertEquals(3, Podcast25007_PlaylistManager.getCurrentPlaylist().size());
		assertEquals(AudioItem.AudioType.REMOTE, Podcast25007_PlaylistManager.getCurrentPlaylist().getItem(2).type);

		// Arrays of unequal length give a playlist with no items.
		host.start(expand(R.array.activity_000_classes, R.array.Podcast25007_track_types));
		assertEquals(0, Podcast25007_PlaylistManager.getCurrentPlaylist().size());
		assertEquals(0, PodcastListTest.readPlaylistFile().getJSONArray("items").length());

		// A track type that is no AudioType name stops the expand with an exception.
		Podcast25007_PlaylistManager.setCurrentPlaylist(seed);
		Podcast25007_PlaylistManager manager = host.keep(Podcast25007_PlaylistManager.class);
		try {
			// Called directly so the exception reaches the test. The titles array holds no
			// AudioType names.
			manager.onHandleIntent(expand(R.array.Podcast25007_track_files, R.array.Podcast25007_track_titles));
			fail("expanded with a bad track type");
		} catch (IllegalArgumentException expected) {
			assertSame(seed, Podcast25007_PlaylistManager.getCurrentPlaylist());
		}
	}
}
