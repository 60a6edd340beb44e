/*
 * Runs playlist load, expand and save jobs on a background worker and reports each outcome as a
 * broadcast intent. Callers start the service with one of the action intents. onHandleIntent
 * dispatches on the action, records progress through setStatus, and ends each job with a success
 * or error broadcast. The playlist from the last successful load or expansion is kept in the
 * static currentPlaylist, and expand and save work on whatever is there, so jobs must run in the
 * order load, then expand, then save. Status is persisted in shared preferences so the static
 * query methods can read it from any context. A cancel intent is acted on in onStartCommand while
 * a job may still be running.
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

/**
 * As an IntentService, it handles queued intents one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Podcast26307_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD_PLAYLIST =
            "com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts are each sent with the default category and carry the extras chosen by
     * the branch that sends them.
     */
    private static final String PLAYLIST_LOADED =
            "com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager" +
            ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
            "com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager" +
            ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            "com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager" +
            ".broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
            "com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager" +
            ".broadcast.PLAYLIST_SAVED";
    private static final String ERROR =
            "com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager" +
            ".broadcast.ERROR";

    /**
     * Extra keys are shared by the request intents and the outcome broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev245803.app672575.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000) is the freshness limit for a load request that
     * gives no max age.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;
    private static final String PREFS_FILENAME =
            "com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Static, so it is shared across instances and reachable through the static accessors. Within
     * onHandleIntent it is replaced only after a successful, uncancelled load or expansion, so a
     * failed job leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds an in-memory copy of the last status passed to setStatus. Broadcasts read it for
     * EXTRA_STATUS, while other components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while the
     * worker thread uses them. playlistStore is reassigned for every load and every save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a cancel intent and never cleared in this class. Once set, every later load or expand
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Podcast26307_PlaylistManager() {
        super("Podcast26307_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so no service instance is needed.
     * It returns UNKNOWN when nothing was ever stored, and valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                final String status = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks compare against the persisted status only. A status such as STALE or
     * CANCELLED_LOADING counts as neither loading nor expanding.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise only a pending or running loader is
        // flagged as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An expansion is cancelled whatever the current status is.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Status is stored before any work so that getStatus reports LOADING for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies. A zero or negative value turns
                // off the staleness check in loadPlaylist.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                // A null or empty filename skips loading and reports ERROR_LOADING through the
                // generic ERROR broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, through the service
                    // flag and both workers. A playlist read before a cancel arrived is therefore
                    // dropped and reported as CANCELLED_LOADING.
                    if (!cancelled && (playlistStore == null ||
                                       !playlistStore.isCancelled()) &&
                                      (playlistExpander == null ||
                                       !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is assigned before the broadcast so receivers
                                // can fetch it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // A null playlist means loadPlaylist stopped at a status such as
                            // STALE, NOT_FOUND or ERROR_LOADING. That status travels in
                            // EXTRA_STATUS of a PLAYLIST_NOT_LOADED broadcast rather than ERROR.
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(errorIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist left by the last load or expansion. With none,
                // ERROR_EXPANDING is reported with no id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id names a string array resource, and a missing extra yields 0.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(
                                                        EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The flag is sampled once so the outcome check below can tell a cancel that
                    // came before the build from one that reached the builder during it.
                    final boolean cancelledBefore = cancelled;
                    Playlist newPlaylist = null;
                    if (cancelledBefore) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The new builder keeps the playlist's id and title and copies its
                                // path, load mode, activity class and repeat mode. It then
                                // receives the four resource arrays through addTracks.
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
                                                                       playlist.title);
                                if (playlistExpander != null) {
                                    final String[] files =
                                            resources.getStringArray(filesResId);
                                    final String[] titles =
                                            resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    playlistExpander.path = playlist.folder;
                                    playlistExpander.loadMode = playlist.loadMode;
                                    playlistExpander.activityClassName = playlist.activityClassName;
                                    playlistExpander.repeatMode = playlist.repeatMode;
                                    final Playlist.PlaylistBuilder builder =
                                            playlistExpander.addTracks(files, titles,
                                                                   descriptions, trackTypes);
                                    newPlaylist = builder.build();
                                }
                            }
                        }
                    }
                    // Outcomes are checked in order. A cancelled builder reports
                    // CANCELLED_EXPANDING with the old id; otherwise a built playlist becomes
                    // current, and a null result reports ERROR_EXPANDING.
                    if (cancelledBefore) {
                        // cancellation already reported above
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (newPlaylist != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction(PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, which carries its id.
                                currentPlaylist = newPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                        newPlaylist.id);
                                sendBroadcast(expandedIntent);
                            }
                            // Saving runs in the same worker call, so its SAVED or error broadcast
                            // follows PLAYLIST_EXPANDED and the status moves on from EXPANDED.
                            if (saveAfterExpanding)
                                savePlaylist(newPlaylist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is current when this intent is handled. With none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as the intent arrives, so a cancel takes effect while the worker is
     * still busy with an earlier intent. Passing the intent on to super still queues it, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf asks the service to stop at once instead of waiting for the queue to
                // drain.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the stored playlist only when the file loads, was neither cancelled nor failed, and
     * is fresh. Every other path returns null, and apart from cancellation it records the reason
     * through setStatus.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before load, so time spent loading does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!(playlistStore.isCancelled() || playlistStore.isFailed())) {
                    final long age = now - playlistStore.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the
                    // age exceeds the limit and STALE is set. A negative age, from a timestamp
                    // later than now, is stale too, and neither case reads the playlist.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ignore) {
                // A missing file gets its own NOT_FOUND status rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Requires a playlist and a non-empty filename. Success returns early after the PLAYLIST_SAVED
     * broadcast; any failed check or IOException falls through to a single ERROR_SAVING report.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore with a loader built around the playlist makes it the object
            // onDestroy inspects. onDestroy leaves it alone while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
                return;
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction(PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(savedIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and writes the name with commit, which is synchronous, so a getStatus call
     * made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name, so receivers tell causes apart by
     * EXTRA_STATUS. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
