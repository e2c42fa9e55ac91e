/*
 * Declares the player's callback for a stream's load result, or for an error with a state code.
 */
package com.mivorio.dev638528.app656216;

/**
 * Holds the callback through which a player reports a live stream's status or an error.
 */
public class PlayerListenerHolder {

	public interface PlayerCallback {
		void onLoadResult(StreamStatus result);

		void onError(String error, int state);
	}
}
