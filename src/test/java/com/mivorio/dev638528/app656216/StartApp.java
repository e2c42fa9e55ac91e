/*
 * Launches the podcast list and then the website screen under Robolectric, with native graphics at
 * 400x700dp, prints what each shows and writes a PNG of each window. One ServiceHost is made
 * before either screen, and its deliver() is called after each setup, before any view is read.
 * Each screen goes through layout() before its text is read and before save() draws it.
 */
package com.mivorio.dev638528.app656216;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the two launcher screens as a user would, prints what
 * each shows and saves a PNG of each under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		ServiceHost host = new ServiceHost();
		Podcast25007 podcast = Robolectric.buildActivity(Podcast25007.class).setup().get();
		// Called twice for the list screen, the second time on the value the first call returns,
		// and only once for the website screen.
		host.deliver().deliver();
		RecyclerView list = podcast.findViewById(R.id.recycler);
		layout(podcast);
		System.out.println("== Podcast25007: " + title(podcast));
		// Only rows the RecyclerView has attached as children are printed, so rows below the 700dp
		// window are left out.
		for (int i = 0; i < list.getChildCount(); ++i) {
			View row = list.getChildAt(i);
			System.out.println("  " + text(row, R.id.item_title) + "  [" + text(row, R.id.item_status) + "]");
		}
		save(podcast, "Podcast25007");

		Website406204 website = Robolectric.buildActivity(Website406204.class).setup().get();
		host.deliver();
		WebView web = website.findViewById(R.id.webView1);
		ShadowWebView shadowWeb = shadowOf(web);
		String url = shadowWeb.getLastLoadedUrl();
		// Cuts the asset-URL prefix to get the path AssetManager.open takes; a URL shorter than
		// the prefix would throw here.
		String asset = url.substring("file:///android_asset/".length());
		String page;
		try (InputStream in = website.getAssets().open(asset)) {
			// The \A delimiter makes the Scanner return the whole stream as one token; an empty
			// asset throws NoSuchElementException.
			page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		// (?s) lets the dots cross line breaks, and the greedy lead makes the last <title> win; a
		// page with no <title> leaves pageTitle as the whole page.
		String pageTitle = page.replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
		layout(website);
		System.out.println("== Website406204: " + title(website));
		System.out.println("  page " + url + " titled \"" + pageTitle + "\"");
		save(website, "Website406204");
	}

	private static String title(Activity activity) {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		return String.valueOf(toolbar.getTitle());
	}

	private static String text(View row, int id) {
		TextView view = row.findViewById(id);
		return view != null ? String.valueOf(view.getText()) : "";
	}

	private static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Posted work runs first, so the measure below sees its effects.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Measures at exactly the window's current size, so the layout is redone without changing
		// the window's dimensions.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
	}

	private static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Needs a laid-out window: a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory; target/ must exist or FileOutputStream
		// throws.
		String path = "target/screen-" + name + ".png";
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + path);
	}
}
