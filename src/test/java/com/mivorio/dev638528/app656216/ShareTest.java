/*
 * Checks the text the app shares with ACTION_SEND from three places: a row's context menu, the
 * list's toolbar and the episode screen's toolbar. Each test launches the list through
 * TrackInfoTest.launch with one episode built by episode, whose optional fields decide what
 * appears in brackets after the title. sent reads the started activity and returns its EXTRA_TEXT
 * for an exact comparison.
 */
package com.mivorio.dev638528.app656216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Sharing from the list's context menu, the list's options menu and the episode screen's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
public class ShareTest {
	/**
	 * Location of the one episode; every shared text ends with it.
	 */
	private static final String URL = TrackInfoTest.EPISODE;

	/**
	 * Null fields are left out of the text; album and artist alone give "(Season One, The Hosts)".
	 */
	private static AudioItem episode(String album, String artist, String provider, String pubDate) {
		AudioItem.AudioItemBuilder b = new AudioItem.AudioItemBuilder();
		b.type = AudioItem.AudioType.REMOTE;
		b.location = URL;
		b.title = "Getting Started";
		b.album = album;
		b.artist = artist;
		b.provider = provider;
		b.pubDate = pubDate;
		return b.build();
	}

	/** Presses the share action of the screen's toolbar and returns the text it sends. */
	private static String shareFromToolbar(Activity activity) {
		TrackInfoTest.idle();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// performIdentifierAction returns true only when the share item exists and was handled.
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.share, 0));
		return sent(activity);
	}

	private static String sent(Activity activity) {
		Intent send = shadowOf(activity).getNextStartedActivity();
		// The intent is sent directly rather than wrapped, so its action and type are checked as
		// they stand.
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listContextMenuSharesTheRowsTrack() throws Exception {
		Podcast25007 activity = TrackInfoTest.launch(new ServiceHost(), null, episode("Season One", "The Hosts", null, null)).get();
		// Opens row 0's context menu and picks its share entry.
		TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_share);
		assertEquals("Listening to Getting Started (Season One, The Hosts) " + URL, sent(activity));
	}

	@Test
	public void listOptionsMenuSharesWhatPlaysElseTheStation() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ServiceHost host = new ServiceHost();
		Podcast25007 activity = TrackInfoTest.launch(host, null, episode(null, "The Hosts", null, null)).get();
		// Before anything plays, only the playlist title is shared.
		assertEquals("Listening to Podcast", shareFromToolbar(activity));

		TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_stream);
		host.deliver();
		// One second of main-looper time lets the player prepare and start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(host.audioService.isPlaying());
		// The service's now-playing text (the title) and the location; the tags are left out.
		assertEquals("Listening to Getting Started " + URL, shareFromToolbar(activity));
	}

	@Test
	public void episodeScreenSharesTitleProviderDateAndUrlOnce() throws Exception {
		ServiceHost host = new ServiceHost();
		// provider and pubDate form the bracketed part on the episode screen, the date formatted
		// as in the expected text.
		Podcast25007 list = TrackInfoTest.launch(host, null, episode(null, null, "Garden Radio", "2023-01-15")).get();
		RecyclerView rows = list.findViewById(R.id.recycler);
		rows.getChildAt(0).performClick();
		TrackInfoTest.idle();
		Intent open = shadowOf(list).getNextStartedActivity();
		Podcast25007_Episode episode = Robolectric.buildActivity(Podcast25007_Episode.class, open).setup().get();
		host.deliver();

		String text = shareFromToolbar(episode);
		assertEquals("Listening to Getting Started (Garden Radio, Jan 15, 2023) " + URL, text);
		// Equal first and last indexes mean the URL appears exactly once.
		assertEquals(text.indexOf(URL), text.lastIndexOf(URL));
	}
}
