/*
 * Drives the podcast list screen under Robolectric and checks its playlist against the JSON file
 * the screen keeps in app storage. Each test either prepares that file with writePlaylistFile or
 * leaves it absent, then launches the screen with launch, which lets ServiceHost hand the services
 * their work. The test then reads the rows, the toolbar menu or the file again. rows, layout and
 * openMenu are static so other tests can reuse them, and all of them run the main looper and lay
 * the window out at 480 by 800 before looking at views. The ServiceHost made in setUp must exist
 * before any launch, so that the screen's bindings find their services.
 */
package com.mivorio.dev638528.app656216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** The podcast list screen: its playlist, as the playlist manager loads, expands and saves it. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
	/**
	 * Name of the file in the app's private files that holds the playlist; writeFile and
	 * readPlaylistFile both use it, so the tests see exactly what the screen saved.
	 */
	static final String FILE = "Podcast25007_playlist.json";
	/**
	 * Playlist id written into every prepared file.
	 */
	static final String ID = "Podcast25007/podcast_playlist_656216_638528_25007";
	/**
	 * Titles the screen shows after expanding the playlist from its track arrays; rows are
	 * compared against the whole array, in order.
	 */
	static final String[] ARRAY_TITLES = {"Episode 1: Getting Started", "Episode 2: Around the Garden",
			"Episode 3: Winter Stories"};

	/**
	 * One hour in milliseconds, the unit of the ages passed to writePlaylistFile.
	 */
	static final long HOUR = 60 * 60 * 1000L;

	/**
	 * Made anew for each test in setUp, before any screen binds.
	 */
	private ServiceHost host;

	@Before
	public void setUp() {
		// The manager keeps the current playlist statically, so it is cleared here; otherwise a
		// playlist loaded by an earlier test would reach this one.
		Podcast25007_PlaylistManager.setCurrentPlaylist(null);
		// Reset both before and after each test, so no test starts or ends with AdLoader state
		// from another.
		AdLoader.reset();
		host = new ServiceHost();
	}

	@After
	public void tearDown() {
		AdLoader.reset();
	}

	/** The app's playlist file as PlaylistFile saves it, stamped ageMillis ago. */
	static JSONObject playlistJson(long ageMillis, String... titles) throws Exception {
		// The timestamp is now minus ageMillis, so an age of 0 gives a fresh file and 25 * HOUR
		// gives one stamped a day and an hour back.
		JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis() - ageMillis)
				.put("id", ID).put("title", "Podcast").put("type", "MANUAL").put("playOrder", "SEQUENTIAL")
				.put("repeatMode", "OFF").put("position", -1)
				.put("detailClassName", ServiceHost.PKG + ".Podcast25007_Episode");
		JSONArray items = new JSONArray();
		// Item i gets location(i) and titles[i], all REMOTE; for "Saved one" and "Saved two" that
		// gives saved0.mp3 and saved1.mp3 on the same host.
		for (int i = 0; i < titles.length; ++i) {
			items.put(new JSONObject().put("location", location(i)).put("title", titles[i]).put("type", "REMOTE"));
		}
		return json.put("items", items);
	}

	/**
	 * Location of saved item i; the playing-episode test registers media info for location(0) so
	 * that its player can prepare.
	 */
	static String location(int i) {
		return "https://podcast.example.com/saved" + i + ".mp3";
	}

	static void writePlaylistFile(long ageMillis, String... titles) throws Exception {
		writeFile(playlistJson(ageMillis, titles).toString());
	}

	static void writeFile(String text) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, so an existing file is replaced rather than appended to.
		try (FileOutputStream out = app().openFileOutput(FILE, 0)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	static JSONObject readPlaylistFile() throws Exception {
		File file = app().getFileStreamPath(FILE);
		// Checked first, so a screen that never saved fails with this message rather than a
		// FileNotFoundException.
		assertTrue(FILE + " saved", file.exists());
		try (Scanner scanner = new Scanner(file, "UTF-8")) {
			// The \A delimiter makes the whole file one token; an empty file would make next throw
			// NoSuchElementException.
			return new JSONObject(scanner.useDelimiter("\\A").next());
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private ActivityController<Podcast25007> launch() {
		// setup runs create, start, postCreate and resume and makes the screen visible; deliver
		// then hands the services the intents started meanwhile and runs the main looper, so the
		// playlist is loaded or expanded before the test looks.
		ActivityController<Podcast25007> controller = Robolectric.buildActivity(Podcast25007.class).setup();
		host.deliver();
		return controller;
	}

	static List<String> rows(Podcast25007 activity, int id) {
		// Laid out first so the RecyclerView has attached children; only rows laid out inside the
		// 480 by 800 window are counted, not every adapter item.
		layout(activity);
		RecyclerView list = activity.findViewById(R.id.recycler);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); ++i) {
			// id picks the TextView read from each row, such as item_title or item_status; a row
			// without that view makes this throw NullPointerException.
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	static void layout(Activity activity) {
		// Idling first runs posted work before the measure pass, so the layout sees the latest
		// state.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// Exact specs fix the window at 480 by 800 pixels whatever the device configuration.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** Opens the toolbar's overflow menu as a user does, which prepares it afresh. */
	static Menu openMenu(Activity activity) {
		layout(activity);
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// Hidden first so the click shows the menu anew even when an earlier call left it open.
		toolbar.hideOverflowMenu();
		findOverflowButton(toolbar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return toolbar.getMenu();
	}

	private static View findOverflowButton(View view) {
		// Matched by simple class name in depth-first order; returns null when no such view
		// exists, which makes the click in openMenu throw.
		if (view.getClass().getSimpleName().equals("OverflowMenuButton")) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
				View found = findOverflowButton(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void withNoSavedPlaylistTheListIsExpandedFromTheTrackArraysAndSaved() throws Exception {
		Podcast25007 activity = launch().get();

		// With no saved file, the title and the three rows come from the track arrays.
		assertEquals("Podcast", String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
		assertEquals(Arrays.asList(ARRAY_TITLES), rows(activity, R.id.item_title));
		// Each status is empty because nothing plays yet.
		assertEquals(Arrays.asList("", "", ""), rows(activity, R.id.item_status));
		// The expansion is saved at once: the status is SAVED and the file holds three items.
		assertEquals(PlaylistStatus.SAVED, Podcast25007_PlaylistManager.getStatus(activity));
		assertEquals(3, readPlaylistFile().getJSONArray("items").length());
		Menu menu = openMenu(activity);
		assertTrue(menu.findItem(R.id.share).isVisible());
		assertTrue(menu.findItem(R.id.refresh).isVisible());
		// No action view on refresh means no spinner is showing, since the expansion has already
		// finished.
		assertNull(menu.findItem(R.id.refresh).getActionView());
	}

	@Test
	public void anOlderPlaylistIsExpandedAgainFromTheTrackArrays() throws Exception {
		// Stamped 25 hours back, which this test expects to be too old to keep: both the rows and
		// the rewritten file come from the track arrays rather than "Old one".
		writePlaylistFile(25 * HOUR, "Old one");
		Podcast25007 activity = launch().get();

		assertEquals(Arrays.asList(ARRAY_TITLES), rows(activity, R.id.item_title));
		assertEquals(ARRAY_TITLES[0], readPlaylistFile().getJSONArray("items").getJSONObject(0).getString("title"));
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithASpinnerMeanwhile() throws Exception {
		writePlaylistFile(0, "Saved one");
		Podcast25007 activity = launch().get();
		Menu menu = openMenu(activity);

		assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
		// The spinner is the refresh item's action view; it stays until deliver lets the services
		// finish the new expansion.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		host.deliver();

		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(Arrays.asList(ARRAY_TITLES), rows(activity, R.id.item_title));
	}

	@Test
	public void leavingTheScreenSavesThePlaylist() throws Exception {
		writePlaylistFile(0, "Saved one", "Saved two");
		ActivityController<Podcast25007> controller = launch();
		// Removed after launch, so only a save made while leaving can bring the file back.
		assertTrue(app().deleteFile(FILE));

		controller.pause().stop();
		// Delivered after stop so that any service work the save starts is done before the file is
		// read.
		host.deliver();

		assertEquals("Saved two", readPlaylistFile().getJSONArray("items").getJSONObject(1).getString("title"));
	}

	/** A screen left before its services connect lets go of both bindings and binds again on its return. */
	@Test
	public void leavingBeforeTheServicesConnectUnbindsThem() {
		List<ServiceConnection> bound = shadowOf(app()).getBoundServiceConnections();
		// Counted first, so the checks compare only this screen's connections.
		int others = bound.size();
		// Created and started without resume or deliver, so the bindings are made but have not
		// connected when stop comes.
		ActivityController<Podcast25007> controller = Robolectric.buildActivity(Podcast25007.class).create().start();
		controller.stop();
		assertEquals(others, bound.size());

		controller.restart().resume();
		host.deliver();
		// After the screen returns, both bindings are made again: two more than before.
		assertEquals(others + 2, bound.size());
	}

	@Test
	public void thePlayingEpisodeIsMarkedAndGoToCurrentTrackOpensIt() throws Exception {
		writePlaylistFile(0, "Saved one", "Saved two");
		// Lets the shadow player prepare location(0), with a 60000 ms duration and no preparation
		// delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location(0)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		Podcast25007 activity = launch().get();
		// Hidden while nothing plays.
		assertFalse(openMenu(activity).findItem(R.id.goto_current_track).isVisible());

		// next starts the first saved episode; deliver then lets the audio service play it.
		activity.findViewById(R.id.next).performClick();
		host.deliver();

		assertEquals(Arrays.asList("Playing", ""), rows(activity, R.id.item_status));
		Menu menu = openMenu(activity);
		assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
		menu.performIdentifierAction(R.id.goto_current_track, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Podcast25007_Episode.class.getName(), started.getComponent().getClassName());
		// The episode screen is opened at the playing track's index, 0.
		assertEquals(0, started.getIntExtra("TRACK_INDEX", -1));
	}
}
