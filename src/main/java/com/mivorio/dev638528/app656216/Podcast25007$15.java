/*
 * Player callback for one item: a load result opens the track info dialog with that status. Errors
 * with state -3 or -1 store their text in lastErrorHtml, and errors with any other state are
 * ignored.
 */
package com.mivorio.dev638528.app656216;

final class Podcast25007$15 implements PlayerListenerHolder.PlayerCallback {
	final Podcast25007 podcast;
	final AudioItem item;

	Podcast25007$15(Podcast25007 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onLoadResult(StreamStatus result) {
		podcast.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String error, int state) {
		switch(state) {
			case -3:
			case -1:
				podcast.lastErrorHtml = error;
				break;
		}
	}
}
