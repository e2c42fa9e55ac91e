/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services: one for audio and one for the download cache. onStart fetches the playlist
 * and loads a track into the views. It then binds both services and registers three broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them again. Each receiver acts only
 * on broadcasts whose URL or key equals getCurrentFile(), and updates the status text, seek bar,
 * download progress bar and menu items. The service fields are filled only after the asynchronous
 * connection callbacks, so every method null-checks audioService and audioCacheService before use.
 */
package com.mivorio.dev638528.app656216;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev638528.app656216.AudioService.PlaybackState;
import com.mivorio.dev638528.app656216.CacheItem.CacheState;

import java.util.Date;

public class Podcast25007_Episode extends MivorioActivity {
	/**
	 * Receives cache broadcasts. Apart from LOADED, which is keyed by the cache file name, each
	 * branch reads a URL or cache key extra and does nothing unless it equals the URL of the track
	 * on screen. An empty or missing URL is rejected before the comparison.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// LOADED names a cache data file rather than a track, so it is compared with
			// CACHE_FILENAME; once that file is loaded, the download, cancel and delete menu items
			// can be recalculated.
			if ("com.mivorio.dev638528.app656216.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FILENAME");
				if (filename != null) {
					if (filename.equals(CACHE_FILENAME)) {
						updateDownloadItems();
					}
				}
			} else {
				if ("com.mivorio.dev638528.app656216.AudioCache.broadcast.DOWNLOADING".equals(action)) {
					String fromUrl = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
					if (fromUrl != null && fromUrl.length() > 0) {
						String currentFile = getCurrentFile();
						if (fromUrl.equals(currentFile)) {
							updateDownloadItems();
						}
					}
				} else {
					// A finished download and a file that was already cached share one path: hide
					// the progress bar, refresh the menu items, then either start playback or just
					// mark the file downloaded, depending on the AUTOPLAY extra, which defaults to
					// false.
					if ("com.mivorio.dev638528.app656216.AudioCache.broadcast.DOWNLOADED".equals(action)
							|| "com.mivorio.dev638528.app656216.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
						String fromUrl = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
						if (fromUrl != null && fromUrl.length() > 0) {
							String currentFile = getCurrentFile();
							if (fromUrl.equals(currentFile)) {
								// The progress bar is looked up lazily because this broadcast can
								// arrive before any progress broadcast has found it.
								if (downloadProgressBar == null) {
									downloadProgressBar = findViewById(R.id.download_progress);
								}
								if (downloadProgressBar != null) {
									downloadProgressBar.setVisibility(View.GONE);
								}

								updateDownloadItems();

								// AUTOPLAY is set by the download-and-play paths, which call
								// startDownload with a true last argument or send a DOWNLOAD
								// intent with AUTOPLAY true.
								boolean autoplay = intent.getBooleanExtra("com.mivorio.dev638528.app656216.extra.AUTOPLAY", false);
								if (autoplay) {
									// Download was started with autoplay, so start playback now
									Intent playIntent = new Intent("com.mivorio.dev638528.app656216.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									setStatusText(CacheState.PLAYING);

									if (fromUrl != null && audioCacheService != null && playlist != null) {
										// -1 stands for "no position known" and is used when the
										// audio service is not bound, so only the state is stored;
										// otherwise the service's current position is stored with
										// the new state.
										int progress = -1;
										if (audioService != null) {
											progress = audioService.getPosition();
										}
										if (progress != -1) {
											audioCacheService.setStatusWithProgress(fromUrl, progress, CacheState.PLAYING);
										} else {
											audioCacheService.setStatus(fromUrl, CacheState.PLAYING);
										}
									}

									// The track index refers to this activity's playlist, and
									// player type 2 is the value AudioServiceReceiver and the
									// connection callback check before treating the service's
									// state as belonging to this screen.
									playIntent.putExtra("com.mivorio.dev638528.app656216.extra.TRACK_INDEX", currentTrack);
									playIntent.putExtra("com.mivorio.dev638528.app656216.extra.PLAYER_TYPE", 2);
									startAudioService(playIntent);
								} else {
									// Download only
									setStatusText(CacheState.DOWNLOADED);

									if (fromUrl != null && audioCacheService != null && playlist != null) {
										int progress = -1;
										if (audioService != null) {
											progress = audioService.getPosition();
										}
										if (progress != -1) {
											audioCacheService.setStatusWithProgress(fromUrl, progress, CacheState.DOWNLOADED);
										} else {
											audioCacheService.setStatus(fromUrl, CacheState.DOWNLOADED);
										}
									}

								}
							}
						}
					} else {
						if ("com.mivorio.dev638528.app656216.AudioCache.broadcast.DELETED".equals(action)) {
							String fromUrl = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
							if (fromUrl != null && fromUrl.length() > 0) {
								String currentFile = getCurrentFile();
								if (fromUrl.equals(currentFile)) {
									// The 'deleted' message replaces the status text temporarily;
									// the delayed task below puts back a status derived from the
									// current playback or cache state.
									setStatusMessage(context.getString(R.string.status_deleted));

										if (handler != null) {
											// handler is a final field created with the activity,
											// so the null check always passes and the task is
											// always posted.
											handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													// The state is read when the task runs, not when it
													// is posted, so changes during the delay are
													// reflected. Playing wins over paused, and paused
													// wins over the cache status.
													if (audioService != null) {
														if (audioService.isPlaying()) {
															setStatusText(CacheState.PLAYING);
														} else {
															if (audioService.isPaused()) {
																setStatusText(CacheState.PAUSED);
															} else if (audioCacheService != null) {
																setStatusText(audioCacheService.getStatus(getCurrentFile()));
															}
														}
													} else if (audioCacheService != null){
														setStatusText(audioCacheService.getStatus(getCurrentFile()));
													}
													updateDownloadItems();
												}
											}, 4500); // Display 'deleted' status message for 4.5 seconds
										}
									// The toast is shown at once, independent of the delayed
									// status restore.
									Toast.makeText(Podcast25007_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if ("com.mivorio.dev638528.app656216.AudioCache.broadcast.CANCELLED".equals(action)) {
								String fromUrl = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
								if (fromUrl != null && fromUrl.length() > 0) {
									String currentFile = getCurrentFile();
									if (fromUrl.equals(currentFile)) {
										setStatusText(CacheState.CANCELLED);
										updateDownloadItems();
									}
								}
							} else {
								if ("com.mivorio.dev638528.app656216.AudioCache.broadcast.ERROR".equals(action)) {
									String fromUrl = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
									if (fromUrl != null && fromUrl.length() > 0) {
										String currentFile = getCurrentFile();
										if (fromUrl.equals(currentFile)) {
											String errorMsg = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.ERROR_MESSAGE");
											if (errorMsg != null && errorMsg.length() > 0) {
												setStatusMessage(context.getString(R.string.error_message, errorMsg));
											} else {
												setStatusText(CacheState.ERROR);
											}
											updateDownloadItems();
										}
									}
								} else {
									// STATUS_CHANGE carries its key in the FILE extra rather than
									// FROM_URI, but it is compared with the same current-track
									// URL.
									if ("com.mivorio.dev638528.app656216.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
										String cacheKey = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FILE");
										if (cacheKey != null && cacheKey.length() > 0) {
											if (cacheKey.equals(getCurrentFile())) {
												String statusName = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.STATUS");
												if (statusName != null) {
													// valueOf throws IllegalArgumentException when the
													// name is not a CacheState constant, so the sender
													// must send exact constant names.
													CacheState status = CacheState.valueOf(statusName);
													setStatusText(status);
													updateDownloadItems();
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

		}
	}
	/**
	 * Receives audio service broadcasts about playback state, position, track changes and errors,
	 * and mirrors them on the controls for the track on screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev638528.app656216.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev638528.app656216.extra.PLAYER_TYPE", 0);

				AudioItem newItem = intent.getParcelableExtra("com.mivorio.dev638528.app656216.extra.CURRENT_ITEM");
				// The state applies to this screen only when the player type is 2, the playlist
				// exists, the playlist's current index equals the track on screen, and the
				// broadcast item is the same item. Any other case resets the controls to the
				// stopped look.
				if (playerType == 2 && playlist != null && newItem != null
						&& playlist.getCurrentIndex() == currentTrack && newItem.isSame(playlist.getCurrentItem())) {
					// valueOf throws when the STATE extra is missing (NullPointerException) or
					// unknown (IllegalArgumentException).
					AudioService.PlaybackState currState = PlaybackState.valueOf(state);
					updatePlayPauseButtons(currState == PlaybackState.Playing);

					if (currState == PlaybackState.Playing) {
						// syncPlayerState re-reads duration and position from the service and
						// restarts the one-second progress updater.
						syncPlayerState();
						
						stopBlinking();
						// A status the cache already holds for the file, such as STREAMING, takes
						// priority; PLAYING is shown only when the cache reports NONE or is not
						// bound.
						setStatusText(getCacheStatusOrDefault(getCurrentFile(), CacheState.PLAYING));
					} else if (currState  == PlaybackState.Paused) {
						// Paused playback makes the current time blink; every other state stops
						// the blinking and leaves the time visible.
						startBlinking();

						setStatusText(CacheState.PAUSED);
					} else if (currState == PlaybackState.Stopped) {
						resetProgress();

						stopBlinking();							

						setStatusText(getCacheStatusOrDefault(getCurrentFile(), CacheState.STOPPED));
					} else if (currState == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem playingItem = playlist.getItem(currentTrack);
							if (playingItem != null) {
								boolean isCached = false;
								if (playingItem.isCacheable()) {
									if (audioCacheService != null) {
										isCached = audioCacheService.isCached(playingItem.location);
									}
								}
								// The buffering message appears only for a cacheable item that is
								// not in the cache yet, meaning it must come from the network.
								// Local and cached items keep the previous text.
								if (playingItem.isCacheable() && !isCached) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The state string is parsed again here. The goto-current menu item is
					// refreshed only when playback has started.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoCurrentItem();
					}
				} else {
					resetProgress();

					updatePlayPauseButtons(false);

					stopBlinking();
				}
			} else {
				// Position broadcasts are matched by the FILE extra against the current URL, so
				// positions of other tracks do not move this seek bar.
				if ("com.mivorio.dev638528.app656216.broadcast.POSITION_CHANGED".equals(action)) {
					String filename = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FILE");
					if (isCurrentFile(filename)) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev638528.app656216.extra.SEEK_POSITION", 0);

						// Keep the seek bar and the cached progress in sync with the player
						if (getSeekBar() != null) {
							// getSeekBar() has just filled the seekBar field, so the field is
							// non-null here.
							seekBar.setProgress(seekPosition);

							setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
						}

						if (audioCacheService != null) {
							// The position is saved per file, so leaving and reopening the episode
							// restores it through updateSavedPosition.
							audioCacheService.setProgress(filename, seekPosition);
						}
					}
				} else {
					// NOW_PLAYING_TEXT_CHANGED is in the filter registered in onStart, but this
					// receiver takes no action for it.
					if (!"com.mivorio.dev638528.app656216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						if ("com.mivorio.dev638528.app656216.broadcast.TRACK_CHANGED".equals(action)) {
							int newTrackIndex = intent.getIntExtra("com.mivorio.dev638528.app656216.extra.TRACK_INDEX", -1);
							// The track is reloaded only when the index differs, which avoids
							// redrawing the same track again.
							if (newTrackIndex != currentTrack) {
								loadTrack(newTrackIndex);
							}

						} else {
							if ("com.mivorio.dev638528.app656216.broadcast.ERROR".equals(action)) {
								// The error status is shown only while the audio service is bound.
								if (audioService != null) {
									setStatusText(CacheState.ERROR);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Receives raw downloader progress, cancel and error broadcasts for the current URL, and
	 * drives the status message and the download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev638528.app656216.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					String currentFile = getCurrentFile();
					if (fromUrl.equals(currentFile)) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev638528.app656216.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev638528.app656216.extra.TOTAL_BYTES", 0);

						// With a known total, both byte counts go through toKilobytes so the bar's
						// max and progress share one unit. The bar stays visible only while the
						// converted progress is below the converted total, so it disappears once
						// the counts meet.
						if (totalBytes > 0) {
							String statusText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(statusText);

							if (downloadProgressBar == null) {
								downloadProgressBar = findViewById(R.id.download_progress);
							}
							if (downloadProgressBar != null) {
								downloadProgressBar.setMax(TimeFormatter.toKilobytes(totalBytes));
								downloadProgressBar.setProgress(TimeFormatter.toKilobytes(progressBytes));
								downloadProgressBar.setVisibility(TimeFormatter.toKilobytes(progressBytes) < TimeFormatter.toKilobytes(totalBytes) ? View.VISIBLE : View.GONE);
							}
						} else {
							// With no total, only the running byte count is shown as text, and the
							// progress bar is left as it was.
							String statusText = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(statusText);
						}

						// Menu visibility is recalculated on every progress broadcast;
						// updateDownloadItems invalidates the menu only when a visibility actually
						// changes.
						updateDownloadItems();

					}
				}
			} else {
				if ("com.mivorio.dev638528.app656216.FileDownloader.broadcast.CANCELLED".equals(action)) {
					String fromUrl = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
					if (fromUrl != null && fromUrl.length() > 0) {
						String currentFile = getCurrentFile();
						if (fromUrl.equals(currentFile)) {
						
							// A cancelled download hides the bar and shows the CANCELLED label,
							// the same as the cache receiver's CANCELLED branch apart from the
							// bar.
							setStatusText(CacheState.CANCELLED);

							if (downloadProgressBar == null) {
								downloadProgressBar = findViewById(R.id.download_progress);
							}
							if (downloadProgressBar != null) {
								downloadProgressBar.setVisibility(View.GONE);
							}

							updateDownloadItems();
						}
					}
				} else {
					if ("com.mivorio.dev638528.app656216.FileDownloader.broadcast.ERROR".equals(action)) {
						String fromUrl = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
						if (fromUrl != null && fromUrl.length() > 0) {
							String currentFile = getCurrentFile();
							if (fromUrl.equals(currentFile)) {
								String errorMsg = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.ERROR_MESSAGE");
								// A non-empty error text from the broadcast is shown in the
								// error_message format; otherwise the generic ERROR label is used.
								if (errorMsg != null && errorMsg.length() > 0) {
									setStatusMessage(context.getString(R.string.error_message, errorMsg));
								} else {
									setStatusText(CacheState.ERROR);
								}

								if (downloadProgressBar == null) {
									downloadProgressBar = findViewById(R.id.download_progress);
								}
								if (downloadProgressBar != null) {
									downloadProgressBar.setVisibility(View.GONE);
								}

								updateDownloadItems();
							}
						}
					}
				}
			}

		}
	}
	
	/**
	 * Returns the seek bar, looking it up if needed
	 * @return the seek bar or null if the layout has none
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		return seekBar;
	}
	
	
	/**
	 * The bound audio service. It is set in onServiceConnected and cleared on disconnect and in
	 * onStop, so it can become null between calls.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds a reference that can yield null. serviceBound is set, and the
			// playlist reconciliation runs, only when a service object is obtained.
			audioService = (AudioService) binder.serviceReference.get();

			if (audioService != null) {
				serviceBound = true;

				syncPlayerState();

				// Playlist reconciliation. If the service has no items, it takes this playlist. If
				// both lists are the same, this screen adopts the service's instance so both share
				// one object. If they differ, the service's list is replaced only when it is not
				// preparing, playing or paused, so an active session on another list keeps
				// running.
				if (playlist != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSame(serviceList)) {
						playlist = serviceList;
					} else {
						if (serviceList.playbackState != PlaybackState.Preparing && serviceList.playbackState != PlaybackState.Playing && serviceList.playbackState != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}

					// The goto and download items depend on the service, so the options menu is
					// rebuilt once the service is known.
					supportInvalidateOptionsMenu();

					if (audioService != null) {
						if (playlist.getCurrentIndex() == currentTrack) {
							// After reconnecting to a paused session on this track, the blinking
							// time is started again because no new state broadcast will arrive for
							// it.
							if (audioService.playbackState == PlaybackState.Paused) {
								// The current track is paused, so show the paused state again
								AudioItem currentItem = playlist.getCurrentItem();
								if (currentItem != null) {
									if (currentItem.isSame(audioService.getCurrentItem())) {
										startBlinking();
									}
								}
							}
						}
					}

				} else {
					// With no playlist of its own, the screen adopts the service's playlist when
					// the service holds items for player type 2 and the playlist name equals this
					// class name or the class name contains the playlist's class prefix. It then
					// shows the playlist's current track.
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null) {
						if (serviceList.size() > 0) {
							if (audioService.getPlayerType() == 2) {
								String clsName = getClass().getName();
								if (clsName.equals(serviceList.name) || clsName.contains(serviceList.classPrefix)) {
									playlist = serviceList;
									loadTrack(playlist.getCurrentIndex());
								}
							}
						}
					}
				}
			}        
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * The bound cache service. It answers status, progress and cached-file queries and starts,
	 * cancels and deletes downloads.
	 */
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();

			// cacheBound is set even when the reference yields null, unlike the audio connection.
			cacheBound = true;

			if (audioCacheService != null) {
				// The cache data file is selected before any status or progress query, so later
				// lookups read this screen's cache file.
				audioCacheService.select(CACHE_FILENAME);

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrack);
					if (currentItem != null) {
						updateCacheStatus(currentItem.location);

						// The saved position is restored only when the audio service is not
						// already on this track; otherwise the live position set by
						// syncPlayerState would be overwritten by the stored one.
						boolean isSyncedWithService = false;
						if (audioService != null) {
							if (playlist.isSame(audioService.getPlaylist()) && audioService.trackIndex == currentTrack) {
								isSyncedWithService = true;	
							}
						}
						if (!isSyncedWithService) {
							updateSavedPosition(currentItem.location);
						}
					}

					updateDownloadItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * "Bound" is set once a connection callback arrives, and "BindRequested" as soon as
	 * bindService is called. onStart checks both to avoid binding twice, and onStop unbinds when
	 * either is set, so a pending bind is also released.
	 */
	private boolean serviceBound, serviceBindRequested, cacheBound, cacheBindRequested;
	private AudioServiceReceiver audioReceiver;	
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Name of the cache data file: selected on connect, saved in onStop, and matched against
	 * LOADED broadcasts.
	 */
	private static final String CACHE_FILENAME = "Podcast25007_cache.dat";
	
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Static and always true here; it gates the download items in the context and options menus.
	 */
	private static boolean allowDownloads = true;
	
	private TextView statusTextView;
	/**
	 * Maps a cache state to the status label, blanking the text for STOPPED and READY. The view is
	 * looked up on first use and again after onStop clears it.
	 */
	private void setStatusText(CacheState stateValue) {
		if (statusTextView == null) {
			statusTextView = findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			// Stopped and ready are the default states and show no text
			if (stateValue == CacheState.STOPPED || stateValue == CacheState.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(stateValue.getLabel(this));
			}
		}
	}
	
	/**
	 * Updates the status text area
	 * @param message
	 */
	private void setStatusMessage(String message) {
		if (statusTextView == null) {
			statusTextView = findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			statusTextView.setText(message);
		}
	}
	
	/**
	 * Returns the cache status of the file, or the preferred state if it has none
	 * @param cacheKey
	 * @param preferredState
	 * @return
	 */
	private CacheState getCacheStatusOrDefault(String cacheKey, CacheState preferredState) {
		// NONE means the cache has no entry for the key. It is also the result when the cache
		// service is not bound, so either case returns preferredState. For example, a file with
		// status DOWNLOADED returns DOWNLOADED, and an unknown file with preferred PLAYING returns
		// PLAYING.
		CacheState status = CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(cacheKey);
		}
		if (status == CacheState.NONE) {
			status = preferredState;
		}
		return status;
	}

	
	/**
	 * Position of this activity in the activity_000_classes array, found in onCreate; -1 until
	 * found.
	 */
	int activityIndex = -1;
	/**
	 * Index of the track on screen, with -1 for none. It survives recreation through the "Track"
	 * key written in onSaveInstanceState and read in onCreate.
	 */
	private int currentTrack = -1;
	private Playlist playlist;
	private int toolbarColor;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private boolean showShare = true;

	/**
	 * Replaced in onStart by the preference value; the play button and the Play context item use
	 * it.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Created when the activity is constructed; used only to delay restoring the status after a
	 * delete.
	 */
	private final Handler handler = new Handler(); 
	/**
	 * Default accent color; applyToolbarColor replaces it with the theme or toolbar color.
	 */
	private int accentColor = 0xdfffffff;

	/**
	 * Click listener for the play button
	 *
	 */
	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The play button uses the preferred mode, while the Stream context item always passes
			// STREAM.
			startPlayback(playerMode);
		}
	}
	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Click listener for the pause button
	 *
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	};
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Applies the accent color to the player controls and texts
	 * @param accentColor the color, or -1 to take it from the toolbar theme
	 */
	private void applyToolbarColor(int accentColor) {
		// -1 means "take the color from the toolbar theme". If the theme attribute resolves to 0,
		// the previous accentColor stays. Because -1 is also the int for opaque white
		// (0xFFFFFFFF), passing white takes the theme path.
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.accentColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}	
		} else {
			this.accentColor = accentColor;
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}
	
	/**
	 * Starts the audio service with the intent and binds to it if not bound yet
	 * @param audioIntent
	 */
	private void startAudioService(Intent audioIntent) {
		// The service is started before binding, so it stays running as a started service after
		// this activity unbinds in onStop.
		startService(audioIntent);

		if (!serviceBound) {
			serviceBindRequested = true;
			// The same intent is used for binding, and onServiceConnected will sync the controls.
			// If the service is already bound, no callback will come, so the sync happens at once.
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlayerState();
		}
	}
	
	private View buttonsView;
	
	/**
	 * Hide the play button and show the pause button if playback is in progress
	 * @param playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The buttons are looked up lazily because this can run from a broadcast before onCreate's
		// lookups have been reused.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// The container's click toggles: while playing, a tap pauses, otherwise it plays.
			// Exactly one of the two icons is visible.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}	
	}
	
	/**
	 * Starts playback of the current track
	 * @param mode
	 */
	private void startPlayback(PlayerType mode) {
		// Choosing a playback path. Local and embedded items play directly. A cacheable remote
		// item plays from the cache if cached, streams in STREAM mode, or otherwise starts a
		// download that plays when done. Unavailable or non-cacheable remote items do nothing.
		// Each play path sends the seek bar position as SEEK_TO and stores it as the file's
		// progress first.
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			if (audioService != null) {
				// The service is given this playlist before the PLAY intent, so TRACK_INDEX refers
				// to an index in this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				audioService.showNotification(true);
			}

			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {

				if (item.isLocalFile()) {
					Intent audioIntent = new Intent("com.mivorio.dev638528.app656216.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					audioIntent.putExtra("com.mivorio.dev638528.app656216.extra.TRACK_INDEX", currentTrack);
					audioIntent.putExtra("com.mivorio.dev638528.app656216.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					audioIntent.putExtra("com.mivorio.dev638528.app656216.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.location, seekPosition);
					}

					setStatusText(CacheState.PLAYING);

					startAudioService(audioIntent);
				} else {
					if (item.isEmbedded()) {
						Intent audioIntent = new Intent("com.mivorio.dev638528.app656216.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						audioIntent.putExtra("com.mivorio.dev638528.app656216.extra.TRACK_INDEX", currentTrack);
						audioIntent.putExtra("com.mivorio.dev638528.app656216.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						audioIntent.putExtra("com.mivorio.dev638528.app656216.extra.SEEK_TO", seekPosition);
						if (audioCacheService != null) {
							audioCacheService.setProgress(item.location, seekPosition);
						}

						setStatusText(CacheState.PLAYING);

						startAudioService(audioIntent);
					} else {
						if (!item.isUnavailable() && item.isCacheable()) {
							// Play from the cache, stream, or download first
							if (audioCacheService != null) {
								if (audioCacheService.isCached(item.location)) {
									Intent audioIntent = new Intent("com.mivorio.dev638528.app656216.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									audioIntent.putExtra("com.mivorio.dev638528.app656216.extra.TRACK_INDEX", currentTrack);
									audioIntent.putExtra("com.mivorio.dev638528.app656216.extra.PLAYER_TYPE", 2);
									int seekPosition = getSeekPosition();
									audioIntent.putExtra("com.mivorio.dev638528.app656216.extra.SEEK_TO", seekPosition);
									audioCacheService.setProgress(item.location, seekPosition);

									// If the service is still streaming this same file, STREAMING
									// is shown even though the file is now cached.
									if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().location) && audioService.isStreaming()) {
										// Still streaming this file
										setStatusText(CacheState.STREAMING);
									} else {
										setStatusText(CacheState.PLAYING);
									}
									
									startAudioService(audioIntent);
								} else {
									// Streaming is chosen only for STREAM mode. In any other mode
									// an uncached item goes to the download path instead of the
									// network player.
									if (mode == PlayerType.STREAM) {
										Intent audioIntent = new Intent("com.mivorio.dev638528.app656216.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
										audioIntent.putExtra("com.mivorio.dev638528.app656216.extra.TRACK_INDEX", currentTrack);
										audioIntent.putExtra("com.mivorio.dev638528.app656216.extra.PLAYER_TYPE", 2);
										int seekPosition = getSeekPosition();
										audioIntent.putExtra("com.mivorio.dev638528.app656216.extra.SEEK_TO", seekPosition);
										audioCacheService.setProgress(item.location, seekPosition);

										// If the service is already playing this file from the
										// cache, PLAYING is shown instead of STREAMING.
										if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().location) && audioService.isCachedPlayback()) {
											setStatusText(CacheState.PLAYING);
										} else {
											setStatusText(CacheState.STREAMING);
										}

										startAudioService(audioIntent);
									} else {
										// canDownload is false while the file is queued,
										// downloading, downloaded or playing, so no second
										// download is started.
										if (canDownload(item.location)) {
											String currentFile = item.location;
											if (currentFile != null && currentFile.length() > 0) {
												if (AutoDownloadSetting.isEnabled()) {
													// Start the download and play it when it completes
													audioCacheService.setProgress(item.location, getSeekPosition());
													// Uses the same arguments as the "download and play"
													// context action; the cache's DOWNLOADED broadcast
													// with AUTOPLAY then starts playback. A false return
													// shows a toast.
													if (!audioCacheService.startDownload(currentFile, false, true)) {
														Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
													}
												} else {
													Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
												}
											}
										}
									}
								}
							} else {
								// Without a bound cache service, no cacheable item can be played
								// from this screen, so the user is told.
								Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							}
						}
					}
				}

			}
		}
	}
	
	/**
	 * Returns the seekBar progress
	 * @return
	 */
	private int getSeekPosition() {
		// Falls back to 0 when the layout has no seek bar, so playback then starts from the
		// beginning.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * @param menu
	 * @param itemId
	 * @param titleId
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		// Each id is added only once, so repeated menu creation cannot produce duplicate entries.
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}

	/**
	 * Pauses playback if the current track is playing
	 */
	private void pausePlayback() {
		if (audioService != null) {
			if (playlist != null) {
				// Pause is sent only when the service is on this playlist and on the track shown.
				// PAUSED is stored in the cache first, so the status survives the state broadcast
				// that follows.
				boolean playingCurrentList = playlist.isSame(audioService.getPlaylist());
				boolean playingCurrentTrack = playingCurrentList && audioService.trackIndex == currentTrack;

				if (playingCurrentTrack) {
					if (audioCacheService != null) {
						audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
					}

					Intent audioIntent = new Intent("com.mivorio.dev638528.app656216.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
					startService(audioIntent);
				}
			}
		}
	}
	
	/**
	 * Returns true if the specified cacheKey is the current file
	 * @param cacheKey
	 * @return
	 */
	private boolean isCurrentFile(String cacheKey) {
		// Null and empty keys never match, which also covers the empty string getCurrentFile()
		// returns when there is no track.
		return cacheKey != null && cacheKey.length() > 0 && cacheKey.equals(getCurrentFile());
	}
	
	/**
	 * Returns true if the service is on this playlist and on the current track
	 * @return
	 */
	private boolean isServiceOnCurrentTrack() {
		// All four conditions are required. Because the first is a non-null audioService, callers
		// may dereference audioService after a true result.
		return audioService != null && playlist != null 
				&& playlist.isSame(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
	}
	
	private MenuItem downloadItem, cancelDownloadItem, deleteItem;
	// actual time
	private TextView currentTimeView;
	
	// total time
	private TextView totalTimeView;

	// Button to kick off playback
	private ImageButton playButton;

	// Button to pause playback
	private ImageButton pauseButton;

	private SeekBar seekBar;

	private ProgressBar downloadProgressBar;
	
	/**
	 * Returns true if the file is queued or downloading
	 * @return
	 */
	private boolean isQueuedOrDownloading(String cacheKey) {
		// Returns false without a cache service. Only QUEUED and DOWNLOADING count.
		boolean queuedOrDownloading = false;
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(cacheKey);

			queuedOrDownloading = status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
		}

		return queuedOrDownloading;
	}
	
	/**
	 * Returns true if the file is not queued, downloading, downloaded or playing
	 * @param cacheKey
	 * @return
	 */
	private boolean canDownload(String cacheKey) {
		// Without a cache service this returns false, so the download actions stay hidden until
		// the cache connects.
		boolean canDownload = false;
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(cacheKey);

			canDownload = status != CacheState.QUEUED 
					&& status != CacheState.DOWNLOADING 
					&& status != CacheState.DOWNLOADED 
					&& status != CacheState.PLAYING;
		}

		return canDownload;
	}
	
	private MenuItem gotoCurrentItem;
	/**
	 * Updates the option menu items based on the state of playback and cache status for the current item
	 */
	private void updateDownloadItems() {
		// Recalculates the download, cancel and delete items and invalidates the menu only if one
		// of them changes, to avoid needless rebuilds on every progress broadcast. For example, a
		// file moving from QUEUED to DOWNLOADING hides Download and shows Cancel.
		boolean needsInvalidate = false;

		if (audioCacheService != null && playlist != null) {
			
			String currentFile = getCurrentFile();
			// "caching" means the item is cacheable but not yet in the cache; only then can
			// Download or Cancel apply.
			boolean caching = false;
			AudioItem currentItem = playlist.getItem(currentTrack);
			if (currentItem != null && currentItem.isCacheable()) {
				if (!audioCacheService.isCached(currentFile)) {
					caching = true;
				}
			}

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = caching && canDownload(currentFile);

				if (isVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Here Cancel is shown only for DOWNLOADING, while onPrepareOptionsMenu uses
				// isQueuedOrDownloading, which also counts QUEUED.
				boolean shouldBeVisible = caching && (audioCacheService != null && audioCacheService.getStatus(currentFile) == CacheState.DOWNLOADING);
				
				if (isVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					needsInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = currentItem != null && currentItem.isCacheable() && audioCacheService.isCached(getCurrentFile());

				if (isVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					needsInvalidate = true;
				}
			}
		} else {
			// Without the cache service or a playlist, all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsInvalidate = true;
			}
		}

		if (needsInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}
	
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null 
				&& playlist.isSame(audioService.getPlaylist());
	}
	
	private void updateGotoCurrentItem() {
		if (gotoCurrentItem != null) {
			// Show or hide the 'goto current item' menu item
			boolean shouldBeVisible = audioService != null 
					&& currentTrack != -1 
					&& isPlayingCurrentPlaylist() 
					&& (playlist == null || playlist.getCurrentIndex() != currentTrack);
			// The menu is invalidated only when visibility actually flips.
			boolean curVisibility = gotoCurrentItem.isVisible();
			if (curVisibility != shouldBeVisible) {
				gotoCurrentItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Item ids 11 to 19 used below are the ones onContextItemSelected switches on.
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title); 

			if (audioCacheService != null && playlist != null) {
				boolean cacheable =false;
				AudioItem track = playlist.getItem(currentTrack);
				if (track != null && track.isCacheable()) {
					cacheable = true;
				}

				if (cacheable) {
					// A cached file offers Play, Pause or Stop depending on whether the service is
					// on this track. An uncached file offers download, cancel and stream choices
					// instead.
					boolean isCached = audioCacheService.isCached(getCurrentFile());
					if (isCached) {
						// Show play, pause and stop menu items
						if (audioService != null) {
							if (!(isServiceOnCurrentTrack() && audioService.isPlaying())) {
								addMenuItem(menu, 15, R.string.audio_context_menu_play);
							}
							if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
								addMenuItem(menu, 16, R.string.audio_context_menu_pause);
							}
							if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
								addMenuItem(menu, 17, R.string.audio_context_menu_stop);
							}
						} else {
							// With no service, isServiceOnCurrentTrack() is false, so the condition
							// short-circuits before audioService is touched and Play is always
							// offered.
							if (!(isServiceOnCurrentTrack() && audioService.isPlaying())) {
								addMenuItem(menu, 15, R.string.audio_context_menu_play);
							}					
						}
					} else {
						if (allowDownloads) {
							// Download and Download-and-play appear only if the file is not
							// queued, downloading, downloaded or playing.
							if (canDownload(getCurrentFile())) {
								addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
								addMenuItem(menu, 12, R.string.audio_context_menu_download);
							}
						}
						if (isQueuedOrDownloading(getCurrentFile())) {
							addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
						}

						// Offer streaming unless the file is already streaming, downloading or playing
						CacheState status = getCacheStatusOrDefault(getCurrentFile(), CacheState.STOPPED);

						// For example, an uncached file with status QUEUED or STOPPED offers
						// Stream, while one that is DOWNLOADING does not.
						boolean showStream = status != CacheState.STREAMING 
								&& status != CacheState.DOWNLOADING 
								&& status != CacheState.DOWNLOADED 
								&& status != CacheState.PLAYING 
								&& status != CacheState.PAUSED;
						if (showStream) {
							addMenuItem(menu, 14, R.string.audio_context_menu_stream);
						}

						// isServiceOnCurrentTrack() is true only with a non-null audioService, so
						// isPlaying() is reached only when the service exists.
						if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				} else {
					if (audioService != null) {
						if (!(isServiceOnCurrentTrack() && audioService.isPlaying())) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}							
					} else {
						// Same short-circuit as above: with no service, isServiceOnCurrentTrack() is
						// false and Play is always offered.
						if (!(isServiceOnCurrentTrack() && audioService.isPlaying())) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}					
					}
				}
				
				// Rewind is offered only when the seek bar is past 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				
				// Delete is offered for any cached file, independent of the branches above.
				if (audioCacheService.isCached(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Alternates the current time between visible and invisible on each tick while paused.
	 */
	private boolean blinkToggle;
	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkToggle) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkToggle = !blinkToggle;
			}
		}
	});

	
	private void startBlinking() {
		if (blinkTimer != null) {
			// The running flag prevents posting a second tick while one is pending; stopBlinking
			// clears it.
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}
	
	private void stopBlinking() {
		if (blinkTimer != null) {
			// The tick is removed and the time made visible only when the time view exists;
			// without it, the running flag stays set.
			if (currentTimeView != null) {
				blinkTimer.handler.removeCallbacks(blinkTimer.tick);
				blinkTimer.running = false;

				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	
	private void resetProgress() {
		// Reset time elements
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}
	
	/**
	 * Updates the player if the current track is playing or paused
	 */
	private void syncPlayerState() {
		// The seek bar is looked up fresh each time. Everything below, including the seek
		// listener, needs both the seek bar and a bound service, so before the service connects
		// the bar cannot seek.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {

			boolean isPlayingCurrentList = false;
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (playlist.isSame(serviceList)) {
					isPlayingCurrentList = true;
				}
			}

			boolean isPlayingCurrentTrack = isPlayingCurrentList && audioService.trackIndex == currentTrack;

			// Live values are used only when the service is prepared and on this exact track;
			// otherwise the file's saved progress is shown.
			if (audioService.isPrepared() && isPlayingCurrentTrack) {
				// Replaces the max that loadTrack derived from item.duration * 1000 with the
				// service's duration.
				seekBar.setMax(audioService.getDuration());

				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);

					setCurrentTimeText(TimeFormatter.formatTime(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatTime(duration));
				} else {
					setTotalTimeText("0:00");
				}

				// Call updater on a delay so we don't overload the UI thread
				if (audioService.isPlaying()) {
					// Starts the one-second refresh loop, which reposts itself only while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// The current track isn't playing, so show its saved progress
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(currentTrack);
				}

				if (audioCacheService != null && currentItem != null) {
					int progress = audioCacheService.getProgress(currentItem.location);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					// Without cache data or an item, the bar is zeroed but the time text is left
					// as it was.
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Programmatic setProgress calls report fromUser false and are ignored, so
					// service position broadcasts do not cause seeks back into the service.
					if (fromUser) {
						if (audioService != null) {
							boolean isPlayingCurrentList = false;
							if (playlist != null) {
								Playlist serviceList = audioService.getPlaylist();
								isPlayingCurrentList = playlist.isSame(serviceList);
							}

							boolean isPlayingCurrentTrack = isPlayingCurrentList && audioService.trackIndex == currentTrack;

							if (isPlayingCurrentTrack) {
								// The service seeks only for this track. For another track, the
								// new point is just shown and saved, and a later Play uses it
								// through getSeekPosition.
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.formatTime(progress));

							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}
				}
			});

			// The buttons show Pause only when the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentTrack);
		}
	}
	
	/**
	 * Refreshes the seek bar from the service once per second while playing. When playback is
	 * paused or moves to another track, it posts nothing further and the loop ends.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {

					boolean isPlayingCurrentList = false;
					if (playlist != null) {
						Playlist serviceList = audioService.getPlaylist();
						isPlayingCurrentList = playlist.isSame(serviceList);
					}

					boolean isPlayingCurrentTrack = isPlayingCurrentList && audioService.trackIndex == currentTrack;

					if (isPlayingCurrentTrack) {
						int progress = audioService.getPosition();
						if (progress > 0) {
							seekBar.setProgress(progress);

							setCurrentTimeText(TimeFormatter.formatTime(progress));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					if (audioService.isPlaying()) {
						// Call updater on a delay so we don't overload the UI thread
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * The view is looked up lazily. stopBlinking and the blink task use the same field.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * @param trackIndex
	 */
	private void loadTrack(int trackIndex) {
		// Does nothing unless the playlist has an item at trackIndex. Otherwise it makes that
		// index current, fills the text views, restores status and saved position, and mirrors the
		// service's playback state.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				currentTrack = trackIndex;

				String currentTitle = item.title;
				String description = item.description;
				
				String dateText = "";
				// A parseable date is shown relative to now at minute resolution with abbreviated
				// units; an unparseable one is shown as the raw string.
				if (item.pubDate != null && item.pubDate.length() > 0) {
					Date date = DateParser.parse(item.pubDate);
					Date now = new Date();
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.pubDate;
					}
				}

				TextView textView = findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(currentTitle);
				}
				textView = findViewById(R.id.track_text);
				if (currentTrack != -1 && playlist != null) {
					// The counter is 1-based: index 0 in a 12-item playlist shows as 1 of 12.
					String trackCounter = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackCounter);

						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (textView != null) {
						textView.setText(dateText);
	
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				textView = findViewById(R.id.description_text);
				if (textView != null) {
					if (description != null) {
						textView.setText(description);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}

				TextView labelTextView = findViewById(R.id.artist_heading);
				View labelLineView = findViewById(R.id.artist_line);
				TextView artistTextView = findViewById(R.id.artist_text);

				// artistText is always empty here, so the else branch runs and the artist heading,
				// line and text are always hidden.
				String artistText = "";
				if (artistText.length() > 0) {
					if (labelTextView != null) {
						labelTextView.setVisibility(View.VISIBLE);
					}
					if (labelLineView != null) {
						labelLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artistText);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelTextView != null) {
						labelTextView.setVisibility(View.GONE);
					}
					if (labelLineView != null) {
						labelLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Status and saved position are applied before the duration, so the bar's max is
				// set after its progress; a duration of 0 or less leaves the total time and max
				// untouched.
				updateCacheStatus(item.location);
				updateSavedPosition(item.location);

				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoCurrentItem();
				updateDownloadItems();

				// The same state handling as AudioServiceReceiver, applied once for the newly
				// loaded track without waiting for a broadcast.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());

					AudioService.PlaybackState currState = audioService.getPlaybackState();
					if (currState == PlaybackState.Playing) {
						syncPlayerState();
						
						stopBlinking();
						setStatusText(getCacheStatusOrDefault(getCurrentFile(), CacheState.PLAYING));
					} else if (currState  == PlaybackState.Paused) {
						startBlinking();

						setStatusText(CacheState.PAUSED);
					} else if (currState == PlaybackState.Stopped) {
						resetProgress();

						stopBlinking();							

						setStatusText(getCacheStatusOrDefault(getCurrentFile(), CacheState.STOPPED));
					} else if (currState == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem playingItem = playlist.getItem(currentTrack);
							if (playingItem != null) {
								boolean isCached = false;
								if (playingItem.isCacheable()) {
									if (audioCacheService != null) {
										isCached = audioCacheService.isCached(playingItem.location);
									}
								}
								if (playingItem.isCacheable() && !isCached) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}

				String activityLabel = ActivityLabels.getLabel(this, activityIndex);
				StringBuilder newPageTitle = new StringBuilder("Podcast (");
				newPageTitle.append(activityLabel);
				newPageTitle.append(")");		
			}
		}
	}
	
	/**
	 * Returns the url of the current track
	 * @return
	 */
	private String getCurrentFile() {
		// With no playlist or no track this is an empty string. Receivers reject empty URLs before
		// comparing, so nothing matches it.
		return playlist != null && playlist.isValidIndex(currentTrack) ? playlist.getItem(currentTrack).location : "";
	}
	
	/**
	 * Only a positive saved progress is applied; 0 or no entry leaves the seek bar where it was.
	 */
	private void updateSavedPosition(String url) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(url);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);

					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}			
			}
		}
	}
	
	/**
	 * Shows the cache's own status for the URL, and only while the cache service is bound.
	 */
	private void updateCacheStatus(String url) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(url);
			setStatusText(status);
		}
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main); 
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only when the theme helper reports the "material" theme
		// reachable.
		return themeHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static ThemeHelper themeHelper = new ThemeHelper();

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Unlike updateDownloadItems, visibility here is set outright on every menu preparation,
		// with no comparison to the old values.
		if (gotoCurrentItem != null) {
				// serviceTrack is the service playlist's index, compared with the shown
				// currentTrack.
				if (playlist != null && audioService != null) {
				boolean isPlayingCurrentList = playlist.isSame(audioService.getPlaylist());
				int serviceTrack = playlist.getCurrentIndex();
				// Goto is visible when the service plays this playlist and its current index is
				// set and differs from the track shown. For example, the service on index 3 while
				// index 5 is shown makes it visible.
				gotoCurrentItem.setVisible(isPlayingCurrentList && serviceTrack != -1 && serviceTrack != currentTrack);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		// Downloads must be allowed and the cache service and playlist present; otherwise all
		// three items are hidden.
		if (allowDownloads && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			boolean caching = false;
			AudioItem currentItem = playlist.getItem(currentTrack);
			if (currentItem != null && currentItem.isCacheable()) {
				if (!audioCacheService.isCached(currentFile)) {
					caching = true;
				}
			}
			if (downloadItem != null) {
				downloadItem.setVisible(caching && canDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(caching && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				if (currentItem != null && currentItem.isCacheable()) {
					deleteItem.setVisible(audioCacheService.isCached(currentFile));
				} else {
					deleteItem.setVisible(false);
				}
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the current track index so we can restore it later
		outState.putInt("Track", currentTrack);
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// The cache is saved through the bound service if there is one. Otherwise a SAVE_CACHE
		// intent asks the service to save the same file, starting it if needed.
		if (audioCacheService != null) {
			audioCacheService.saveCache(CACHE_FILENAME);
		} else {
			Intent cacheIntent = new Intent("com.mivorio.dev638528.app656216.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			cacheIntent.putExtra("com.mivorio.dev638528.app656216.extra.FILENAME", CACHE_FILENAME);
			startService(cacheIntent);
		}

		// Unbinding happens when bound or when a bind is still pending. Clearing the fields makes
		// later callbacks see no service.
		if (serviceBound || serviceBindRequested) {	
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {	
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Receivers are unregistered and set to null, so onStart registers fresh ones.
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cached views are dropped and looked up again on next use.
		statusTextView = null;
		
		seekBar = null;
	}
	
	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleColor) {
		// A bgColor of -1 leaves both header backgrounds unchanged. titleColor is always passed
		// on, where -1 again means "use the theme".
		if (bgColor != -1) {
			this.toolbarColor = bgColor;

			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}

			layout = findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}			
		}

		applyToolbarColor(titleColor);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			// The playlist comes from the shared playlist manager only when this activity has none
			// yet.
			playlist = Podcast25007_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast25007_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A track already chosen, from saved state or an earlier load, wins over the
			// TRACK_INDEX extra in the launching intent.
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				// Bind to service
				Intent audioIntent = new Intent("com.mivorio.dev638528.app656216.audio.action.START", null, getApplicationContext(), AudioService.class);
				audioIntent.putExtra("com.mivorio.dev638528.app656216.extra.PLAYER_TYPE", 2);
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev638528.app656216.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Each filter includes CATEGORY_DEFAULT, so broadcasts must match both the action and
			// this category.
			IntentFilter filter = new IntentFilter("com.mivorio.dev638528.app656216.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev638528.app656216.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev638528.app656216.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev638528.app656216.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev638528.app656216.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}		
		}

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev638528.app656216.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev638528.app656216.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev638528.app656216.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev638528.app656216.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev638528.app656216.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		
		// On a normal start the connection has not reported yet and audioService is null, so this
		// usually returns early; onServiceConnected calls it again.
		syncPlayerState();
	}

	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		int menuId = item.getItemId();
		// The ids match those added in onCreateContextMenu; any other id goes to the superclass.
		switch (menuId) {
		case 14: // stream
			startPlayback(PlayerType.STREAM);
			break;
		case 15: // play
			startPlayback(playerMode);

			break;
		case 16: // pause
			{
				if (isServiceOnCurrentTrack()) {
					pausePlayback();
				}
			}
			break;
		case 17: // stop
			if (isPlayingCurrentPlaylist()) {
				Intent audioIntent = new Intent("com.mivorio.dev638528.app656216.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(audioIntent);
			}
			break;
		case 11: // download and play
				if (audioCacheService != null) {
					// Passing true as the last argument starts playback once the download
					// completes. Without the service, a DOWNLOAD intent carries the same request
					// as AUTOPLAY true.
					audioCacheService.startDownload(getCurrentFile(), false, true);
				} else {
					// Start the download and autoplay
					Intent cacheIntent = new Intent("com.mivorio.dev638528.app656216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", getCurrentFile());
					cacheIntent.putExtra("com.mivorio.dev638528.app656216.extra.AUTOPLAY", true);
					startService(cacheIntent);
				}
			break;
		case 12: // download only
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFile(), false, false);
				} else {
					// Start the download only
					Intent cacheIntent = new Intent("com.mivorio.dev638528.app656216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", getCurrentFile());
					cacheIntent.putExtra("com.mivorio.dev638528.app656216.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
			break;
		case 13: // cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			break;
		case 19: // delete
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				// Delete the downloaded file
				Intent cacheIntent = new Intent("com.mivorio.dev638528.app656216.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", getCurrentFile());
				startService(cacheIntent);
			}
			break;
		case 18: // rewind
			if (isPlayingCurrentPlaylist()) {
				// Rewind seeks whatever track the service is on within this playlist and zeroes
				// the progress of the playlist's current item. The seek bar is zeroed only when
				// that is the track on screen.
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.location, 0);
					}
				}

				if (getSeekBar() != null && isServiceOnCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		default:
			handled=super.onContextItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25007_activity_title);

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Find this activity's index in the activity class list
		if (activityIndex == -1) {
			// Builds package name + "." + each class name from the array and compares it with a
			// fixed activity name; the index within the array becomes activityIndex. The labelled
			// break stops at the first match.
			int[] resArray = new int[] {
					R.array.activity_000_classes
				};

			outerloop:
				for (int i = 0; i < resArray.length; i++) {
					int resId = resArray[i];
					String[] classNames = getResources().getStringArray(resId);
					String fullActivityName = getPackageName() + ".";
					int j = 0;
					for (String className : classNames) {
						if (("com.mivorio.dev638528.app656216.Podcast25007").equals(fullActivityName + className)) {
							activityIndex = j;
							break outerloop;
						}
			
						j++;
					}
				}
		}

		if (savedInstanceState != null) {
			// getInt returns 0 if "Track" is absent, so a bundle without that key selects track 0.
			int newTrack = savedInstanceState.getInt("Track");
			if (newTrack != currentTrack) {
				currentTrack = newTrack;
			}

			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}

		// Runs only if a playlist is already set and no track is chosen; it refreshes the playlist
		// from the manager and loads the intent's track.
		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast25007_PlaylistManager.getCurrentPlaylist();

				loadTrack(trackIndex);
			}
		}

        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

		// Default to media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes the controls take their color from the toolbar theme until onToolbarSwatchReady
		// supplies another.
		applyToolbarColor(-1);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A reused activity takes the manager's current playlist, keeping the old one if none is
		// returned, and loads the requested track if the intent names one.
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast25007_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		int menuId = item.getItemId();
		switch (menuId) {
		// The same download-only request as the context menu's Download item, sent directly or
		// through a DOWNLOAD intent.
		case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFile(), false, false);
				} else {
					// Start the download only
					Intent intent = new Intent("com.mivorio.dev638528.app656216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev638528.app656216.extra.AUTOPLAY", false);
					startService(intent);
				}
		}
		return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				// Delete the downloaded file
				Intent intent = new Intent("com.mivorio.dev638528.app656216.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;

		case R.id.rewind: {
			if (isPlayingCurrentPlaylist()) {
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.location, 0);
					}
				}

				if (getSeekBar() != null && isServiceOnCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
		}
		return true;
		// Jumps the screen to the playlist's current index, showing a toast when there is none or
		// no playlist.
		case R.id.goto_current_track: {
			if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		return true;
		case R.id.stop:
			if (isPlayingCurrentPlaylist()) {
				Intent audioIntent = new Intent("com.mivorio.dev638528.app656216.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(audioIntent);
			}
			return true;

		case R.id.share:
			{

				// Builds "title (provider, date) url", leaving out missing parts. For example,
				// provider P gives "title (P) url".
				String text = "";
				String listeningTo = getTitle().toString();

				if (playlist != null) {
					AudioItem shared = playlist.getItem(currentTrack);
					if (shared != null) {
						text = shared.title;
						
						String provider = shared.provider;
						String location = null;
						String date = shared.pubDate;
						
						boolean hasProvider = (provider != null && provider.length() > 0);
						// location is always null here, so hasLocation is false and only the
						// provider and date parts can appear.
						boolean hasLocation = (location != null && location.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						if (hasProvider || hasLocation || hasDate) {
							StringBuilder builder = new StringBuilder();
							builder.append(text);
							builder.append(" (");
							
							if (hasProvider) {
								builder.append(provider);
								if (hasLocation) {
									builder.append(", ");
									builder.append(location);
								}

								if (hasDate) {
									Date dateObj = DateParser.parse(date);
									if (dateObj != null) {
										builder.append(", ");
										builder.append(DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							} else {
								if (hasLocation) {
									builder.append(location);

									if (hasDate) {
										Date dateObj = DateParser.parse(date);
										if (dateObj != null) {
											builder.append(", ");
											builder.append(DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
										}
									}
								}				
							}

							// With a date but no provider, the parenthesis holds only the
							// formatted date; an unparseable date then leaves "title ()".
							if (hasDate && !hasProvider && !hasLocation) {
								Date dateObj = DateParser.parse(date);
								if (dateObj != null) {
									builder.append(DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}

							builder.append(")");
							
							text = builder.toString();
						}
						
						// The track URL is always appended, so with no provider or date the text
						// is just "title url".
						text = text + " " + shared.location;
					}
				} else {
					// Without a playlist, the activity title is shared instead.
					text = listeningTo;
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, text));

				startActivity(shareIntent);
			}
			return true;

		case R.id.preferences:
			{
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
			}
			return true;

		default:
			handled=super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept in fields so updateDownloadItems, updateGotoCurrentItem and
		// onPrepareOptionsMenu can change their visibility later; findItem gives null for ids the
		// menu lacks, and those fields are null-checked.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem =menu.findItem(R.id.delete);

		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}				
			}
		} else {
			// Completely remove if not available
			menu.removeItem(R.id.share);
		}

		// Delegates to the superclass overload with the inflater and a true flag.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

}
