/*
 * An IntentService that writes one AudioCacheMap, parcelled into the intent, to a private file on
 * its worker thread and then broadcasts the result. The action starts as ERROR and changes only
 * after the stream is written and closed without an exception. A failed open, write or close
 * therefore reports ERROR, and so does a missing map or filename.
 */
package com.mivorio.dev638528.app656216;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of extra.AUDIO_CACHE to the private file named by extra.FILENAME
 * (AudioCacheMap.writeTo's format) and answers with a SAVED, CANCELLED or ERROR broadcast that
 * carries the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	/** Set on the main thread by onDestroy, read on the worker thread after the write. */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev638528.app656216.extra.AUDIO_CACHE");
		String action = "com.mivorio.dev638528.app656216.AudioCacheSaver.broadcast.ERROR";
		if (map != null && filename != null && filename.length() > 0) {
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				map.writeTo(out);
				// Closing inside the try flushes the buffer, so a failed flush also counts as
				// ERROR; out is then nulled so the finally block does not close it a second time.
				out.close();
				out = null;
				action = cancelled ? "com.mivorio.dev638528.app656216.AudioCacheSaver.broadcast.CANCELLED"
						: "com.mivorio.dev638528.app656216.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		Intent broadcast = new Intent();
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev638528.app656216.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
