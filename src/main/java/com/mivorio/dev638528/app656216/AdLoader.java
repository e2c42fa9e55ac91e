/*
 * Static entry points for the ad slots, shared by all screens. Loading a banner only clears and
 * hides its container. The interstitial path sets InterstitialHelperBase's application context and
 * registers its receiver on first use, then hands the action to one cached helper. reset undoes
 * both, so the next showInterstitial starts again with a fresh context, receiver and helper.
 */
package com.mivorio.dev638528.app656216;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The app's ad slots. No ad network is part of this build: banner slots stay empty and hidden,
 * and an interstitial goes through StubInterstitialHelper, which cannot show one, so the pending
 * action runs at once.
 */
public final class AdLoader {
	private AdLoader() {
	}

	private static InterstitialHelperBase interstitialHelper;

	/** Fills the banner slot; with no ad to show it stays empty and takes no space. */
	public static void load(Activity activity, LinearLayout container, AdConfig.Placement placement) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	/** Shows an interstitial ad, then runs action. */
	public static void showInterstitial(Activity activity, Runnable action) {
		// The null context doubles as the "receiver not registered" mark, so registration happens
		// once until reset clears it.
		if (InterstitialHelperBase.appContext == null) {
			InterstitialHelperBase.appContext = activity.getApplicationContext();
			InterstitialHelperBase.registerReceiver(InterstitialHelperBase.appContext);
		}
		if (interstitialHelper == null) {
			interstitialHelper = new StubInterstitialHelper();
		}
		interstitialHelper.show(activity, action);
	}

	/** Forgets the ad state and unregisters the audio receiver. */
	public static void reset() {
		if (InterstitialHelperBase.appContext != null) {
			InterstitialHelperBase.unregisterReceiver(InterstitialHelperBase.appContext);
			InterstitialHelperBase.appContext = null;
		}
		interstitialHelper = null;
	}

	/** Called by InterstitialHelperBase each time it has run or given up a pending action. */
	public static void onAdStateChanged() {
	}
}
