/*
 * The contract that screens and services use to read and change per-URL download state;
 * AudioCacheMap implements it in memory. In that implementation, getters answer for unknown keys
 * without adding them, while setters create the entry.
 */
package com.mivorio.dev638528.app656216;

/**
 * The download cache, keyed by an episode's location (its URL).
 */
public interface AudioCacheStore {
	/** Never null: an unknown key gives an empty item. */
	CacheItem getItem(String fromUri);

	/** The folder downloads are written to. */
	String getCacheDirPath();

	/** Told of every status change; null removes it. */
	void setListener(CacheListener listener);

	void setProgress(String fromUri, int progress);

	/**
	 * Sets both fields in one call; in AudioCacheMap progress is set before the status change is
	 * announced.
	 */
	void setStatusWithProgress(String fromUri, int progress, CacheItem.CacheState status);

	void setStatus(String fromUri, CacheItem.CacheState status);

	void setFilePath(String fromUri, String filePath);

	void setDownloaded(String fromUri, boolean downloaded);

	boolean contains(String fromUri);

	/** True when the entry is downloaded and has a file path. */
	boolean isCached(String fromUri);

	int getProgress(String fromUri);

	/** NONE for an unknown key. */
	CacheItem.CacheState getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getTempPath(String fromUri);

	/** The path a new download of fromUri is written to. */
	String createPath(String fromUri);
}
