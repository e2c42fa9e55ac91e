/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onStart binds both services and registers four
 * broadcast receivers, and onStop unbinds and unregisters them, so service and manager broadcasts
 * reach this screen only between those two calls. The playlist is either built in onCreate from
 * four parallel string-array resources or, when expandable, loaded or expanded by
 * Podcast25007_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * audio service. Buttons, options-menu items and per-row context-menu items become intents started
 * on the services, and CacheSyncTask brings cache entry states into line with the player in the
 * background. Track-info dialogs are filled by metadata tasks and rebuilt from the saved instance
 * bundle after recreation.
 */
package com.mivorio.dev638528.app656216;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Podcast25007 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Ids for the managed dialogs; onCreateDialog and onPrepareDialog switch on them.
	 * ID_GETTING_TRACK_INFO is the indeterminate progress dialog shown while metadata is fetched,
	 * and ID_TRACK_INFO is the dialog that shows the result.
	 */
	final static int ID_TRACK_INFO = 2;
	final static int ID_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as its
	 * group and the list position as its item id, and onContextItemSelected switches on the group.
	 * Groups 1 to 4 are used as bare literals for ringtone, notification, alarm and share, so
	 * these values must stay distinct from 1 to 4 or the switch cases would clash.
	 */
	private final static int CMD_SHOW_TRACK_INFO = 6;
	private final static int CMD_DOWNLOAD_AND_PLAY = 11;
	private final static int CMD_DOWNLOAD = 12;
	private final static int CMD_CANCEL_DOWNLOAD = 13;
	private final static int CMD_STREAM = 14;
	private final static int CMD_PLAY = 15;
	private final static int CMD_PAUSE = 16;
	private final static int CMD_STOP = 17;
	private final static int CMD_REWIND = 18;
	private final static int CMD_DELETE = 19;

	/**
	 * Key under which setRepeatMode stores the chosen repeat mode's enum name.
	 */
	private final static String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Index used with ActivityLabels; onCreate resolves it when it is still -1, and share text
	 * falls back to the label at this index when it has no track text.
	 */
	int activityIndex = -1;
	/**
	 * Group (1 ringtone, 2 notification, 3 alarm) and list position of a set-as-sound request that
	 * is waiting on a permission; -1 in both means nothing is pending. They outlive the trip to
	 * the system settings screen and the runtime permission prompt, and every result path resets
	 * them to -1.
	 */
	private int pendingGroupId = -1;
	private int pendingItemId = -1;
	/**
	 * Set by onCreateOptionsMenu only when the refresh action is kept; while it is null,
	 * showRefreshProgress can only record progressPending for later.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * When true, the next audio connection or setupAdapter call starts track 0 and clears it;
	 * onCreate resets it to false.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Service instance taken from the binder in audioConnection; handlers check it for null before
	 * use, and onDestroy sets it back to null.
	 */
	private AudioService audioService;
	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	/**
	 * Layout inflated for ID_TRACK_INFO; updateTrackInfoViews fills it and onSaveInstanceState
	 * reads the scroll offset of its scroll view.
	 */
	private View trackInfoView;
	
	/**
	 * One Toast created on first use by setRepeatMode and then reused, with only its text replaced
	 * on each later mode change.
	 */
	private Toast toast = null;
	private Playlist playlist;
	
	private int unsetMarkerA = 0xDFFFFFFF;
	private int unsetMarkerB = 0xDFFFFFFF;
	/**
	 * Palette colour reported through onToolbarSwatchReady; a reported -1 leaves the previous
	 * value.
	 */
	private int toolbarColor;
	/**
	 * Display rotation read once at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	
	/**
	 * State of audioConnection: serviceBinding turns true when bindService is called and
	 * serviceBoundFlag when onServiceConnected runs. Either one being true makes onStop unbind and
	 * makes bindAudioService skip a second bind.
	 */
	private boolean serviceBoundFlag = false;
	private boolean serviceBinding = false;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it about the material theme.
	 */
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
	
	/**
	 * cacheBoundFlag and cacheBinding track cacheConnection the same way serviceBoundFlag and
	 * serviceBinding track the audio connection.
	 */
	private boolean cacheBoundFlag;
	/**
	 * True when the playlist comes from Podcast25007_PlaylistManager rather than being built in
	 * onCreate; it decides whether onStop saves the playlist and whether onRestart reloads it, and
	 * it is kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Bound cache service; it also serves as the PlaylistAdapter's cache store and is detached
	 * from the adapter on disconnect and in onStop.
	 */
	private AudioCacheService cacheService;
	private AudioCacheStore cacheSource;
	/**
	 * The last task started by startCacheSync; each call replaces the field with a new task, and
	 * onStop cancels whichever task the field holds.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBinding;
	
	/**
	 * Switches read by the menu code: the three sound flags gate groups 1 to 3 in
	 * onContextItemSelected, contextShareEnabled gates the share row entry and group 4,
	 * downloadOptionsEnabled (static, so shared by every instance) gates the download entries, and
	 * optionsShareEnabled decides whether the options-menu share item is kept or removed.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean contextShareEnabled = true;
	private static boolean downloadOptionsEnabled = true;
	private boolean optionsShareEnabled = true;
	
	/**
	 * Each receiver is non-null only while registered: onStart creates and registers it when the
	 * field is null, and onStop unregisters it and nulls the field, so a second onStart never
	 * registers a duplicate.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Created while the activity is constructed on the main thread; metadata callbacks post
	 * removeDialog, showDialog and toasts through it so they run on that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Phase of the blink runner: a run with this true shows the time text, a run with it false
	 * hides it, and each run flips it.
	 */
	private boolean timeVisible = false;
	
	// toggles the visibility of the current time text on each run
	private BlinkTimer titleBlinkRunner = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() {
			// timeCurrentView is looked up lazily by setCurrentTimeText, so until that has run
			// once the blink does nothing.
			if (timeCurrentView != null) {
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});
	
	/**
	 * Copies the service's position into the seek bar and the current-time text, then reposts
	 * itself on the seek bar every 1000 ms only while the service reports isPlaying. After a pause
	 * or stop it makes one last update and the loop ends, so it has to be posted again to resume.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none; the text then shows "0:00"
					// rather than a formatted -1.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Created in onCreate; most handlers reach the list through recyclerView.getAdapter() and cast
	 * it to PlaylistAdapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when showRefreshProgress ran before the refresh menu item existed; onCreateOptionsMenu
	 * then shows the spinner. It is kept in the saved state under "StartProgressWhenActionReady".
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; it is set only on the
	 * expandable-playlist paths of onCreate and keeps its restored value otherwise.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Views looked up lazily on first use; onStop and playTrack null trackTitleView so the next
	 * setStatusText looks it up again.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;

	/**
	 * Last status message shown in the track title view, saved and restored so the message
	 * survives recreation.
	 */
	private String statusText;
	
	/**
	 * Handles the audio binding. On connect it makes the activity and the service agree on one
	 * playlist, then starts a cache sync and any pending playback.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
	
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is reached through the binder's serviceReference; the null check below
			// covers get() giving nothing back.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBoundFlag = true;
			// If the service already holds a non-empty playlist that isSame this one, the activity
			// adopts the service's object so both share one current index and playback state. A
			// non-empty but different service playlist is left alone, and an empty or missing one
			// is replaced by the activity's playlist.
			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && serviceList.size() != 0) {
						if (playlist.isSame(serviceList)) {
							playlist = serviceList;
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(serviceList);
							}
						}
					}
					else {
						// The service had no usable playlist, so it takes this screen's list, with
						// player type 2 and caching on.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}
					// Runs on every audio connection; the sync also reconciles PLAYING, STREAMING
					// and PAUSED states now that the service is available.
					startCacheSync();
					if (startPlaybackPending) {
						playTrack(0);
						startPlaybackPending = false;
					}
				}
			}
			// Makes onPrepareOptionsMenu run again so the go-to-current-track item can appear now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBoundFlag = false;
		}
	};

	/**
	 * Handles the cache binding: it selects this screen's cache file, enables caching on the audio
	 * service when that service plays this playlist, gives the adapter the cache store and starts
	 * a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();

			cacheBoundFlag = true;
			// The file name "Podcast25007_cache.dat" is the same one the LOADED broadcast handler
			// checks, so only loads of this screen's cache refresh the list.
			cacheService.select("Podcast25007" + "_cache.dat");
			
			if (audioService != null) {
				// Caching is turned on in the audio service only when that service is playing this
				// screen's playlist.
				if (playlist != null && playlist.isSame(audioService.getPlaylist())) {
					audioService.setCacheEnabled(true);
				}
			}
			
			// The adapter reads cache states through the cache service, so it is handed the store
			// as soon as the binding exists.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(cacheService);
			}
			
			// Both connections start a sync. Without the audio service the task only checks
			// downloaded files, so the sync started by the later of the two connections is the one
			// that also fixes playback states.
			startCacheSync();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect only the bound flag and the adapter's store are cleared; the
			// adapter stops showing cache states until the next connection.
			cacheBoundFlag = false;
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(null);
			}
		}
	};

	/**
	 * Text shown in the track-info dialog. showTrackInfoDialog or the metadata listener fills
	 * these, updateTrackInfoViews reads them, and onSaveInstanceState and onCreate carry them
	 * across recreation so the dialog can be rebuilt without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose information is being fetched. It is set before showDialog(ID_GETTING_TRACK_INFO),
	 * read by onPrepareDialog, and parcelled into the saved state so a fetch that was under way
	 * starts again after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Metadata task currently running; the progress dialog's cancel listener and onDestroy cancel
	 * it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * True while the info dialog should be showing. OK and cancel clear it, and onCreate uses it
	 * to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog, saved while it shows and reapplied by
	 * updateTrackInfoViews.
	 */
	int trackInfoScrollY;
	/**
	 * Value stored by the remote metadata task's onError; onPrepareDialog starts a remote fetch
	 * for a live stream only when isNewErrorHtml finds the item's location differs from it. Being
	 * volatile, a write on one thread is visible to reads on others.
	 */
	volatile String lastErrorHtml;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
    }

	/**
	 * Builds share text of the form title (album, artist, date) location inside
	 * R.string.listening_to. For example title "Ep 1", artist "Ann", no album or date and location
	 * "ep1.mp3" give "Ep 1 (Ann) ep1.mp3". An item with no title uses only its location, and a
	 * null item uses empty text.
	 */
	private String buildListeningText(AudioItem item) {
		
		String trackText;
		if (item != null) {
		    String title = item.title;
		    if (title != null && title.length() > 0) {
		        final String album = item.album;
		        final String artist = item.artist;
		        final String year = item.pubDate;
		
		        // Each part counts only when it is non-null and non-empty; the comma separator
		        // goes only between parts that are present, so artist alone does not get a leading
		        // comma.
		        final boolean showAlbum = album != null && album.length() > 0;
		        final boolean showArtist = artist != null && artist.length() > 0;
		        final boolean showYear = year != null && year.length() > 0;
		
		        if (showAlbum || showArtist || showYear) {
		            title += " (";
		            if (showAlbum) {
		                title += album;
		                if (showArtist) {
		                    title += ", " + artist;
		                }
		                if (showYear) {
		                    // The publication date text goes through DateParser.parse and is then
		                    // shown as an abbreviated, date-only string.
		                    title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), 
		                                                             DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		                }
		            }
		            else {
		                if (showArtist) {
		                    title += artist;
		                    if (showYear) {
		                        title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), 
		                                                         DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		                    }
		                }
		                else {
		                    if (showYear) {
		                        title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), 
		                                                          DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		                    }
		                }
		            }
		            title += ")";
		        }
		        if (title.length() > 0) {
		            title += " ";
		        }
		
		        // The location always follows the title, separated by the space added just above.
		        title += item.location;
		        trackText = title;
		    }
		    else {
		        // Without a title the location is used on its own, and empty text when that is
		        // also missing.
		        String location = item.location;
		        if (location != null && location.length() > 0) {
		            trackText = item.location;
		        }
		        else {
		            trackText = "";
		        }
		    }
		}
		else {
		    trackText = "";
		}
		    
		// The track text fills the format argument of R.string.listening_to.
		return getString(R.string.listening_to, trackText);
	}
	
	/**
	 * Click handler for the player buttons. Play, pause and stop always go to the service as
	 * intents; previous and next go to the service only when it plays this playlist, otherwise
	 * they move the local current index.
	 */
	@Override
	public void onClick(View v) {
	
		if (v != null) {
			final int id = v.getId();
			// Play first hands this playlist to the service, then asks it to play the playlist's
			// current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), 
											   null, 
											   this, 
											   audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev638528.app656216.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev638528.app656216.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), 
											   null, 
											   this, 
											   audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), 
											   null, 
											   this, 
											   audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing another playlist, previous and next only move this
				// playlist's current index and redraw the rows, so a later play starts from the
				// new index without touching the other playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), 
											   null, 
											   this, 
											   audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
									   R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), 
											   null, 
											   this, 
											   audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
									   R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.PlayOrder order = getShuffleMode();
				
				String msg;
				if (order == Playlist.PlayOrder.SEQUENTIAL) {
					order = Playlist.PlayOrder.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				}
				else {
					order = Playlist.PlayOrder.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each
				// time. With no playlist it starts from OFF, so the first tap sets ONE_TRACK in
				// the service and the preferences.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, 
									  getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, 
									  getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, 
									  getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

    /**
     * Opens the episode screen for the tapped row. Only the index travels in the intent; the
     * playlist itself goes through the manager's static setCurrentPlaylist, which must happen
     * before the screen starts.
     */
    @Override
    public void onItemClick(int position) {
    	if (position >= 0) {
    		// FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task and closes the
    		// activities above it instead of stacking another.
    		Intent intent = new Intent(Podcast25007.this, 
    								   Podcast25007_Episode.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		
			intent.putExtra("TRACK_INDEX", position);
			Podcast25007_PlaylistManager.setCurrentPlaylist(playlist);

    		// The intent is handed to AdLoader.showInterstitial wrapped in AdThenIntent rather
    		// than started directly.
    		AdLoader.showInterstitial(Podcast25007.this, 
    	        	   new AdThenIntent(Podcast25007.this,
    	        			   			intent));
    	}
    }

    /**
     * Builds the per-row context menu, with the command as group and the row position as item id.
     * With the cache service bound, a remote item not yet cached gets download and stream entries
     * chosen from its cache state, and any other item gets play, pause, stop, rewind and delete
     * chosen from the playlist's playback state. Show-info and share are added for every valid
     * row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, 
				  int position) {

    	if (playlist != null &&
    		playlist.isValidIndex(position)) {
    		AudioItem item = null;
    		
    		item = playlist.getItem(position);
    		
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
	        // Without the cache service none of the play or download entries are added, only
	        // show-info and share.
	        if (cacheService != null) {
	        	if (item != null &&
	        		item.isRemote() &&
	        		!item.isLocalFile() &&
	        		cacheService.isCached(item.location) == false) {
		        	if (downloadOptionsEnabled) {
		        		CacheItem.CacheState state;
		        		// The state is assigned inside the condition; && is evaluated left to
		        		// right, so it is set before the later comparisons read it. Downloading is
		        		// offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
		        		// an item in STOPPED state gets both entries, while a STREAMING one gets
		        		// download but not download-and-play.
		        		boolean canDownload = cacheService != null &&
		        				(state = cacheService.getStatus(item.location)) != CacheItem.CacheState.QUEUED &&
		        				state != CacheItem.CacheState.DOWNLOADING &&
		        				state != CacheItem.CacheState.DOWNLOADED &&
		        				state != CacheItem.CacheState.PLAYING;
			        	if (canDownload) {
			        		if (cacheService.getStatus(item.location) != CacheItem.CacheState.STREAMING) {
			        			menu.add(CMD_DOWNLOAD_AND_PLAY, 
			        					 position,
			        					 0, 
			        					 R.string.audio_context_menu_download_and_play);
			        		}
			        		menu.add(CMD_DOWNLOAD, 
			        				 position,
			        				 0, 
			        				 R.string.audio_context_menu_download);
			        	}
		        	}
		        	
		        	// Cancel appears only while the download is actually running.
		        	if (cacheService != null && 
		        		cacheService.getStatus(item.location) == CacheItem.CacheState.DOWNLOADING) {
		        		menu.add(CMD_CANCEL_DOWNLOAD,
		        			     position,
		        			     0,
		        			     R.string.audio_context_menu_cancel_download);
		        	}
		        	
		        	CacheItem.CacheState streamState;
		        	// Streaming is excluded for STREAMING, DOWNLOADING, DOWNLOADED and PLAYING, so
		        	// a QUEUED item can still be streamed.
		        	boolean canStream = cacheService != null &&
		        			(streamState = cacheService.getStatus(item.location)) != CacheItem.CacheState.STREAMING &&
		        			streamState != CacheItem.CacheState.DOWNLOADING &&
		        			streamState != CacheItem.CacheState.DOWNLOADED &&
		        			streamState != CacheItem.CacheState.PLAYING;
		        	if (canStream) {
		        		menu.add(CMD_STREAM,  
			        			 position,
								 0, 
								 R.string.audio_context_menu_stream);
		        	}

		        	// Pause, stop and rewind through the player apply only to the row that is the
		        	// current index of the playlist the service is playing.
		        	boolean sameList = audioService != null && playlist.isSame(audioService.getPlaylist());
		        	boolean curItem = sameList && playlist.isCurrentIndex(position);
		        	boolean playing = curItem && audioService.isPlaying();
		        	if (playing) {
		        		menu.add(CMD_PAUSE,  
			        			 position,
								 0, 
								 R.string.audio_context_menu_pause);
		        	}
		        	
					// Stop and player rewind need the service to be playing or paused; rewind also
					// needs a position above zero.
					if (curItem && 
						(audioService.isPlaying() || audioService.isPaused())) {
							menu.add(CMD_STOP,  
									 position,
									 0, 
									 R.string.audio_context_menu_stop);
						if (audioService != null && 
							audioService.getPosition() > 0) {
								menu.add(CMD_REWIND,  
										 position,
										 0, 
										 R.string.audio_context_menu_rewind);
						}
					}
					else {
						// For other rows rewind appears when the cache service holds a saved
						// position above zero for the location, so it resets a resume point rather
						// than the player.
						int seekPos = cacheService.getProgress(item.location);
						if (seekPos > 0) {
							menu.add(CMD_REWIND,  
									 position,
									 0, 
									 R.string.audio_context_menu_rewind);
						}
					}
		        }
	        	else {
	        		// For cached or local items the playing state comes from
	        		// playlist.playbackState, which syncWithServicePlaylist copies from the
	        		// service.
	        		boolean sameList = audioService != null && playlist.isSame(audioService.getPlaylist());
		        	boolean curItem = sameList && playlist.isCurrentIndex(position);
		        	AudioService.PlaybackState state = playlist.playbackState;
		        	boolean playing = curItem && state == AudioService.PlaybackState.Playing;
	        		// Play is offered unless this row is current and Playing; a current Paused
	        		// row, for example, gets Play, Stop and, with a position, Rewind.
	        		if (!playing) {
	        			menu.add(CMD_PLAY, 
	        					 position,
	        					 0,
	        					 R.string.audio_context_menu_play);
	        		}
	        		if (curItem) {
	        			if (state == AudioService.PlaybackState.Playing ||
	        				state == AudioService.PlaybackState.Preparing) {
							menu.add(CMD_PAUSE,  
									 position,
									 0, 
									 R.string.audio_context_menu_pause);
	        			}
	        			// Stop is offered in every state except Stopped, including Preparing and
	        			// Paused.
	        			if (state != AudioService.PlaybackState.Stopped) {
	        				menu.add(CMD_STOP, 
	        						 position,
	        						 0,
	        						 R.string.audio_context_menu_stop);
	        			}
	        			if (audioService != null &&
	        				audioService.getPosition() > 0) {
	        				menu.add(CMD_REWIND,  
	        						 position,
	        						 0, 
	        						 R.string.audio_context_menu_rewind);
	        			}
	        		}
	        		else {
						int seekPos = cacheService.getProgress(item.location);
						if (seekPos > 0) {
        					menu.add(CMD_REWIND,  
   							 		 position,
   							 		 0, 
   							 		 R.string.audio_context_menu_rewind);
	        			}
	        		}
	        		
	        		// Delete is offered only when a cached copy exists.
	        		if (item != null && cacheService.isCached(item.location)) {
	            		menu.add(CMD_DELETE,  
		        				 position,
		        				 0, 
		        				 R.string.audio_context_menu_delete);
	        		}
	        	}
			}
	        
	        // Share uses the bare group 4, which matches case 4 in onContextItemSelected.
	        menu.add(CMD_SHOW_TRACK_INFO,
	        		 position,
	        		 0,
	        		 R.string.track_info_dialog_title);

	        if (contextShareEnabled) {
	        	menu.add(4, 
	        			 position,
	        			 0,
	        			 R.string.audio_context_menu_share);
	        }
    	}
    }

	/**
	 * Returns whether the app may change system settings; before API 23 that was granted at
	 * install, so the answer is always true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * Asks the manager to load "Podcast25007_playlist.json", passing maxStaleTimeMillisecs as the
	 * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast that follows.
	 */
	private void loadPlaylist(long maxStaleTimeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.action.LOAD", 
				   				   null, 
				   				   Podcast25007.this, 
				   				   Podcast25007_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.FILENAME",
					    "Podcast25007" + "_playlist.json");
		intent.putExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.MAX_AGE_MILLISECS",
					    maxStaleTimeMillisecs);
		startService(intent);
	}
	
	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. If the permission is now held and a request is pending, it
	 * continues to the storage-permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, 
									int resultCode, 
									Intent data) {
		
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingGroupId != -1 && 
					pendingItemId != -1) {
					setAsSoundWithPermission(pendingGroupId, 
											 pendingItemId);
				}
			}
			else {
				pendingGroupId = -1;
				pendingItemId = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
	
	    boolean result = true;
	    
	    // The item id is the list position; -1 marks entries not built by onCreateItemContextMenu,
	    // which go to the superclass.
	    final int listIndex = item.getItemId();
	    if (listIndex != -1) {
	    
	        final int groupId = item.getGroupId();
	        switch (groupId) {
	            // Groups 1 to 3 need two permissions in turn: WRITE_SETTINGS through the system
	            // screen, then WRITE_EXTERNAL_STORAGE through setAsSoundWithPermission, before
	            // setTrackAsSound runs.
	            case 1: {
	            	if (ringtoneMenuEnabled) {
		            	if (canWriteSettings()) {
			                setAsSoundWithPermission(1, 
			                					     listIndex);
		            	}
		            	else {
		            		requestWriteSettingsPermission(1, 
		            									   listIndex);
		            	}
	            	}
	                break;
	            }
	            case 2: {
	            	if (notificationMenuEnabled) {
		            	if (canWriteSettings()) {
			                setAsSoundWithPermission(2, 
			                					     listIndex);
		            	}
		            	else {
		            		requestWriteSettingsPermission(2, 
		            									   listIndex);
		            	}
	            	}
	                break;
	            }
	            case 3: {
	            	if (alarmMenuEnabled) {
		            	if (canWriteSettings()) {
			                setAsSoundWithPermission(3, 
			                					     listIndex);
		            	}
		            	else {
		            		requestWriteSettingsPermission(3, 
		            									   listIndex);
		            	}
	            	}
	                break;
	            }
	            // Share sends the row's listening text as plain text through ACTION_SEND, or shows
	            // an error toast when the playlist or the item is missing.
	            case 4: {
	            	if (contextShareEnabled) {
		            	Intent sendIntent = null;
		            	
		            	if (playlist != null) {
		            		AudioItem audioItem = playlist.getItem(listIndex);
		            		if (audioItem != null) {
		        	        	String listening = buildListeningText(audioItem);
		            		
		        	        	// Falls back to the activity's label when the built text is empty.
		        	        	if (listening.length() == 0) {
		        	                String stationName = ActivityLabels.getLabel(this, activityIndex);
		        	                listening = getString(R.string.listening_to, stationName);
		        	            }
				                
				                sendIntent = new Intent(Intent.ACTION_SEND);
				                sendIntent.setType("text/plain");
				                sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
		            		}
		            		else {
		    					Toast.makeText(this,
		    								   R.string.error_could_not_get_selected_item,
		    								   Toast.LENGTH_LONG).show();
		            		}
		            	}
		            	else {
							Toast.makeText(this,
										   R.string.error_no_playlist,
										   Toast.LENGTH_LONG).show();
		            	}
		                
		                if (sendIntent != null) {
		                    startActivity(sendIntent);
		                }
	            	}
	                break;
	            }
	            // Stores the item and opens the progress dialog; onPrepareDialog for that dialog
	            // starts the actual metadata fetch.
	            case CMD_SHOW_TRACK_INFO: {
	            	if (playlist != null) {
	            		AudioItem audioItem = playlist.getItem(listIndex);
	            		if (audioItem != null) {
	            			audioItem.type.isLiveStream();
            				pendingTrackInfoItem = audioItem;
		    				showDialog(ID_GETTING_TRACK_INFO);
	            		}
		    		}
		    		break;
	            }
	            // Play and stream both go through playTrack, which resumes from the cache's saved
	            // position.
	            case CMD_PLAY: {
		    		playTrack(listIndex);
	            	break;
	            }
	            // Pause and stop act only when the row is the current track of the playlist the
	            // service is playing.
	            case CMD_PAUSE: {
	            	if (audioService != null &&
	            		playlist != null) {
	        			boolean sameList = playlist.isSame(audioService.getPlaylist());
	        			if (sameList && playlist.isCurrentIndex(listIndex)) {
		            		audioService.playerType = 2;
			    			audioService.setCacheEnabled(true);
							Intent intent = new Intent(audioService.getPauseAction(), 
													   null, 
													   this, 
													   audioService.getClass());
							startService(intent);
	        			}
	            	}
	            	break;
	            }
	            case CMD_STOP: {
	            	if (audioService != null &&
	            		playlist != null) {
	            		boolean sameList = playlist.isSame(audioService.getPlaylist());
	            		boolean curItem = sameList && playlist.isCurrentIndex(listIndex);
	            		if (curItem) {
		            		audioService.playerType = 2;
			    			audioService.setCacheEnabled(true);
						    Intent intent = new Intent(audioService.getStopAction(), 
						  			  				   null, 
						  			  				   this, 
						  			  				   audioService.getClass());
					        startService(intent);
	            		}
	            	}
	            	break;
	            }
	            // Rewind on the playing row seeks the player to 0 and clears the saved position;
	            // on any other row it clears only the saved position, so the next playTrack passes
	            // SEEK_TO 0. The rows are redrawn only when a position was actually reset.
	            case CMD_REWIND: {
	            	if (audioService != null &&
	            		playlist != null) {
	            		boolean gotProgress = false;
	            		
            			boolean sameList = playlist.isSame(audioService.getPlaylist());
            			if (sameList && playlist.isCurrentIndex(listIndex)) {
		            		audioService.playerType = 2;
			    			audioService.setCacheEnabled(true);
			    			audioService.seekTo(0);
    	    				if (cacheService != null) {
    	    					cacheService.setProgress(playlist.getLocation(listIndex), 0);
    	    				}
    	    				gotProgress = true;
	            		}
            			else {
    	    				if (cacheService != null) {
	        					cacheService.setProgress(playlist.getLocation(listIndex), 0);
        	    				gotProgress = true;
            				}
            			}
	            		
	            		if (gotProgress) {
	    					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    					if (adapter != null) {
	    						adapter.notifyDataSetChanged();
	    					}
	            		}
	            	}
	            	break;
	            }
	            // Downloads only remote items that are not live streams. The third argument of
	            // startDownload matches the AUTOPLAY extra of the fallback intent: false here,
	            // true for download-and-play. Without a bound cache service the request is sent as
	            // an intent that starts the service.
	            case CMD_DOWNLOAD: {
	        		if (playlist != null) {
	        			AudioItem audioItem = playlist.getItem(listIndex);
	        			if (audioItem != null) {
	    		        	if (audioItem.isRemote() &&
	    		        		!audioItem.type.isLiveStream()) {
	    		        		
	    		        		if (cacheService != null) {
					        		cacheService.startDownload(audioItem.location, 
					        								   false,
					        								   false);
	    		        		}
	    		        		else {
		    						// AudioCacheServiceReceiver plays the file on DOWNLOADED only
		    						// when AUTOPLAY is true, so this path never starts playback.
		    						Intent intent = new Intent("com.mivorio.dev638528.app656216.AudioCache.action.DOWNLOAD", 
					    				   					   null, 
					    				   					   getApplicationContext(), 
					    				   					   AudioCacheService.class);
					    			intent.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", audioItem.location);
									intent.putExtra("com.mivorio.dev638528.app656216.extra.AUTOPLAY", false);
						    		startService(intent);
	    		        		}
						    }
	        			}
	        		}
	            	break;
	            }
	            case CMD_DOWNLOAD_AND_PLAY: {
	        		if (playlist != null) {
	        			AudioItem audioItem = playlist.getItem(listIndex);
	        			if (audioItem != null) {
	    		        	if (audioItem.isRemote() &&
	    		        		!audioItem.type.isLiveStream()) {
	    		        		
	    		        		if (cacheService != null) {
					        		cacheService.startDownload(audioItem.location, 
					        								   false,
					        								   true);
	    		        		}
	    		        		else {
		    						Intent intent = new Intent("com.mivorio.dev638528.app656216.AudioCache.action.DOWNLOAD", 
					    				   					   null, 
					    				   					   getApplicationContext(), 
					    				   					   AudioCacheService.class);
					    			intent.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", audioItem.location);
									intent.putExtra("com.mivorio.dev638528.app656216.extra.AUTOPLAY", true);
						    		startService(intent);
	    		        		}
						    }
	        			}
	        		}
	            	break;
	            }
	            // Cancelling needs the bound service; there is no intent fallback.
	            case CMD_CANCEL_DOWNLOAD: {
		        	if (playlist != null &&
	        			cacheService != null) {
    					AudioItem audioItem = playlist.getItem(listIndex);
    					if (audioItem != null) {
    						cacheService.cancelDownload(audioItem.location);
    					}
        			}
	            	break;
	            }
	            case CMD_STREAM: {
	            	playTrack(listIndex);
	            	break;
	            }
	            // Delete goes straight to the bound service, or as a DELETE intent when it is not
	            // bound; the DELETED broadcast then shows a toast.
	            case CMD_DELETE: {
		        	if (playlist != null) {
		    			AudioItem audioItem = playlist.getItem(listIndex);
		    			if (audioItem != null) {
				        	if (cacheService != null) {
		            			cacheService.deleteCachedFile(audioItem.location);
				        	}
				        	else {
								Intent intent = new Intent("com.mivorio.dev638528.app656216.AudioCache.action.DELETE", 
			    				   					   null, 
			    				   					   getApplicationContext(), 
			    				   					   AudioCacheService.class);
				    			intent.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", audioItem.location);
				        		startService(intent);
				        	}
						}
	        		}
	            	break;
	            }
	            default: {
	                result = super.onContextItemSelected(item);
	            }
	        }
	    }
	    else {
	        result = super.onContextItemSelected(item);
	    }
	    return result;
    }

    /**
     * Sets up the list, restores saved dialog and status state, then either asks the manager for
     * the playlist or builds it from resources. The source depends on whether the manager is
     * already busy and whether the playlist is expandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25007_activity_title);
        
	    recyclerView = findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	
	    // use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
		
		// Resolved only once; a value already set is kept.
		if (activityIndex == -1) {
			activityIndex = ActivityLabels.resolveIndex(this);
		}

		// True when a track-info dialog was showing or a fetch was under way before recreation; it
		// forces a fresh playlist load below.
		boolean trackInfoRequested = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoRequested = showingTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoRequested = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
    	    	setStatusText(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
	    startPlaybackPending = false;

		// When the manager is not already loading or expanding, an expandable playlist is loaded
		// from its saved file, and any other playlist is built here synchronously from the
		// resource arrays.
		if (!Podcast25007_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int. It drops to
				// 0 when a track-info dialog is being restored.
				long maxStaleTimeMillisecs = 24 * 60 * 60 * 1000;
				if (showingTrackInfo ||
					trackInfoRequested) {
					maxStaleTimeMillisecs = 0;
				}
				
				loadPlaylist(maxStaleTimeMillisecs);
			}
			else { 
				// The id string "Podcast25007/podcast_playlist_656216_638528_25007" is the same
				// one expandPlaylist uses, so both ways of building the playlist give it the same
				// id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		        builder.id = "Podcast25007" + "/" + "podcast_playlist_656216_638528_25007";
		        builder.buildState = Playlist.PlaylistBuilder.BuildState.BUILDING;
		
		        Resources resources = getResources();
		        String[] trackFiles = resources.getStringArray(R.array.Podcast25007_track_files);
		        String[] trackTitles = resources.getStringArray(R.array.Podcast25007_track_titles);
		        String[] trackDescriptions = resources.getStringArray(R.array.Podcast25007_track_descriptions);
		        String[] trackTypes = resources.getStringArray(R.array.Podcast25007_track_types);
		
		        builder.items = null;
			    builder.buildState = Playlist.PlaylistBuilder.BuildState.BUILDING;
			    // The four arrays must all exist and have equal lengths; otherwise items stays
			    // null, yet the build still gets a timestamp and COMPLETE. With 5 files and 4
			    // titles, for example, the playlist is built with no items.
			    build: {
					if (trackFiles != null &&
						trackTitles != null &&
						trackDescriptions != null &&
						trackTypes != null &&
					    trackFiles.length == trackTitles.length &&
					    trackFiles.length == trackDescriptions.length &&
					    trackFiles.length == trackTypes.length) {
						builder.items = new ArrayList<AudioItem>(trackFiles.length);
						for (int i = 0, len = trackFiles.length; i < len; ++i) {
							if (builder.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
								// a cancelled build keeps no timestamp and no completed state
								break build;
							}
							String fileName = trackFiles[i];
							// valueOf throws IllegalArgumentException when a type string is not
							// exactly the name of an AudioType constant.
							AudioItem.AudioType audioType = AudioItem.AudioType.valueOf(trackTypes[i]);
							AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
							itemBuilder.location = fileName;
							itemBuilder.title = trackTitles[i];
							itemBuilder.description = trackDescriptions[i];
							itemBuilder.type = audioType;
							AudioItem item = itemBuilder.build();
							builder.items.add(item);
						}
					}
					
			        builder.timestamp = System.currentTimeMillis();
					builder.buildState = Playlist.PlaylistBuilder.BuildState.COMPLETE;
			    }
		         
		        // Type, play order, repeat mode and detail class are set outside the labelled
		        // block, so they apply whether or not the item loop finished.
		        builder.type = Playlist.PlaylistType.MANUAL;
		
		        // getShuffleMode runs while playlist is still null here, so the order comes from
		        // the service if one is bound, otherwise SEQUENTIAL.
		        builder.playOrder = getShuffleMode();
		        builder.repeatMode = Playlist.RepeatMode.OFF;
		        builder.detailClassName = "com.mivorio.dev638528.app656216.Podcast25007_Episode";
		
		        playlist = builder.build();
		        setupAdapter();
			}
		}
		else {
			// The manager is already busy: a fresh start works out expandability again, and a
			// running expansion shows the refresh spinner, held back until the menu exists.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			if (Podcast25007_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
	    
	    // While this activity is in front, the hardware volume keys control the music stream.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, 
				   findViewById(R.id.contentAdLayout),
				   AdConfig.Placement.CONTENT);

	    // Records the rotation the activity was created in.
	    Display display = ((WindowManager) getSystemService(
	            Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	lastRotation = display.getRotation();
	    }
    }

    /**
     * Creates the managed dialogs. Activity calls this once per id until removeDialog discards the
     * dialog, and calls onPrepareDialog on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch (id) {
	        case ID_TRACK_INFO: { 
	        	final LayoutInflater factory = LayoutInflater.from(this);
	
	            // Inflated with a null parent because it becomes the dialog's content view; the
	            // field is kept so later updates and state saving can reach its children.
	            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	
	            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
	            builder.setTitle(R.string.track_info_dialog_title);
	            dialog = builder.setView(trackInfoView)
	            		  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            		      @Override
	            		      public void onClick(DialogInterface dialog,
	            		                          int which) {
	            		    	  // OK and cancel both clear showingTrackInfo, so the dialog is
	            		    	  // not reopened after recreation.
	            		    	  showingTrackInfo = false;
	            		      }
	            		  })
	            		  .setOnCancelListener(new DialogInterface.OnCancelListener() {
	            		      @Override
	            		      public void onCancel(DialogInterface dialog) {
	            		    	  showingTrackInfo = false;
	            		      }
	            		  })
	            		  .create();
	            break;
	        }
	        case ID_GETTING_TRACK_INFO: { 
	            // Indeterminate because the fetch reports no progress.
	            ProgressDialog pd = new ProgressDialog(this);
	            dialog = pd;
	            pd.setMessage(getString(R.string.getting_track_info));
	            pd.setIndeterminate(true);
	            // Cancelling stops the running metadata task and discards the dialog, so the next
	            // request creates it fresh; with no task running only the default cancel handling
	            // applies.
	            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	if (trackInfoTask != null) {
                    		trackInfoTask.cancel(true);
                    		trackInfoTask = null;
                    		pendingTrackInfoItem = null;
                    		removeDialog(ID_GETTING_TRACK_INFO);
                    	}
                    }
	            	
	            });
	            break;
	        }
	        default: {
	            dialog = super.onCreateDialog(id);
	        }
	    }
	    return dialog;
    }

   /**
    * Inflates the options menu, keeps or removes the share and refresh items, and shows a pending
    * refresh spinner now that the item exists.
    */
   @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_list_options_menu, 
    					 menu);
    	
    	// Share is forced into the toolbar with its icon when enabled and removed from the menu
    	// otherwise.
    	if (optionsShareEnabled) {
    		MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (item != null) {
	                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                item.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
    	}
    	else {
    		menu.removeItem(R.id.share);
    	}
        
        // The refresh item is kept only for expandable playlists; removing it leaves
        // refreshMenuItem null, so spinner requests are only remembered.
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
    		if (progressPending) {
    			showRefreshProgress();
    		}
        }
        else {
        	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
        }
        
		return super.onCreateOptionsMenu(inflater, 
										 menu, 
										 true);
    }

    /**
     * Cancels any metadata task so its result cannot reach the destroyed activity, then drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
    }

	/**
	 * Maps a RingtoneManager type to its display name for messages. Callers pass only
	 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value throws.
	 */
	private String getSoundTypeName(int soundType) {
		
		String name;
		switch (soundType) {
		    case RingtoneManager.TYPE_RINGTONE: {
		        name = getString(R.string.ringtone);
		        break;
		    }
		    case RingtoneManager.TYPE_NOTIFICATION: {
		        name = getString(R.string.notification_sound);
		        break;
		    }
		    case RingtoneManager.TYPE_ALARM: {
		        name = getString(R.string.alarm_sound);
		        break;
		    }
		    default: {
		        throw new IllegalArgumentException("Invalid type: " + soundType);
		    }
		}
		
		return name;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Parent class names come from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Play order is taken from the playlist first, then from the service, then SEQUENTIAL. order
     * starts null, so that lookup always runs.
     */
    private Playlist.PlayOrder getShuffleMode() {
    	Playlist.PlayOrder order = null;
    	if (order == null) {
    		if (playlist != null) {
    			order = playlist.playOrder;
    		}
    		else if (audioService != null) {
    			order = audioService.getPlayOrder();
    		}
    		else {
    			order = Playlist.PlayOrder.SEQUENTIAL;
    		}
    	}
    	return order;
    }
    
    /**
     * Replaces the refresh item with an indeterminate progress view. If the item does not exist
     * yet, progressPending is set and onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
    	if (refreshMenuItem != null) {
    		MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
    		progressPending = false;
    	}
    	else {
    		progressPending = true;
    	}
    }
    
    /**
     * Clears the spinner and the pending flag together, so a hidden spinner does not come back
     * when the menu is rebuilt.
     */
    private void hideRefreshProgress() {
    	if (refreshMenuItem != null) {
        	MenuItemCompat.setActionView(refreshMenuItem, null);
    	}
    	progressPending = false;
    }
    
    /**
     * True only when the service is bound and playing a playlist that isSame this screen's; this
     * decides whether controls and broadcasts apply here.
     */
    private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Returns false for null, and false when the value equals the last recorded lastErrorHtml.
     */
    private boolean isNewErrorHtml(String html) {
    	return html != null && !html.equals(lastErrorHtml);
    }
    
    /**
     * Handles the options menu; the result is true when handled here, and anything left false goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        	case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
        	// Saves the list position before expansion replaces the adapter's playlist, so
        	// setupAdapter can scroll back to it.
        	case R.id.refresh: {
        		savePlaylistState();
        		expandPlaylist();
        		break;
        	}
        	// While the service is active, the share text is its now-playing text plus the current
        	// item's location; a now-playing value of "Song" and location "x.mp3" give
        	// listening_to("Song") followed by " x.mp3". Otherwise the text is built from this
        	// playlist's current item, and the activity label is the last fallback.
        	case R.id.share: {
	        	String listening = "";
	            
	            if (audioService != null && 
	            	audioService.isActive()) {
	                String track = audioService.getNowPlayingText();
	                if (track != null && track.length() > 0 &&
	                    !track.equals(getString(R.string.no_track))) {
	                    listening = getString(R.string.listening_to, track);
	                }

	                AudioItem currentItem = audioService.getCurrentItem();
	                if (currentItem != null) {
	                    if (listening.length() > 0) {
	                        listening += " ";
	                    }
	                    listening += currentItem.location;
	                }
	            }
	        	else if (playlist != null && playlist.getCurrentIndex() != -1) {
	            	// Only used when the playlist has a current index.
	            	listening = buildListeningText(playlist.getCurrentItem());
	        	}

	        	// An empty result, such as from an inactive service with no current index, falls
	        	// back to the activity's label.
	        	if (listening.length() == 0) {
	                String stationName = ActivityLabels.getLabel(this, activityIndex);
	                listening = getString(R.string.listening_to, stationName);
	            }
	            
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(sendIntent);
                
        		break;
        	}
        	case R.id.stop: {
        		if (audioService != null) {
			        Intent intent = new Intent(audioService.getStopAction(), 
			  			  				   	   null, 
			  			  				   	   this, 
			  			  				   	   audioService.getClass());
			        startService(intent);
        		}
        		break;
        	}
        	// result stays false, so these items fall through to the superclass handler.
        	case R.id.shuffle_mode_on: {
				Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
				result = false;
				break;	
        	}
        	case R.id.shuffle_mode_off: {
				Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
				result = false;
				break;	
        	}
        	// Repeat menu items pass a null display string, so no toast is shown; with no playlist
        	// the item falls through to the superclass.
        	case R.id.repeat_mode_off: {
        		if (playlist != null) {
            	    setRepeatMode(Playlist.RepeatMode.OFF, null);
        		}
        		else {
        			result = false;
        		}
        		break;
        	}
        	case R.id.repeat_mode_single: {
        		if (playlist != null) {
            	    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		}
        		else {
        			result = false;
        		}
        		break;
        	}
        	case R.id.repeat_mode_all: {
        		if (playlist != null) {
            	    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		}
        		else {
        			result = false;
        		}
        		break;
        	}
        	// Opens the episode screen for the current track only when the service is playing this
        	// playlist and it has a current index, otherwise shows a toast; the playlist goes
        	// through the manager's static field as in onItemClick.
        	case R.id.goto_current_track: {
				if (playlist != null &&
        			audioService != null) {
					boolean sameList = playlist.isSame(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (!sameList || currentIndex == -1) {
						Toast.makeText(this,
									   R.string.no_current_track,
									   Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, Podcast25007_Episode.class);
	    	    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	    		
	    	            intent.putExtra("TRACK_INDEX", currentIndex);
	    	            
	    	            Podcast25007_PlaylistManager.setCurrentPlaylist(playlist);
	    				
	    	            startActivity(intent);
					}
        		}
				else {
					Toast.makeText(this,
								   R.string.no_current_track,
								   Toast.LENGTH_LONG).show();
				}
        		break;
        	}
        	default: {
                result = false;
        	}
        }
        // || short-circuits, so the superclass sees the item only when this switch did not handle
        // it.
        return result || super.onOptionsItemSelected(item);
    }

	/**
	 * Saves the scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
    protected void onPause() {
    	super.onPause();
    	
    	savePlaylistState();
    	
    	retainingInstance = false;
    }

    /**
     * For ID_TRACK_INFO it refreshes the views from the saved fields. For ID_GETTING_TRACK_INFO it
     * starts the fetch for pendingTrackInfoItem: live streams through RemoteMetadataTask, assets
     * through LocalMetadataTask and other items through StreamMetadataTask. Each result ends in
     * the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, 
	    						   Dialog dialog) {
	
	    super.onPrepareDialog(id, 
	    					  dialog);
	    					  
	    if (id == ID_TRACK_INFO) {
	    	updateTrackInfoViews();
	    }
        else if (id == ID_GETTING_TRACK_INFO) {
        	// A null item, as after recreation once a fetch has finished, means nothing to fetch;
        	// the else branch only removes the dialog.
        	final AudioItem item = pendingTrackInfoItem;
        	if (item != null) {
                // A live stream whose location matches lastErrorHtml skips the remote fetch and
                // shows its basic details with StreamStatus.none().
                if (item.type.isLiveStream()) {
                	if (isNewErrorHtml(item.location)) {
                		pendingTrackInfoItem = item;
                        RemoteMetadataTask task = new RemoteMetadataTask(
	                    		new RemoteMetadataResultListener() {
	                    		
	                    		@Override
	                    		public void onResult(AudioItem result, 
	                    							 StreamStatus status) {
	                    			showTrackInfoDialog(result, status);
	                    	    }
	                    		
	                    		@Override
	                    		public void onError(String html) {
	                    			// On error the basic details are shown and the error value is
	                    			// recorded in lastErrorHtml, which isNewErrorHtml then
	                    			// compares against.
	                    			showTrackInfoDialog(item, StreamStatus.none());
	                    			lastErrorHtml = html;
	                    		}
	
	                    		@Override
	                    		public void onCancel() {
	                    		}
                    		});
	                    trackInfoTask = task;
	                    task.execute(item.location);
                	}
                	else {
                    	showTrackInfoDialog(item, StreamStatus.none());
                	}
                }
        		else {
        			// For non-live items one listener serves both task kinds; a result is posted
        			// to the main thread, removes the progress dialog, fills the fields with an
        			// empty stream-status section and shows the info dialog.
        			pendingTrackInfoItem = item;
                    MetadataResultListener listener = new MetadataResultListener() {
    	        		
    	        		@Override
    	        		public void onResult(final AudioItem result,
    	        							 final String album,
    	        							 final String artist,
    	        							 final String year,
    	        							 final String description) {
    	                    // The listener's result is handled on the handler, so the dialog and
    	                    // field updates run on the main thread.
    	                    handler.post(new Runnable() {
    	                    	@Override
    	                    	public void run() {
    	    			        	removeDialog(ID_GETTING_TRACK_INFO);
    	
    	            		        trackInfoTitle = result.title;
    	            		        trackInfoAlbum = album;
    	            		        trackInfoArtist = artist;
    	            		        trackInfoYear = year;
    	            		        trackInfoShoutcast = "";
    	            		        trackInfoDescription = description;
    	            		        trackInfoScrollY = 0;
    	            		        
    	            		        showingTrackInfo = true;
    	            	        	showDialog(ID_TRACK_INFO);
    	            	        }
    	        			});
    	        	    }
    	        		
    	        		@Override
    	        		public void onError() {
    	        			showTrackInfoDialog(item, null);
    	        		}
    	        		
    	        		@Override
    	        		public void onCancel() {
    	        		}
    	    		};
                	// Assets are opened from the playlist's folder within the app's assets; for
                	// example folder "audio" and file "a.mp3" give "audio/a.mp3", and a null or
                	// empty folder uses the file name alone.
                	if (item.isAsset()) {
	                    LocalMetadataTask task = new LocalMetadataTask(listener);
	                	trackInfoTask = task;

						try {
		                    String fileName = item.location;
		                    String folderName = playlist.folder;
		                    String path = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
					        if (handler != null) {
					            handler.post(new Runnable() {
					                @Override
					                public void run() {
										Toast.makeText(Podcast25007.this,
													   item.title,
													   Toast.LENGTH_LONG).show();
					                }
					            });
					        }
						}
               		}
                	else {
	                    // Other non-live items are fetched from their location.
	                    StreamMetadataTask task = new StreamMetadataTask(listener);
	                	trackInfoTask = task;
                		task.execute(item.location);
               		}
        		}
        	}
        	else {
                // Removal is posted so it runs after the current showDialog call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
				        	removeDialog(ID_GETTING_TRACK_INFO);
                        }
                    });
                }
        	}
        }
    }

    /**
     * Shows go-to-current-track only when the service is playing this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item = menu.findItem(R.id.goto_current_track);
    	if (item != null) {
    		if (playlist != null && audioService != null) {
    			boolean sameList = playlist.isSame(audioService.getPlaylist());
    			int currentIndex = playlist.getCurrentIndex();
    			item.setVisible(sameList && currentIndex != -1);
    		}
    		else {
    			item.setVisible(false);
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound group passed by setAsSoundWithPermission (1 ringtone, 2
     * notification, 3 alarm); when granted, the pending row is set as that sound type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
    									   String[] permissions, 
    									   int[] grantResults) {
    	switch (requestCode) {
    		case 1: {
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
    			}
    			break;
    		}
    		case 2: {
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
    			}
    			break;
    		}
    		case 3: {
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
    			}
    			break;
    		}
    		default: {
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		}
    	}
    	// The pending request is cleared after every result, granted or not, including codes
    	// handled by the superclass.
    	pendingGroupId = -1;
    	pendingItemId = -1;
    }
	
	/**
	 * Background pass over the playlist that keeps cache entries in line with reality. Downloaded
	 * flags whose file is missing or whose storage is not mounted are cleared; with auto-download,
	 * QUEUED remote items start downloading; PLAYING or STREAMING marks on items that are not the
	 * service's current item are reset to STOPPED; and the current item gets STREAMING, PLAYING or
	 * PAUSED from the service. It reads the activity's fields directly and reports whether
	 * anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		public CacheSyncTask() {}
		
		@Override
		protected Boolean doInBackground(Void ... params) {
		
			boolean changed = false;

			if (playlist != null &&
				cacheService != null) {
				String state = Environment.getExternalStorageState();
				boolean mountedOrRo = Environment.MEDIA_MOUNTED.equals(state) ||
									  Environment.MEDIA_MOUNTED_READ_ONLY.equals(state); 
				// Read once per pass and applied to each QUEUED entry.
				boolean autoDownload = AutoDownloadSetting.isEnabled();
				
				if (audioService != null) {
					AudioItem item = null;
					// When the service plays another playlist, item is AudioItem.empty() and
					// playing is false, so the status block further down never runs for this list.
					boolean playing = playlist.isSame(audioService.getPlaylist());
					if (playing) {
						item = audioService.getCurrentItem();
					}
					else {
						item = AudioItem.empty();
					}
	
					int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem currentItem = playlist.getItem(i);
						if (currentItem != null) {
							String fileName = currentItem.location;
							boolean current = currentItem.isSame(item);
			
							// Only items that already have a cache entry are checked for downloads
							// and stale states.
							if (cacheService.contains(fileName)) {
								CacheItem currentCacheItem = cacheService.getItem(fileName);
								
								if (currentCacheItem.downloaded) {
							    	// A file counts as present only with external storage mounted,
							    	// read-write or read-only, and the cached file existing; with
							    	// storage unmounted the flag is cleared even if the file is
							    	// still there.
							    	boolean isDownloaded = mountedOrRo &&
							    						   cacheService != null &&
							        					   fileName != null && 
							        					   fileName.length() > 0 &&
							        					   new File(cacheService.getFilePath(fileName)).exists();
									if (isDownloaded == false) {
								        cacheService.setDownloaded(fileName, false);
								        changed = true;
									}
								}
								
								CacheItem.CacheState cacheState = currentCacheItem.state;
								// Starting is limited to remote items that are not live streams,
								// the same rule as the download menu entries.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
					        		if (currentItem.isRemote() &&
					        			!currentItem.type.isLiveStream()) {
										cacheService.startDownload(currentItem.location, 
							    								   false,
							    								   false);
					        		}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
										 cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark survives only on the item the
									// service is currently playing from this list.
									if (!playing || !current) {
										cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
									    changed = true;
									}
			    				}
							}
			
							// States come from the service: STREAMING or PLAYING while playing,
							// depending on isStreaming, PAUSED while paused; a stopped service
							// leaves the entry unchanged.
							if (playing && current) {
								if (audioService.isPlaying()) {
					    			boolean streaming = audioService.isStreaming();
					    			if (streaming) {
					    				cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
										changed = true;
					    			}
					    			else {
				    					cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
				    					changed = true;
					    			}
								}
								else {
									if (audioService.isPaused()) {
	    				    			cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the downloaded-file check runs; playback
					// states are left alone.
					int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem currentItem = playlist.getItem(i);
						if (currentItem != null) {
							String fileName = currentItem.location;
			
							if (cacheService.contains(fileName)) {
								CacheItem currentCacheItem = cacheService.getItem(fileName);
								if (currentCacheItem.downloaded) {
							    	boolean isDownloaded = mountedOrRo &&
							    						   cacheService != null &&
							        					   fileName != null && 
							        					   fileName.length() > 0 &&
							        					   new File(cacheService.getFilePath(fileName)).exists();
									if (isDownloaded == false) {
								        cacheService.setDownloaded(fileName, false);
								        changed = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				if (playlist != null) {
					AudioCacheService s = cacheService;
				}
			}
			
			return Boolean.valueOf(changed);
		}
		
		/**
		 * Redraws the rows only when the pass changed something and was not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			if (!isCancelled() &&
				changed &&
				recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Reacts to cache service broadcasts: status changes redraw the rows, a finished or
	 * already-cached download with AUTOPLAY plays that file, deletions of this playlist's files
	 * show a toast, loading this screen's cache file starts a sync, and errors show the message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, 
							  Intent intent) {
			
			String action = intent.getAction();
			// Any status change redraws the rows, since the adapter shows cache states.
			if ("com.mivorio.dev638528.app656216.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev638528.app656216.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.mivorio.dev638528.app656216.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The file is matched to a row by its location in this playlist; files that are
				// not in the playlist are ignored.
				String fileName = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					int pos;
					if (playlist != null) {
						pos = playlist.indexOf(fileName);
					}
					else {
						pos = -1;
					}
					
					// Playback starts only for requests made with AUTOPLAY true, the
					// download-and-play entry, and only when the file belongs to this playlist.
					if (pos != -1 && 
						intent.getBooleanExtra("com.mivorio.dev638528.app656216.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
						}
						// The play action is spelled out rather than taken from audioService, so
						// playback can be requested even when the service is not bound yet.
						Intent playIntent = new Intent("com.mivorio.dev638528.app656216.audio.action.PLAY", 
													null, 
													Podcast25007.this, 
												    AudioService.class);
						playIntent.putExtra("com.mivorio.dev638528.app656216.extra.TRACK_INDEX", pos);
						playIntent.putExtra("com.mivorio.dev638528.app656216.extra.PLAYER_TYPE", 2);
						startService(playIntent);

						// Binding afterwards connects to the service the intent started;
						// bindAudioService does nothing if already bound or binding.
						bindAudioService();
					}
				}
			}
			else if ("com.mivorio.dev638528.app656216.AudioCache.broadcast.DELETED".equals(action)) {
		        String fileName = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
		        if (fileName != null && fileName.length() > 0 &&
		        	playlist != null &&
		        	playlist.indexOf(fileName) != -1) {
	        		Toast.makeText(Podcast25007.this,
	        					   R.string.downloaded_file_deleted,
	        					   Toast.LENGTH_LONG).show();
		        }
			}
			else if ("com.mivorio.dev638528.app656216.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the load of this screen's own cache file, the one selected in
				// cacheConnection, triggers a sync and a redraw.
				String fileName = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FILENAME");
				if (fileName != null &&
					fileName.equals("Podcast25007" + "_cache.dat")) {
					startCacheSync();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev638528.app656216.AudioCache.broadcast.CANCELLED".equals(action)) {
				// No visual indication for this event
			}
			else if ("com.mivorio.dev638528.app656216.AudioCache.broadcast.ERROR".equals(action)) {
		        // Empty messages are not shown.
		        String msg = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.ERROR_MESSAGE");
		        if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast25007.this,
								   msg,
								   Toast.LENGTH_LONG).show();
		        }
			}
		}
		
	}

	/**
	 * Reacts to audio service broadcasts only while the service is playing this screen's playlist;
	 * broadcasts about other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, 
							  Intent intent) {
			
			String action = intent.getAction();
			
			// State changes redraw the rows, position changes move the seek bar and time text, and
			// errors replace the status text.
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev638528.app656216.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev638528.app656216.extra.STATE");
					intent.getIntExtra("com.mivorio.dev638528.app656216.extra.PLAYER_TYPE", 0);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev638528.app656216.broadcast.POSITION_CHANGED".equals(action)) {
					// Nothing happens until the seek bar view has been set.
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.mivorio.dev638528.app656216.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					}
				}
				else if ("com.mivorio.dev638528.app656216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev638528.app656216.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev638528.app656216.broadcast.ERROR".equals(action)) {
			        // Errors are shown in the track title view and kept in statusText so they
			        // survive recreation.
			        String msg = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.ERROR_MESSAGE");
			        if (msg != null) {
				        setStatusText(msg);
			        }
				}
			}
		}
		
	}
	
    public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, 
							  Intent intent) {
			
			String action = intent.getAction();
			if (!"com.mivorio.dev638528.app656216.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev638528.app656216.SetRingtoneService.ERROR".equals(action);
			}
		}
		
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's playlist with
	 * repeat OFF and the previous play order, sync it with the service and rebind the adapter.
	 * LOADED also saves it and EXPANDED hides the spinner. NOT_LOADED starts an expansion, and an
	 * ERROR with status ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		public PlaylistManagerReceiver() {
		}
		
		@Override
		public void onReceive(Context context, 
							  Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean samePlaylist = false;
				// Compared against the old playlist before it is replaced; it is true only when
				// the service is bound and has no playlist or the same one, so audioService is
				// non-null wherever samePlaylist is true.
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					samePlaylist = (serviceList == null) || 
								   serviceList.isSame(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the playlist is replaced, so the new playlist keeps the old play
				// order.
				Playlist.PlayOrder playOrder = getShuffleMode();
				
		        Playlist newPlaylist = Podcast25007_PlaylistManager.getCurrentPlaylist();
		        if (newPlaylist != null) {
		        	playlist = newPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.playOrder = playOrder;
	        		
	        		// The field already points at the new playlist, so syncWithServicePlaylist
	        		// compares the service's playlist with the new one.
	        		syncWithServicePlaylist(playlist);
	    			
					setupAdapter();
					
                	// A freshly loaded playlist is written back through the manager straight away.
                	savePlaylist();
			        
                	if (samePlaylist) {
                		audioService.setPlaylist(playlist);
                		audioService.playerType = 2;
	                }
			        
					supportInvalidateOptionsMenu();
		        }
			}
			else if ("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is rebuilt from resources through the
				// manager.
				expandPlaylist();
			}
			else if ("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					samePlaylist = (serviceList == null) || 
								   serviceList.isSame(playlist);
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getShuffleMode();
				
		        Playlist newPlaylist = Podcast25007_PlaylistManager.getCurrentPlaylist();
		        if (newPlaylist != null) {
		        	playlist = newPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.playOrder = playOrder;
	        		
	        		syncWithServicePlaylist(playlist);
	    			
					setupAdapter();
                	if (samePlaylist) {
                		audioService.setPlaylist(playlist);
                		audioService.playerType = 2;
	                }
			        
	    	    	supportInvalidateOptionsMenu();
		    	}
				
				// Runs even when the manager has no playlist, so the spinner never stays on after
				// an expansion finishes.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.broadcast.ERROR".equals(action)) {
		        String statusText = intent.getStringExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.STATUS");
		        if (statusText != null) {
		        	// valueOf throws IllegalArgumentException if the status string is not exactly
		        	// the name of a PlaylistStatus constant.
		        	PlaylistStatus status = PlaylistStatus.valueOf(statusText);
		        	switch (status) {
		        		case ERROR_EXPANDING: {
							hideRefreshProgress();
		        			break;
		        		}
		        		default: {
		        			break;
		        		}
		        	}
		        }
		    }
		}
		
	}

	// hands the new playlist to the audio service, keeping the service's current track where possible
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service and a non-null playlist. With no service playlist
		// the new one is simply handed over. Otherwise, if the service's playlist differs field by
		// field from the activity's (the receiver has already set that field to newPlaylist) but
		// isSame it, the service's current track is found again in the new list before the new
		// list is handed over.
		if (audioService != null && 
			newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkInitialized();
				Playlist currentPlaylist = playlist;
				boolean unchanged;
				// Identity counts as unchanged; otherwise every listed field must match through
				// ObjectUtils.equal.
				if (currentPlaylist == serviceList) {
					unchanged = true;
				}
				else if (currentPlaylist != null) {
					unchanged = ObjectUtils.equal(serviceList.name, currentPlaylist.name) &&
								ObjectUtils.equal(serviceList.detailClassName, currentPlaylist.detailClassName) &&
								ObjectUtils.equal(serviceList.type, currentPlaylist.type) &&
								ObjectUtils.equal(serviceList.folder, currentPlaylist.folder) &&
								ObjectUtils.equal(serviceList.playOrder, currentPlaylist.playOrder) &&
								ObjectUtils.equal(serviceList.trackOrder, currentPlaylist.trackOrder) &&
								ObjectUtils.equal(serviceList.repeatMode, currentPlaylist.repeatMode) &&
								ObjectUtils.equal(serviceList.position, currentPlaylist.position) &&
								ObjectUtils.equal(serviceList.items, currentPlaylist.items) &&
								ObjectUtils.equal(serviceList.id, currentPlaylist.id);
				}
				else {
					unchanged = false;
				}
				
				// An unchanged playlist keeps its current index and only takes the service's
				// playback state.
				if (!unchanged) {
					// A different playlist in the service is left playing, and the new one is not
					// handed over.
					if (!serviceList.isSame(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it still points at the service's
					// current item; otherwise that item is searched for in the new list.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || 
						!AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = -1;
							// Searches first by equals, then by location; an item at index 3 in
							// the old list that the new list holds at index 5 sets the index to 5.
							// A track that cannot be found leaves the new playlist's current index
							// as it was.
							if (newPlaylist.items != null) {
								for (int i = 0, len = newPlaylist.items.size(); i < len; ++i) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.location);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so rows can show it without asking the
				// service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service takes the new playlist with player type 2.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

    /**
     * Sets the manager's static current playlist before sending SAVE for
     * "Podcast25007_playlist.json", so the playlist is already in place when the request is sent.
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.action.SAVE", 
								   null, 
								   Podcast25007.this, 
								   Podcast25007_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev638528.app656216.PlaylistManager.extra.FILENAME",
				"Podcast25007" + "_playlist.json");
		Podcast25007_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
    
    /**
     * Stores the first fully visible row (0 when none is), and with a playlist also its playback
     * state name and current index, in this activity's private preferences; setupAdapter scrolls
     * back to the saved row.
     */
    private void savePlaylistState() {
		if (layoutManager != null) {
			// NO_POSITION is returned when no row is fully visible, such as an empty list.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the activity
					// goes on pausing or stopping.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps in the new playlist and cache
	 * store, scrolls to the saved row, and starts pending playback.
	 */
	private void setupAdapter() {
    	if (recyclerView != null) {
        	// The adapter is created once; later calls keep it, so its scroll state and item
        	// decoration stay.
        	if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, 
                									   this, 
                									   this, 
                									   playlist, 
                									   cacheService));
        	}
        	else {
        		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.setPlaylist(playlist);
        			if (cacheService != null) {
        				adapter.setCacheStore(cacheService);
        			}
        		}
        	}

			// The saved first visible row from savePlaylistState, defaulting to 0.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex",
										 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

            // Pending playback starts track 0 only if the service is stopped, or paused on another
            // playlist, so it never cuts into playback that is under way.
            if (startPlaybackPending && 
            	playlist != null && 
            	audioService != null) {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				startPlaybackPending = false;
			}
    	}
    }
    
    /**
     * Asks the manager to rebuild the playlist from the four track arrays, passed as resource ids,
     * and save it afterwards to "Podcast25007_playlist.json". The manager first gets an empty
     * playlist with this screen's id, type, play order, repeat OFF and detail class; the result
     * arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
		String fileName = "Podcast25007" + "_playlist.json";
		int idFiles = R.array.Podcast25007_track_files;
		int idTitles = R.array.Podcast25007_track_titles;
		int idDescriptions = R.array.Podcast25007_track_descriptions;
		int idTypes = R.array.Podcast25007_track_types;
	    Intent intent = new Intent(
	            "com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.action.EXPAND", 
	            null, 
	            getApplicationContext(), 
	            Podcast25007_PlaylistManager.class);
	
        // The empty playlist set here carries the settings the expanded items will be added to.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast25007" + "/" + "podcast_playlist_656216_638528_25007";

        builder.type = Playlist.PlaylistType.MANUAL;
	    builder.playOrder = getShuffleMode();
	    builder.repeatMode = Playlist.RepeatMode.OFF;
	    builder.detailClassName = "com.mivorio.dev638528.app656216." + "Podcast25007_Episode";
	    Playlist newPlaylist = builder.build();
        Podcast25007_PlaylistManager.setCurrentPlaylist(newPlaylist);

	    intent.putExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.FILES_RES_ID",
					    idFiles);
	    intent.putExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.TITLES_RES_ID",
					    idTitles);
	    intent.putExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					    idDescriptions);
	    intent.putExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			    idTypes);
	    intent.putExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.FILENAME",
					    fileName);
	    // Asks the manager to save once the expansion is done.
	    intent.putExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					    true);
	    startService(intent);
	
	    // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	    showRefreshProgress();
    }

	/**
	 * On return to an expandable playlist, status EXPANDED triggers another expansion and status
	 * SAVED a load with a one-day maximum age; other statuses leave the current playlist alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdLoader.reset();
	    	PlaylistStatus status = Podcast25007_PlaylistManager.getStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	}
	    	else if (status == PlaylistStatus.SAVED) {
	    		loadPlaylist(24 * 60 * 60 * 1000L);
	    	}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to rebuild the dialogs, status text and refresh state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        
        outState.putString("LastBad7Html", lastErrorHtml);
        
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog shows; otherwise the key is not
		// written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
	    	final View sv = trackInfoView.findViewById(R.id.scrollview);
	    	if (sv != null) {
	    		trackInfoScrollY = sv.getScrollY();
	    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
		}

    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
	/**
	 * Binds the audio and cache services, unless already bound or binding, and registers the four
	 * receivers, each only if its field is null.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The default play mode is read again on each start, so a change made on the preferences
		// screen applies after returning.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();

		// Binds the cache service only when it is neither bound nor already binding.
		if (cacheBoundFlag || cacheBinding) {
			
		}
		else {
			cacheBinding = true;
			bindService(new Intent("com.mivorio.dev638528.app656216.AudioCache.action.START", 
									   null, 
									   Podcast25007.this, 
									   AudioCacheService.class), 
						cacheConnection, 
						Context.BIND_AUTO_CREATE);
		}
		
		// Filters use CATEGORY_DEFAULT, so broadcast intents are matched against it as well as
		// against their actions.
		if (cacheServiceReceiver == null) {
			IntentFilter intentFilter = 
					new IntentFilter("com.mivorio.dev638528.app656216.AudioCache.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.STATUS_CHANGE");
	        intentFilter.addAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.ALREADY_IN_CACHE");
	        intentFilter.addAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.DELETED");
	        intentFilter.addAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.LOADED");
	        intentFilter.addAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        cacheServiceReceiver = new AudioCacheServiceReceiver();
	        if (cacheServiceReceiver != null) {
	        	registerReceiver(cacheServiceReceiver, 
	        					 intentFilter);
	        }
		}
		
		if (audioServiceReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev638528.app656216.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.mivorio.dev638528.app656216.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.dev638528.app656216.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.dev638528.app656216.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.dev638528.app656216.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, 
	        					 intentFilter);
	        }
		}

		if (setRingtoneReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev638528.app656216.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.mivorio.dev638528.app656216.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	        	registerReceiver(setRingtoneReceiver, 
	        					 intentFilter);
	        }
		}

        if (playlistManagerReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	registerReceiver(playlistManagerReceiver, 
	            				 intentFilter);
	        }
        }

    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync, unbinds both services, unregisters every receiver, drops cached views and hides the
	 * spinner. Cleanup is not undone until onStart.
	 */
	@Override
    protected void onStop() {
		super.onStop();

        // The manager's own save or expansion already writes the file, so a second save is
        // skipped.
        if (playlistExpandable && !Podcast25007_PlaylistManager.isSavingOrExpanding(this)) {
	        savePlaylist();
        }
        
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
    	if (serviceBoundFlag || serviceBinding) {
    		unbindService(audioConnection);
    		serviceBoundFlag = false;
    		serviceBinding = false;
    	}
    	
    	// The adapter stops using the cache store before the cache service is unbound.
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	if (adapter != null) {
    		adapter.setCacheStore(null);
    	}
    	if (cacheBoundFlag || cacheBinding) {
    		unbindService(cacheConnection);
    		cacheBoundFlag = false;
    		cacheBinding = false;
    	}
    	
        if (cacheServiceReceiver != null) {
        	unregisterReceiver(cacheServiceReceiver);
        	cacheServiceReceiver = null;
        }
        
        if (audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
        	unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        
        // Views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
    	
    	hideRefreshProgress();
    }

	@Override
	protected void onToolbarSwatchReady(int color, 
										int titleColor) {
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Starts a new background sync each time it is called; the task's result only redraws the
	 * rows.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}
	
	/**
	 * Looks up the time view once and caches it for the blink runner and the progress updater.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Sets the playlist's current index even when there is no service, then, if the item exists
	 * and the service is bound, hands the playlist over and asks to play that index from the saved
	 * cache position. The same intent binds the service when it is not bound yet.
	 */
	private void playTrack(int position) {
		
		if (playlist != null) {
			// The index is set first so the local playlist shows the choice even when playback
			// cannot start.
			playlist.setCurrentIndex(position);
		}
		
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
        	// The item is read through the adapter's playlist, which setupAdapter keeps in step
        	// with the field.
        	item = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
        }
        if (item != null && audioService != null) {
    		audioService.setPlaylist(playlist);
        	audioService.playerType = 2;
        	audioService.setCacheEnabled(true);
    		
    		Intent intent = new Intent(audioService.getPlayAction(),
	    							   null,
	    							   Podcast25007.this,
	    							   audioService.getClass());
    		intent.putExtra("com.mivorio.dev638528.app656216.extra.TRACK_INDEX", position);
    		// A saved position of 0 or more is passed as SEEK_TO, so a stored 42000 sends SEEK_TO
    		// 42000 and a rewound item sends 0.
    		if (cacheService != null) {
    			int seekTo = cacheService.getProgress(item.location);
    			if (seekTo >= 0) {
    				intent.putExtra("com.mivorio.dev638528.app656216.extra.SEEK_TO",
    								seekTo);
    			}
    		}
    		
    		startService(intent);
    		
    		trackTitleView = null;
    		
    		// Binding with the play intent connects to the service that startService has just
    		// started.
    		if (!serviceBoundFlag) {
            	serviceBinding = true;
	    		bindService(intent,
			    			audioConnection,
			    			Context.BIND_AUTO_CREATE);
        	}
        }
	}

    /**
     * Records the pending request and asks the user to allow changing system settings. OK opens
     * the system write-settings screen for this package with request code 50, which
     * onActivityResult handles; Cancel, any other button or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(
	        final int groupId,
            final int itemId) {
	
        pendingGroupId = groupId;
        pendingItemId = itemId;
        showConfirmDialog(
        		getString(R.string.write_settings_permission_request),
	            new DialogInterface.OnClickListener() {
    			    @Override
    			    public void onClick(DialogInterface dialog, 
    			    					int which) {
    					switch (which) {
    					    case DialogInterface.BUTTON_POSITIVE: {
		                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                        // The package name is fixed here, so the screen opens for this
		                        // application's package.
		                        intent.setData(Uri.parse("package:com.mivorio.dev638528.app656216"));
		                        startActivityForResult(intent, 50);
    					        break;
    					    }
    					    case DialogInterface.BUTTON_NEGATIVE: {
		                        pendingGroupId = -1;
		                        pendingItemId = -1;
    					        break;
    					    }
    					    default: {
		                        pendingGroupId = -1;
		                        pendingItemId = -1;
    					    }
    					}
    			    }
    			    
				},
				     
				new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
				    }
				});
    }

	/**
	 * Makes sure the storage permission is held before setting a sound, and records the request as
	 * pending first. Without the permission it requests it, with a rationale dialog when the
	 * system suggests one, using the group id as the request code so onRequestPermissionsResult
	 * knows which sound type to set. With the permission it sets the sound at once and clears the
	 * pending request.
	 */
	private void setAsSoundWithPermission(final int groupId, final int itemId) {
	
	    pendingGroupId = groupId;
	    pendingItemId = itemId;
	    // ActivityCompat performs the check consistently across API levels.
	    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	showConfirmDialog(
	        			getString(R.string.file_save_permission_request),
	                    new DialogInterface.OnClickListener() {
					         @Override
					         public void onClick(DialogInterface dialog, 
					        		 			 int which) {
	        					     switch (which) {
						        		 case DialogInterface.BUTTON_POSITIVE: {
								             // The request code is read from pendingGroupId when
								             // OK is tapped, which still holds the group stored
								             // above.
								             ActivityCompat.requestPermissions(
								            		 	 Podcast25007.this,
							                             new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							                             pendingGroupId);
								             break;
								         }
								         case DialogInterface.BUTTON_NEGATIVE: {
								             pendingGroupId = -1;
								             pendingItemId = -1;
								             break;
								         }
								         default: {
								             pendingGroupId = -1;
								             pendingItemId = -1;
								         }
	        					     }
					         }
				        },
	                    new DialogInterface.OnCancelListener() {
					         @Override
					         public void onCancel(DialogInterface dialog) {
	                             pendingGroupId = -1;
	                             pendingItemId = -1;
					         }
                    });
	        }
	        else {
		        ActivityCompat.requestPermissions(
		        		this,
			            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			            groupId);
	        }
	    }
	    else {
	        // Group 1 becomes a ringtone, 2 a notification sound and 3 an alarm; other groups do
	        // nothing.
	        switch (groupId) {
	            case 1: {
	                setTrackAsSound(itemId, 
	            					RingtoneManager.TYPE_RINGTONE);
	                break;
	            }
	            case 2: {
	                setTrackAsSound(itemId, 
	            					RingtoneManager.TYPE_NOTIFICATION);
	                break;
	            }
	            case 3: {
	                setTrackAsSound(itemId, 
	            					RingtoneManager.TYPE_ALARM);
	                break;
	            }
	            default: {
	                break;
	            }
	        }
	        pendingGroupId = -1;
            pendingItemId = -1;
    	}
	}
    
    /**
     * Applies the mode to the service and the playlist, stores its name in a private preferences
     * file, and shows displayString in the shared toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, 
			 				   String displayString) {
		if (audioService != null) {
    		 audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
    		 playlist.repeatMode = repeatMode;
		}
		 
    	// The mode is stored in the "com.mivorio.dev638528.app656216.SoundBoardActivity"
    	// preferences file under REPEAT_MODE.
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev638528.app656216.SoundBoardActivity", 
    												   MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
	    		editor.putString(REPEAT_MODE, 
	    				    	 repeatMode.name());
	    		editor.commit();
        	}
        }
    	
    	// A null or empty string, as from the options-menu items, changes the mode without a
    	// toast.
    	if (displayString != null && 
    		displayString.length() > 0) {
            if (displayString != null && 
                displayString.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, 
                                           "",
                                           Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(displayString);
                    toast.show();
                }
            }
		}
    }
    
    /**
     * Stores the message for state saving and shows it in the track title view once that view is
     * found.
     */
    private void setStatusText(String msg) {
    	statusText = msg;
    	
    	if (trackTitleView == null) {
		    trackTitleView = findViewById(R.id.track_title);
    	}
		
	    if (trackTitleView != null) {
	    	trackTitleView.setText(msg);
	    }
    }
    
    /**
     * Sets the item at listIndex as the given sound type through SetRingtoneService. It needs
     * external storage mounted read-write, a valid index and an item that is not a live stream;
     * each failed condition shows its own toast instead.
     */
    private void setTrackAsSound(int listIndex, 
	    					     int soundType) {
	
	    String state = Environment.getExternalStorageState();
	    // Only MEDIA_MOUNTED passes; read-only storage gets the no-external-storage message.
	    if (Environment.MEDIA_MOUNTED.equals(state)) { 
            if (playlist != null) {
    	    	AudioItem currentItem = null;
                if (playlist.isValidIndex(listIndex)) {
                    currentItem = playlist.getItem(listIndex);
                }
                
	            if (currentItem != null) {
	            	if (currentItem.type.isLiveStream()) {
	                    String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
	                    Toast.makeText(this, 
				        				      msg,
				        				      Toast.LENGTH_LONG).show();
	            	}
	            	else {
	            		boolean allowSetRingtone = true;
	            		
			            if (allowSetRingtone) {
			            	// Ringtones also need a phone radio: PHONE_TYPE_NONE refuses, while a
			            	// missing telephony service lets it go ahead.
			            	if (soundType == RingtoneManager.TYPE_RINGTONE) {
		            			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		            			if (telephonyManager != null) {
		                			allowSetRingtone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		            			}
		            			else {
		                			allowSetRingtone = true;
		            			}
			            	}
			            }
		
	            		if (!allowSetRingtone) {
	                        Toast.makeText(Podcast25007.this, 
	                        					 R.string.unable_to_set_ringtone_on_wifi,
	                        					 Toast.LENGTH_LONG).show();
	            		}
	            		else {
			                Intent intent = new Intent(Podcast25007.this, 
			                						   SetRingtoneService.class);
			                intent.putExtra("com.mivorio.dev638528.app656216.SetRingtoneService.AUDIO_ITEM", 
			                				currentItem);
			                intent.putExtra("com.mivorio.dev638528.app656216.SetRingtoneService.AUDIO_FOLDER", 
			                				playlist.folder);
			                intent.putExtra("com.mivorio.dev638528.app656216.SetRingtoneService.RINGTONE_TYPE", 
			                				soundType);
			                startService(intent);
	            		}
	            	}
	            }
	            else {
	                Toast.makeText(this, 
	            					 R.string.error_could_not_get_selected_item,
	            					 Toast.LENGTH_LONG).show();
	            }
            }
            else {
                Toast.makeText(this, 
                				 R.string.error_no_playlist,
                				 Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
            					   getSoundTypeName(soundType));
            Toast.makeText(this, 
            					 msg,
            					 Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Binds once with BIND_AUTO_CREATE, which creates the service if needed; the binding flags
     * keep repeated calls from binding again.
     */
    private void bindAudioService() {
        if (serviceBoundFlag || serviceBinding) {
        	
        }
        else {
        	serviceBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev638528.app656216.audio.action.START", 
										null, 
										Podcast25007.this, 
										AudioService.class);
    		bindIntent.putExtra("com.mivorio.dev638528.app656216.extra.PLAYER_TYPE", 2);
			bindService(bindIntent,
					    audioConnection,
					    Context.BIND_AUTO_CREATE);
        }
	}

    /**
     * Shows a confirmation with OK and Cancel wired to the same listener, which tells them apart
     * by the which argument; dismissing goes to cancelListener.
     */
    private void showConfirmDialog(final String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Discards the progress dialog so the next request creates a new one.
     */
    void hideTrackInfoProgress() {
    	removeDialog(ID_GETTING_TRACK_INFO);
    }

    /**
     * Clears the fetch state before the results are shown, so a recreated activity does not start
     * the fetch again.
     */
    void prepareTrackInfoDialog() {
	    trackInfoTask = null;
	    
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog from the saved fields while it is showing. Title falls back to the
     * no-title text, and each of artist, album, year, stream status and description has a heading,
     * divider and text that are shown only when its value is non-empty and set to GONE otherwise.
     */
    void updateTrackInfoViews() {
	    	if (showingTrackInfo && trackInfoView != null) {
	            TextView tv = trackInfoView.findViewById(R.id.title_text);
	            if (tv != null) {
	                // An empty title uses the track_has_no_title string.
	                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	                    tv.setText(trackInfoTitle);
	                }
	                else {
	                    tv.setText(getString(R.string.track_has_no_title));
	                }
	            }
	
	            View heading = trackInfoView.findViewById(R.id.artist_heading);
	            View line = trackInfoView.findViewById(R.id.artist_line);
	            tv = trackInfoView.findViewById(R.id.artist_text);
	            if ((trackInfoArtist != null && trackInfoArtist.length() > 0)) {
	                if (heading != null) {
	                    heading.setVisibility(View.VISIBLE);
	                }
	                if (line != null) {
	                    line.setVisibility(View.VISIBLE);
	                }
	                if (tv != null) {
	                    tv.setText(trackInfoArtist);
	                    tv.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (heading != null) {
	                    heading.setVisibility(View.GONE);
	                }
	                if (line != null) {
	                    line.setVisibility(View.GONE);
	                }
	                if (tv != null) {
	                    tv.setVisibility(View.GONE);
	                }
	            }
	
	            heading = trackInfoView.findViewById(R.id.album_heading);
	            line = trackInfoView.findViewById(R.id.album_line);
	            tv = trackInfoView.findViewById(R.id.album_text);
	            if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
	                if (heading != null) {
	                    heading.setVisibility(View.VISIBLE);
	                }
	                if (line != null) {
	                    line.setVisibility(View.VISIBLE);
	                }
	                if (tv != null) {
	                    tv.setText(trackInfoAlbum);
	                    tv.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (heading != null) {
	                    heading.setVisibility(View.GONE);
	                }
	                if (line != null) {
	                    line.setVisibility(View.GONE);
	                }
	                if (tv != null) {
	                    tv.setVisibility(View.GONE);
	                }
	            }
	
	            heading = trackInfoView.findViewById(R.id.year_heading);
	            line = trackInfoView.findViewById(R.id.year_line);
	            tv = trackInfoView.findViewById(R.id.year_text);
	            if ((trackInfoYear != null && trackInfoYear.length() > 0)) {
	                if (heading != null) {
	                    heading.setVisibility(View.VISIBLE);
	                }
	                if (line != null) {
	                    line.setVisibility(View.VISIBLE);
	                }
	                if (tv != null) {
	                    tv.setText(trackInfoYear);
	                    tv.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (heading != null) {
	                    heading.setVisibility(View.GONE);
	                }
	                if (line != null) {
	                    line.setVisibility(View.GONE);
	                }
	                if (tv != null) {
	                    tv.setVisibility(View.GONE);
	                }
	            }
	
	            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            line = trackInfoView.findViewById(R.id.shoutcast_line);
	            tv = trackInfoView.findViewById(R.id.shoutcast_text);
	            if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
	                if (heading != null) {
	                    heading.setVisibility(View.VISIBLE);
	                }
	                if (line != null) {
	                    line.setVisibility(View.VISIBLE);
	                }
	                if (tv != null) {
	                    tv.setText(trackInfoShoutcast);
	                    tv.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (heading != null) {
	                    heading.setVisibility(View.GONE);
	                }
	                if (line != null) {
	                    line.setVisibility(View.GONE);
	                }
	                if (tv != null) {
	                    tv.setVisibility(View.GONE);
	                }
	            }
	
	            heading = trackInfoView.findViewById(R.id.description_heading);
	            line = trackInfoView.findViewById(R.id.description_line);
	            tv = trackInfoView.findViewById(R.id.description_text);
	            if ((trackInfoDescription != null && trackInfoDescription.length() > 0)) {
	                if (heading != null) {
	                    heading.setVisibility(View.VISIBLE);
	                }
	                if (line != null) {
	                    line.setVisibility(View.VISIBLE);
	                }
	                if (tv != null) {
	                    tv.setText(trackInfoDescription);
	                    tv.setVisibility(View.VISIBLE);
	                    // The saved scroll offset is applied in a posted runnable, after the
	                    // scroll view has laid out the new text.
	                    final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
	                    if (scrollview != null) {
	                        scrollview.post(new Runnable() { 
	                            @Override 
	                            public void run() { 
	                            	 scrollview.scrollTo(0, trackInfoScrollY); 
	                            } 
	                        });
	                    }
	                }
	            }
	            else {
	                if (heading != null) {
	                    heading.setVisibility(View.GONE);
	                }
	                if (line != null) {
	                    line.setVisibility(View.GONE);
	                }
	                if (tv != null) {
	                    tv.setVisibility(View.GONE);
	                }
	            }
	    	}
    }

    /**
     * Clears the fetch state, then on the main thread removes the progress dialog, fills the info
     * fields from the item and the stream status, and shows the info dialog. Artist, album and
     * year are emptied, so only the title, stream status and description sections appear.
     */
    void showTrackInfoDialog(final AudioItem item, 
	    							 final StreamStatus status) {
	
	    prepareTrackInfoDialog();
	    if (handler != null) {
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
		        	removeDialog(ID_GETTING_TRACK_INFO);
		        	
		        	// With no status, or StreamStatus.none(), the title is the item's title and
		        	// the stream-status section stays empty.
		        	if (status == null ||
		        		status == StreamStatus.none()) {
		                trackInfoTitle = item.title;
		                trackInfoShoutcast = "";
		        	}
		        	else {
		                // A non-empty song title is added below the item title after a blank line;
		                // the stream section lists status, current and unique listeners, peak,
		                // maximum and bitrate, one per line.
		                String newLine = System.getProperty("line.separator");
		                if (status.getSongTitle().length() > 0) {
		                	trackInfoTitle = item.title + newLine + newLine + status.getSongTitle();
		                }
		                else {
		                	trackInfoTitle = item.title;
		                }
		                String shoutcastText;
		                // A streamStatus of 0 shows the offline text; any other value shows
		                // online.
		                if (status.streamStatus == 0) {
		                	shoutcastText = getString(R.string.metadata_status_offline);
		                }
		                else {
		                	shoutcastText = getString(R.string.metadata_status_online);
		                }
		                shoutcastText += newLine;
		                shoutcastText += getString(R.string.metadata_current_listeners,
		                					   Integer.valueOf(status.currentListeners),
		                					   Integer.valueOf(status.uniqueListeners));
		                shoutcastText += newLine;
		                shoutcastText += getString(R.string.metadata_peak_listeners,
					                     Integer.valueOf(status.peakListeners));
		                shoutcastText += newLine;
		                shoutcastText += getString(R.string.metadata_max_listeners,
			                     		 Integer.valueOf(status.maxListeners));
		                shoutcastText += newLine;
		                shoutcastText += getString(R.string.metadata_bitrate,
			                     		 Integer.valueOf(status.bitrate));
		                trackInfoShoutcast = shoutcastText;
		        	}
				    
		            trackInfoArtist = "";
		            trackInfoAlbum = "";
		            trackInfoYear = "";
		            trackInfoDescription = item.description;
		            trackInfoScrollY = 0;
		            showingTrackInfo = true;
		        	showDialog(ID_TRACK_INFO);
		        	
		        	isNewErrorHtml(item.location);
	            }
	        });
	    }
	    
	}

}
