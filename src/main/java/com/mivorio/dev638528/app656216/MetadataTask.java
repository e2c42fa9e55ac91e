/*
 * Fixes the AsyncTask flow so that subclasses supply only read and the three deliver methods:
 * doInBackground calls read, and its boolean selects deliverResult or deliverError. The AsyncTask
 * methods are final, so this routing cannot be bypassed.
 */
package com.mivorio.dev638528.app656216;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. A task reads the metadata of one source on a worker thread and
 * reports to its listener on the main thread. A cancelled task reports only onCancel.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Boolean> {

	/** Worker thread: reads the source into the task's fields; false when it could not. */
	abstract boolean read(P source);

	/** Main thread: hands what read found to the listener. */
	abstract void deliverResult();

	/** Main thread: tells the listener that read failed. */
	abstract void deliverError();

	/** Main thread: tells the listener that the task was cancelled. */
	abstract void deliverCancel();

	@SafeVarargs
	@Override
	protected final Boolean doInBackground(P... params) {
		// Only the first source is read, so the task must be executed with at least one.
		return Boolean.valueOf(read(params[0]));
	}

	@Override
	protected final void onPostExecute(Boolean ok) {
		// ok is never null, because doInBackground boxes the boolean that read returns.
		if (ok.booleanValue()) {
			deliverResult();
		}
		else {
			deliverError();
		}
	}

	/**
	 * AsyncTask calls this instead of onPostExecute once cancel has been called, after
	 * doInBackground has returned (or when it never started).
	 */
	@Override
	protected final void onCancelled() {
		deliverCancel();
	}
}
