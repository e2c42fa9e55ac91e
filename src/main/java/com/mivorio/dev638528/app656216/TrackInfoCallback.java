/*
 * Single-method listener through which tag-reading results are delivered.
 */
package com.mivorio.dev638528.app656216;

/**
 * Told a track's tags; the info may be null when none could be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
