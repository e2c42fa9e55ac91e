// Stands in for the ad network's interstitial ads: no ad can be loaded or shown in this build, so
// showAd returns false and InterstitialHelperBase.show runs the pending action at once.
package com.mivorio.dev638528.app656216;

import android.app.Activity;

public class StubInterstitialHelper extends InterstitialHelperBase {

	@Override
	protected int getAdState() {
		return AdState.RUN_ON_FINISH_OR_DISMISS;
	}

	@Override
	protected boolean isLoaded() {
		return false;
	}

	@Override
	protected boolean canShow(Activity activity) {
		return false;
	}

	@Override
	protected boolean showAd(Activity activity) {
		return false;
	}
}
