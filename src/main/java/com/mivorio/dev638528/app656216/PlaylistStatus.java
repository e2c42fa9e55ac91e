/*
 * Names the phases of loading, expanding and saving a playlist and their outcomes; stored by name,
 * so renaming a constant breaks saved state.
 */
package com.mivorio.dev638528.app656216;

/**
 * State of Podcast25007_PlaylistManager, kept by name in shared preferences and sent in its
 * STATUS extra.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
