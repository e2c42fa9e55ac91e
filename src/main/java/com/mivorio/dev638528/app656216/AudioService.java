/*
 * A started and bound Service that owns at most one AudioPlayer and a playlist set by a bound
 * screen. Commands arrive as intent actions or direct calls. Each new track goes through
 * playTrack, which releases the old player, picks asset, cache or network as the source, and
 * prepares asynchronously; onPrepared then marks it Playing. Every state change passes through
 * setPlaybackState, which mirrors it into the playlist and the cache marks, starts or stops the
 * one-second position broadcasts, and announces it. halt is the single way down: it releases the
 * player, sets Stopped, drops focus and notification, and clears the text.
 */
package com.mivorio.dev638528.app656216;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the items of a playlist with a MediaPlayer: from the app's assets, a local file, the
 * download cache or the network. It is driven by start intents (audio.action.*) and by bound
 * screens, and reports its state, position and track as broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The names are the wire format of the STATE extra. */
	public enum PlaybackState {
		Playing,
		Paused,
		Stopped,
		Preparing
	}

	/** The audio focus the service holds: none, full focus, or focus that lets others duck. */
	enum FocusState {
		NONE,
		GAINED,
		DUCKED
	}

	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev638528.app656216.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev638528.app656216.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = "com.mivorio.dev638528.app656216.extra.SEEK_TO";
	private static final String CHANNEL_ID = "com.mivorio.dev638528.app656216.audio";
	private static final int NOTIFICATION_ID = 1;
	private static final int POSITION_INTERVAL_MS = 1000;

	/**
	 * Changed through setPlaybackState, which keeps the playlist's copy, the cache marks and the
	 * STATE_CHANGED broadcast in step with it.
	 */
	PlaybackState playbackState = PlaybackState.Stopped;
	AudioPlayer player;
	/**
	 * Set to GAINED by updateFocus and reset to NONE by any focus loss and by releaseResources;
	 * this class never sets DUCKED.
	 */
	FocusState focusState = FocusState.NONE;
	AudioFocusHelper focusManager;
	/** The kind of player the last request was for, stamped on the state broadcasts. */
	int playerType;
	/** The index of the playlist's item the service is on, -1 before the first. */
	int trackIndex = -1;

	private Playlist playlist;
	/** The location of the item being played, the key its progress is saved under. */
	private String currentSource;
	private String notificationText;
	private boolean notificationShown;
	/** Set by showNotification(true): the notification keeps the service in the foreground while it plays. */
	private boolean foreground;
	private boolean cacheEnabled;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Bound to the main looper, so position updates run on the main thread, the same thread that
	 * replaces and releases player.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (player != null && player.isPrepared()) {
				broadcastPosition(player.getPosition());
			}
			// Reposts itself every second; setPlaybackState removes it on every change and posts
			// it again only for Playing, so exactly one copy runs while playing.
			handler.postDelayed(this, POSITION_INTERVAL_MS);
		}
	};

	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Any loss means the focus must be asked for again before the next playback.
			if (focusChange < 0) {
				focusState = FocusState.NONE;
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Until this runs, cacheService is null and every cache read and mark is skipped, so a
			// track started right after onCreate streams even when a cached copy exists.
			cacheService = (AudioCacheService) ((ServiceBinder<?>) service).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		focusManager = new AudioFocusHelper(this, focusListener);
		playerType = getSourceType();
		// The episode screen plays cached copies through the service without enabling the cache.
		setCacheEnabled(true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The actions are compared from the constant side, so an intent with no action matches
			// none and is ignored.
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(false);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getPreviousAction().equals(action)) {
				previous();
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getRewindAction().equals(action)) {
				rewind();
			}
			// audio.action.START only binds; it asks for nothing.
		}
		// If the process is killed, the system does not restart the service with a null intent;
		// the null check still covers other callers.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// stop saves the position through cacheService, so it must run before the cache connection
		// is unbound.
		stop();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		super.onDestroy();
	}

	/** The player type this service plays for. */
	int getSourceType() {
		return 2;
	}

	/** A second player type this service also answers. */
	int getAltSourceType() {
		return 2;
	}

	public String getPlayAction() {
		return "com.mivorio.dev638528.app656216.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev638528.app656216.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev638528.app656216.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "com.mivorio.dev638528.app656216.audio.action.PREVIOUS";
	}

	/** Moving to the next track is a skip. */
	public String getNextAction() {
		return getSkipAction();
	}

	public String getSkipAction() {
		return "com.mivorio.dev638528.app656216.audio.action.SKIP";
	}

	/** Restarts the current track. */
	public String getRewindAction() {
		return "com.mivorio.dev638528.app656216.audio.action.REWIND";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** The playlist's current item, null when there is none. */
	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public Playlist.PlayOrder getPlayOrder() {
		return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public int getPlayerType() {
		return playerType;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	/** The position in ms, -1 when no prepared player has one. */
	public int getPosition() {
		return isPrepared() ? player.getPosition() : -1;
	}

	/** The length of the current track in ms, -1 when unknown. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public boolean isPrepared() {
		return player != null && player.isPrepared();
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** Playing or paused. */
	public boolean isActive() {
		return isPlaying() || isPaused();
	}

	/** The current track plays from the network. */
	public boolean isStreaming() {
		return player != null && player.streaming;
	}

	/** The current track plays from the download cache. */
	public boolean isCachedPlayback() {
		return player != null && player.cached;
	}

	/** The text the notification shows, R.string.no_track when nothing plays. */
	public String getNowPlayingText() {
		return notificationText != null ? notificationText : getString(R.string.no_track);
	}

	/** Cached copies are played, and positions saved, through the download cache. */
	public void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
		if (enabled && !cacheBound) {
			Intent intent = new Intent("com.mivorio.dev638528.app656216.AudioCache.action.START", null, this, AudioCacheService.class);
			// bindService gives false when the service cannot be bound; cacheBound then stays
			// false and a later call tries again.
			cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public void seekTo(int ms) {
		// Ignored until the player is prepared, and always for live streams; the broadcast reports
		// the requested ms at once instead of waiting for the seek to finish.
		if (player != null && player.supportsAction(AudioPlayer.PlayerAction.SEEK_TO)) {
			player.seekTo(ms);
			broadcastPosition(ms);
		}
	}

	/**
	 * Plays the TRACK_INDEX item of the playlist from SEEK_TO ms. When that item is loaded
	 * already, a paused or finished player carries on with it and a playing one goes on.
	 */
	void play(Intent playIntent) {
		// The requested type is kept only when this service answers it; any other value leaves
		// playerType as it was, and the track still plays.
		final int type = playIntent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (type == getSourceType() || type == getAltSourceType()) {
			playerType = type;
		}
		final int index = playIntent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		final int seekTo = playIntent.getIntExtra(EXTRA_SEEK_TO, 0);
		if (playlist == null || playlist.size() == 0) {
			fail(getString(R.string.error_no_playlist));
		} else if (!playlist.isValidIndex(index)) {
			fail(getString(R.string.error_invalid_parameters));
		} else if (player != null && player.item.isSame(playlist.getItem(index))) {
			selectTrack(index);
			if (!player.isPrepared()) {
				player.startPosition = seekTo;
			} else if (!player.isPlaying()) {
				resume(seekTo);
			}
		} else {
			playTrack(index, seekTo);
		}
	}

	/** Plays a URL given as the intent's data, as a playlist of its own. */
	void playUrl(Intent urlIntent) {
		AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
		itemBuilder.location = urlIntent.getDataString();
		itemBuilder.type = AudioItem.AudioType.REMOTE;
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(itemBuilder.location, null);
		builder.items = new ArrayList<AudioItem>(1);
		builder.items.add(itemBuilder.build());
		setPlaylist(builder.build());
		playTrack(0, 0);
	}

	/** Pauses playback and saves the position; with toggle, a paused player resumes instead. */
	void pause(boolean toggle) {
		if (toggle && isPaused() && isPrepared()) {
			resume(0);
		} else if (isPlaying() && isPrepared()) {
			player.pause();
			// The position is read after the pause, so the value saved is where playback actually
			// stopped.
			saveProgress(currentSource, player.getPosition());
			setPlaybackState(PlaybackState.Paused);
			onPlaybackPaused();
		}
	}

	void pauseIfPlaying() {
		pause(false);
	}

	/** Resumes a paused player, from the intent's SEEK_TO ms when that is given. */
	void resumeIfPaused(Intent intent) {
		if (isPaused() && isPrepared()) {
			resume(intent.getIntExtra(EXTRA_SEEK_TO, 0));
		}
	}

	/** Saves the position, releases the player and stops. */
	void stop() {
		// An unprepared player has no position to read, so a stop during preparation saves nothing
		// and the last saved progress stays.
		if (isPrepared()) {
			saveProgress(currentSource, player.getPosition());
		}
		halt();
	}

	/** Plays the next track in play order. */
	void skip() {
		// When next reports no move, nothing changes and the current track keeps playing.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
			playTrack(playlist.getCurrentIndex(), 0);
		}
	}

	/** Plays the previous track in play order. */
	void previous() {
		if (playlist != null && playlist.size() > 0) {
			// The track at whatever index previous leaves is restarted from 0, even when that
			// index did not change.
			playlist.previous();
			playTrack(playlist.getCurrentIndex(), 0);
		}
	}

	/** Goes back to the start of the current track. */
	void rewind() {
		// Like seekTo, this does nothing on a live stream or an unprepared player.
		seekTo(0);
	}

	/** Asks for full audio focus unless it is held. */
	void updateFocus() {
		// Called on every track start and resume; after a loss focusListener resets the state, so
		// the next call asks for focus again.
		if (focusState != FocusState.GAINED && focusManager != null
				&& focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
			focusState = FocusState.GAINED;
		}
	}

	/** Records where the item being played comes from; the item played before has stopped. */
	protected void setSource(String track) {
		// The outgoing source is marked STOPPED first, while currentSource still names it; only
		// then does the new location take its place.
		markSource(PlaybackState.Stopped);
		currentSource = track;
	}

	/** Saves a playback position (ms) for the source in the download cache. */
	protected void saveProgress(String currentSource, long position) {
		if (cacheEnabled && cacheService != null && currentSource != null) {
			// The cache stores an int, so the long position is narrowed; a position in ms stays
			// within int range for tracks shorter than about 24 days.
			cacheService.setProgress(currentSource, (int) position);
		}
	}

	/** At the end of a track: on to the next one as the repeat mode says, else stop. */
	protected void onPlaybackCompleted() {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
			playTrack(playlist.getCurrentIndex(), 0);
		} else {
			// halt saves nothing; onCompletion has already stored 0, so the finished track starts
			// from the beginning next time.
			halt();
		}
	}

	/** A paused service leaves the foreground; its notification stays and can be dismissed. */
	protected void onPlaybackPaused() {
		if (foreground) {
			// stopForeground(false) leaves the notification up, and showNotification then reposts
			// it through notify because the service is now paused.
			stopForeground(false);
		}
		if (notificationShown) {
			showNotification();
		}
	}

	/** A resumed service shows its notification again, in the foreground when asked to. */
	protected void onPlaybackResumed() {
		if (notificationShown) {
			showNotification();
		}
	}

	/** Gives back the audio focus and removes the notification. */
	protected void releaseResources() {
		if (focusManager != null) {
			focusManager.abandonFocus();
		}
		focusState = FocusState.NONE;
		// stopForeground(true) removes a foreground notification, and cancel also clears one
		// posted with notify while not in the foreground.
		stopForeground(true);
		getNotificationManager().cancel(NOTIFICATION_ID);
		notificationShown = false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setPlaybackState(PlaybackState.Playing);
		// The notification is built after the state change, so isPlaying is already true and it is
		// marked ongoing.
		setNotificationText(getTrackName());
		showNotification();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Progress 0 is saved before advancing, because onPlaybackCompleted can replace
		// currentSource with the next track's location.
		saveProgress(currentSource, 0);
		onPlaybackCompleted();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(getString(R.string.error_playback));
		// Returning true tells MediaPlayer the error is handled, so it does not also call
		// onCompletion.
		return true;
	}

	/** Sets the state, mirrors it in the playlist and in the source's cache mark, and broadcasts it. */
	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		// The cache mark is updated before the updater and the broadcast, so receivers already see
		// the mark for the new state.
		markSource(state);
		handler.removeCallbacks(positionUpdater);
		if (state == PlaybackState.Playing) {
			handler.post(positionUpdater);
		}
		Intent intent = new Intent("com.mivorio.dev638528.app656216.broadcast.STATE_CHANGED");
		intent.putExtra("com.mivorio.dev638528.app656216.extra.STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// getCurrentItem is null when there is no playlist, and the extra is then null.
		intent.putExtra("com.mivorio.dev638528.app656216.extra.CURRENT_ITEM", getCurrentItem());
		broadcast(intent);
	}

	/**
	 * Marks the source in the download cache as the list's cache sync does: STREAMING or PLAYING
	 * while it plays, PAUSED when paused, and a playback mark becomes STOPPED when it stops.
	 */
	private void markSource(PlaybackState state) {
		if (!cacheEnabled || cacheService == null || currentSource == null) {
			return;
		}
		// The mark is read before any update, so only a source that was PLAYING, STREAMING or
		// PAUSED turns STOPPED; any other state, such as DOWNLOADED or READY, is left alone.
		CacheItem.CacheState mark = cacheService.getStatus(currentSource);
		if (state == PlaybackState.Playing) {
			// isStreaming reads the current player, so a cached copy is marked PLAYING and a
			// network source STREAMING.
			cacheService.setStatus(currentSource, isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
		} else if (state == PlaybackState.Paused) {
			cacheService.setStatus(currentSource, CacheItem.CacheState.PAUSED);
		} else if (state == PlaybackState.Stopped && (mark == CacheItem.CacheState.PLAYING
				|| mark == CacheItem.CacheState.STREAMING || mark == CacheItem.CacheState.PAUSED)) {
			cacheService.setStatus(currentSource, CacheItem.CacheState.STOPPED);
		}
	}

	/** The title of the current item, else its location. */
	String getTrackName() {
		AudioItem item = getCurrentItem();
		if (item == null) {
			return getString(R.string.no_track);
		}
		// Example: an item with title "" and location "a.mp3" shows "a.mp3".
		return item.title != null && item.title.length() > 0 ? item.title : item.location;
	}

	/** Sets the now-playing text (null: nothing plays) and updates a shown notification. */
	void setNotificationText(String text) {
		// Equal text does nothing, so repeated calls neither broadcast nor rebuild the
		// notification.
		if (!ObjectUtils.equal(text, notificationText)) {
			notificationText = text;
			broadcast(new Intent("com.mivorio.dev638528.app656216.broadcast.NOW_PLAYING_TEXT_CHANGED"));
			if (notificationShown) {
				showNotification();
			}
		}
	}

	public void showNotification() {
		showNotification(foreground);
	}

	/** Shows the now-playing text; foreground keeps the service in the foreground while it plays. */
	public void showNotification(boolean foreground) {
		this.foreground = foreground;
		NotificationManager manager = getNotificationManager();
		// Channels exist from Android 8.0 on; creating a channel that already exists again only
		// updates its name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW));
		}
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(getNowPlayingText())
				.setOngoing(isPlaying())
				.build();
		// A paused service posts through notify instead of startForeground, so it is not put back
		// in the foreground while paused.
		if (foreground && !isPaused()) {
			startForeground(NOTIFICATION_ID, notification);
		} else {
			manager.notify(NOTIFICATION_ID, notification);
		}
		notificationShown = true;
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Moves the playlist and trackIndex to the index, telling the screens of a new track. */
	private void selectTrack(int index) {
		playlist.setCurrentIndex(index);
		// TRACK_CHANGED is sent only when the index differs from the last one, so replaying the
		// current track does not announce it again.
		if (index != trackIndex) {
			trackIndex = index;
			Intent intent = new Intent("com.mivorio.dev638528.app656216.broadcast.TRACK_CHANGED");
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			broadcast(intent);
		}
	}

	/** Starts the item at the index afresh, from seekTo ms. */
	private void playTrack(int index, int seekTo) {
		// The old player is released before anything else, so a failure below leaves the service
		// with no player instead of the previous one.
		releasePlayer();
		selectTrack(index);
		final AudioItem item = playlist.getItem(index);
		if (item.isUnavailable()) {
			fail(getString(R.string.error_invalid_parameters));
			return;
		}
		// Only REMOTE items use the cache; a LIVE_STREAM is remote but never cached, so it always
		// streams.
		final boolean cached = item.type == AudioItem.AudioType.REMOTE && cacheEnabled && cacheService != null
				&& cacheService.isCached(item.location);
		final boolean streaming = item.isRemote() && !cached;
		final AudioPlayer newPlayer = new AudioPlayer(this, item, streaming, cached);
		try {
			if (item.isAsset()) {
				// Asset locations are relative to playlist.folder when it is set: folder "audio"
				// and location "ep1.mp3" open "audio/ep1.mp3".
				String path = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + item.location : item.location;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					newPlayer.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// The descriptor is closed once setDataSource returns; MediaPlayer does not
					// rely on the caller's copy after that.
					fd.close();
				}
			} else {
				newPlayer.mediaPlayer.setDataSource(cached ? cacheService.getFilePath(item.location) : item.location);
			}
		} catch (IOException | IllegalArgumentException e) {
			// The new player never became current, so it is released here; player is already null
			// from releasePlayer.
			newPlayer.release();
			fail(getString(R.string.error_playback));
			return;
		}
		// The player is installed only after its data source is set. setSource then marks the
		// previous source STOPPED before currentSource moves on, and Preparing is announced before
		// prepareAsync can call back with Playing.
		player = newPlayer;
		setSource(item.location);
		updateFocus();
		setPlaybackState(PlaybackState.Preparing);
		player.prepare(seekTo);
	}

	private void resume(int seekTo) {
		// resume(0), as a toggle uses it, keeps the paused position; only a positive ms seeks
		// first, and only when seeking is allowed.
		if (seekTo > 0 && player.supportsAction(AudioPlayer.PlayerAction.SEEK_TO)) {
			player.seekTo(seekTo);
		}
		updateFocus();
		player.start();
		setPlaybackState(PlaybackState.Playing);
		onPlaybackResumed();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Releases the player and stops, with nothing saved. */
	private void halt() {
		// The player is released before Stopped is set, so when the position updater is removed
		// there is no player left for it to read.
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		releaseResources();
		setNotificationText(null);
	}

	/** Stops and reports the error. */
	private void fail(String message) {
		// halt clears the player and notification before the error broadcast, so receivers see the
		// Stopped state first.
		halt();
		Intent intent = new Intent("com.mivorio.dev638528.app656216.broadcast.ERROR");
		intent.putExtra("com.mivorio.dev638528.app656216.extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent("com.mivorio.dev638528.app656216.broadcast.POSITION_CHANGED");
		// Reads player.item, so this is called only while player is set: from the updater after
		// its check and from seekTo.
		intent.putExtra("com.mivorio.dev638528.app656216.extra.FILE", player.item.location);
		intent.putExtra("com.mivorio.dev638528.app656216.extra.SEEK_POSITION", position);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
