/*
 * Drives the track-info flow of the podcast list. Each test writes a playlist file, launches
 * Podcast25007, long-presses a row and picks the menu entry, then runs the background work by
 * hand. setUp points Robolectric's AsyncTask at a PausedExecutorService, so a fetch runs only on
 * executor.runAll(). It also starts a loopback HttpServer that records each request as "path
 * user-agent" and answers with the current page string. Media tags come from
 * ShadowMediaMetadataRetriever entries keyed by DataSource. The helpers treat managed dialog 3 as
 * the progress dialog and dialog 2 as the info dialog.
 */
package com.mivorio.dev638528.app656216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Track info from the list's context menu: the progress dialog, the fetch (its AsyncTask runs on a
 * paused executor that the test runs) and the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
public class TrackInfoTest {
	/**
	 * Used as the shadow retriever's DataSource key, so a remote episode's tags come from the
	 * shadow and not from the network.
	 */
	static final String EPISODE = "https://podcast.example.com/episodes/episode1.mp3";
	/**
	 * Expected dialog texts join their lines with the JVM's separator.
	 */
	private static final String NL = System.getProperty("line.separator");

	/**
	 * Work queued here stays queued until runAll, so a test can check the progress dialog, or
	 * cancel it, before the fetch happens.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	private HttpServer server;
	/**
	 * The handler appends on the server's thread, under this list's lock.
	 */
	private final List<String> requests = new ArrayList<>();
	/**
	 * Written by the test thread and read on the server's thread; it must be set before any
	 * request arrives, or the handler fails on the null.
	 */
	private volatile String page;
	private String stream;

	@Before
	public void setUp() throws IOException {
		// Must come before any launch, so every AsyncTask the activity starts is queued on the
		// paused executor.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				synchronized (requests) {
					// Gives, for example, "/7.html Mozilla/5.0 ..."; a request with no User-Agent
					// records "null".
					requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
				}
				byte[] body = page.getBytes("UTF-8");
				// Sends a fixed length equal to the body, so the client reads exactly the page.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		// The port is read back from the bound address, because the system chose it.
		stream = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void tearDown() {
		server.stop(0);
		executor.shutdown();
	}

	static AudioItem item(AudioItem.AudioType type, String location, String title, String description) {
		AudioItem.AudioItemBuilder b = new AudioItem.AudioItemBuilder();
		b.type = type;
		b.location = location;
		b.title = title;
		b.description = description;
		return b.build();
	}

	/** Saves the playlist file the list loads, starts the list and lays out its rows. */
	static ActivityController<Podcast25007> launch(ServiceHost host, String folder, AudioItem... items) throws IOException {
		// With folder null, remote and live items keep their full URLs; the asset test passes
		// "Podcast25007" so that "chime.wav" names the asset Podcast25007/chime.wav.
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Podcast25007/podcast_playlist_656216_638528_25007", "Test");
		b.folder = folder;
		b.items = new ArrayList<>(Arrays.asList(items));
		Context app = RuntimeEnvironment.getApplication();
		// Written to the app's private files before the activity is built, so the file is there
		// when setup loads the list.
		DataOutputStream out = new DataOutputStream(app.openFileOutput("Podcast25007_playlist.json", Context.MODE_PRIVATE));
		new Playlist.PlaylistFile(b.build()).write(out);
		out.close();
		ActivityController<Podcast25007> controller = Robolectric.buildActivity(Podcast25007.class).setup();
		host.deliver();
		// Lays out the rows, so pick can reach them through getChildAt.
		layout(controller.get());
		return controller;
	}

	private static void layout(Podcast25007 activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a row and picks the context-menu entry with that text. */
	static void pick(Podcast25007 activity, int row, int entry) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Fails unless a listener takes the long press; a row that is not laid out gives null here
		// and throws.
		assertTrue(list.getChildAt(row).performLongClick());
		idle();
		// The context menu shown by the long press is the latest dialog.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			// Matches on each item's string form, so the label must equal the entry text exactly.
			if (activity.getString(entry).equals(String.valueOf(entries.getItemAtPosition(i)))) {
				shadowOf(menu).clickOnItem(i);
				// Lets the click's work, such as showing the progress dialog, run before
				// returning.
				idle();
				return;
			}
		}
		fail("no entry " + activity.getString(entry));
	}

	/** Asks for a row's info: the progress dialog shows, the fetch runs, the info dialog follows. */
	private Dialog trackInfo(Podcast25007 activity, int row) {
		pick(activity, row, R.string.track_info_dialog_title);
		// The progress dialog is up before the fetch, because nothing has run on the executor yet.
		assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
		// Runs the fetch on the test thread; the idle that follows delivers its result, which the
		// task posts to the main looper.
		executor.runAll();
		idle();
		// Robolectric's removeDialog forgets the dialog without dismissing it.
		assertNull(shadowOf(activity).getDialogById(3));
		return infoDialog(activity);
	}

	private static Dialog infoDialog(Podcast25007 activity) {
		// Null when dialog 2 was never shown, which makes isShowing throw.
		Dialog info = shadowOf(activity).getDialogById(2);
		assertTrue(info.isShowing());
		return info;
	}

	/**
	 * Cancels the info dialog. Robolectric's showDialog prepares a dialog only when it makes it,
	 * Android on every show; forgetting the dialog makes the next show prepare it as Android does.
	 */
	private static void close(Podcast25007 activity, Dialog info) {
		info.cancel();
		// Lets the cancel's listeners run before the dialog is forgotten.
		idle();
		activity.removeDialog(2);
	}

	/** The section's text, or null when the section is hidden. */
	private static String section(Dialog info, int id) {
		TextView view = info.findViewById(id);
		// GONE and INVISIBLE both count as hidden; a layout without the id throws.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void liveStreamShowsServerStatus() throws Exception {
		// Six fields and a title: 12 listeners, 1 for online, 40 peak, 100 max, 9 unique, 128
		// kbps; the rest, commas included, is the song title, with &amp; decoded to &.
		page = "<html><body>12,1,40,100,9,128,Song, &amp; Title</body></html>";
		ServiceHost host = new ServiceHost();
		Podcast25007 activity = launch(host, null, item(AudioItem.AudioType.LIVE_STREAM, stream, "Live", "On air")).get();

		Dialog info = trackInfo(activity, 0);
		// Exactly one request, to /7.html rather than the stream's own /stream path, sent with
		// this browser-like User-Agent.
		assertEquals(Arrays.asList("/7.html " + "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36"), requests);
		// Only the tail is checked: two line breaks, then the song title from the page.
		assertTrue(section(info, R.id.title_text).endsWith(NL + NL + "Song, & Title"));
		assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
				+ "Max listeners: 100" + NL + "Bitrate: 128 kbps", section(info, R.id.shoutcast_text));
		// A live stream shows no tag sections.
		assertNull(section(info, R.id.artist_text));
		assertNull(section(info, R.id.album_text));
		assertNull(section(info, R.id.year_text));
	}

	@Test
	public void remoteEpisodeShowsItsTags() throws Exception {
		// The key must equal the one the app's own retriever call produces from the item's URL.
		DataSource source = DataSource.toDataSource(EPISODE);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Getting Started");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season One");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
		ServiceHost host = new ServiceHost();
		Podcast25007 activity = launch(host, null, item(AudioItem.AudioType.REMOTE, EPISODE, "Episode 1", "Intro")).get();

		Dialog info = trackInfo(activity, 0);
		assertEquals("Getting Started", section(info, R.id.title_text));
		assertEquals("The Hosts", section(info, R.id.artist_text));
		assertEquals("Season One", section(info, R.id.album_text));
		assertEquals("2023", section(info, R.id.year_text));
		assertNull(section(info, R.id.shoutcast_text));
	}

	@Test
	public void assetShowsItsTagsFromItsFileDescriptor() throws Exception {
		// The retriever's host keys a descriptor by its offset, which the asset's own descriptor gives.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				// For example, an offset of 1234 becomes "asset@1234", the key the entries below
				// are added under.
				return "asset@" + offset;
			}
		});
		// Opened only to learn where the asset starts, then closed at once.
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Podcast25007/chime.wav");
		long offset = asset.getStartOffset();
		asset.close();
		DataSource source = DataSource.toDataSource("asset@" + offset);
		// Only the album artist and the date: the artist and year fall back to them.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Studio Band");
		// The year is the first four characters of this date: "2019".
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20190301T000000.000Z");
		ServiceHost host = new ServiceHost();
		Podcast25007 activity = launch(host, "Podcast25007", item(AudioItem.AudioType.ASSET, "chime.wav", "Chime", null)).get();

		Dialog info = trackInfo(activity, 0);
		assertEquals("Studio Band", section(info, R.id.artist_text));
		assertEquals("2019", section(info, R.id.year_text));
		// No album tag was added, so the album section stays hidden.
		assertNull(section(info, R.id.album_text));
	}

	@Test
	public void unreadableSourcesShowTheItemAlone() throws Exception {
		// The retriever throws for this source, so the episode's tags can't be read.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EPISODE), new IllegalArgumentException("no media"));
		page = "<html><body>Not a status page</body></html>";
		ServiceHost host = new ServiceHost();
		Podcast25007 activity = launch(host, null,
				item(AudioItem.AudioType.REMOTE, EPISODE, "Episode 1", "Intro"),
				item(AudioItem.AudioType.LIVE_STREAM, stream, "Live", "On air")).get();

		// An episode the retriever can't read.
		Dialog info = trackInfo(activity, 0);
		// With no readable tags, the item's own title and description fill the dialog.
		assertEquals("Episode 1", section(info, R.id.title_text));
		assertEquals("Intro", section(info, R.id.description_text));
		assertNull(section(info, R.id.artist_text));
		close(activity, info);

		// A page that is not a status page, twice: each time it is fetched again, kept as the
		// last bad page, and the dialog shows the item with no stream status.
		for (int i = 1; i <= 2; i++) {
			info = trackInfo(activity, 1);
			// One more request each pass: a bad page is never reused, it is fetched again.
			assertEquals(i, requests.size());
			// The whole response body is kept.
			assertEquals(page, activity.lastErrorHtml);
			assertEquals("Live", section(info, R.id.title_text));
			assertEquals("On air", section(info, R.id.description_text));
			assertNull(section(info, R.id.shoutcast_text));
			close(activity, info);
		}

		// An offline stream.
		page = "0,0,5,100,0,64,";
		info = trackInfo(activity, 1);
		assertTrue(section(info, R.id.shoutcast_text).startsWith("Stream is offline" + NL + "Listeners: 0 (0 unique)"));
		close(activity, info);

		// No server at all: the failure's text is kept.
		server.stop(0);
		info = trackInfo(activity, 1);
		assertNull(section(info, R.id.shoutcast_text));
		// The failure's text is kept; it differs from the page, so the page was not fetched.
		assertTrue(activity.lastErrorHtml.length() > 0 && !activity.lastErrorHtml.equals(page));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
		page = "12,1,40,100,9,128,Song";
		ServiceHost host = new ServiceHost();
		Podcast25007 activity = launch(host, null, item(AudioItem.AudioType.LIVE_STREAM, stream, "Live", null)).get();

		pick(activity, 0, R.string.track_info_dialog_title);
		// Cancelled before the executor runs the task, so runAll below must make no request.
		shadowOf(activity).getDialogById(3).cancel();
		idle();
		executor.runAll();
		idle();
		assertTrue(requests.isEmpty());
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(shadowOf(activity).getDialogById(2));
		// Cancelling clears the pending item and the showing flag as well as the dialogs.
		assertNull(activity.pendingTrackInfoItem);
		assertFalse(activity.showingTrackInfo);
	}

	/**
	 * Robolectric's activity keeps its own dialogs and does not save them, so after a turn the test
	 * shows the dialog that was showing, as Android's restore of managed dialogs would.
	 */
	@Test
	public void dialogsSurviveRotation() throws Exception {
		page = "12,1,40,100,9,128,Song";
		ServiceHost host = new ServiceHost();
		ActivityController<Podcast25007> controller = launch(host, null, item(AudioItem.AudioType.LIVE_STREAM, stream, "Live", null));

		// Turned while fetching: the old fetch is cancelled and the new screen fetches again.
		pick(controller.get(), 0, R.string.track_info_dialog_title);
		// Destroys and rebuilds the activity while the fetch is still queued.
		controller.recreate();
		// The new screen gets the same delivery as after launch.
		host.deliver();
		controller.get().showDialog(3);
		executor.runAll();
		idle();
		// One request in all: the first screen's fetch was cancelled, and only the new screen's
		// fetch reached the server.
		assertEquals(1, requests.size());
		String status = section(infoDialog(controller.get()), R.id.shoutcast_text);
		assertTrue(status.startsWith("Stream is online"));

		// Turned while showing: the same values come back.
		controller.recreate();
		host.deliver();
		controller.get().showDialog(2);
		Dialog info = infoDialog(controller.get());
		assertEquals(status, section(info, R.id.shoutcast_text));
		assertTrue(section(info, R.id.title_text).endsWith("Song"));
	}
}
