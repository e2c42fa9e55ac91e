/*
 * Base activity with a fixed onCreate sequence: the subclass's setContentView, then the toolbar
 * set up as the action bar, then onToolbarSwatchReady with the toolbar's colour. Subclasses answer
 * the abstract questions (detail screen, parent reachable, toolbar enabled) that steer this setup,
 * and they route their menu creation through the three-argument onCreateOptionsMenu. They inherit
 * the Up handling and the stop report. ThemeHelper decides from the theme and the parent class
 * names whether Up has somewhere to go.
 */
package com.mivorio.dev638528.app656216;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, makes its R.id.toolbar the action bar,
 * gives a detail screen an Up arrow that closes it, and reports each stop to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** The screen's type as analytics names it. */
	protected abstract String getActivityTypeForAnalytics();

	/** True when the screen colours the window itself. */
	protected abstract boolean getHandleCustomWindowColor();

	/** The screens of this screen's group, as names relative to the package. */
	public abstract String[] getParentClassNamesArray();

	/** True for a screen opened from another one, which gets an Up arrow. */
	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout; onCreate calls it before any view is looked up. */
	protected abstract void setContentView();

	/**
	 * Called from onCreate with the toolbar's background colour and its title colour; -1 means
	 * none, so the screen takes that colour from its theme.
	 */
	protected void onToolbarSwatchReady(int bgColor, int titleColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before findViewById, which finds nothing until a layout is set.
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			// Stays -1 when the layout has no toolbar or the toolbar's background is not a plain
			// colour, e.g. a gradient or an image.
			int bgColor = -1;
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				// Both conditions are needed, so a detail screen with no reachable parent gets no
				// arrow.
				if (actionBar != null && isDetailActivity() && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
				Drawable background = toolbar.getBackground();
				if (background instanceof ColorDrawable) {
					bgColor = ((ColorDrawable) background).getColor();
				}
			}
			// Called even when there is no toolbar view; the title colour is always -1 here.
			onToolbarSwatchReady(bgColor, -1);
		}
	}

	/** Sets the screen's title, which the action bar shows. */
	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(stringRes);
		}
	}

	/**
	 * The subclasses' onCreateOptionsMenu(Menu) ends here after inflating their menu: the menu is
	 * shown only when showMenu is true.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		// Returning false from onCreateOptionsMenu keeps the menu from being shown.
		return showMenu && super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the screen, which returns to the one that opened it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStop() {
		super.onStop();
		SessionTracker.activityStopped(this);
	}

	/**
	 * Tells whether a screen has a parent it can go Up to.
	 */
	public static class ThemeHelper {

		public ThemeHelper() {
		}

		/**
		 * True when the activity is one of the app's screens whose group names another screen and
		 * the theme family asked for is "material", the AppCompat theme the app uses.
		 */
		public boolean isReachable(Activity activity, String themeName) {
			// Any other activity or theme family gives false without looking at the theme.
			if (!(activity instanceof MivorioActivity) || !"material".equals(themeName)) {
				return false;
			}
			// AppCompat (Material) themes define colorPrimary.
			TypedValue value = new TypedValue();
			// A theme that does not resolve colorPrimary gives false.
			if (!activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
				return false;
			}
			String[] classNames = ((MivorioActivity) activity).getParentClassNamesArray();
			if (classNames != null) {
				// Entries are compared with the simple class name; e.g. for DetailActivity,
				// {"DetailActivity", "MainActivity"} gives true, while {"DetailActivity"} alone,
				// or only nulls, gives false.
				String ownName = activity.getClass().getSimpleName();
				for (String className : classNames) {
					if (className != null && !className.equals(ownName)) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
