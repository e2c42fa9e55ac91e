// Stands in for the analytics service: it sends nothing and keeps nothing.
package com.mivorio.dev638528.app656216;

import android.app.Activity;

public final class SessionTracker {
	private SessionTracker() {
	}

	public static void activityStopped(Activity activity) {
	}
}
