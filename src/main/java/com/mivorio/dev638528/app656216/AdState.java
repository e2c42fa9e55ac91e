/*
 * Plain int codes for the moment a pending action runs; callers compare them by value, so the four
 * numbers must stay distinct.
 */
package com.mivorio.dev638528.app656216;

/**
 * When InterstitialHelperBase runs the pending action: before the ad is shown, after it was
 * shown, when it finishes, or when it finishes or is dismissed.
 */
public final class AdState {
	private AdState() {
	}

	public static final int RUN_BEFORE_SHOW = 0;
	public static final int RUN_AFTER_SHOW = 1;
	public static final int RUN_ON_FINISH = 2;
	public static final int RUN_ON_FINISH_OR_DISMISS = 3;
}
