/*
 * Robolectric end-to-end tests of the episode cache. The list and episode screens issue download,
 * cancel and delete requests, and the cache service queues them. A FileDownloader, run either
 * inline or on its own thread, fetches from a loopback HTTP server into the cache. setUp starts
 * the server, writes a five-episode playlist, registers a receiver that counts downloader
 * broadcasts and launches the app. Helpers drive rows, context menus and toolbar entries, then
 * idle the main looper so results reach the screens. Volatile fields link the server, downloader
 * and test threads. The slow episode's latches must be released in order: ready, then gate.
 */
package com.mivorio.dev638528.app656216;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Downloading, cancelling and deleting episodes from the list and the episode screen.
 * The episodes come from an HTTP server on loopback; "slow" starts its answer once let through
 * (ready), then sends 64 KiB and waits for the gate before the rest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
public class DownloadCacheTest {
	/**
	 * Prefix of every action and extra name used below.
	 */
	static final String PKG = ServiceHost.PKG;
	/**
	 * Index order matters: 0 downloads normally, 1 is held by the latches, 2 is served as HTML, 3
	 * gets a 404 and 4 has a non-http scheme. failedDownloadsShowTheirMessage maps indices 2 to 4
	 * onto its messages.
	 */
	static final String[] NAMES = {"one.mp3", "slow.mp3", "page.mp3", "gone.mp3", "bad.mp3"};
	/**
	 * 100000 bytes of i mod 256, so a missing, repeated or shifted chunk changes the content.
	 */
	static final byte[] BODY = new byte[100000];

	static {
		for (int i = 0; i < BODY.length; ++i) {
			BODY[i] = (byte) i;
		}
	}

	/**
	 * Volatile because the server's handler thread and the downloader thread write or wait on
	 * these fields while the test thread reads or replaces them.
	 */
	volatile CountDownLatch ready = new CountDownLatch(1);
	volatile CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Counts every request, 404s included, so tests can tell whether a new fetch happened.
	 */
	volatile int hits;
	volatile String accept;
	/**
	 * Counted by the receiver registered in setUp and reset by download before each run.
	 */
	volatile int started;
	volatile int progressBroadcasts;
	HttpServer server;
	String base;
	ServiceHost host;
	FileDownloader downloader;
	ActivityController<Podcast25007> listController;
	Podcast25007 list;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The background part of an AsyncTask runs at once on the thread that starts it; its result
		// still comes back through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		// Port 0 lets the system pick a free port, which is read back when base is built.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				hits++;
				accept = ex.getRequestHeaders().getFirst("Accept");
				if (path.endsWith("gone.mp3")) {
					// A length of -1 sends no body.
					ex.sendResponseHeaders(404, -1);
				} else {
					boolean slow = path.endsWith("slow.mp3");
					// Only slow.mp3 blocks here, before any headers are sent, until ready is
					// released. For the other paths null makes pass return at once.
					pass(slow ? ready : null);
					ex.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
					ex.sendResponseHeaders(200, BODY.length);
					OutputStream out = ex.getResponseBody();
					// The first 65536 bytes are flushed so the client can report progress while
					// the slow episode waits at gate.
					out.write(BODY, 0, 65536);
					out.flush();
					pass(slow ? gate : null);
					out.write(BODY, 65536, BODY.length - 65536);
				}
				ex.close();
			}
		});
		server.start();
		InetAddress address = server.getAddress().getAddress();
		String hostName = address.getHostAddress();
		base = "http://" + (hostName.indexOf(':') >= 0 ? "[" + hostName + "]" : hostName) + ":" + server.getAddress().getPort() + "/";

		Context app = RuntimeEnvironment.getApplication();
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
		b.id = "Podcast25007/podcast_playlist_656216_638528_25007";
		b.detailClassName = PKG + ".Podcast25007_Episode";
		b.items = new ArrayList<AudioItem>();
		for (String name : NAMES) {
			AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
			item.location = url(name);
			item.title = name;
			b.items.add(item.build());
		}
		// The playlist file is written before launch, so it exists when the screens start.
		DataOutputStream out = new DataOutputStream(app.openFileOutput("Podcast25007_playlist.json", Context.MODE_PRIVATE));
		new Playlist.PlaylistFile(b.build()).write(out);
		out.close();

		IntentFilter filter = new IntentFilter(PKG + ".FileDownloader.broadcast.PROGRESS");
		filter.addAction(PKG + ".FileDownloader.broadcast.DOWNLOADING");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().endsWith("PROGRESS")) {
					progressBroadcasts++;
				} else {
					started++;
				}
			}
		}, filter);
		launch();
	}

	@After
	public void tearDown() {
		// Releasing both latches ends any handler still blocked on them, so stop(0) leaves no
		// thread waiting.
		ready.countDown();
		gate.countDown();
		server.stop(0);
	}

	/** Waits, bounded, for a latch of the slow episode. */
	static void pass(CountDownLatch latch) {
		try {
			if (latch != null) {
				// The 20 s bound keeps a stuck download from hanging the run. An interrupt is
				// flagged again rather than lost.
				latch.await(20, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A bad URL (not http) for bad.mp3, the server's for the others. */
	String url(String name) {
		return name.equals("bad.mp3") ? "htp://" + base.substring(7) + name : base + name;
	}

	/** Starts the app: the services, then the list screen. */
	void launch() throws Exception {
		host = new ServiceHost();
		listController = Robolectric.buildActivity(Podcast25007.class).setup();
		list = listController.get();
		host.deliver();
	}

	/** Stops the list screen and the cache service, as when the app ends. */
	void quit() throws Exception {
		listController.pause().stop().destroy();
		// The cache service's onDestroy is called directly, then deliver runs, and the cache file
		// must exist afterwards, as cacheSurvivesRestart checks.
		host.cacheService.onDestroy();
		host.deliver();
	}

	/** The list's row of an episode, scrolled into view and freshly laid out. */
	View row(int index) {
		RecyclerView recycler = list.findViewById(R.id.recycler);
		// scrollToPosition only requests a move. Measuring and laying out the decor view again
		// binds the row; without that, the view holder lookup can return null.
		recycler.scrollToPosition(index);
		View root = list.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		return recycler.findViewHolderForAdapterPosition(index).itemView;
	}

	String rowStatus(int index) {
		return ((TextView) row(index).findViewById(R.id.item_status)).getText().toString();
	}

	/** Long-presses a row and returns the entries of its context menu, leaving the menu open. */
	List<String> menu(int index) {
		assertTrue(row(index).performLongClick());
		// Idling lets the long-click's dialog come up before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter adapter = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); ++i) {
			entries.add(String.valueOf(adapter.getItem(i)));
		}
		return entries;
	}

	/** Picks an entry of a row's context menu. */
	void pick(int index, String entry) {
		List<String> entries = menu(index);
		assertTrue(entries + " lacks " + entry, entries.contains(entry));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The shadow clicks the entry by its position in the dialog's list.
		shadowOf(dialog).clickOnItem(entries.indexOf(entry));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens an episode's screen by clicking its row. */
	Podcast25007_Episode open(int index) throws Exception {
		row(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records the started intent, so the episode activity is built from that
		// intent here.
		Intent intent = host.shadowApp.getNextStartedActivity();
		Podcast25007_Episode episode = Robolectric.buildActivity(Podcast25007_Episode.class, intent).setup().get();
		host.deliver();
		return episode;
	}

	static String status(Podcast25007_Episode episode) {
		return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
	}

	static MenuItem option(Podcast25007_Episode episode, int id) {
		// Idles first so that menu changes queued by earlier actions are applied before the item
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Presses an entry of the episode screen's menu, which must be shown. */
	static void press(Podcast25007_Episode episode, int id) {
		MenuItem item = option(episode, id);
		assertTrue(item.getTitle() + " hidden", item.isVisible());
		assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the FileDownloader started last on a thread of its own, as Android does: waits until
	 * its DOWNLOADING report has reached the screens, lets the slow episode send its first part
	 * and waits until that progress report has reached them too.
	 */
	Thread download() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// The last started service must be the downloader. getNextStartedService removes its
		// intent from the recorded queue.
		final Intent intent = host.shadowApp.getNextStartedService();
		assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
		downloader = host.keep(FileDownloader.class);
		started = 0;
		progressBroadcasts = 0;
		// host.start blocks in the slow handler, so it runs on its own thread while this thread
		// keeps idling the looper.
		Thread thread = new Thread() {
			@Override
			public void run() {
				host.start(intent);
			}
		};
		thread.start();
		// Polls up to 2000 times at 10 ms, about 20 s. Each idle delivers queued broadcasts to the
		// receiver; once DOWNLOADING has arrived, ready is released so the server sends its first
		// 64 KiB.
		for (int i = 0; i < 2000 && progressBroadcasts == 0; ++i) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			if (started > 0) {
				ready.countDown();
			}
		}
		assertTrue("no progress", progressBroadcasts > 0);
		shadowOf(Looper.getMainLooper()).idle();
		return thread;
	}

	/** Lets the slow episode finish and waits for its downloader. */
	void finish(Thread thread) throws Exception {
		// The gate is released before fresh latches replace both. The blocked handler therefore
		// sees the old latch, and a later download in the same test waits again.
		gate.countDown();
		gate = new CountDownLatch(1);
		ready = new CountDownLatch(1);
		// join is bounded at 20 s, and a thread still alive after that fails the test.
		thread.join(20000);
		assertFalse(thread.isAlive());
		host.deliver();
	}

	/** The audio service plays the episode from its cached file. */
	void assertPlaysFromCache(int index) throws Exception {
		// ShadowMediaPlayer only plays sources it has media info for: here a 60000 ms duration and
		// no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached(index).getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		host.deliver();
		// One second of simulated time lets preparation and the start of playback run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(host.audioService.isPlaying());
		assertTrue(host.audioService.isCachedPlayback());
		// The item playing is still known by its remote URL even when it plays from the file.
		assertEquals(url(NAMES[index]), host.audioService.getCurrentItem().location);
	}

	/** The values of one extra of the broadcasts sent so far with the given action. */
	List<String> sent(String action, String extra) {
		List<String> values = new ArrayList<String>();
		// Reads every broadcast the shadow app has recorded since startup, not only new ones.
		for (Intent intent : host.shadowApp.getBroadcastIntents()) {
			if (intent.getAction().equals(PKG + action)) {
				values.add(intent.getStringExtra(PKG + ".extra." + extra));
			}
		}
		return values;
	}

	File cached(int index) {
		// The path is whatever the cache service assigns to the episode's URL.
		return new File(host.cacheService.getFilePath(url(NAMES[index])));
	}

	@Test
	public void downloadFromList() throws Exception {
		pick(0, "Download");
		// Stays Queued until deliver runs the download.
		assertEquals("Queued", rowStatus(0));
		assertTrue(cached(0).getPath().startsWith(host.cacheService.getCacheDirPath() + "/"));
		host.deliver();
		assertEquals("Downloaded", rowStatus(0));
		assertArrayEquals(BODY, Files.readAllBytes(cached(0).toPath()));
		assertEquals("audio/*", accept);
		List<String> entries = menu(0);
		assertTrue(entries.contains("Delete download"));
		assertFalse(entries.contains("Download"));
	}

	@Test
	public void downloadAndPlayFromList() throws Exception {
		pick(0, "Download and play");
		assertPlaysFromCache(0);
		assertEquals(BODY.length, cached(0).length());
	}

	@Test
	public void downloadFromEpisodeShowsProgress() throws Exception {
		Podcast25007_Episode episode = open(1);
		press(episode, R.id.download);
		Thread thread = download();
		// 66 kB and 100 kB are the short sizes of 65536 and 100000 bytes. The bar counts kilobytes
		// of 1024, truncated: 65536 / 1024 = 64 and 100000 / 1024 = 97.
		assertEquals("Downloading 66 kB of 100 kB", status(episode));
		ProgressBar bar = episode.findViewById(R.id.download_progress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(64, bar.getProgress());
		assertEquals(97, bar.getMax());
		assertEquals("Downloading", rowStatus(1));
		finish(thread);
		assertEquals("Downloaded", status(episode));
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(option(episode, R.id.download).isVisible());
		assertTrue(option(episode, R.id.delete).isVisible());
		assertEquals("Downloaded", rowStatus(1));
		assertEquals(BODY.length, cached(1).length());
	}

	@Test
	public void cancelFromEitherScreen() throws Exception {
		pick(1, "Download");
		Thread thread = download();
		// Cancelled from the list while the handler still waits at gate. finish releases it so the
		// downloader thread can end.
		pick(1, "Cancel download");
		host.deliver();
		finish(thread);
		assertEquals("Cancelled", rowStatus(1));
		assertTrue(menu(1).contains("Download"));
		assertFalse(cached(1).exists());

		Podcast25007_Episode episode = open(1);
		press(episode, R.id.download);
		thread = download();
		// The same cancel from the episode screen, which must also leave no .part file.
		press(episode, R.id.cancel_download);
		host.deliver();
		finish(thread);
		assertEquals("Cancelled", status(episode));
		assertEquals("Cancelled", rowStatus(1));
		assertTrue(option(episode, R.id.download).isVisible());
		assertFalse(cached(1).exists());
		assertFalse(new File(cached(1).getPath() + ".part").exists());

		// A cancel for a download the downloader no longer runs is no download request.
		host.cacheService.setStatus(url(NAMES[1]), CacheItem.CacheState.DOWNLOADING);
		host.cacheService.cancelDownload(url(NAMES[1]));
		host.deliver();
		assertTrue(sent(".FileDownloader.broadcast.ERROR", "FROM_URI").isEmpty());
	}

	@Test
	public void deleteFromList() throws Exception {
		pick(0, "Download");
		host.deliver();
		File file = cached(0);
		pick(0, "Delete download");
		host.deliver();
		assertFalse(file.exists());
		assertEquals("", rowStatus(0));
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(menu(0).contains("Download"));
	}

	@Test
	public void deleteFromEpisode() throws Exception {
		Podcast25007_Episode episode = open(0);
		press(episode, R.id.download);
		host.deliver();
		assertEquals("Downloaded", status(episode));
		File file = cached(0);
		press(episode, R.id.delete);
		host.deliver();
		assertFalse(file.exists());
		assertEquals("Deleted", status(episode));
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
		// The status text is expected to return to empty within 4.5 s of simulated time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals("", status(episode));
		assertTrue(option(episode, R.id.download).isVisible());
		assertFalse(option(episode, R.id.delete).isVisible());
	}

	@Test
	public void failedDownloadsShowTheirMessage() throws Exception {
		String[] messages = {"Unacceptable content-type.", "HTTP 404 Not Found", "Not an http or https URL: " + url("bad.mp3")};
		// Runs indices 2 to 4. Each needs one deliver for the downloader to fail and report.
		for (int i = 2; i < NAMES.length; ++i) {
			Podcast25007_Episode episode = open(i);
			press(episode, R.id.download);
			host.deliver();
			String message = messages[i - 2];
			assertEquals("Error: " + message, status(episode));
			assertEquals(message, ShadowToast.getTextOfLatestToast());
			assertEquals("Error", rowStatus(i));
			assertFalse(cached(i).exists());
			assertFalse(new File(cached(i).getPath() + ".part").exists());
		}
	}

	@Test
	public void alreadyCachedAndOverwrite() throws Exception {
		pick(0, "Download");
		host.deliver();
		// Snapshot of requests so far, so later checks count only new fetches.
		int fetched = hits;
		// Already cached: no download, the list plays the file it has.
		assertTrue(host.cacheService.startDownload(url(NAMES[0]), false, true));
		assertNull(host.shadowApp.peekNextStartedService());
		assertEquals(CacheItem.CacheState.READY, host.cacheService.getStatus(url(NAMES[0])));
		assertPlaysFromCache(0);
		// Overwrite goes to the downloader, which keeps a complete file it is not told to replace.
		assertTrue(host.cacheService.startDownload(url(NAMES[0]), true, false));
		assertEquals(CacheItem.CacheState.QUEUED, host.cacheService.getStatus(url(NAMES[0])));
		host.deliver();
		assertEquals(CacheItem.CacheState.DOWNLOADED, host.cacheService.getStatus(url(NAMES[0])));
		assertEquals(fetched, hits);
		// Without an OVERWRITE extra the downloader fetches it again.
		host.start(new Intent(host.app, FileDownloader.class)
				.putExtra(PKG + ".extra.FROM_URI", url(NAMES[0]))
				.putExtra(PKG + ".extra.TO_PATH", cached(0).getPath()));
		assertEquals(fetched + 1, hits);
		assertEquals(BODY.length, cached(0).length());
		// A folder as the target: the file takes its name from the URL.
		File folder = new File(host.app.getCacheDir(), "episodes");
		assertTrue(folder.mkdirs());
		host.start(new Intent(host.app, FileDownloader.class)
				.putExtra(PKG + ".extra.FROM_URI", url(NAMES[0]))
				.putExtra(PKG + ".extra.TO_PATH", folder.getPath()));
		assertEquals(BODY.length, new File(folder, NAMES[0]).length());
	}

	@Test
	public void missingFileOnDelete() throws Exception {
		pick(0, "Download");
		host.deliver();
		// The file is removed behind the cache's back, and deleting must then show no toast.
		assertTrue(cached(0).delete());
		pick(0, "Delete download");
		host.deliver();
		assertEquals("", rowStatus(0));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(menu(0).contains("Download"));
	}

	@Test
	public void saveReplyForAnotherFileAndSelectDuringSave() throws Exception {
		AudioCacheService cache = host.cacheService;
		// Selecting a file starts the AudioCacheSaver. Its intent is taken but held, so its save
		// stays pending.
		cache.select("other.dat");
		Intent save = host.shadowApp.getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		// A SAVED reply that names a different file must not start another saver.
		host.app.sendBroadcast(new Intent(PKG + ".AudioCacheSaver.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PKG + ".extra.FILENAME", "third.dat"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(host.shadowApp.peekNextStartedService());
		// Selecting again while the save is pending starts nothing.
		cache.select("again.dat");
		assertNull(host.shadowApp.peekNextStartedService());
		// Running the held save now must end in exactly one SAVED broadcast and a LOADED for the
		// newest selection only.
		host.start(save);
		host.deliver();
		assertTrue(host.app.getFileStreamPath("Podcast25007_cache.dat").exists());
		assertEquals(1, sent(".AudioCache.broadcast.SAVED", "FILENAME").size());
		assertTrue(sent(".AudioCache.broadcast.LOADED", "FILENAME").contains("again.dat"));
		assertFalse(sent(".AudioCache.broadcast.LOADED", "FILENAME").contains("other.dat"));
	}

	@Test
	public void cacheSurvivesRestart() throws Exception {
		pick(0, "Download");
		host.deliver();
		// The cache file must outlast the ended screen and service.
		quit();
		assertTrue(host.app.getFileStreamPath("Podcast25007_cache.dat").exists());
		launch();
		assertEquals("Downloaded", rowStatus(0));
		pick(0, "Play");
		assertPlaysFromCache(0);
	}

	@Test
	public void cacheSyncOffersDownloadOfMissingFile() throws Exception {
		pick(0, "Download");
		host.deliver();
		File file = cached(0);
		quit();
		// The cached file vanishes while the app is stopped, so after relaunch the row must offer
		// Download again.
		assertTrue(file.delete());
		launch();
		assertEquals("", rowStatus(0));
		assertTrue(menu(0).contains("Download"));
	}

	@Test
	public void unreadableCacheFileIsAnError() throws Exception {
		quit();
		// A short, malformed cache file must produce one loader ERROR broadcast and still allow
		// downloads.
		Files.write(host.app.getFileStreamPath("Podcast25007_cache.dat").toPath(), new byte[] {0, 0, 0, 1, 0});
		launch();
		assertEquals(1, sent(".AudioCacheLoader.broadcast.ERROR", "FILENAME").size());
		pick(0, "Download");
		host.deliver();
		assertEquals("Downloaded", rowStatus(0));
	}
}
