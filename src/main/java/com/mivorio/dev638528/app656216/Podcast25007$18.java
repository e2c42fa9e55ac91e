package com.mivorio.dev638528.app656216;

import android.widget.Toast;

final class Podcast25007$18 implements Runnable {
	final Podcast25007 podcast;

	Podcast25007$18(Podcast25007 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		// Closes the progress dialog and shows a long toast that track info could not be fetched.
		podcast.removeDialog(Podcast25007.ID_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
