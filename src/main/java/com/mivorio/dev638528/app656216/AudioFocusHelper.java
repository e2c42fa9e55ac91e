/*
 * Wraps AudioManager's focus calls on the music stream around one fixed listener. The same
 * listener object is passed to request and to abandon focus, because AudioManager matches an
 * abandon to its request by the listener.
 */
package com.mivorio.dev638528.app656216;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for audio focus on behalf of AudioService and gives it back.
 */
public class AudioFocusHelper {
	private final AudioManager audioManager;
	private final AudioManager.OnAudioFocusChangeListener listener;

	AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	/**
	 * Requests focus for music of the given kind (an AudioManager.AUDIOFOCUS_GAIN* value).
	 * Returns true when it was granted.
	 */
	boolean requestFocus(int durationHint) {
		// Any answer other than GRANTED, such as a refusal during a phone call, gives false.
		return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, durationHint)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	void abandonFocus() {
		audioManager.abandonAudioFocus(listener);
	}
}
