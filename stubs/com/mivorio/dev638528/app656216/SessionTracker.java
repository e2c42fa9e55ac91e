// Stands in for the analytics service: nothing is sent anywhere; only the last stopped screen is
// kept, under its analytics type for the app's screens.
package com.mivorio.dev638528.app656216;

import android.app.Activity;

public final class SessionTracker {
	private SessionTracker() {
	}

	static String lastStoppedScreen;

	public static void activityStopped(Activity activity) {
		lastStoppedScreen = activity instanceof MivorioActivity
				? ((MivorioActivity) activity).getActivityTypeForAnalytics()
				: activity.getClass().getSimpleName();
	}
}
