/*
 * Drives the episode screen the way a user reaches it. setUp saves a three-track playlist file,
 * starts the list activity and lets the host deliver. Each test then taps a list row, takes the
 * Intent the list starts, and builds the episode activity from it. Assertions read the screen's
 * views, its menu and its finishing flag. One test also reads the list's row back to check that
 * both screens agree on cache state. The current playlist and AdLoader are static, so they are
 * cleared before and after each test.
 */
package com.mivorio.dev638528.app656216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The episode screen, opened from the podcast list as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
	/**
	 * One day in milliseconds, 86,400,000. The long factor makes the product long, so multiples
	 * such as 2 * DAY are computed as long too.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private ServiceHost host;
	private Podcast25007 list;

	@Before
	public void setUp() throws Exception {
		// Clearing the static current playlist first makes the list build from the file saved
		// below, not from a playlist an earlier test set.
		Podcast25007_PlaylistManager.setCurrentPlaylist(null);
		AdLoader.reset();
		host = new ServiceHost();
		// The track arrays carry no date or length: the saved playlist file does.
		JSONObject json = PodcastListTest.playlistJson(0, "First", "Second", "Third");
		// Only the middle track, index 1, gets details. A duration of 5400 s must show as 1:30:00,
		// and a pubDate two days back must show as "2 days ago". The pubDate uses the RFC 822 form
		// of feed dates, and Locale.US keeps day and month names in English whatever the host
		// locale.
		json.getJSONArray("items").getJSONObject(1).put("description", "About the garden").put("duration", 5400)
				.put("pubDate", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
						.format(new Date(System.currentTimeMillis() - 2 * DAY)));
		PodcastListTest.writeFile(json.toString());
		list = Robolectric.buildActivity(Podcast25007.class).setup().get();
		host.deliver();
	}

	@After
	public void tearDown() {
		AdLoader.reset();
	}

	/** Taps the list's row as a user does and returns the screen it asks for. */
	private Intent tap(int row) {
		// Rows exist as RecyclerView children only after a layout pass, so the list is laid out
		// before the row is used as a child index.
		PodcastListTest.layout(list);
		RecyclerView recycler = list.findViewById(R.id.recycler);
		recycler.getChildAt(row).performClick();
		// The Intent is returned rather than launched, so a test can check its extras and then
		// build the screen from it with open().
		return shadowOf(list).getNextStartedActivity();
	}

	private ActivityController<Podcast25007_Episode> open(Intent intent) {
		ActivityController<Podcast25007_Episode> controller =
				Robolectric.buildActivity(Podcast25007_Episode.class, intent).setup();
		// Delivering after setup lets the services the screen asked for reach it before the test
		// reads its views.
		host.deliver();
		return controller;
	}

	private static String text(Podcast25007_Episode episode, int id) {
		return ((TextView) episode.findViewById(id)).getText().toString();
	}

	@Test
	public void tappingAnEpisodeOpensItsScreenWithItsDetails() {
		Intent intent = tap(1);
		assertEquals(Podcast25007_Episode.class.getName(), intent.getComponent().getClassName());
		// The row position travels as TRACK_INDEX. The default of -1 makes a missing extra fail
		// this check.
		assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));

		Podcast25007_Episode episode = open(intent).get();

		assertEquals("Podcast", String.valueOf(((Toolbar) episode.findViewById(R.id.toolbar)).getTitle()));
		assertEquals("Second", text(episode, R.id.title_text));
		assertEquals("About the garden", text(episode, R.id.description_text));
		assertEquals("2 days ago", text(episode, R.id.date_text));
		// Index 1 of three tracks reads as the 1-based "2 of 3".
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertEquals("1:30:00", text(episode, R.id.time_total));
		assertEquals("Not downloaded", text(episode, R.id.status_text));
	}

	/** Opened with no track, the screen shows no episode and stays open once the cache service connects. */
	@Test
	public void withNoTrackTheScreenShowsNoEpisode() {
		// This Intent carries no TRACK_INDEX extra at all.
		Podcast25007_Episode episode = open(new Intent(list, Podcast25007_Episode.class)).get();
		assertEquals("", text(episode, R.id.title_text));
		assertFalse(episode.isFinishing());
	}

	/** Left before its services connect, the screen lets go of both bindings; the list keeps its own. */
	@Test
	public void leavingBeforeTheServicesConnectUnbindsThem() {
		// The list's own bindings are counted first, so the check afterwards is relative to them.
		int bound = shadowOf(list.getApplication()).getBoundServiceConnections().size();
		// There is no host.deliver() here, so the screen is stopped while its bind requests are
		// still unanswered. The count must still drop back to the list's.
		Robolectric.buildActivity(Podcast25007_Episode.class, tap(1)).create().start().stop();
		assertEquals(bound, shadowOf(list.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void aNewIntentSwitchesTheEpisode() {
		ActivityController<Podcast25007_Episode> controller = open(tap(1));

		// newIntent reuses the same activity, so its title and position must follow the second
		// tap, on row 2.
		controller.newIntent(tap(2));

		assertEquals("Third", text(controller.get(), R.id.title_text));
		assertEquals("3 of 3", text(controller.get(), R.id.track_text));
	}

	@Test
	public void goToCurrentTrackShowsThePlayingEpisode() {
		// The media for track 0 lasts 60,000 ms with no preparation delay. The list's next button
		// then plays it, and the assertion below shows that "First" is what plays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PodcastListTest.location(0)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		list.findViewById(R.id.next).performClick();
		host.deliver();
		// The screen opens on row 2 while track 0 plays, which is the case where
		// goto_current_track is offered.
		Podcast25007_Episode episode = open(tap(2)).get();
		Menu menu = PodcastListTest.openMenu(episode);
		assertTrue(menu.findItem(R.id.goto_current_track).isVisible());

		menu.performIdentifierAction(R.id.goto_current_track, 0);

		assertEquals("First", text(episode, R.id.title_text));
		// Once the shown episode is the playing one, the item is hidden. The menu is reopened to
		// read its state after the switch.
		assertFalse(PodcastListTest.openMenu(episode).findItem(R.id.goto_current_track).isVisible());
	}

	@Test
	public void upClosesTheEpisodeScreen() {
		Podcast25007_Episode episode = open(tap(0)).get();
		PodcastListTest.layout(episode);
		Toolbar toolbar = episode.findViewById(R.id.toolbar);
		// The toolbar's navigation button is found as its ImageButton child. The loop keeps the
		// last one it finds.
		View up = null;
		for (int i = 0; i < toolbar.getChildCount(); ++i) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				up = toolbar.getChildAt(i);
			}
		}

		up.performClick();

		assertTrue(episode.isFinishing());
	}

	@Test
	public void theEpisodeMenuOffersADownloadAndBothScreensShowItsCacheState() {
		// External storage is marked mounted before the screen is built, so the menu below is read
		// with storage available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Podcast25007_Episode episode = open(tap(0)).get();
		Menu menu = PodcastListTest.openMenu(episode);
		assertTrue(menu.findItem(R.id.share).isVisible());
		assertFalse(menu.findItem(R.id.goto_current_track).isVisible());
		assertTrue(menu.findItem(R.id.download).isVisible());
		assertFalse(menu.findItem(R.id.cancel_download).isVisible());
		assertFalse(menu.findItem(R.id.delete).isVisible());

		// performIdentifierAction runs the item's handler as a tap would. The layout pass after it
		// lets the status view be read.
		menu.performIdentifierAction(R.id.download, 0);
		PodcastListTest.layout(episode);

		assertEquals("Queued", text(episode, R.id.status_text));
		// Reopened so the visibilities reflect the Queued state: download is swapped for
		// cancel_download.
		menu = PodcastListTest.openMenu(episode);
		assertFalse(menu.findItem(R.id.download).isVisible());
		assertTrue(menu.findItem(R.id.cancel_download).isVisible());
		// The list shows the same cache state in the episode's row.
		assertEquals("Queued", PodcastListTest.rows(list, R.id.item_status).get(0));
	}
}
