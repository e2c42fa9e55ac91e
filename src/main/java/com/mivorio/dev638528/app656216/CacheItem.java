/*
 * Holds one episode's cache record as plain public fields, with a state enum whose constants each
 * carry a string resource for their display label.
 */
package com.mivorio.dev638528.app656216;

import android.content.Context;

/**
 * The cache's record of one episode: where its file is, whether it is downloaded, its state and
 * the playback position saved for it.
 */
public class CacheItem {

	public enum CacheState {
		NONE(R.string.cache_state_none),
		QUEUED(R.string.cache_state_queued),
		DOWNLOADING(R.string.cache_state_downloading),
		DOWNLOADED(R.string.cache_state_downloaded),
		READY(R.string.cache_state_ready),
		CANCELLED(R.string.cache_state_cancelled),
		ERROR(R.string.cache_state_error),
		PLAYING(R.string.cache_state_playing),
		PAUSED(R.string.cache_state_paused),
		STOPPED(R.string.cache_state_stopped),
		STREAMING(R.string.cache_state_streaming);

		private final int labelResId;

		CacheState(int labelResId) {
			this.labelResId = labelResId;
		}

		/**
		 * The label is looked up through the context on each call, so it follows the current
		 * locale.
		 */
		public String getLabel(Context context) {
			return context.getString(labelResId);
		}
	}

	/**
	 * Starts empty rather than null.
	 */
	public String filePath = "";
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	/** Saved playback position in ms. */
	public int progress;

	/** A new item that is in no cache. */
	public static CacheItem empty() {
		// The fields keep their defaults: empty path, not downloaded, state NONE and position 0.
		return new CacheItem();
	}
}
