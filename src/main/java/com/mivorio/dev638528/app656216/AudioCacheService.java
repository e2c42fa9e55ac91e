/*
 * Runs an Android service that owns a per-URI audio cache map, answers store queries by delegating
 * to it, and drives three helper services by intent: a saver, a loader and a file downloader.
 * Their results come back as broadcasts to three inner receivers registered once in onCreate,
 * which update the map and re-send them as AudioCache broadcasts. Switching cache files through
 * select first saves the loaded file, keeps the target in pendingFile, and loads it once the saver
 * reports any outcome. Status changes reported by the map go out as STATUS_CHANGE broadcasts and
 * to an optional bound listener. onDestroy unregisters the receivers, saves the loaded file and
 * drops the map.
 */
package com.mivorio.dev638528.app656216;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	/**
	 * File that select wants loaded once the current save finishes; empty means no switch is
	 * waiting.
	 */
	private String pendingFile = "";
	/**
	 * File whose load is in flight; a second request for the same name is ignored, and it is reset
	 * to empty when the loader reports back.
	 */
	private String loadingFile;
	/**
	 * File whose save is in flight; saver results for any other name are ignored, and it is reset
	 * to empty when the matching result arrives.
	 */
	private String savingFile;
	private boolean saving;
	private boolean loading;
	/**
	 * Starts as an empty map, is replaced wholesale by each successfully loaded map, and is set to
	 * null in onDestroy; every delegating method checks for null and returns a fallback value
	 * instead.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Optional listener that gets each status change in addition to the STATUS_CHANGE broadcast.
	 */
	private CacheListener listener;
	/**
	 * Name of the file whose contents are currently in cache; empty until the first successful
	 * load, and select compares against it to decide between loading, switching and staying.
	 */
	private String loadedFile = "";
	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Hands bound clients a new ServiceBinder wrapping this service, so they can call its
		// public methods directly instead of sending intents.
		return new ServiceBinder<>(this);
	}

	@Override
	public final CacheItem getItem(String fromUri) {
		// An empty item is returned once the map has been released in onDestroy, so callers never
		// see null from here.
		CacheItem ret = CacheItem.empty();
		if (cache != null) {
			ret = cache.getItem(fromUri);
		}
		return ret;
	}
	
    @Override
    public final String getCacheDirPath() {
    	// Same fallback pattern as the other delegating methods: empty string when the map is
    	// gone.
    	String ret = "";
   		if (cache != null) {
       		ret = cache.getCacheDirPath();
   		}
    	return ret;
    }
	
	
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
   		if (cache != null) {
       		cache.setProgress(fromUri, progress);
   		}
	}
	
	@Override
	public final void setStatusWithProgress(String fromUri, int progress, CacheItem.CacheState status) {
   		if (cache != null) {
       		cache.setStatusWithProgress(fromUri, progress, status);
   		}
	}

	@Override
	public final void setStatus(String fromUri, CacheItem.CacheState status) {
   		if (cache != null) {
       		cache.setStatus(fromUri, status);
   		}
	}

	@Override
	public final void setFilePath(String fromUri, String filePath) {
   		if (cache != null) {
       		cache.setFilePath(fromUri, filePath);
   		}
	}

	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) {
    	if (cache != null) {
       		cache.setDownloaded(fromUri, downloaded);
    	}
	}

	@Override
	public final boolean contains(String fromUri) {
    	boolean ret = false;
    	if (cache != null) {
       		ret = cache.contains(fromUri);
    	}
    	return ret;
	}
	
	@Override
	public final boolean isCached(String fromUri) {
    	boolean ret = false;
    	if (cache != null) {
        	ret = cache.isCached(fromUri);
    	}
    	return ret;
	}

	@Override
	public final int getProgress(String fromUri) {
		// -1 is the value callers get when there is no map to ask.
		int ret = -1;
    	if (cache != null) {
        	ret = cache.getProgress(fromUri);
    	}
    	return ret;
	}

	@Override
	public final CacheItem.CacheState getStatus(String fromUri) {
		// NONE is the fallback status when the map has been released.
		CacheItem.CacheState ret = CacheItem.CacheState.NONE;
    	if (cache != null) {
        	ret = cache.getStatus(fromUri);
    	}
    	return ret;
	}

	@Override
	public final String getFilePath(String fromUri) {
		String ret = "";
    	if (cache != null) {
        	ret = cache.getFilePath(fromUri);
    	}
    	return ret;
	}

    @Override
    public final String getTempPath(String fromUri) {
        String ret = "";
        if (cache != null) {
            ret = cache.getTempPath(fromUri);
        }
        return ret;
    }
    
	@Override
	public final String createPath(String fromUri) {
    	String ret = "";
    	if (cache != null) {
        	ret = cache.createPath(fromUri);
    	}
    	return ret;
    }

	/**
	 * Starts the saver with the whole map and the filename, and the result arrives at
	 * AudioCacheSaverReceiver. Empty names, a released map, or a repeat request for the file
	 * already being saved are all ignored.
	 */
	final void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
        	if (!filename.equals(savingFile)) {
	        	Intent saverIntent = new Intent(this, AudioCacheSaver.class);
	            // The map object itself travels in the intent; in the shown code cache is only
	            // ever assigned an AudioCacheMap, which this cast relies on.
	            saverIntent.putExtra("com.mivorio.dev638528.app656216.extra.AUDIO_CACHE", (AudioCacheMap) cache);
	            saverIntent.putExtra("com.mivorio.dev638528.app656216.extra.FILENAME", filename);
	            saving = true;
	            // Recorded before startService so a second saveCache for the same name, arriving
	            // before the result, is skipped.
	            savingFile = filename;
	            startService(saverIntent);
        	}
        }
	}
	
	/**
	 * Ends a save on SAVED, CANCELLED or ERROR, but only when the filename matches savingFile, so
	 * stale results for an earlier save change nothing. In all three cases a waiting pendingFile
	 * is then loaded, so a switch started by select goes ahead even if saving the old file failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev638528.app656216.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
			        Intent broadcast = new Intent();
			        broadcast.setAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.SAVED");
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.FILENAME", filename);
			        sendBroadcast(broadcast);
	                saving = false;
	                savingFile = "";
	                // loadCache clears pendingFile itself when it starts the load; clearing again
	                // here also covers the case where loadCache skipped because that file was
	                // already loading.
	                if (pendingFile != null && pendingFile.length() > 0) {
	                	loadCache(pendingFile);
	                	pendingFile = "";
	                }
				}
			} else if ("com.mivorio.dev638528.app656216.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					sendCancelledBroadcast(filename);
	                saving = false;
	                savingFile = "";
	                if (pendingFile != null && pendingFile.length() > 0) {
	                	loadCache(pendingFile);
	                	pendingFile = "";
	                }
				}
			} else if ("com.mivorio.dev638528.app656216.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// The error broadcast carries an empty FILE extra, not the filename.
					sendErrorBroadcast();
	                saving = false;
	                savingFile = "";
	                if (pendingFile != null && pendingFile.length() > 0) {
	                	loadCache(pendingFile);
	                	pendingFile = "";
	                }
				}
			}
		}
	}
	

	/**
	 * Starts the loader for the file; the result arrives at AudioCacheLoaderReceiver. Empty names
	 * are ignored, as are requests made after the map is released or while the same file is
	 * already loading.
	 */
	final void loadCache(String file) {
        if (file != null && file.length() > 0) {
	        if (cache != null) {
	        	if (!file.equals(loadingFile)) {
	        		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		            loaderIntent.putExtra("com.mivorio.dev638528.app656216.extra.FILENAME", file);
		            loading = true;
		            loadingFile = file;
		            startService(loaderIntent);
		            // A load of the waiting file consumes the pending switch, so the saver
		            // receiver will not start it a second time.
		            if (file.equals(pendingFile)) {
	                	pendingFile = "";
	                }
	        	}
        	}
        }
	}
	
	/**
	 * Handles the loader's LOADED, CANCELLED and ERROR results, each only when the filename
	 * matches loadingFile. On CANCELLED or ERROR, cache and loadedFile keep their previous values,
	 * so the previously loaded map stays in use.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev638528.app656216.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FILENAME");
	            if (filename != null && filename.equals(loadingFile)) {
	            	// loadedFile changes only here, on a successful load, which is what select
	            	// later compares against.
	            	loadedFile = filename;
					AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev638528.app656216.extra.AUDIO_CACHE");
					// The loaded map replaces the old one entirely; entries of the previous map
					// are no longer visible to any method.
					cache = map;

					if (filename.equals(pendingFile)) {
	                	pendingFile = "";
					}
					
					// The listener attached in onCreate belongs to the previous map object, so it
					// is set again on the new one to keep status broadcasts flowing.
					cache.setListener(new CacheListener() {
				        @Override
				        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
				        	sendStatusBroadcast(fromUri, status);
				        	if (listener != null) {
				        		listener.onStatusChanged(fromUri, status);
				        	}
				        }
				    });
			        Intent broadcast = new Intent();
			        broadcast.setAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.LOADED");
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.FILENAME", filename);
			        sendBroadcast(broadcast);
	                // Flags are cleared after the LOADED broadcast is sent, so a load request
	                // triggered by a receiver of that broadcast for the same file is still skipped
	                // as a duplicate.
	                loading = false;
	                loadingFile = "";
	            }
	        } else if ("com.mivorio.dev638528.app656216.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	            String filename = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FILENAME");
	            if (filename != null && filename.equals(loadingFile)) {
					sendCancelledBroadcast(filename);
	                loading = false;
	                loadingFile = "";
	            }
	        } else if ("com.mivorio.dev638528.app656216.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	            String filename = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FILENAME");
	            if (filename != null && filename.equals(loadingFile)) {
					sendErrorBroadcast();
	                loading = false;
	                loadingFile = "";
	            }
	        }
		}
	}
	
	/**
	 * Chooses one of three cases. For example, with loadedFile "" select("a.dat") loads a.dat
	 * directly. With loadedFile "a.dat", select("b.dat") stores b.dat as pending and saves a.dat;
	 * the saver result then loads b.dat. select("a.dat") again cancels any pending switch. file
	 * must not be null, since its length is read first.
	 */
	public final void select(String file) {
		if (file.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(file);
			}
			else if (!file.equals(loadedFile)) {
				pendingFile = file;
				saveCache(loadedFile);
			} else {
				pendingFile = "";
			}
		}
	}
	
	/**
	 * Only a DOWNLOADING item gets a cancel intent; every other status, including QUEUED, is left
	 * alone. The item's status is not changed here; it becomes CANCELLED only when
	 * FileDownloaderReceiver gets the downloader's CANCELLED broadcast.
	 */
	public final void cancelDownload(final String fromUri) {
    	if (cache != null && fromUri != null && fromUri.length() > 0) {
        	final CacheItem.CacheState status = cache.getStatus(fromUri);

        	if (status == CacheItem.CacheState.QUEUED) {
        		// queued downloads are left as they are
        	} else if (status == CacheItem.CacheState.DOWNLOADING) {
        		// create and send downloader cancel intent
        		Intent cancelIntent = new Intent("com.mivorio.dev638528.app656216.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        		cancelIntent.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", fromUri);
        		this.startService(cancelIntent);
        	}
    	}
	}
	
	/**
	 * Returns true whenever auto-download is enabled and the item is cached, before any deletion
	 * has happened. The outcome of an actual delete arrives later as a DELETED or ERROR broadcast.
	 * If the stored path is empty, true is returned and nothing changes.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		boolean ret = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (AutoDownloadSetting.isEnabled()) {
				
				if (cache.isCached(fromUri)) {
					final String filePath = cache.getFilePath(fromUri);
					if (filePath != null && filePath.length() > 0) {
				        final File file = new File(filePath);
				       	if (file.exists()) {
				       		// The delete runs in FileDeleteTask, and its callback reports the
				       		// result. On success the item is marked not downloaded and READY so it
				       		// can be fetched again; on failure only an ERROR broadcast with a
				       		// formatted message is sent.
				       		FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
								@Override
								public final void onResult(boolean result) {
									if (result) {
										cache.setDownloaded(fromUri, false);
										cache.setStatus(fromUri, CacheItem.CacheState.READY);
								        Intent broadcast = new Intent();
								        broadcast.setAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.DELETED");
								        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", fromUri);
								        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.TO_PATH", filePath);
								        sendBroadcast(broadcast);
									} else {
										String msg = getString(R.string.unable_to_delete_file, filePath);
								        Intent broadcast = new Intent();
								        broadcast.setAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.ERROR");
								        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.ERROR_MESSAGE", msg);
								        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.FILE", fromUri);
								        sendBroadcast(broadcast);
									}
								}	
				       		});
				       		task.execute(filePath);
				        } else {
							// A file already missing from disk is treated as deleted: state is
							// reset at once and no DELETED broadcast is sent.
							cache.setDownloaded(fromUri, false);
							cache.setStatus(fromUri, CacheItem.CacheState.READY);
					    }
					}
					ret = true;
				}
			}
		}
		return ret;
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action, since equals is called on it directly.
		final String action = intent.getAction();
		
        if (action.equals("com.mivorio.dev638528.app656216.AudioCache.action.SAVE_CACHE")) {
        	final String filename = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FILENAME");
        	// A missing or empty FILENAME extra falls back to the default cache file name, and
        	// LOAD_CACHE below does the same, so both act on the same file by default.
        	saveCache((filename == null || filename.length() == 0) ? "com.mivorio.dev638528.app656216_cache.dat" : filename);
		} else if (action.equals("com.mivorio.dev638528.app656216.AudioCache.action.LOAD_CACHE")) {
			final String filename = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FILENAME");
			loadCache((filename == null || filename.length() == 0) ? "com.mivorio.dev638528.app656216_cache.dat" : filename);
		} else if (action.equals("com.mivorio.dev638528.app656216.AudioCache.action.SET_ITEM")) {
			// TODO: set item
		} else if (action.equals("com.mivorio.dev638528.app656216.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev638528.app656216.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev638528.app656216.extra.AUTOPLAY", false);
			startDownload(fromUri, overwrite, autoplay);
		} else if (action.equals("com.mivorio.dev638528.app656216.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
			// The boolean result is not used here; callers of this action learn the outcome only
			// through broadcasts.
			deleteCachedFile(fromUri);
		} else if (action.equals("com.mivorio.dev638528.app656216.AudioCache.action.START")) {
			// nothing to do, starting the service is enough
        }
		// START_NOT_STICKY: if the process is killed, the system does not restart this service
		// until a new start intent arrives.
		return Service.START_NOT_STICKY;
	}

	// Downloads fromUri into the cache unless it is already cached.
	// Returns true if the file is already in the cache or its download was queued.
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
		boolean ret = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// a cache can be initialized / saved and restored from file so we check on that
        	if (!overwrite && cache.isCached(fromUri)) {
        		final String filePath = cache.getFilePath(fromUri);
        		final File file = new File(filePath);
    			if (file.exists()) {
            		cache.setStatus(fromUri, CacheItem.CacheState.READY);
			        Intent broadcast = new Intent();
			        broadcast.setAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.ALREADY_IN_CACHE");
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", fromUri);
			        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.TO_PATH", filePath);
			    	broadcast.putExtra("com.mivorio.dev638528.app656216.extra.AUTOPLAY", autoplay);
			        sendBroadcast(broadcast);
                    return true;
    			}
        	}
            	
        	// download file
        	if (AutoDownloadSetting.isEnabled()) {
        		// set queued state
        		cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        		
        		// create path to cached file
        		File cacheDir = new File(cache.getCacheDirPath());
        		// The result of mkdirs is not checked; an existing directory is fine.
        		cacheDir.mkdirs();
        		final String filePath = cache.createPath(fromUri);
        		
        		// store filepath in cache
        		cache.setFilePath(fromUri, filePath);
    			
        		// create and start downloader
        		Intent serviceIntent = new Intent(this, FileDownloader.class);
	            serviceIntent.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", fromUri);
	            // The target path is read back from the map rather than taken from the local
	            // filePath.
	            serviceIntent.putExtra("com.mivorio.dev638528.app656216.extra.TO_PATH", cache.getFilePath(fromUri));
	            serviceIntent.putExtra("com.mivorio.dev638528.app656216.extra.ACCEPT_HEADER", "audio/*");
		    	serviceIntent.putExtra("com.mivorio.dev638528.app656216.extra.AUTOPLAY", autoplay);
		    	// The caller's overwrite flag only decides whether the cached-file check above is
		    	// skipped; the downloader is always told false.
		    	serviceIntent.putExtra("com.mivorio.dev638528.app656216.extra.OVERWRITE", false);
		    	
		    	ArrayList<String> mimeTypes = new ArrayList<String>();
	    		mimeTypes.add("text/html");
		    	serviceIntent.putStringArrayListExtra("com.mivorio.dev638528.app656216.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
	    		
		        this.startService(serviceIntent);
            	ret = true;
        	}
        }
		return ret;
	}

	/**
	 * Turns FileDownloader broadcasts into map state and AudioCache broadcasts. URIs that are not
	 * in the current map are ignored, which includes downloads started before a different cache
	 * file was loaded. DOWNLOADING and DOWNLOADED resend a broadcast with the target path.
	 * CANCELLED only sets the status, and ERROR sets it and sends an error broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev638528.app656216.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
				// The DOWNLOADING check is a separate if, so the DOWNLOADED chain below is still
				// tested; the actions are distinct, so at most one branch matches.
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					final String filePath = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
			        Intent broadcast = new Intent();
			        broadcast.setAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.DOWNLOADING");
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", fromUri);
			        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.TO_PATH", filePath);
			        sendBroadcast(broadcast);
				}
			}
			
			if ("com.mivorio.dev638528.app656216.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					final String filePath = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.TO_PATH");
					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					// autoplay is passed through from the downloader so the receiver of DOWNLOADED
					// knows whether to start playback.
					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev638528.app656216.extra.AUTOPLAY", false);
			        Intent broadcast = new Intent();
			        broadcast.setAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.DOWNLOADED");
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", fromUri);
			        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.TO_PATH", filePath);
			    	broadcast.putExtra("com.mivorio.dev638528.app656216.extra.AUTOPLAY", autoplay);
			        sendBroadcast(broadcast);
				}
			} else if ("com.mivorio.dev638528.app656216.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
				}
			} else if ("com.mivorio.dev638528.app656216.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
					// use the downloader's error message if supplied
					String message = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.ERROR_MESSAGE");
					// With no message from the downloader, the generic error broadcast is sent
					// instead; it carries neither the URI nor a message.
					if (message != null && message.length() > 0) {
				        Intent broadcast = new Intent();
				        broadcast.setAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.ERROR");
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.ERROR_MESSAGE", message);
				        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", fromUri);
				        sendBroadcast(broadcast);
					} else {
						sendErrorBroadcast();
					}
				}
			}
		}
	}
	
	@Override
	public void onCreate() {
		// Make sure things are only initialized once.
		
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		
		// Status changes from the map become STATUS_CHANGE broadcasts and are forwarded to the
		// bound listener, if one is set.
		cache.setListener(new CacheListener() {
	        @Override
	        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
	        	sendStatusBroadcast(fromUri, status);
	        	if (listener != null) {
	        		listener.onStatusChanged(fromUri, status);
	        	}
	        }
	    });
		
		// Each receiver is created and registered only when its field is null, and onDestroy nulls
		// the fields after unregistering, so a receiver is never registered twice.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev638528.app656216.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev638528.app656216.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev638528.app656216.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev638528.app656216.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
 
			downloaderReceiver = new FileDownloaderReceiver();
	    	if (downloaderReceiver != null) {
	    		registerAppReceiver(downloaderReceiver, downloaderFilter);
	    	}
		}
		
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev638528.app656216.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev638528.app656216.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev638528.app656216.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
 
			saverReceiver = new AudioCacheSaverReceiver();
	    	if (saverReceiver != null) {
	    		registerAppReceiver(saverReceiver, saverFilter);
	            // Saving and loading state starts clear whenever a receiver is freshly registered,
	            // so no earlier file name can block a new request.
	            saving = false;
	            savingFile = "";
	        }
		}
			
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev638528.app656216.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev638528.app656216.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev638528.app656216.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
 
            loaderReceiver = new AudioCacheLoaderReceiver();
	    	if (loaderReceiver != null) {
	    		registerAppReceiver(loaderReceiver, loaderFilter);
	            loading = false;
	            loadingFile = "";
			}
		}
	}


	/**
	 * Context.RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU) and keeps broadcasts from other
	 * apps out of these receivers; older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	/**
	 * The order of steps matters here. Receivers are unregistered first, so results from helper
	 * services are no longer handled. savingFile is reset before saveCache, so the duplicate check
	 * cannot skip the final save. saveCache must run while cache is still set, because it sends
	 * the map. The listener is detached before the reference is dropped.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
        if (saverReceiver != null) {
        	unregisterReceiver(saverReceiver);
        	saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
        	unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        
        // The save result is not handled here, since the saver receiver is already unregistered;
        // an empty loadedFile means nothing is saved.
        saveCache(loadedFile);
        
        // Unregister call backs
        if (cache != null) {
        	cache.setListener(null);
        }

        // Should be safe now to release cache
        cache = null;
	}
	
	/**
	 * Used for cancelled loads and cancelled saves alike; listeners get only the filename, not
	 * which operation was cancelled.
	 */
	final void sendCancelledBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
	
	/**
	 * Generic error with an empty FILE extra and no message, used when the failing operation has
	 * nothing more specific to report.
	 */
	final void sendErrorBroadcast() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.FILE", "");
        sendBroadcast(broadcast);

	}
	
	/**
	 * The status is sent as the enum constant's name string and the URI goes under the FILE key,
	 * not FROM_URI.
	 */
	final void sendStatusBroadcast(String fromUri, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev638528.app656216.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.STATUS", status.name()); 
        broadcast.putExtra("com.mivorio.dev638528.app656216.extra.FILE", fromUri);
        sendBroadcast(broadcast);
	}
	
}
