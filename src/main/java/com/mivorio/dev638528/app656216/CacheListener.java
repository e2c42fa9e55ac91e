/*
 * Receives the new cache state for the entry keyed by fromUri.
 */
package com.mivorio.dev638528.app656216;

public interface CacheListener {
	void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
