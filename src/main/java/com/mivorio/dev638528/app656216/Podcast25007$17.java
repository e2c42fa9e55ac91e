/*
 * Runnable that opens the track info dialog for an item using only its title and description, with
 * the artist, album, year and shoutcast fields blank.
 */
package com.mivorio.dev638528.app656216;

final class Podcast25007$17 implements Runnable {
	final Podcast25007 podcast;
	final AudioItem item;

	Podcast25007$17(Podcast25007 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast25007.ID_GETTING_TRACK_INFO);
		podcast.hideTrackInfoProgress();
		// Here prepareTrackInfoDialog runs before the fields are set and the views updated, the
		// reverse of the order in Podcast25007$16.
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast25007.ID_TRACK_INFO);
	}
}
