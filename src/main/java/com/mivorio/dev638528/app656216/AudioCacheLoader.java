/*
 * An IntentService that turns the saved cache file back into an AudioCacheMap on its worker thread
 * and reports the outcome as a broadcast. The outcome is chosen in order: a destroyed service
 * reports CANCELLED even when the read worked, a map reports LOADED, and anything else reports
 * ERROR, including a missing or empty FILENAME. Every broadcast echoes FILENAME so a listener can
 * match it to its request.
 */
package com.mivorio.dev638528.app656216;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the private file named by extra.FILENAME back into an AudioCacheMap and answers with a
 * LOADED broadcast that carries it in extra.AUDIO_CACHE, or with CANCELLED or ERROR. A file that
 * does not exist yet gives an empty map: the cache simply starts empty.
 */
public class AudioCacheLoader extends IntentService {
	/** Set on the main thread by onDestroy, read on the worker thread after the read. */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FILENAME");
		AudioCacheMap map = null;
		// A null or empty filename leaves map null, which selects ERROR below.
		if (filename != null && filename.length() > 0) {
			// getFileStreamPath points into the app's private files folder, the same place
			// AudioCacheSaver writes to through openFileOutput.
			if (!getFileStreamPath(filename).exists()) {
				map = new AudioCacheMap();
			} else {
				DataInputStream in = null;
				try {
					in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
					map = AudioCacheMap.readFrom(in);
				} catch (IOException | IllegalArgumentException e) {
					// An unreadable file (cut short, or an unknown state name) is an ERROR.
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev638528.app656216.extra.FILENAME", filename);
		if (cancelled) {
			broadcast.setAction("com.mivorio.dev638528.app656216.AudioCacheLoader.broadcast.CANCELLED");
		} else if (map != null) {
			broadcast.setAction("com.mivorio.dev638528.app656216.AudioCacheLoader.broadcast.LOADED");
			broadcast.putExtra("com.mivorio.dev638528.app656216.extra.AUDIO_CACHE", map);
		} else {
			broadcast.setAction("com.mivorio.dev638528.app656216.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
