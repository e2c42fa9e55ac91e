/*
 * Reports whether downloads may run: true only while external storage is mounted read-write, so a
 * read-only, removed or unmounted state gives false.
 */
package com.mivorio.dev638528.app656216;

import android.os.Environment;

/**
 * Downloads (and deletes) of cached episodes need the external storage that holds the cache
 * folder, mounted read-write.
 */
public final class AutoDownloadSetting {
	private AutoDownloadSetting() {
	}

	static boolean isEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
