/*
 * Callback for the metadata tasks, always called on the main thread.
 */
package com.mivorio.dev638528.app656216;

/**
 * Told the outcome of a StreamMetadataTask or LocalMetadataTask. Exactly one method is called.
 */
public interface MetadataResultListener {
	/** The track's tags; any of album, artist, year and description may be null. */
	void onResult(AudioItem result, String album, String artist, String year, String description);

	/**
	 * Called when the source could not be read.
	 */
	void onError();

	void onCancel();
}
