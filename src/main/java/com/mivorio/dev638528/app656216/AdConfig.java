/*
 * Holds the placement values passed to AdLoader.load; CONTENT is the only one.
 */
package com.mivorio.dev638528.app656216;

public final class AdConfig {
	private AdConfig() {
	}

	/** Where on a screen an ad goes. */
	public enum Placement {
		CONTENT
	}
}
