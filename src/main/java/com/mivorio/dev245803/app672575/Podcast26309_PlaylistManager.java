/*
 * Runs a queued background worker that loads a playlist from storage, expands the in-memory
 * playlist with tracks taken from string-array resources, and saves it back, announcing each
 * outcome by broadcast. LOAD, EXPAND and SAVE intents are handled one at a time on the worker
 * thread in onHandleIntent, while CANCEL is acted on in onStartCommand as soon as it arrives, by
 * flagging the running loader or builder. The loaded or expanded playlist is kept in a static
 * field that later EXPAND and SAVE requests read, so EXPAND needs an earlier successful LOAD in
 * the same process. Every step records its status both in a field and in private shared
 * preferences, which the static query methods read from any context.
 */
package com.mivorio.dev245803.app672575;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist and reports its progress by broadcasts.
 */
public class Podcast26309_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist outlives a single service instance within the process. LOAD and
     * EXPAND replace it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch these from the main thread while
     * onHandleIntent uses them on the worker thread; the loader field is reused for both loading
     * and saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent and checked after loading and before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the persisted status; broadcastError puts this value in its intent, so callers set
     * the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the name used by Context.getSharedPreferences()
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager";


    public Podcast26309_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Podcast26309_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and is fresh
     * enough; in every other case it returns null and leaves the reason in the status, such as
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String name, long maxAge)
    {
        Playlist newPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, name);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    long age = now - playlistLoader.timestamp;
                    // A maxAge of zero or less turns the age check off. With maxAge 86400000 and a
                    // timestamp 90000000 ms before now, age is 90000000 > maxAge, so the file
                    // counts as STALE and is not read. A negative age, from a timestamp later than
                    // now, is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        newPlaylist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistLoader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before the wider IOException so a missing file
                // gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Reads the last status committed by setStatus, so callers need no reference to the running
     * service; with nothing stored it answers UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string is an enum constant name written by setStatus, turned back into
            // the constant here.
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
         currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast carrying the filename, without touching the loader. A successful save sets SAVED
     * and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // SAVING is set before the write so onDestroy sees it and leaves the loader running.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null)
            {
                return;
            }
            else
            {
                try
                {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Uses commit rather than apply so the new status is on disk before the method returns, and a
     * following getStatus from another component reads it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then left out of the intent; the status extra is always
     * present.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * These three helpers compare the persisted status, so they report what the last step
     * recorded, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A loader that is saving is not cancelled, so a save in progress is not abandoned; a pending
     * or running loader in any other state, and a pending or running builder, are marked cancelled
     * before the service goes away.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;   // cancel
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();   // cancel
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so a LOAD, EXPAND and SAVE sent in
     * that order run in that order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.action.LOAD".equals(action))
            {
                Playlist playlist;

                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours, so without this extra a file older than
                // a day is treated as stale.
                long maxAge = intent.getLongExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel may arrive while loadPlaylist runs; the flag or the loader state
                    // set by onStartCommand turns the result into CANCELLED_LOADING even if a
                    // playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                // keep the loaded playlist in memory
                                currentPlaylist = playlist;

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // Sent when no playlist came back; the status extra holds whatever
                            // loadPlaylist recorded, which lets receivers tell a stale file from a
                            // missing or unreadable one.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.action.EXPAND".equals(action))
            {
                // Without a current playlist from an earlier LOAD, the else branch at the end ends
                // the request with ERROR_EXPANDING and an error broadcast without identifiers.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist_ = currentPlaylist;
                Playlist playlist = null;
                if (playlist_ != null)
                {
                    String playlistId = playlist_.id;

                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here; a null filename with the flag
                    // set still leads to savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel received before the work starts ends the request without building
                    // anything.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_.id);
                        return;
                    }
                    else
                    {
                        if (playlist_ != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The new builder keeps the current playlist's id and title and,
                                // below, copies its folder, load mode, activity class name and
                                // repeat mode, so only the track list changes.
                                playlistExpander = new Playlist.PlaylistBuilder(playlist_.id, playlist_.title);

                                if (playlistExpander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    playlistExpander.path = playlist_.folder;
                                    playlistExpander.loadMode = playlist_.loadMode;
                                    playlistExpander.activityClassName = playlist_.activityClassName;
                                    playlistExpander.repeatMode = playlist_.repeatMode;
                                    // The four string arrays are passed together to addTracks, and
                                    // build produces a new playlist that replaces the current one
                                    // below.
                                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // The builder can be cancelled from onStartCommand or onDestroy while tracks
                    // are added; that case is reported as CANCELLED_EXPANDING with the playlist id
                    // read before expanding.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // EXPANDED is stored before the optional save, which then moves the
                            // status on to SAVING and finally SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // keep the expanded playlist in memory
                            if (playlist != null)
                            {
                                currentPlaylist = playlist;

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The broadcast carries the id of the built playlist, which the
                                // builder took from the previous current playlist.
                                broadcastIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever playlist is current; if none is, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it joins the worker queue, which is
     * why a cancel can reach work that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.action.CANCEL".equals(action))
            {
                // The loader is marked cancelled by setting its state directly, and the builder
                // through its cancel method.
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Stopping the service leads to onDestroy, which cancels any pending or running
                // builder and any loader that is not saving.
                stopSelf();
            }
        }
        
        // The CANCEL intent is still queued by the superclass, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
