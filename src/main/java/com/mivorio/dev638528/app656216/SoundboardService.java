/*
 * Plays soundboard clips on top of AudioService by supplying its action strings and dispatching
 * intents sent to the service. onStartCommand maps each action to a playback call; play restarts a
 * clip from zero when one is already playing. Once the player is prepared, onPrepared marks
 * playback as playing and shows a notification. Audio focus is requested as transient with ducking
 * allowed.
 */
package com.mivorio.dev638528.app656216;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getSourceType() {
        return 1;
    }

    @Override
    final int getAltSourceType() {
        return 2;
    }

    @Override
    protected final void setSource(String track) {
        return;
    }

    @Override
    protected final void saveProgress(String currentSource, long position) {
        return;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev638528.app656216.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev638528.app656216.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.mivorio.dev638528.app656216.soundboard.action.STOP";
    }
    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev638528.app656216.soundboard.action.SKIP";
    }
    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev638528.app656216.soundboard.action.REWIND";
    }

    @Override
    final void play(Intent playIntent) {
        // The seek runs only when the player says it supports SEEK_TO; otherwise super.play
        // receives the intent with the position unchanged.
        if (this.playbackState == PlaybackState.Playing && this.player != null && this.player.supportsAction(AudioPlayer.PlayerAction.SEEK_TO)) {
            // If restarting while already playing, snap back to the beginning...
            this.player.seekTo(0);
        }
        super.play(playIntent);
    }

    @Override
    final void updateFocus() {
        // Request transient audio focus that lets other players duck.
        if (this.focusState != FocusState.DUCKED && (this.focusManager != null && this.focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))) {
            // The state changes only after a granted request, so a denied request is retried on
            // the next call, while a ducked state prevents repeated requests.
            this.focusState = FocusState.DUCKED;
        }
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void releaseResources() {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        // Builds text like "Name (playing)" from the track name and the localized playing string.
        setNotificationText(this.getTrackName() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // These strings must match the getPlayAction family above. URL, PAUSE_IF_PLAYING and
            // PLAY_IF_PAUSED have no getter, and unknown actions are ignored.
            if ("com.mivorio.dev638528.app656216.soundboard.action.PLAY".equals(action)) {
                this.play(intent);
            } else if ("com.mivorio.dev638528.app656216.soundboard.action.PAUSE".equals(action)) {
                this.pause(true);
            } else if ("com.mivorio.dev638528.app656216.soundboard.action.SKIP".equals(action)) {
                this.skip();
            } else if ("com.mivorio.dev638528.app656216.soundboard.action.STOP".equals(action)) {
                this.stop();
            } else if ("com.mivorio.dev638528.app656216.soundboard.action.REWIND".equals(action)) {
                this.rewind();
            } else if ("com.mivorio.dev638528.app656216.soundboard.action.URL".equals(action)) {
                this.playUrl(intent);
            } else {
                if ("com.mivorio.dev638528.app656216.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                    this.pauseIfPlaying();
                } else if ("com.mivorio.dev638528.app656216.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                    this.resumeIfPaused(intent);
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, Android does not recreate the service unless
        // intents are still pending.
        return Service.START_NOT_STICKY;
    }

}
