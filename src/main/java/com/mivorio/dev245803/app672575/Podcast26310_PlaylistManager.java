/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a saved playlist from a file
 * and rejects it when it is older than a maximum age. EXPAND builds a new playlist from the
 * current one plus tracks taken from four string-array resources, and SAVE writes the current
 * playlist to a file. The result of LOAD and EXPAND goes into a static field that other components
 * read through getLoadedPlaylist, and each step's status is kept in a volatile field and persisted
 * to private SharedPreferences so the static helpers can query progress from any context. Outcomes
 * are announced by broadcasts, and a CANCEL intent is caught in onStartCommand on the main thread,
 * where it flags cancellation and cancels the loader or builder that onHandleIntent is using.
 */
package com.mivorio.dev245803.app672575;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26310_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared, so once true every later LOAD or EXPAND handled by
     * this instance ends in a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives any one service instance; replaced after a successful LOAD
     * or EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * Loader of the current LOAD or SAVE, kept in a field so onStartCommand and onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Builder of the current EXPAND, kept in a field for the same cancellation path.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Podcast26310_PlaylistManager() {
        super("Podcast26310_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; setStatus stores enum names under STATUS,
     * which valueOf maps back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sPref = wrapper.getSharedPreferences("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager", Context.MODE_PRIVATE);

        if (sPref != null) {
            if (sPref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so any component
     * holding a context can call them while the worker thread is busy.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static void setLoadedPlaylist(Playlist list) {
        loadedPlaylist = list;
    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME");
                // loadPlaylist compares this value against a millisecond difference, so the
                // default 86400000 means one day, and zero or less turns the age check off.
                final long maxAgeSecs = intent.getLongExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename fails at once with ERROR_LOADING; when it is null the
                // error broadcast carries no filename extra.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeSecs);
                    // Cancellation is checked after loading, through the flag and both helpers, so
                    // a job cancelled mid-read reports CANCELLED_LOADING even if a playlist came
                    // back.
                    if (cancelled || ((storage != null) && (storage.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent refreshIntent = new Intent();
                            refreshIntent.setAction("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before sending, so a receiver calling
                            // getLoadedPlaylist sees the new playlist; the status stays FRESH as
                            // set by loadPlaylist.
                            loadedPlaylist = newPlaylist;
                            refreshIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(refreshIntent);
                        }
                    } else {
                        Intent refreshIntent = new Intent();
                        refreshIntent.setAction("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        refreshIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS", status.name());
                        refreshIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(refreshIntent);
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist is currently loaded; with none it ends in
                // ERROR_EXPANDING and an error broadcast with neither filename nor id.
                Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;

                    // Each extra must name a string-array resource; an absent one defaults to 0,
                    // for which Resources.getStringArray throws NotFoundException.
                    int fileUrlsResId = intent.getIntExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID", 0), trackTitlesResId =
                            intent.getIntExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID", 0), trackDescriptionsResId =
                            intent.getIntExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0), trackTypesResId =
                            intent.getIntExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty filename; a null filename still passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    Playlist newPlaylist;
                    // The flag is checked before building, so a service already cancelled does not
                    // read the resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        newPlaylist = buildPlaylist(oldPlaylist, getResources(), fileUrlsResId, trackTitlesResId,
                                trackDescriptionsResId, trackTypesResId);
                    }
                    // Catches a cancel that arrived while tracks were being added, since
                    // onStartCommand and onDestroy cancel the builder directly.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is stored before the broadcast; if saving follows, savePlaylist
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent refreshIntent = new Intent();
                            refreshIntent.setAction("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            refreshIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(refreshIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME");
                // Saves the shared static playlist; savePlaylist reports ERROR_SAVING when none is
                // loaded or the filename is null or empty.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Returns a playlist only when loading finished without cancel or failure and the saved
     * timestamp is within maxAgeMillis; otherwise it returns null after setting STALE, NOT_FOUND
     * or ERROR_LOADING, or with no status change when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Load the playlist from the given file
        Playlist newPlaylist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            // FileNotFoundException is a subclass of IOException, so it is caught first to report
            // NOT_FOUND rather than ERROR_LOADING.
            try {
                // The time is taken before load, so the age is measured from when this request
                // began.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long diffMillis = now - storage.timestamp;
                    // A negative difference means the timestamp lies in the future, which also
                    // counts as stale. Example: maxAgeMillis 86400000 and a timestamp 90000000 ms
                    // before now give diffMillis 90000000, above the limit, so STALE and null.
                    if ((maxAgeMillis > 0) && ((diffMillis < 0) || (diffMillis > maxAgeMillis))) {
                        // The playlist's age is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = storage.read(Podcast26310_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // No saved playlist exists
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Keys a builder by the old playlist's id and title, copies its folder, load mode, activity
     * class name and repeat mode, then adds the four resource arrays as tracks; returns null when
     * res is null.
     */
    private Playlist buildPlaylist(Playlist oldPlaylist, Resources res, int fileUrlsResId,
                                   int trackTitlesResId, int trackDescriptionsResId, int trackTypesResId) {
        Playlist newPlaylist = null;
        if (res != null) {
            // Stored in the field before use so onStartCommand or onDestroy can cancel it while
            // addTracks runs.
            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
            if (expander != null) {
                String[] files = res.getStringArray(fileUrlsResId);
                String[] titles = res.getStringArray(trackTitlesResId);
                String[] descriptions = res.getStringArray(trackDescriptionsResId);
                String[] types = res.getStringArray(trackTypesResId);
                expander.path = oldPlaylist.folder;
                expander.loadMode = oldPlaylist.loadMode;
                expander.activityClassName = oldPlaylist.activityClassName;
                expander.repeatMode = oldPlaylist.repeatMode;
                newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
            }
        }
        return newPlaylist;
    }

    /**
     * Writes through a new loader wrapping the playlist; success sets SAVED, broadcasts
     * PLAYLIST_SAVED and returns, while a rejected argument or an IOException falls through to
     * ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Save the playlist to the given file
            storage = new Playlist.PlaylistLoader(playlistToSave);
            if (storage != null) {
                try {
                    storage.save(Podcast26310_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Persists with commit(), which writes synchronously, so the stored status is updated before
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sPref = getSharedPreferences("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager", Context.MODE_PRIVATE);

        if (sPref != null) {
            SharedPreferences.Editor ed = sPref.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }


    /**
     * Every failure path ends here; the STATUS extra carries the current status so receivers can
     * tell the kind of failure, and the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread when the service stops; loaders and builders still pending or
     * running are cancelled so the worker thread can end its job early.
     */
    @Override
    public void onDestroy() {
        // Cancel any pending operations
        if (status != PlaylistStatus.SAVING) {
            // Skipped while the status is SAVING, so a write in progress is not cut off.
            if ((storage != null) && ((storage.isPending()) || (storage.isRunning()))) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before IntentService queues the intent, so CANCEL takes effect while
     * onHandleIntent is still busy with an earlier job; the intent is still handed to super
     * afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which cancels anything still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
