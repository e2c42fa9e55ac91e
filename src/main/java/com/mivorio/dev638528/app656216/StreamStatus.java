/*
 * Immutable snapshot of a stream server's listener counts, status, bitrate and song title, built
 * by RemoteMetadataTask's parser. none() supplies one shared all-zero instance with an empty title
 * for when no status is known.
 */
package com.mivorio.dev638528.app656216;

/**
 * A live stream's status as its server's status page (/7.html) gives it.
 */
public class StreamStatus {
	private static final StreamStatus NONE = new StreamStatus(0, 0, 0, 0, 0, 0, "");

	/** 1 online, 0 offline. */
	public final int streamStatus;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	/**
	 * Parameters come in the status page's field order, which differs from the order the fields
	 * are declared in, so callers must pass current listeners first and stream status second.
	 */
	StreamStatus(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
				 int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is stored as empty, which lets getSongTitle promise non-null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The one "no status" instance; callers compare with ==. */
	public static StreamStatus none() {
		return NONE;
	}

	/** Never null; empty when the server names no song. */
	public String getSongTitle() {
		return songTitle;
	}
}
