/*
 * Wraps one MediaPlayer for one item, together with the source flags the service chose for it.
 * Completion and error callbacks go straight to AudioService, but prepared is handled here first:
 * the player records that it is prepared, applies the pending start position when seeking is
 * allowed, starts, and only then calls the service. A player is used once; after release its
 * MediaPlayer cannot be prepared again, so the object must be dropped.
 */
package com.mivorio.dev638528.app656216;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

/**
 * The MediaPlayer AudioService plays one item through. Once prepared it moves to its start
 * position, starts, and then tells the service (its OnPreparedListener).
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener {

	public enum PlayerAction {
		SEEK_TO
	}

	final MediaPlayer mediaPlayer = new MediaPlayer();
	/** The item this player plays. */
	final AudioItem item;
	/** Plays from the network. */
	final boolean streaming;
	/** Plays the download cache's copy of a remote item. */
	final boolean cached;
	/** Where playback starts once prepared, in ms. */
	int startPosition;
	private boolean prepared;
	private final AudioService service;

	AudioPlayer(AudioService service, AudioItem item, boolean streaming, boolean cached) {
		this.service = service;
		this.item = item;
		this.streaming = streaming;
		this.cached = cached;
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The partial wake lock keeps the CPU running during playback with the screen off, and it
		// needs the WAKE_LOCK permission.
		mediaPlayer.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
	}

	/** Seeking needs a prepared player, and a live stream has no position to seek to. */
	boolean supportsAction(PlayerAction action) {
		return action == PlayerAction.SEEK_TO && prepared && !item.type.isLiveStream();
	}

	void seekTo(int ms) {
		mediaPlayer.seekTo(ms);
	}

	/** Prepares in the background; playback starts at startPosition ms. */
	void prepare(int startPosition) {
		this.startPosition = startPosition;
		mediaPlayer.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Example: a startPosition of 30000 on a remote file seeks to 30 s before starting; at 0,
		// or on a live stream, playback starts wherever the player begins.
		if (startPosition > 0 && supportsAction(PlayerAction.SEEK_TO)) {
			mediaPlayer.seekTo(startPosition);
		}
		mediaPlayer.start();
		service.onPrepared(mp);
	}

	boolean isPrepared() {
		return prepared;
	}

	boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	int getPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	int getDuration() {
		return mediaPlayer.getDuration();
	}

	void release() {
		prepared = false;
		mediaPlayer.release();
	}
}
