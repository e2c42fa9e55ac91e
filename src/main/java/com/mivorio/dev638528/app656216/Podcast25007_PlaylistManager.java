/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file,
 * EXPAND builds a fuller playlist from four resource string arrays, and SAVE writes the current
 * playlist to app-private storage. Jobs hand results to each other through the static
 * currentPlaylist, so EXPAND and SAVE act on whatever a prior LOAD or EXPAND left there. setStatus
 * records every step in memory and in private SharedPreferences, which is what the static
 * getStatus helpers read, and each outcome is announced by a broadcast. CANCEL is handled in
 * onStartCommand on the main thread, before queueing, so it can flag the job that is running.
 */
package com.mivorio.dev638528.app656216;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev638528.app656216.Playlist.PlaylistBuilder;
import com.mivorio.dev638528.app656216.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25007_PlaylistManager extends IntentService
{
    /**
     * Kept in a field so that onStartCommand and onDestroy, which run on the main thread, can
     * cancel a build that is running on the worker thread; volatile makes the assignment visible
     * across those threads.
     */
    private volatile PlaylistBuilder playlistBuilder;
    /**
     * Replaced at the start of every load or save, and read from the main thread for the same
     * cross-thread cancelling.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Set only by a CANCEL intent, and nothing here clears it, so later LOAD and EXPAND jobs on
     * the same service instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The in-memory copy of the last status; broadcastError and the not-loaded broadcast send this
     * value, while other components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives a single service instance and is visible to callers in the
     * package between jobs.
     */
    private static Playlist currentPlaylist = null;

    public Podcast25007_PlaylistManager()
    {
        super("Podcast25007_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * Returns a Playlist only when the load is neither cancelled nor FAILED and the file is young
     * enough; otherwise it returns null and leaves the reason in the status. A maxAgeMillis of
     * zero or less disables the age check. For example, with a timestamp 1,000 ms ago and a
     * maximum of 86,400,000 the age is 1,000, so the status is FRESH. A timestamp in the future
     * gives a negative age, which counts as STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist result = null;
        playlistFile = new PlaylistFile();

        if (playlistFile != null)
        {
            try
            {
                // The time is taken before the load, so time spent reading the file does not count
                // toward its age.
                final long currentTime = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // When the load is cancelled or ends FAILED without throwing, no status is set
                // here, so the caller's LOADING status remains.
                if (!playlistFile.isCancelled() &&
                    playlistFile.state != PlaylistFile.FileState.FAILED)
                {
                    final long fileAge = currentTime - playlistFile.timestamp;

                    if (maxAgeMillis <= 0 ||
                        fileAge >= 0 && fileAge <= maxAgeMillis)
                    {
                        result = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException fne)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf needs the stored string to be a
     * PlaylistStatus constant name, which holds because setStatus always writes name().
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // This preferences name must match the one that setStatus writes.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null &&
            sharedPreferences.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * Opening with MODE_PRIVATE replaces any existing file of that name. A null playlist, or a
     * null or empty filename, gives ERROR_SAVING and an error broadcast without touching storage.
     * Success gives SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null ||
            filename == null ||
            "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new PlaylistFile(playlist);

            if (playlistFile != null)
            {
                // Marks the save as in progress so that a CANCEL arriving on the main thread can
                // see it and overwrite it.
                playlistFile.state = PlaylistFile.FileState.SAVING;

                DataOutputStream dataOutputStream = null;

                try
                {
                    try
                    {
                        dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));

                        playlistFile.write(dataOutputStream);
                        playlistFile.state = PlaylistFile.FileState.SAVED;
                    }
                    catch (IOException e)
                    {
                        // Marks the file FAILED, then rethrows so the outer catch sets the status
                        // and broadcasts in one place.
                        playlistFile.state = PlaylistFile.FileState.FAILED;
                        throw e;
                    }
                    finally
                    {
                        // flush runs in its own try so that close still runs if flush throws; an
                        // exception from either of them also reaches the outer catch.
                        if (dataOutputStream != null)
                        {
                            try
                            {
                                dataOutputStream.flush();
                            }
                            finally
                            {
                                dataOutputStream.close();
                            }
                        }
                    }

                    // Reached only when write, flush and close have all completed without an
                    // exception.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.broadcast.PLAYLIST_SAVED");

                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes the preferences synchronously, so a getStatus call made after this returns
     * already sees newStatus. Blocking here is acceptable because jobs run on the worker thread.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;

        final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString("STATUS", newStatus.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are optional. The status extra is the current in-memory
     * status, so callers set the error status before calling this.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.broadcast.ERROR");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcastIntent.putExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            broadcastIntent.putExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(broadcastIntent);
    }


    /** Returns true if current status is EXPANDING.
     * @param   contextWrapper      Required.
     * @return                      True if current status is EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING ? true : false;
    }

    /**
     * Like isExpanding, these read the persisted status, so an activity can query them without a
     * reference to the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING ||
               currentStatus == PlaylistStatus.EXPANDING ? true : false;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING ||
               currentStatus == PlaylistStatus.EXPANDING ? true : false;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A load or save that is still running is marked CANCELLED, except while the status is SAVING.
     * A builder that is pending or building is cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null &&
            (playlistFile.state == PlaylistFile.FileState.LOADING ||
            playlistFile.state == PlaylistFile.FileState.SAVING))
        {
            playlistFile.state = PlaylistFile.FileState.CANCELLED;
        }

        if (playlistBuilder != null &&
            (playlistBuilder.buildState == PlaylistBuilder.BuildState.PENDING ||
             playlistBuilder.buildState == PlaylistBuilder.BuildState.BUILDING))
        {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Actions that are not recognised, and null intents, are ignored.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.action.LOAD".equals(action))
            {
                Playlist result = null;
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null ||
                    "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    result = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked even when a playlist came back, so a cancelled job
                    // drops its result and leaves currentPlaylist unchanged.
                    if (cancelled ||
                        playlistFile != null && playlistFile.isCancelled() ||
                        playlistBuilder != null && playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // The status then holds the reason: NOT_FOUND, STALE or ERROR_LOADING, or
                        // still LOADING if the file was cancelled or failed quietly.
                        if (result == null)
                        {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            if (result != null)
                            {
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.broadcast.PLAYLIST_LOADED");

                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist is published before the broadcast, so receivers can
                                // fetch it with getCurrentPlaylist; the status stays FRESH, as set
                                // by loadPlaylist.
                                setCurrentPlaylist(result);

                                broadcastIntent.putExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND needs a current playlist from an earlier job; without one it reports
                // ERROR_EXPANDING with no extras.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;

                if (sourcePlaylist != null)
                {
                    final String playlistId = sourcePlaylist.id;

                    // The caller must supply all four array ids. 0 is never a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for an id it cannot
                    // find.
                    final int filenamesResId = intent.getIntExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else
                    {
                        if (sourcePlaylist != null)
                        {
                            final Resources resources = getResources();

                            if (resources != null)
                            {
                                // The builder takes its id and title from the source playlist, the
                                // metadata is copied below, and the track arrays come from
                                // resources.
                                playlistBuilder = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

                                if (playlistBuilder != null)
                                {
                                    final String[] filenames = resources.getStringArray(filenamesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    playlistBuilder.author = sourcePlaylist.author;
                                    playlistBuilder.image = sourcePlaylist.image;
                                    playlistBuilder.description = sourcePlaylist.description;
                                    playlistBuilder.link = sourcePlaylist.link;

                                    expandedPlaylist = playlistBuilder.addTracks(filenames, titles, descriptions, trackTypes)
                                                               .build();
                                }
                            }
                        }
                    }

                    // A cancelled builder takes precedence over any playlist it returned.
                    if (playlistBuilder != null &&
                        playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is published before the broadcast so receivers can read
                            // it with getCurrentPlaylist.
                            setCurrentPlaylist(expandedPlaylist);

                            broadcastIntent.putExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            sendBroadcast(broadcastIntent);
                        }

                        // Saving follows the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist may overwrite this SAVING status with ERROR_SAVING straight away,
                // for example when no playlist is current.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.mivorio.dev638528.app656216.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
            else if ("com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.action.CANCEL".equals(action))
            {
                // Ignore. This is handled in the onStartCommand handler.
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
     * instead of waiting behind the running job. The CANCEL intent is still passed to super, where
     * it is queued and later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null &&
            "com.mivorio.dev638528.app656216.Podcast25007.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;

            if (playlistFile != null)
                playlistFile.state = PlaylistFile.FileState.CANCELLED;

            if (playlistBuilder != null)
                playlistBuilder.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
