/*
 * Callback for RemoteMetadataTask. onResult gets a live-stream AudioItem, titled with the host,
 * together with the parsed status; onCancel follows a cancelled task.
 */
package com.mivorio.dev638528.app656216;

/**
 * Told the outcome of a RemoteMetadataTask. Exactly one method is called.
 */
public interface RemoteMetadataResultListener {
	void onResult(AudioItem result, StreamStatus status);

	/** The status page's text when it could not be read as a status, else the failure's message. */
	void onError(String html);

	void onCancel();
}
