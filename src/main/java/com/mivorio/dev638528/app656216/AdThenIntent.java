/*
 * Both references are kept from construction until run is called, which can be later, so the
 * activity held must still be able to start an activity when the action fires.
 */
package com.mivorio.dev638528.app656216;

import android.app.Activity;
import android.content.Intent;

/**
 * The action that follows an interstitial ad: starts the intent from the activity.
 */
public class AdThenIntent implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public AdThenIntent(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
