/*
 * Because the names are stored preference values, renaming a constant changes which saved values
 * it matches.
 */
package com.mivorio.dev638528.app656216;

/**
 * How an episode is played: streamed from the network, or downloaded into the cache first. The
 * names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
