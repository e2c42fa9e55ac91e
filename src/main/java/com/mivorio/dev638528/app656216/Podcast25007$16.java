/*
 * Track info callback that closes the progress UI, fills the podcast's track info fields from the
 * item and the fetched info, refreshes the views and opens the track info dialog.
 */
package com.mivorio.dev638528.app656216;

final class Podcast25007$16 implements TrackInfoCallback {
	final Podcast25007 podcast;
	final AudioItem item;

	Podcast25007$16(Podcast25007 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Closes the progress dialog before filling the fields and opening the info dialog.
		podcast.removeDialog(Podcast25007.ID_GETTING_TRACK_INFO);
		podcast.hideTrackInfoProgress();
		podcast.trackInfoTitle = item.title;
		// A null result blanks the artist, album and year fields. The shoutcast field is always
		// blank here.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(Podcast25007.ID_TRACK_INFO);
	}
}
