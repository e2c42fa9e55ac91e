/*
 * Deletes one file off the main thread and passes the result of File.delete to the callback on the
 * main thread.
 */
package com.mivorio.dev638528.app656216;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and hands the result to its callback on
 * the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface FileDeleteCallback {
		void onResult(boolean result);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; a missing file or one that cannot be removed gives false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
