/*
 * Base for interstitial ad helpers. show stores a pending action and runs it at the point the
 * subclass picks through getAdState: before showing, after a successful show, on finish, or on
 * finish or dismiss. If showAd fails, the action runs at once. Subclasses call notifyFinished and
 * notifyDismissed from their ad callbacks, and each path that runs the action also calls
 * AdLoader.onAdStateChanged. A separate static receiver listens for playback STATE_CHANGED
 * broadcasts and, while capturePending is set, records the item that was paused. Its state is kept
 * in static fields shared by all helpers.
 */
package com.mivorio.dev638528.app656216;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	boolean adsEnabled = true;
	/**
	 * Set only when a Paused state arrives while capturePending is true. Clearing capturePending
	 * then means only the first pause is captured.
	 */
	static AudioItem pausedItem;
	static boolean paused;
	static boolean capturePending;

	static Context appContext;
	private static AudioServiceReceiver audioReceiver;
	private Runnable pendingAction;

	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			String action = intent.getAction();
			if ("com.mivorio.dev638528.app656216.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
						intent.getStringExtra("com.mivorio.dev638528.app656216.extra.STATE");
				// Only the Paused state is handled; all other states are ignored.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Paused:
						if (capturePending) {
							pausedItem = intent.getParcelableExtra("com.mivorio.dev638528.app656216.extra.CURRENT_ITEM");
							capturePending = false;
						}
						break;
				}
			}
		}
	}

	static void registerReceiver(Context context) {
		// Registers the static receiver at most once, until unregisterReceiver clears it.
		if (audioReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev638528.app656216.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, filter);
		}
	}

	static void unregisterReceiver(Context context) {
		if (audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			// Cleared even when unregistering threw, so the next registerReceiver creates a new
			// receiver.
			audioReceiver = null;
		}
	}

	protected void onActivityAttached(Activity activity) {

	}

	/**
	 * Cleared after running, so several notify paths firing still run the action once.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected final void notifyFinished() {
		if (getAdState() == AdState.RUN_ON_FINISH || getAdState() == AdState.RUN_ON_FINISH_OR_DISMISS) {
			runPendingAction();
		}
		AdLoader.onAdStateChanged();
	}

	protected final void notifyDismissed() {
		if (getAdState() == AdState.RUN_ON_FINISH_OR_DISMISS) {
			runPendingAction();
		}
		AdLoader.onAdStateChanged();
	}

	protected abstract int getAdState();

	protected abstract boolean isLoaded();

	protected abstract boolean canShow(Activity activity);

	protected abstract boolean showAd(Activity activity);

	public final boolean show(Activity activity, Runnable pendingAction) {
		// Replaces any earlier action that never ran.
		this.pendingAction = pendingAction;
		if (getAdState() == AdState.RUN_BEFORE_SHOW) {
			runPendingAction();
			AdLoader.onAdStateChanged();
		}
		boolean result = showAd(activity);
		if (result) {
			if (getAdState() == AdState.RUN_AFTER_SHOW) {
				runPendingAction();
				AdLoader.onAdStateChanged();
			}
		} else {
			// When the ad cannot be shown, the action runs now so the caller's continuation is not
			// lost. If it already ran before the show, pendingAction is null and this does
			// nothing.
			runPendingAction();
			AdLoader.onAdStateChanged();
		}
		return result;
	}
}
