/*
 * Robolectric tests, run with native graphics so that pixels can be read back, that inflate the
 * app's layouts under AppTheme and check what each custom view visibly does. They also check how
 * the Glide module is chosen from the manifest. Shared helpers give a view an exact size, draw it
 * into a software bitmap and read private fields by reflection. A view must be sized before it is
 * drawn, because the bitmap takes the view's laid-out width and height.
 */
package com.mivorio.dev638528.app656216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The project's custom views as the layouts use them, and the Glide configuration. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
	/**
	 * Layouts are inflated through AppTheme so that the theme attributes and styles they reference
	 * resolve.
	 */
	private final Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

	/**
	 * Exact measure specs followed by layout give the view a real size. The draw helper reads that
	 * size for its bitmap, so sizing must come first.
	 */
	private static void size(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	/**
	 * A canvas backed by a bitmap is a software canvas, unlike the RenderNode recording canvas
	 * used in the texture-limit test.
	 */
	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Reads a private field declared on type, which may be a superclass of the owner's class.
	 */
	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** A nested-scrolling parent that takes 10 px of every pre-scroll and records what it is offered. */
	private static final class Parent extends FrameLayout {
		final List<String> calls = new ArrayList<>();

		Parent(Context context) {
			super(context);
		}

		@Override
		public boolean onStartNestedScroll(View child, View target, int axes) {
			calls.add("start " + axes);
			return true;
		}

		@Override
		public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
			calls.add("pre " + dy);
			// Takes 10 px in the drag's own direction, so the sign of consumed[1] follows dy.
			consumed[1] = dy > 0 ? 10 : -10;
		}

		@Override
		public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
			calls.add("scroll " + dyConsumed + " " + dyUnconsumed);
		}

		@Override
		public void onStopNestedScroll(View child) {
			calls.add("stop");
		}
	}

	/**
	 * Calls onTouchEvent directly, skipping dispatch, with x fixed at 50.
	 */
	private static void touch(View view, int action, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 50, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	@Test
	public void webViewOffersDragDistanceToItsNestedScrollingParent() {
		Parent parent = new Parent(themed);
		View root = LayoutInflater.from(themed).inflate(R.layout.webview_main, parent, true);
		NestedScrollWebView web = root.findViewById(R.id.webView1);
		// A nested parent above the screen's root: the root layout does not take nested scrolls.
		size(parent, 300, 500);

		// Each drag delta is the previous y minus the new y. From 300 to 330 gives -30: the parent
		// takes -10 and the page, at its top, scrolls none of the remaining -20. From 330 to 290
		// gives 40: the parent takes 10 and the page scrolls the other 30.
		touch(web, MotionEvent.ACTION_DOWN, 300);
		touch(web, MotionEvent.ACTION_MOVE, 330); // finger down 30 px at the top of the page
		touch(web, MotionEvent.ACTION_MOVE, 290); // finger up 40 px
		touch(web, MotionEvent.ACTION_UP, 290);
		assertEquals(Arrays.asList("start " + View.SCROLL_AXIS_VERTICAL, "pre -30", "scroll 0 -20", "pre 40",
				"scroll 30 0", "stop"), parent.calls);
	}

	@Test
	public void scrimLayoutsDrawTheirScrimOverTheInsetsTheyGet() {
		for (int layout : new int[] {R.layout.webview_main, R.layout.audio_main, R.layout.audio_episode_main}) {
			FrameLayout window = new FrameLayout(themed);
			View root = LayoutInflater.from(themed).inflate(layout, window, false);
			window.addView(root);
			size(window, 300, 500);
			Bitmap before = draw(window);

			// The insets are left 10, top 20, right 15 and bottom 30. The layout must consume all
			// of them, so nothing is returned to the window.
			WindowInsets left = root.dispatchApplyWindowInsets(new WindowInsets.Builder()
					.setSystemWindowInsets(Insets.of(10, 20, 15, 30)).build());
			assertEquals(Insets.NONE, left.getSystemWindowInsets());
			Bitmap after = draw(window);

			String name = root.getClass().getSimpleName();
			// One sample sits inside each band: y 10 in the 20 px top, y 485 in the bottom 470 to
			// 500, x 5 in the 10 px left, and x 292 in the right 285 to 300. The centre pixel must
			// stay unchanged.
			int[][] bands = {{150, 10}, {150, 485}, {5, 250}, {292, 250}};
			for (int[] p : bands) {
				assertNotEquals(name + " " + Arrays.toString(p), before.getPixel(p[0], p[1]), after.getPixel(p[0], p[1]));
			}
			assertEquals(name, before.getPixel(150, 250), after.getPixel(150, 250));
			// Corners are painted once, as the rest of the band.
			assertEquals(name, after.getPixel(150, 10), after.getPixel(5, 10));
			assertEquals(name, after.getPixel(150, 10), after.getPixel(295, 10));
		}
	}

	@Test
	public void tintableImageViewTintsFromItsAttribute() {
		// Inflated with no parent, because the filter is expected right after inflation, with no
		// layout or draw.
		View root = LayoutInflater.from(themed).inflate(R.layout.audio_main, null);
		TintableImageView shuffle = root.findViewById(R.id.indicator_shuffle);
		int normal = ContextCompat.getColor(themed, R.color.indicatorColor);
		int pressed = ContextCompat.getColor(themed, R.color.indicatorPressedColor);
		// PorterDuffColorFilter compares by colour and mode, so this equality checks the exact
		// tint.
		assertEquals(new PorterDuffColorFilter(normal, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
		// The pressed state alone must switch the filter to the pressed colour.
		shuffle.setPressed(true);
		assertEquals(new PorterDuffColorFilter(pressed, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());

		// A plain colour value rather than a reference.
		TintableImageView green = new TintableImageView(themed,
				Robolectric.buildAttributeSet().addAttribute(R.attr.tint_color, "#FF00FF00").build());
		assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_IN), green.getColorFilter());
	}

	/** True while the TextView's marquee is starting or running. */
	private static boolean marqueeOn(TextView view) throws Exception {
		// mMarquee and its isStopped method are TextView internals reached by reflection. A null
		// marquee means none was ever started.
		Object marquee = field(view, TextView.class, "mMarquee");
		if (marquee == null) {
			return false;
		}
		Method stopped = marquee.getClass().getDeclaredMethod("isStopped");
		stopped.setAccessible(true);
		return !(Boolean) stopped.invoke(marquee);
	}

	@Test
	public void scrollingTextViewKeepsItsMarquee() throws Exception {
		ServiceHost host = new ServiceHost();
		Podcast25007 screen = Robolectric.buildActivity(Podcast25007.class).setup().get();
		host.deliver();
		TextView title = screen.findViewById(R.id.track_title);
		// 300 'w' characters are far wider than the 300 px window, so the title has text to
		// scroll.
		char[] text = new char[300];
		Arrays.fill(text, 'w');
		title.setText(new String(text));
		size(screen.getWindow().getDecorView(), 300, 500);
		assertTrue(marqueeOn(title));

		// Losing window focus and then calling clearFocus are both expected to leave the title
		// focused and its marquee running.
		title.onWindowFocusChanged(false);
		title.clearFocus();
		assertTrue(title.isFocused());
		assertTrue(marqueeOn(title));
	}

	@Test
	public void maxTextureSizeLayoutRecordsHardwareCanvasLimits() {
		View root = LayoutInflater.from(themed).inflate(R.layout.audio_episode_main, null);
		View header = root.findViewById(R.id.episode_header);
		size(header, 300, 100);
		// The statics are zeroed before the test and again in finally, so values from other tests
		// cannot leak into these assertions.
		TextureLimits.maxBitmapWidth = 0;
		TextureLimits.maxBitmapHeight = 0;
		try {
			// A draw into a software bitmap must leave the limits unrecorded.
			draw(header);
			assertEquals(0, TextureLimits.maxBitmapWidth);

			// A RenderNode recording canvas reports real maximum bitmap sizes, and the header is
			// expected to copy them into TextureLimits.
			RenderNode node = new RenderNode("header");
			node.setPosition(0, 0, 300, 100);
			RecordingCanvas canvas = node.beginRecording(300, 100);
			header.draw(canvas);
			node.endRecording();
			assertTrue(canvas.getMaximumBitmapWidth() > 0);
			assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxBitmapWidth);
			assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maxBitmapHeight);
		} finally {
			TextureLimits.maxBitmapWidth = 0;
			TextureLimits.maxBitmapHeight = 0;
		}
	}

	@Test
	public void dividerDecorationSetsTheListOffsetsAndDividers() {
		ServiceHost host = new ServiceHost();
		Podcast25007 screen = Robolectric.buildActivity(Podcast25007.class).setup().get();
		// Two rounds, chained because deliver returns the host.
		host.deliver().deliver();
		size(screen.getWindow().getDecorView(), 300, 800);
		// Idling the main looper runs posted work, so the list has its three rows before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = screen.findViewById(R.id.recycler);
		LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
		assertEquals(3, list.getChildCount());

		int pad = screen.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		TypedArray a = screen.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
		int line = a.getDrawable(0).getIntrinsicHeight();
		a.recycle();
		assertTrue(line > 0);
		// Position 0 counts as a header; the first item after it and the last one get the extra offset.
		int[][] expected = {{0, 0}, {2 * pad + line, 0}, {pad + line, pad}};
		for (int i = 0; i < 3; ++i) {
			View row = list.getChildAt(i);
			assertEquals("top " + i, expected[i][0], layout.getTopDecorationHeight(row));
			assertEquals("bottom " + i, expected[i][1], layout.getBottomDecorationHeight(row));
		}

		Bitmap drawn = draw(list);
		// Sampled two pixels in from the right edge.
		int x = list.getWidth() - 2;
		for (int i = 1; i < 3; ++i) {
			// The divider fills the line just above the row, in the space its offset keeps.
			int top = list.getChildAt(i).getTop();
			assertNotEquals("divider above row " + i, drawn.getPixel(x, top - line - 1), drawn.getPixel(x, top - 1));
		}
	}

	@Test
	public void glideFindsTheConfigurationAndAppliesItsDecodeFormat() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// ManifestParser lists the GlideModule classes named in the manifest's meta-data. Exactly
		// one, GlideConfiguration, must be found.
		List<GlideModule> modules = new ManifestParser(app).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);

		// Glide.get builds a process-wide singleton. The private tearDown clears it in finally, so
		// later tests do not inherit this instance.
		Method tearDown = Glide.class.getDeclaredMethod("tearDown");
		tearDown.setAccessible(true);
		try {
			// decodeFormat is a private Glide field, read by reflection.
			assertEquals(DecodeFormat.PREFER_ARGB_8888, field(Glide.get(app), Glide.class, "decodeFormat"));
		} finally {
			tearDown.invoke(null);
		}
	}
}
