/*
 * An IntentService that loads, expands and saves a shared current playlist on its worker thread,
 * one queued intent at a time, and reports each outcome by broadcast. Each step writes a
 * PlaylistStatus both to a field and to private SharedPreferences, and the static readStatus
 * helpers read it back from the preferences. A load replaces currentPlaylist only if the stored
 * file is young enough. An expand builds a new playlist from four string-array resources and can
 * save it straight away, while a save writes out currentPlaylist. A cancel intent is acted on in
 * onStartCommand, which flags the running loader or builder.
 */
package com.mivorio.dev245803.app672575;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26301_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_CURRENT_JOB = "com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.action.CANCEL";
    private static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME";
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String INTENT_EXTRA_STATUS = "com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS";
    private static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app672575.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static, so the playlist outlives each service instance (an IntentService stops once its
     * queue is empty) and is shared with the static getter and setter.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Also read by broadcastError and the not-loaded broadcast, which send its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast26301_PlaylistManager() {
        super("Podcast26301_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when loading finished without cancel or failure and the stored
     * timestamp is within maxAgeMillis of the start time; a maxAgeMillis of zero or less turns the
     * age check off. Otherwise it returns null, with status set to STALE, ERROR_LOADING or
     * NOT_FOUND, or left unchanged when the loader was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count towards its
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // With one day allowed and a timestamp two hours old, age is 7200000 and the
                    // playlist is FRESH; a timestamp in the future gives a negative age and counts
                    // as STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        loadedPlaylist = loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string is turned back into the enum
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences == null || !preferences.contains(PREFS_STATUS_KEY)) {
            return loadedStatus;
        }
        return PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name is reported as ERROR_SAVING with an error
     * broadcast, without touching the loader.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Stored in the shared field, where onStartCommand can still mark it cancelled, although
        // onDestroy skips it while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit blocks until the write finishes, which happens on the worker thread because every
     * caller runs there.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name so receivers can tell which failure happened;
     * file name and playlist id are added only when given.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Based on the persisted value, so it reports the last status written by any instance of the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader being used for saving is left alone; only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Defaults to 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes precedence, so a playlist read just before a cancel is
                // dropped and reported as CANCELLED_LOADING.
                if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Assigned before sending so that receivers calling getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
                    // or LOADING if the loader neither failed nor was cancelled.
                    broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Works on the current playlist as it stands when the intent is handled; EXPANDING
                // is already stored even when there is nothing to expand.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String expandedPlaylistId = playlistToExpand.id;
                // Callers must supply all four array ids; the default 0 is not a valid resource
                // id.
                int fileResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // A null file name passes this test, so saving is attempted and savePlaylist then
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the shared field so onStartCommand and onDestroy can cancel the
                        // build while it runs.
                        expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(fileResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            // Folder, load mode, activity class name and repeat mode come from the
                            // source playlist, and the tracks come from the four resource arrays.
                            builder.path = playlistToExpand.folder;
                            builder.loadMode = playlistToExpand.loadMode;
                            builder.activityClassName = playlistToExpand.activityClassName;
                            builder.repeatMode = playlistToExpand.repeatMode;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled builder outranks a result. On success the status becomes EXPANDED,
                // currentPlaylist is replaced, the broadcast goes out, and an optional save then
                // moves the status to SAVED or ERROR_SAVING.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                } else if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself unless its arguments are rejected.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
            } else if (ACTION_CANCEL_CURRENT_JOB.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start, before the intent is queued, so a cancel reaches a
     * job already running on the worker thread. The cancelled flag stays set for the life of this
     * instance, and stopSelf leads to onDestroy, which also cancels helpers still pending or
     * running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL_CURRENT_JOB.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
