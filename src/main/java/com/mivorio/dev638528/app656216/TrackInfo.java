/*
 * Mutable public-field value object handed to TrackInfoCallback listeners.
 */
package com.mivorio.dev638528.app656216;

/**
 * A track's artist, album and year tags.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
