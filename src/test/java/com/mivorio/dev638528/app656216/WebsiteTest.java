/*
 * Tests the Website406204 screen. open builds the screen, with an optional NAVIGATION_PAGE extra,
 * idles the looper and takes its WebView. Tests then call the WebViewClient, WebChromeClient and
 * DownloadListener that Robolectric's shadow recorded, instead of loading real pages, and check
 * the loaded URLs, the started intents and the toasts. started() drains the shadow's queue of
 * started activities, so each check sees only the intents since the previous call.
 */
package com.mivorio.dev638528.app656216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
	/**
	 * The extra's value is a path appended to ASSETS, for example "/about.html".
	 */
	private static final String PAGE = "com.mivorio.dev638528.app656216.NAVIGATION_PAGE";
	/**
	 * No trailing slash: pages passed in begin with one.
	 */
	private static final String ASSETS = "file:///android_asset/Website406204";

	private Website406204 screen;
	private WebView web;

	private void open(String page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website406204.class);
		// Without the extra, the screen loads its default URL from the string resource.
		if (page != null) {
			intent.putExtra(PAGE, page);
		}
		screen = Robolectric.buildActivity(Website406204.class, intent).setup().get();
		// Lets posted loads run before the last loaded URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		web = screen.findViewById(R.id.webView1);
	}

	private WebViewClient client() {
		// Looked up on each call, because open replaces web.
		return shadowOf(web).getWebViewClient();
	}

	private void assertAssetPage(String url) throws Exception {
		// The prefix check includes the slash, so a sibling folder that only starts with the same
		// name fails.
		assertTrue(url, url.startsWith(ASSETS + "/"));
		try (InputStream in = screen.getAssets().open(url.substring("file:///android_asset/".length()))) {
			// The asset must open, and its first byte must be above zero; an empty file gives -1
			// and fails.
			assertTrue(in.read() > 0);
		}
	}

	/** Each intent started since the last call, as "action data". */
	private List<String> started() {
		List<String> result = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(screen).getNextStartedActivity()) != null) {
			// For example "android.intent.action.DIAL tel:5550100".
			result.add(intent.getAction() + " " + intent.getData());
		}
		return result;
	}

	@Test
	public void loadsItsAssetPage() throws Exception {
		open(null);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(screen.getString(R.string.Website406204_webview_content), url);
		assertAssetPage(url);
	}

	@Test
	public void navigationPageOpensAssetPageAndPathsThatClimbOutFallBack() throws Exception {
		open("/about.html");
		assertEquals(ASSETS + "/about.html", shadowOf(web).getLastLoadedUrl());
		assertAssetPage(shadowOf(web).getLastLoadedUrl());

		String home = screen.getString(R.string.Website406204_webview_content);
		// Each of these is empty or tries to leave the asset folder, through .., percent-encoded
		// dots, a backslash or a tab between the dots; each must load the home URL. The page is
		// the assertion's message, so a failure names the path.
		for (String page : new String[] {"", "/../secret.html", "/pages/../../secret.html", "/%2E%2E/secret.html",
				"/%2e%2e%2fsecret.html", "/pages/..\\secret.html", "/.\t./secret.html"}) {
			open(page);
			assertEquals(page, home, shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void linksGoToOtherAppsOrStayInThePage() {
		open(null);
		String[][] handedOn = {{"tel:5550100", "tel:5550100"}, {"mailto:a@example.com", "mailto:a@example.com"},
				{"geo:0,0?q=x", "geo:0,0?q=x"}, {"market://details?id=a.b", "market://details?id=a.b"},
				{"vnd.youtube:v1", "vnd.youtube:v1"}, {"https://youtu.be/v1", "vnd.youtube:v1"},
				{"https://play.google.com/store/apps/details?id=a.b", "market://details?id=a.b"},
				{"https://www.youtube.com/watch?v=v1&t=5", "vnd.youtube:v1"}};
		for (String[] link : handedOn) {
			// Only tel: links are dialled; every other link is viewed.
			String action = link[0].startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW;
			// true means the client took the link, and the WebView does not load it.
			assertTrue(link[0], client().shouldOverrideUrlLoading(web, link[0]));
			assertEquals(link[0], Collections.singletonList(action + " " + link[1]), started());
		}
		// Links handed to other apps never change the loaded URL, so this is still the start page.
		String home = shadowOf(web).getLastLoadedUrl();

		// The external-links policy is off: web links, even other apps' pages, stay in the WebView.
		for (String link : new String[] {"https://example.com/page", "https://play.google.com/store/apps",
				"https://www.youtube.com/feed", ASSETS + "/about.html"}) {
			// Taken by the client, yet loaded by the screen itself, as the last loaded URL shows.
			assertTrue(link, client().shouldOverrideUrlLoading(web, link));
			assertEquals(link, shadowOf(web).getLastLoadedUrl());
		}
		assertTrue(started().isEmpty());

		// about:blank reloads the last routed URL.
		web.loadUrl(home);
		assertTrue(client().shouldOverrideUrlLoading(web, "about:blank"));
		assertEquals(ASSETS + "/about.html", shadowOf(web).getLastLoadedUrl());

		// The WebView's own start page is left to the WebView.
		assertFalse(client().shouldOverrideUrlLoading(web, "file:///android_asset/webkit/"));
		assertEquals(ASSETS + "/about.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void linksWithNoAppToTakeThem() {
		open(null);
		// From here on, startActivity throws ActivityNotFoundException when no activity matches
		// the intent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		assertTrue(client().shouldOverrideUrlLoading(web, "tel:5550100"));
		// With no dialer, a toast is shown and the tel: link is not loaded.
		assertEquals(screen.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		assertFalse("tel:5550100".equals(shadowOf(web).getLastLoadedUrl()));

		for (String link : new String[] {"mailto:a@example.com", "geo:0,0?q=x",
				"market://details?id=a.b", "vnd.youtube:v1",
				"https://play.google.com/store/apps/details?id=a.b"}) {
			assertTrue(link, client().shouldOverrideUrlLoading(web, link));
			// With no app to take them, these links are loaded in the WebView instead.
			assertEquals(link, shadowOf(web).getLastLoadedUrl());
		}
		assertTrue(started().isEmpty());

		// Before any URL was routed, about:blank loads the empty URL.
		open(null);
		assertTrue(client().shouldOverrideUrlLoading(web, "about:blank"));
		assertEquals("", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsAndShowsSpinnerWhileLoading() {
		open(null);
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		// One click, one reload.
		assertEquals(1, shadowOf(web).getReloadInvocations());
		client().onPageStarted(web, ASSETS + "/index.html", null);
		// The spinner stands in for the refresh item while a page loads, and onPageFinished takes
		// it away.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		client().onPageFinished(web, ASSETS + "/index.html");
		assertNull(refresh.getActionView());

		// A page that starts loading before the menu is built gets the spinner too.
		ActivityController<Website406204> controller = Robolectric.buildActivity(Website406204.class).create();
		screen = controller.get();
		web = screen.findViewById(R.id.webView1);
		client().onPageStarted(web, ASSETS + "/index.html", null);
		assertNull(screen.refreshItem);
		// The rest of the lifecycle builds the menu, which must pick up the load already in
		// progress.
		controller.start().postCreate(null).resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
	}

	/** Saved for a rotation, the screen's state holds its views' state besides the page's. */
	@Test
	public void savedStateKeepsTheViewHierarchy() {
		Bundle state = new Bundle();
		Robolectric.buildActivity(Website406204.class).setup().saveInstanceState(state);
		// "android:viewHierarchyState" is the key Activity.onSaveInstanceState puts the window's
		// view state under.
		assertTrue(state.containsKey("android:viewHierarchyState"));
	}

	private void pressBack() {
		long now = SystemClock.uptimeMillis();
		// A full press, down then up at one time, then an idle so posted work runs.
		screen.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		screen.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backWalksThePageHistoryFirst() {
		open(null);
		// Two entries, so the WebView can go back once, from about.html to index.html.
		shadowOf(web).pushEntryToHistory(ASSETS + "/index.html");
		shadowOf(web).pushEntryToHistory(ASSETS + "/about.html");

		pressBack();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(screen.isFinishing());

		pressBack();
		// The history is spent, so the second press finishes the screen without calling goBack
		// again.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(screen.isFinishing());
	}

	private static final class Answers implements GeolocationPermissions.Callback {
		final List<String> given = new ArrayList<>();

		@Override
		public void invoke(String origin, boolean allow, boolean retain) {
			given.add(origin + " " + allow + " " + retain);
		}
	}

	@Test
	public void geolocationPromptIsDeniedAndAStrayPermissionResultAnswersNobody() {
		open(null);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		Answers answers = new Answers();
		// Answered at once, with deny and no retain, and no runtime permission is asked for.
		chrome.onGeolocationPermissionsShowPrompt("https://maps.example.com", answers);
		assertEquals(1, answers.given.size());
		assertEquals("https://maps.example.com false false", answers.given.get(0));
		assertNull(shadowOf(screen).getLastRequestedPermission());

		// Results for request code 1, one granted and one empty, reach no callback and don't
		// finish the screen.
		screen.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		screen.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertEquals(1, answers.given.size());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void downloadGoesToAnotherApp() {
		open(null);
		String url = "https://example.com/files/episode1.mp3";
		shadowOf(web).getDownloadListener().onDownloadStart(url, "agent", "attachment", "audio/mpeg", 1000L);
		// A type some app handles: the intent keeps both the URL and the type.
		Intent typed = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, typed.getAction());
		assertEquals(Uri.parse(url), typed.getData());
		assertEquals("audio/mpeg", typed.getType());

		// No app opens the type: the bare URL goes through LinkHelper.openExternal to one that
		// opens the link.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// A browser that takes only https VIEW links, so with activity checks on, the bare-URL
		// intent resolves and the typed one for application/x-unknown does not.
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("https");
		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(screen.getPackageManager()).addIntentFilterForActivity(browser, links);
		shadowOf(web).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/x-unknown", 1000L);
		Intent bare = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, bare.getAction());
		assertEquals(Uri.parse(url), bare.getData());
		// The fallback sends the URL alone, with no type.
		assertNull(bare.getType());
	}
}
