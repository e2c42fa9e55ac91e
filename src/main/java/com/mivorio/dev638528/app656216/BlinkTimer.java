/*
 * Repeats an action on the main thread every interval ms (500 by default) by having the tick
 * repost itself after each run.
 */
package com.mivorio.dev638528.app656216;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running is set. The owner starts it by
 * posting tick and setting running, and stops it by removing tick and clearing running.
 */
public class BlinkTimer {
	boolean running;
	final Handler handler = new Handler(Looper.getMainLooper());
	long interval = 500;
	final Runnable tick;

	public BlinkTimer(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				// A tick already queued when running is cleared ends here without acting or
				// reposting.
				if (running) {
					action.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
