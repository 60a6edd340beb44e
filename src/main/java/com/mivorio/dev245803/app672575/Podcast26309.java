/*
 * Shows a podcast's episode list and controls playback, downloading, sharing and ringtone setting
 * for its tracks through two bound services: an audio player service and an audio cache service.
 * The playlist is built directly from resource arrays, or, when those arrays mark it expandable, a
 * playlist manager service loads or expands it and reports back through broadcasts. onStart binds
 * both services and registers four broadcast receivers, and onStop unbinds and unregisters each of
 * them, so the service and receiver fields are only live between those two callbacks. The playlist
 * field is shared by the receivers, both service connections, the menu handlers and a background
 * task that reconciles each track's cache status with the file system and the player. Menu choices
 * become start-service intents, and the ringtone-style actions pass through a write-settings check
 * and then a storage permission request before a ringtone service is started.
 */
package com.mivorio.dev245803.app672575;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the playlist rows, so the adapter calls back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Podcast26309 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * When false, onCreateItemContextMenu adds neither download entry (groups 11 and 12) to a
     * remote track's menu; the cancel, stream, pause, stop and rewind entries do not depend on it.
     */
    private static boolean allowCacheDownload = false;
    /**
     * Shared by every instance; isParentReachable passes it this activity and a fixed string.
     */
    private static MivorioActivity.ActivityHelper parentResolver = new MivorioActivity.ActivityHelper();

    /**
     * Non-null only between onStart and onStop; the null check in onStart keeps a second onStart
     * from registering a second copy.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True when the track-type and track-file arrays say the playlist can be expanded; it decides
     * whether onCreate goes through the playlist manager, whether onStop saves the playlist and
     * whether onRestart reloads it. It is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists, so
     * onCreateOptionsMenu can show the spinner once the item is created; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; set together with
     * playlistExpandable.
     */
    private boolean needRefresh;
    /**
     * Null until the options menu is built and whenever the refresh item was removed; the progress
     * helpers test it before swapping the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when the platform asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * When true, the first track is played once the audio service connects or updateList finds a
     * service; both places clear it after acting, and onCreate resets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * -1 means not yet chosen; onCreate replaces it with the value from AppInfo.getActivityId, and
     * the share fallbacks pass it to AppInfo.getAppName.
     */
    int themeColor = -1;
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Holds the last toolbar swatch color reported by onToolbarSwatchReady; a report of -1 leaves
     * it unchanged.
     */
    private int swatchColor;

    /**
     * These flags gate menu actions: groups 1, 2 and 3 in onContextItemSelected act only when
     * ringtoneEnabled, notificationEnabled or alarmEnabled is set, shareEnabled both adds group 4
     * to a row menu and lets its handler run, and shareMenuEnabled keeps the share item in the
     * options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; track-info results and errors are delivered through it.
     */
    private final Handler handler = new Handler();

    /**
     * Connection for the audio player service; its callbacks run on the main thread, so they can
     * touch views and the playlist field directly.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Get the service
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            // audioServiceBinding is left set here; unbindAudioService clears both flags together.
            audioServiceBound = true;
            // Nothing is handed over until both a playlist and a live service exist; if the
            // playlist arrives later, the PlaylistManagerReceiver performs the hand-over instead.
            if ((playlist != null) && (audioService != null))
            {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this activity's playlist,
                // with player type 2 and autoplay on.
                if ((p == null) || p.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                else if (playlist.isSamePlaylist(p))
                {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so its current index and playback state are the ones
                    // shown, and the adapter is switched to that instance too.
                    playlist = p;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(p);
                }
                // Runs the cache cleanup now that the player state is known, so rows marked
                // playing or streaming for a track that is not actually playing are reset.
                cacheTask = new CacheCleanupTask();
                if (cacheTask != null)
                    cacheTask.execute(new Void[0]);
                // A pending autoplay request is served once, starting from the first track.
                if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // The goto-current-track menu item depends on audioService, so the menu is re-prepared
            // once the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its value until onDestroy sets it
            // to null.
            audioServiceBound = false;
        }
    };

    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioService audioService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    /**
     * Connection for the audio cache service that stores download status, progress and files for
     * this playlist's tracks.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // As with the audio service, the binder exposes a reference to the service object
            // itself.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            audioCacheBound = true;
            // Asks the cache service to load this activity's cache file; when it finishes, the
            // LOADED broadcast carrying the same file name triggers another cleanup pass in
            // AudioCacheServiceReceiver.
            audioCacheService.requestCache(CACHE_FILE_NAME);
            // If the player is already on this playlist, autoplay is re-enabled on it.
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
                audioService.setAutoPlay(true);
            // The adapter reads download status and progress from the cache to draw each row.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);
            // A cleanup pass now, because the cache may report statuses that no longer match the
            // player.
            cacheTask = new CacheCleanupTask();
            if (cacheTask != null)
                cacheTask.execute(new Void[0]);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clearing the adapter's cache makes rows stop reading from a service that is gone;
            // pendingSource is cleared along with it.
            audioCacheBound = false;
            pendingSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot)null);
        }
    };

    /**
     * Bound and binding flags mirror the audio service pair: bind is skipped while either is set,
     * and unbind runs while either is set.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Holds the most recently started cleanup task; onStop cancels it and sets the field to null.
     */
    private CacheCleanupTask cacheTask;
    private CacheSnapshot pendingSource;

    /**
     * Reconciles each playlist track's cache record with the file system and with the player, off
     * the main thread, and returns whether any record changed so onPostExecute can redraw the
     * list. It copies the playlist, cache and player fields into locals when it starts, so a field
     * replaced during the run does not switch the objects it works on.
     */
    final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheCleanupTask()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed;
            // Locals taken once at the start of the run; each later check in this run uses the
            // same three objects.
            final Playlist playlist = Podcast26309.this.playlist;
            final AudioCacheService audioCacheService = Podcast26309.this.audioCacheService;
            final AudioService audioService = Podcast26309.this.audioService;
            // Both a playlist and a cache service are required; otherwise the task reports no
            // change.
            if ((playlist != null) && (audioCacheService != null))
            {
                // A completed record stays complete only when trim is true and its file exists.
                // For example, if isExternalStorageAvailable returns false, trim is false and
                // every complete record in the playlist is set incomplete, even when its file is
                // present.
                boolean trim = CachePreferences.isExternalStorageAvailable();
                // When set, records still in QUEUED state have their download started during this
                // pass.
                boolean enqueue = CachePreferences.isAutoDownloadEnabled();

                // Get the current playlist, playing track
                if (audioService != null)
                {
                    // trackPlaying is the service's current item only when the service holds this
                    // playlist; otherwise it is AudioItem.empty(), so each isSameTrack comparison
                    // below is made against that empty item.
                    boolean playingSameSource = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem trackPlaying = playingSameSource ? audioService.getCurrentItem() : AudioItem.empty();

                    // Examine each track in the playlist
                    int numTracks = playlist.size();
                    // changed becomes true whenever any cache record is rewritten during the loop.
                    changed = false;
                    // Checking isCancelled on every iteration lets the cancel in onStop end the
                    // loop early.
                    for (int i = 0; (i < numTracks) && (!isCancelled()); i++)
                    {
                        // Null items are skipped instead of failing the whole pass.
                        AudioItem ai = playlist.getItem(i);
                        if (ai == null)
                            continue;

                        String localUri = ai.uri;
                        // Computed before any status change so both the reset and the update below
                        // use the same answer.
                        boolean trackIsPlaying = ai.isSameTrack(trackPlaying);

                        // Cleanup status of each cached track
                        if (audioCacheService.contains(localUri))
                        {
                            // Only records the cache already contains are examined; tracks with no
                            // record skip straight to the player-status step.
                            CacheItem ci = audioCacheService.getItem(localUri);

                            // A completed item is marked incomplete unless trimming
                            // is enabled and its file is still in the cache
                            if (ci.complete && !(trim && isCachedFilePresent(localUri)))
                            {
                                // Marking the record incomplete makes the row stop showing the
                                // track as fully downloaded.
                                audioCacheService.setComplete(localUri, false);
                                changed = true;
                            }

                            // If enqueue is desired, enqueue downloads for any
                            // items that are queued
                            CacheItem.CacheStatus status = ci.status;
                            // Only remote tracks that are not live streams are downloaded, with
                            // the same arguments the plain download menu entry uses; other queued
                            // records are left queued.
                            if (enqueue && (status == CacheItem.CacheStatus.QUEUED))
                            {
                                if (ai.isRemote() && !ai.trackType.isLiveStream())
                                    audioCacheService.download(ai.uri, false, false);
                            }
                            else
                            // If the status shows playing or streaming for a track
                            // that isn't playing, switch it to stopped
                            if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
                            {
                                // Because this is the else branch, only records that are not in
                                // the QUEUED-with-enqueue case reach it. A PLAYING or STREAMING
                                // record is reset to STOPPED when the service is on another
                                // playlist or this track is not the one it is playing.
                                if (!playingSameSource || !trackIsPlaying)
                                {
                                    audioCacheService.setStatus(localUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // If the current track is the source and it is playing,
                        // update the cache status of the track to match
                        if (playingSameSource && trackIsPlaying)
                        {
                            // For the track the service is playing, the record is made to match
                            // the player: STREAMING while streaming, PLAYING while playing from a
                            // file, PAUSED while paused. Any other player state leaves the record
                            // unchanged, and this step runs whether or not the cache already held
                            // a record for the track.
                            if (audioService.isPlaying())
                                if (audioService.isStreaming())
                                {
                                    audioCacheService.setStatus(localUri, CacheItem.CacheStatus.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    audioCacheService.setStatus(localUri, CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setStatus(localUri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Perform limited cleanup if the audio service is not running
                    int numTracks = playlist.size();
                    // Without a player only completeness is checked; playing and streaming
                    // statuses are left as they are because there is no player state to compare
                    // with.
                    changed = false;
                    for (int i = 0; (i < numTracks) && (!isCancelled()); i++)
                    {
                        AudioItem ai = playlist.getItem(i);
                        if (ai == null)
                            continue;
                        String fileId = ai.uri;
                        // The same completeness rule as above: complete stays complete only when
                        // trim is on and the file exists.
                        if (audioCacheService.contains(fileId) && audioCacheService.getItem(fileId).complete
                                && !(trim && isCachedFilePresent(fileId)))
                        {
                            audioCacheService.setComplete(fileId, false);
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                if (playlist != null)
                {
                    AudioCacheService service = audioCacheService;
                }
                // With no playlist or no cache service there is nothing to reconcile, so no redraw
                // is requested.
                changed = false;
            }
            // The flag is boxed for onPostExecute, which redraws only when it is true.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // A cancelled task or an unchanged cache causes no redraw; the recycler and adapter
            // are both checked before notifying.
            if (!isCancelled() && (changed) && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns false for a null cache service or a null or empty uri; otherwise it asks the cache
     * service for the file path and tests whether that file exists. It reads the audioCacheService
     * field at call time, not the cleanup task's local copy.
     */
    private boolean isCachedFilePresent(String uri)
    {
        return    (audioCacheService != null)
               && (uri != null)
               && (uri.length() > 0)
               && (new File(audioCacheService.getFilePath(uri)).exists());
    }

    /**
     * Sets up the list, restores saved state, and either asks the playlist manager for the
     * playlist or builds it directly from resources, leaving service binding to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26309_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the recycler's own size, so item changes skip a relayout of the whole
        // view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the -1 default is replaced, so a value already set before onCreate is kept.
        if (themeColor == -1)
            themeColor = AppInfo.getActivityId(this);

        boolean restoringTrackInfo;
        // Every field written by onSaveInstanceState is read back here; strings missing from the
        // bundle come back null and the scroll offset defaults to 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD7_HTML);
            pendingTrack = (AudioItem)savedInstanceState.getParcelable(SAVED_STATE_TRACK);
            // The track info is treated as being restored when a lookup was pending or the dialog
            // was showing; that decides the maximum playlist age passed to startPlaylistLoad
            // below.
            restoringTrackInfo = pendingTrack != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            // Pushes the restored status message straight back into the title view.
            if (statusText != null)
                setStatusText(statusText);
            progressPending = savedInstanceState.getBoolean(SAVED_STATE_GET_METADATA_ACTIVE);
            needRefresh = savedInstanceState.getBoolean(SAVED_STATE_NEEDS_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_IS_EXPANDABLE);
        }
        else
            restoringTrackInfo = false;

        // Autoplay never carries over from a previous instance.
        pendingAutoPlay = false;
        // If the manager is already loading or expanding, a new request is not started; this
        // instance waits for the manager's broadcast instead.
        if (!Podcast26309_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided by the track-type and track-file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26309_track_types, R.array.Podcast26309_track_files);
            if (playlistExpandable)
            {
                // An expandable playlist keeps the refresh menu item so the user can expand it
                // again.
                needRefresh = true;
                // Only accept a day-old saved playlist when no track info is being shown
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A playlist that cannot be expanded is built here from the four resource arrays:
                // manual load mode, shuffle from getShuffleMode, repeat off, and the episode
                // activity class name for each track. It is shown at once with updateList.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.path = "Podcast26309/podcast_playlist_672575_245803_26309";
                Playlist.PlaylistBuilder tracks = pb.addTracks(this, R.array.Podcast26309_track_files,
                        R.array.Podcast26309_track_titles, R.array.Podcast26309_track_descriptions,
                        R.array.Podcast26309_track_types);
                tracks.loadMode = Playlist.LoadMode.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.activityClassName = "com.mivorio.dev245803.app672575.Podcast26309_Episode";
                playlist = tracks.build();
                updateList();
            }
        }
        else
        {
            // Without saved state the expandability flags are computed here; with saved state the
            // restored values are kept.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26309_track_types, R.array.Podcast26309_track_files);
            // During an expansion the spinner is requested; if the menu does not exist yet,
            // showRefreshProgress only sets progressPending and onCreateOptionsMenu shows it
            // later.
            if (Podcast26309_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // AdLoader fills the content ad layout of this screen.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded; it stays -1 if no display is returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Writes the track-info state, status text and refresh flags so onCreate can rebuild the same
     * screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // The pending track is written only while a lookup is in progress; its presence on restore
        // marks the track info as being restored.
        if (pendingTrack != null)
            state.putParcelable(SAVED_STATE_TRACK, pendingTrack);
        state.putString(SAVED_STATE_LAST_BAD7_HTML, lastBadHtml);
        state.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing and its view exists;
        // otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View layout = trackInfoView.findViewById(R.id.scrollview);
            if (layout != null)
            {
                trackInfoScrollY = layout.getScrollY();
                state.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(SAVED_STATE_GET_METADATA_ACTIVE, progressPending);
        state.putBoolean(SAVED_STATE_NEEDS_REFRESH, needRefresh);
        state.putBoolean(SAVED_STATE_IS_EXPANDABLE, playlistExpandable);
        state.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle b)
    {
        super.onRestoreInstanceState(b);
    }

    /**
     * Sets configChanging just before the platform keeps the non-configuration instance, which it
     * does when the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles cache service broadcasts while the activity is started: status changes redraw the
     * list, a finished download can start playback, deletions and errors are reported with a
     * toast, and the load of this activity's cache file triggers a cleanup pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A status change on any item redraws every row, since this broadcast is not tied to a
            // row index here.
            if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // The service issues this when an item's status changed
                // Refresh the list to show the new status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Start playback of the downloaded file if autoplay was requested
                boolean autoPlay = false;
                // The file id is the track's uri; the playlist lookup below maps it to a row.
                String fileId = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                // An empty id or no playlist means nothing can be played.
                if ((fileId != null) && (fileId.length() > 0) && (playlist != null))
                {
                    // -1 means the downloaded file is not in this playlist, so the broadcast is
                    // ignored.
                    int index = playlist.indexOfUri(fileId);
                    autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                    // Playback starts only when the request that caused the download asked for
                    // autoplay, as the download-and-play menu entry does.
                    if ((index != -1) && autoPlay)
                    {
                        // A bound service gets the playlist first; the PLAY intent with the track
                        // index and player type 2 is started either way, and bindAudioService does
                        // nothing if the service is already bound or being bound.
                        if (audioService != null)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                        }
                        Intent i = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null, Podcast26309.this, AudioService.class);
                        i.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", index);
                        i.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                        startService(i);
                        bindAudioService();
                    }
                }
            }
            else
            if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action))
            {
                // Tell the user the file was deleted if it is in the current playlist
                String fileId = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                // The toast is shown only for files that belong to this playlist.
                if ((fileId != null) && (fileId.length() > 0) && ((playlist != null) && (playlist.indexOfUri(fileId) != -1)))
                {
                    Toast.makeText(Podcast26309.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else
            if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action))
            {
                // This broadcast occurs when the cached list is finished loading.  Since the
                // adapter may have been initialized before the load was complete, notify
                // a data set change after cleaning up items that require it
                String fileId = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
                // A LOADED broadcast for any other file name is ignored.
                if ((fileId != null) && (fileId.equals(CACHE_FILE_NAME)))
                {
                    // The cleanup task runs because the adapter may have drawn rows before the
                    // cache finished loading; the immediate redraw shows the loaded statuses, and
                    // the task redraws again if it changes any.
                    cacheTask = new CacheCleanupTask();
                    if (cacheTask != null)
                        cacheTask.execute(new Void[0]);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else
            if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action))
            {
                // Tell the user what went wrong
                String errmsg = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                // Only a non-empty error message is shown.
                if ((errmsg != null) && (errmsg.length() > 0))
                {
                    Toast.makeText(Podcast26309.this, errmsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles player broadcasts, but only while the service is playing this activity's playlist;
     * the check runs before the action is even examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist is false with no service, no playlist or a different
            // playlist in the service, so every action is ignored in those cases.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action))
            {
                String audioState = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
                int playerIndex = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);
                // Any player state change redraws every row so the play and pause marks follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the UI with the new position if the server sent one
                if (seekBar != null)
                {
                    // The position is in milliseconds and defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    // The time view is looked up lazily and cached in the field.
                    if (timeCurrentView == null)
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    if (timeCurrentView != null)
                        timeCurrentView.setText(TimeFormatter.formatMillis(position));
                }
            }
            else
            if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else
            if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action))
            {
                // The error is shown in the title view and kept in statusText, so it is saved and
                // restored across recreation.
                String error = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                if (error != null)
                    setStatusText(error);
            }
        }
    }

    /**
     * Stores the text first so onSaveInstanceState keeps it, then shows it in the title view;
     * trackTitleView is looked up again whenever onStop or playTrackAt has cleared it.
     */
    private void setStatusText(String token)
    {
        statusText = token;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Last status message; null means none, and onCreate restores it only when non-null.
     */
    private String statusText;

    /**
     * Creates the list adapter on first use or points the existing one at the current playlist and
     * cache, then scrolls to the saved position and serves a pending autoplay.
     */
    private void updateList()
    {
        if (recyclerView != null)
        {
            // The first adapter is created with the activity, the current playlist, the cache
            // service (which may still be null) and this screen's row layout.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast26309));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                    // A null cache service does not overwrite the cache the adapter already holds.
                    if (audioCacheService != null)
                        adapter.setCache(audioCacheService);
                }
            }

            // Reset adapter position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // Track 0 is played only when the service is stopped, or paused on another playlist.
            // For example, with the service paused on this same playlist nothing is restarted, but
            // the request is still cleared.
            if (pendingAutoPlay && (playlist != null) && (audioService != null))
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playlistIsAlreadyPlaying = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsAlreadyPlaying))
                    playTrackAt(0);
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The two flags keep overlapping calls from issuing a second bind; BIND_AUTO_CREATE creates
     * the service if it is not running, and the START intent carries player type 2.
     */
    private void bindAudioService()
    {
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.START", null, Podcast26309.this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds while bound or still binding, then clears both flags so the next bindAudioService
     * call binds again.
     */
    private void unbindAudioService()
    {
        if (audioServiceBound || audioServiceBinding)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
    }

    /**
     * Same guard as bindAudioService, for the cache service; the flags are cleared in
     * unbindAudioCacheService.
     */
    private void bindAudioCacheService()
    {
        if (!audioCacheBound && !audioCacheBinding)
        {
            audioCacheBinding = true;
            bindService(new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START", null, Podcast26309.this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.mivorio.dev245803.app672575.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the results of the playlist manager's load and expand operations: a loaded or
     * expanded playlist replaces the current one, a failed load falls back to expansion, and an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // songIsPlaying is true when the service has no playlist or holds the same one;
                // with no service it stays false, so the block that uses audioService below is
                // never reached with a null service.
                boolean songIsPlaying = false;
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null)
                        songIsPlaying = true;
                    else
                        if (currentPlaylist.isSamePlaylist(playlist))
                            songIsPlaying = true;
                }
                // Repeat mode comes from saved preferences; shuffle mode is read before the
                // playlist field is replaced, so the old playlist's shuffle mode carries over to
                // the new one.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the loaded playlist as its current playlist; null leaves
                // everything as it was.
                Playlist p = Podcast26309_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list is redrawn, so the rows show the
                    // service's current track and playback state.
                    syncServicePlaylist(playlist);

                    // Update the UI and continue playing if not stopped
                    updateList();
                    // A loaded playlist is written back through the manager; the expanded case
                    // does not do this because expandPlaylist asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (songIsPlaying)
                    {
                        // When the service had no playlist or was on this one, it is pointed at
                        // the new instance with player type 2.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else
            if ("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that no saved playlist was loaded, the playlist is
                // rebuilt by expansion, which also shows the spinner.
                expandPlaylist();
            }
            else
            if ("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean songIsPlaying = false;
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null)
                        songIsPlaying = true;
                    else
                        if (currentPlaylist.isSamePlaylist(playlist))
                            songIsPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Podcast26309_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the UI and continue playing if not stopped
                    updateList();
                    if (songIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden after an expansion whether or not the manager had a
                // playlist to return.
                hideRefreshProgress();
            }
            else
            if ("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is converted with Enum.valueOf, which throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track and state over to the newly loaded playlist
    private void syncServicePlaylist(Playlist loaded)
    {
        // Nothing happens without a service or a loaded playlist.
        if ((audioService != null) && (loaded != null))
        {
            Playlist current = audioService.getPlaylist();
            // When the service has no playlist, no index or state is carried over; the service
            // simply receives the loaded playlist.
            if (current != null)
            {
                // When this is called from the receiver, the playlist field already holds the
                // loaded playlist, so this compares the service's playlist with it; if they are
                // equal, only the playback state is copied.
                if (!current.equals(playlist))
                {
                    // A service playing some other playlist is left untouched and keeps its own
                    // playlist.
                    if (!current.isSamePlaylist(loaded))
                        return;
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is looked up in the loaded list,
                    // first by item and then by uri; for example, index -1 with the current item's
                    // uri at row 5 of the loaded list gives 5.
                    int index = current.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null)
                        {
                            index = loaded.indexOf(ai);
                            if (index == -1)
                                index = loaded.indexOfUri(ai.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index that is not valid in the loaded list, such as -1, leaves the loaded
                    // list's current index as it was.
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                // The loaded playlist takes the service's playback state so context menus built
                // from it match the player.
                loaded.playbackState = audioService.getPlaybackState();
            }
            // The service now plays from the loaded instance, with player type 2.
            audioService.setPlaylist(loaded);
            audioService.playerType = 2;
        }
    }

    /**
     * Sets this playlist as the manager's current one before starting the SAVE action, so the
     * manager writes this instance to the JSON file named in the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.action.SAVE", null, Podcast26309.this, Podcast26309_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26309_playlist.json");
        Podcast26309_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes index the current track, then has the service play it from the offset the cache
     * remembers for that track. Nothing is started when there is no adapter, no item at index, or
     * no service.
     */
    private void playTrackAt(int index)
    {
        // The playlist's index is set even when no item or service is found afterwards.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem ai = null;
        if (adapter != null)
            ai = (AudioItem)adapter.getItem(index);
        if (ai != null)
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                // The play action comes from the service itself, and the intent targets the
                // service's own class.
                Intent i = new Intent(audioService.getPlayAction(), null, Podcast26309.this, audioService.getClass());
                i.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", index);
                if (audioCacheService != null)
                {
                    // A stored progress of 0 or more is sent as the seek target; a negative value
                    // means none is sent.
                    int pos = audioCacheService.getProgress(ai.uri);
                    if (pos >= 0)
                        i.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", pos);
                }
                startService(i);
                // Cleared so the title view is looked up again the next time a status is shown.
                trackTitleView = null;
                // If the service is not yet bound, it is bound with the same play intent.
                if (!audioServiceBound)
                {
                    audioServiceBinding = true;
                    bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save it
     * afterwards, and shows the refresh spinner while that runs.
     */
    private void expandPlaylist()
    {
        // The intent uses the application context, so it does not hold this activity.
        Intent intent = new Intent("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast26309_PlaylistManager.class);

        // Make sure the playlist builder information is complete before storing it
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(Podcast26309.this);
        pb.path = "Podcast26309/podcast_playlist_672575_245803_26309";
        pb.loadMode = Playlist.LoadMode.MANUAL;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.activityClassName = "com.mivorio.dev245803.app672575.Podcast26309_Episode";
        Podcast26309_PlaylistManager.setCurrentPlaylist(pb.build());
        // Now start the service, and indicate what operation should be
        // performed, and how the playlist should be initialized
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26309_track_files);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26309_track_titles);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26309_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26309_track_types);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26309_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the oldest age in milliseconds it
     * may accept; onCreate passes a day or 0, and onRestart passes a day.
     */
    private void startPlaylistLoad(long maxAgeMills)
    {
        Intent intent = new Intent("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.action.LOAD", null, Podcast26309.this, Podcast26309_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26309_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMills);
        startService(intent);
    }

    /**
     * Prefers the playlist's shuffle mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists; mode starts as null, so the first test always passes.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    /**
     * Reads the repeat mode that setRepeatMode stores; a missing value or a name that is not a
     * RepeatMode constant gives OFF. For example, a stored ALL_TRACKS returns ALL_TRACKS, while
     * any other unknown string is caught and returns OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app672575.SoundBoardActivity", Context.MODE_PRIVATE);
        String name = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        if (name != null)
        {
            try
            {
                return Playlist.RepeatMode.valueOf(name);
            }
            catch (IllegalArgumentException e)
            {
                // an unknown name leaves repeat off
            }
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Records the list scroll position, and when a playlist exists its playback state name and
     * current index, in this activity's private preferences; updateList reads listIndex back.
     */
    private void savePlaylistState()
    {
        // Keep track of user expectation for the first
        // visible item we see
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, and it is stored as the first row instead.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1)
                firstItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putInt("listIndex", firstItem);
                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk when onPause returns.
                    e.commit();
                }
            }
        }
    }

    /**
     * With the refresh item present, its action view becomes an indeterminate progress bar;
     * otherwise the request is kept in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Clears any pending request even when the menu item is absent, so the spinner is not shown
     * later.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        progressPending = false;
    }

    /**
     * True only when a service exists, a playlist exists and the service holds the same playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return    (audioService != null)
               && (playlist != null)
               && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A single toast is reused so repeated repeat-mode toggles replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Applies the repeat mode to the service and the playlist and stores its name under
     * REPEAT_MODE for getSavedRepeatMode; the options menu passes null, so only the indicator
     * button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app672575.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Builds the share text for one track: the title, any artist, album and date in parentheses,
     * then the uri, all wrapped in the listening_to string. For example, title Ep 1, artist A and
     * no album or date give Ep 1 (A) followed by a space and the uri; with no title the uri alone
     * is used, and a null item gives an empty label.
     */
    private String buildTrackLabel(AudioItem ai)
    {
        String label;
        if (ai != null)
        {
            String title = ai.title;
            if (title != null && title.length() > 0)
            {
                String artist = ai.artist;
                String album = ai.album;
                String pubDate = ai.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                // The parenthesis is added only when at least one detail exists, and the first
                // detail present has no leading comma.
                if (hasArtist || hasAlbum || hasDate)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        // Dates are parsed by DateParser and shown as a date with an abbreviated
                        // month.
                        if (hasDate)
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasDate)
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    else if (hasDate)
                        details = details + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    title = details + ")";
                }
                // The title, now with any details, is followed by a space and the track uri.
                label = (title.length() > 0 ? title + " " : title) + ai.uri;
            }
            else
            {
                String uri = ai.uri;
                if (uri != null && uri.length() > 0)
                    label = ai.uri;
                else
                    label = "";
            }
        }
        else
            label = "";
        return getString(R.string.listening_to, label);
    }

    /**
     * Opens the episode screen at the tapped row, with CLEAR_TOP so an existing episode screen on
     * the back stack is reused, and sets the manager's current playlist to this one before the
     * launch, which goes through AdLoader. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            Intent intent = new Intent(this, Podcast26309_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast26309_PlaylistManager.setCurrentPlaylist(playlist);
            final Intent fIntent = intent;
            AdLoader.launch(this, new ActivityLauncher(this, fIntent));
        }
    }

    /**
     * Builds a row's context menu: each entry's group id names the action and its item id is the
     * row position, which onContextItemSelected decodes. Cache-related entries appear only while
     * the cache service is bound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        int groupId;
        // Nothing is added for an invalid position or a missing playlist.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null)
            {
                // Remote tracks that are not yet cached get the download, cancel and stream
                // entries; the else branch handles local or cached tracks.
                if ((item != null) && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri))
                {
                    // Remote track that has not been downloaded yet
                    if (allowCacheDownload)
                    {
                        CacheItem.CacheStatus status;
                        // Downloading is offered unless the status is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING; download-and-play is left out while streaming.
                        // For example, a STREAMING track gets only the plain download entry.
                        boolean canDownload = (audioCacheService != null)
                                && ((status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING);
                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            {
                                groupId = 11;
                                menu.add(groupId, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            groupId = 12;
                            menu.add(groupId, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the cache reports DOWNLOADING.
                    boolean isDownloading = (audioCacheService != null)
                            && (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (isDownloading)
                    {
                        groupId = 13;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (audioCacheService != null)
                            && ((streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING)
                            && (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
                            && (streamStatus != CacheItem.CacheStatus.DOWNLOADED)
                            && (streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (canStream)
                    {
                        groupId = 14;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as current only when the service holds this playlist and the
                    // row is the playlist's current index.
                    boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                    // For remote tracks the pause entry follows the live player state, not the
                    // playlist's stored state.
                    if (isCurrent && audioService.isPlaying())
                    {
                        // Pause the current track
                        groupId = 16;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while playing or paused, and rewind while the player position
                    // is above 0; a row that is not current gets rewind when its stored progress
                    // is above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        // Stop the current track
                        groupId = 17;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_stop);
                        // and allow user to rewind if playing
                        if ((audioService != null) && (audioService.getPosition() > 0))
                        {
                            groupId = 18;
                            menu.add(groupId, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        groupId = 18;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // For local or cached tracks the stored playlist.playbackState, which
                    // syncServicePlaylist copies from the service, decides which entries appear.
                    boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    // Play is offered unless this row is current and its state is Playing.
                    if (!isCurrent || playerState != AudioService.PlaybackState.Playing)
                    {
                        // Play the track
                        groupId = 15;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent)
                    {
                        // Pause appears while Playing or Preparing; stop appears in any state
                        // other than Stopped.
                        if ((playerState == AudioService.PlaybackState.Playing) || (playerState == AudioService.PlaybackState.Preparing))
                        {
                            // Pause the current track
                            groupId = 16;
                            menu.add(groupId, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped)
                        {
                            // Stop the current track
                            groupId = 17;
                            menu.add(groupId, position, 0, R.string.audio_context_menu_stop);
                        }
                        // and allow user to rewind if playing
                        if ((audioService != null) && (audioService.getPosition() > 0))
                        {
                            groupId = 18;
                            menu.add(groupId, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        groupId = 18;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for tracks the cache holds.
                    if (item != null && audioCacheService.isCached(item.uri))
                    {
                        groupId = 19;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added whether or not the cache service is bound.
            if (shareEnabled)
            {
                groupId = 4;
                menu.add(groupId, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a row context-menu choice by its group id, using the item id as the playlist row.
     * Every handled group returns true; an item id of -1 or an unknown group goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
            case 1:
                // Groups 1 to 3 start the permission chain: with write-settings access the storage
                // permission is requested next, otherwise the user is first sent to the system
                // settings screen, and onActivityResult resumes the chain with the saved request
                // and row.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_SET_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_SET_NOTIFICATION, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemId);
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_SET_ALARM, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, itemId);
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    // Group 4 shares the selected track's label as plain text; the listening_to
                    // string with the app name is used when the label is empty.
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null)
                        {
                            // Build the share intent based on what the user has
                            // selected
                            String text = buildTrackLabel(ai);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(Podcast26309.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(Podcast26309.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                // Group 6 stores the track and shows the progress dialog; onPrepareDialog then
                // starts the info lookup for that track.
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null)
                    {
                        ai.trackType.isLiveStream();
                        pendingTrack = ai;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Group 11 downloads and plays a remote, non-live track; without a bound cache
                // service a DOWNLOAD intent with AUTOPLAY true is sent instead, and the DOWNLOADED
                // broadcast handler then starts playback.
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(itemId);
                    if ((ai != null) && ai.isRemote() && !ai.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(ai.uri, false, true);
                        else
                        {
                            Intent i = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", ai.uri);
                            i.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
                            startService(i);
                        }
                    }
                }
                break;
            case 12:
                // Group 12 is the same download with autoplay off.
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(itemId);
                    if ((ai != null) && ai.isRemote() && !ai.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(ai.uri, false, false);
                        else
                        {
                            Intent i = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", ai.uri);
                            i.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null)
                        audioCacheService.cancelDownload(ai.uri);
                }
                break;
            // Streaming and playing both go through playTrackAt, which sends the play intent to
            // the service.
            case 14:
                playTrackAt(itemId);
                break;
            case 15:
                playTrackAt(itemId);
                break;
            case 16:
                // Pause and stop act only on the current row of the playlist the service is
                // playing; other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getPauseAction(), null, Podcast26309.this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getStopAction(), null, Podcast26309.this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind seeks the player to 0 and clears the stored progress for the current row;
                // for any other row only the stored progress is cleared. Either way the list is
                // redrawn so the progress display updates.
                if (audioService != null && playlist != null)
                {
                    boolean redrawRequired = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        redrawRequired = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        redrawRequired = true;
                    }
                    if (redrawRequired)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Group 19 deletes the cached file, through the bound cache service or through a
                // DELETE intent when it is not bound.
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(ai.uri);
                        else
                        {
                            Intent i = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", ai.uri);
                            startService(i);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the options menu, keeping the share item only when shareMenuEnabled is set and the
     * refresh item only when needRefresh is set; the base class receives the inflater and the menu
     * for its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                // When enabled, share is always shown on the toolbar with the share icon.
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh)
        {
            // Once refresh exists, a spinner requested earlier through progressPending is shown
            // now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Resumes the permission chain after the system settings screen: with write access granted,
     * the storage permission is requested for the saved request and row; without it, both pending
     * values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_SYSTEM_SETTINGS)
        {   // Returning from system settings
            if (canWriteSettings())
            {   // Permission is granted to write settings,
                // continue by requesting external storage permission
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
            }
            else
            {   // No permission granted, reset the pending values
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Applies the storage permission result: the first grant result decides whether the saved row
     * is set as a ringtone, notification or alarm sound. For example, a granted
     * REQUEST_SET_NOTIFICATION calls setTrackAsRingtone with TYPE_NOTIFICATION. The pending values
     * are cleared after every result, including one for another request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The goto-current-track item is visible only when the service plays this playlist and it has
     * a current index; the invalidate calls after binding and loading re-run this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem goToCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        if (goToCurrentMenuItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean playlistIsAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean itemVisibility = playlistIsAlreadyPlaying && (currentTrack != -1);
                goToCurrentMenuItem.setVisible(itemVisibility);
            }
            else
                goToCurrentMenuItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options-menu items; any item not handled here, or a playlist action taken without a
     * playlist, goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist, so
                // updateList can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            // Shares what is playing: with an active service, the now-playing text (unless it is
            // the no_track string) followed by the current item's uri; otherwise the label of the
            // playlist's current track. An empty result falls back to the app name.
            case R.id.share:
                {
                    // Build the share intent based on what is playing
                    String text = "";
                    if ((audioService != null) && audioService.isActive())
                    {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, title);
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null)
                        {
                            if (text.length() > 0)
                                text += " ";
                            text += ai.uri;
                        }
                    }
                    else
                    {
                        if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                            text = buildTrackLabel(playlist.getCurrentItem());
                    }
                    if (text.length() == 0)
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(shareIntent);
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Podcast26309.this, audioService.getClass()));
                handled = true;
                break;
            // Shuffle choices change only the activity's playlist; the service's mode is not set
            // here.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleOn;
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleOff;
                    handled = true;
                }
                break;
            // Repeat choices go through setRepeatMode with no message, so no toast appears.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Opens the episode screen at the current track only when the service is playing
                // this playlist; otherwise a toast says there is no current track.
                if ((playlist != null) && (audioService != null))
                {
                    boolean playlistIsAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (playlistIsAlreadyPlaying && (currentTrack != -1))
                    {
                        Intent intent = new Intent(this, Podcast26309_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast26309_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                    else
                        Toast.makeText(Podcast26309.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(Podcast26309.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the transport and indicator buttons; play, pause and stop need a bound service,
     * while previous and next fall back to moving the local playlist when the service is on
     * another playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service is given the playlist and told to play its current index, or index 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent i = new Intent(audioService.getPlayAction(), null, Podcast26309.this, audioService.getClass());
                i.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                startService(i);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, Podcast26309.this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, Podcast26309.this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service while it plays this playlist; otherwise only the
            // local cursor moves and the list is redrawn.
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, Podcast26309.this, audioService.getClass()));
            else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Podcast26309.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getNextAction(), null, Podcast26309.this, audioService.getClass()));
            else
                if (playlist != null)
                {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Podcast26309.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode;
            String shuffleText;
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL; the toast is shown even when
            // there is no playlist to change.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                shuffleText = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                shuffleText = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null)
                playlist.shuffleMode = shuffleMode;
            Toast.makeText(this, shuffleText, Toast.LENGTH_SHORT).show();
        }
        else if (id == R.id.indicator_repeat)
        {
            // Toggle the repeat options
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode; a missing playlist or mode is treated as OFF.
            String repeatText = "";
            switch (repeatMode)
            {
                case OFF:
                    repeatText = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatText);
                    break;
                case ONE_TRACK:
                    repeatText = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatText);
                    break;
                case ALL_TRACKS:
                    repeatText = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, repeatText);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void setContentView()
    {
        // The whole screen, including the recycler and ad layout used in onCreate, comes from the
        // audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent can be reached is delegated to the shared helper.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor)
    {
        // A color of -1 is ignored so an earlier swatch color is kept.
        if (color != -1)
            swatchColor = color;
    }

    /**
     * Saves the list position and playback state each time the activity pauses, then clears
     * configChanging.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
     * expansion, a SAVED status a load of a saved playlist up to 24 × 60 × 60 × 1000 = 86,400,000
     * ms old, and any other status nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.resume();
            PlaylistStatus status = Podcast26309_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(24 * 60 * 60 * 1000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Binds both services and registers the four receivers; each registration is skipped while its
     * receiver field is still set, and onStop clears them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The default play mode is re-read on each start so preference changes take effect.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        bindAudioService();
        bindAudioCacheService();

        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
            // An intent with no categories still passes the filter's category test, so broadcasts
            // sent without a category are received.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                registerReceiver(audioCacheReceiver, filter);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app672575.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app672575.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app672575.Podcast26309.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Releases everything onStart acquired, in order: save the playlist, cancel the cleanup task,
     * unbind the player, detach the cache from the adapter, unbind the cache, unregister the
     * receivers, then drop view references and hide the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Podcast26309_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            // Cancelling with interruption ends the cleanup loop early through its isCancelled
            // checks.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        unbindAudioService();

        // The adapter drops its cache reference before the cache service is unbound, so rows do
        // not read from it afterwards.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSnapshot)null);
        unbindAudioCacheService();

        if (audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a spinner is not reshown after a restart.
        hideRefreshProgress();
    }

    /**
     * Unbinds while bound or still binding and clears both flags so the next bindAudioCacheService
     * call binds again.
     */
    private void unbindAudioCacheService()
    {
        if (audioCacheBound || audioCacheBinding)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }
    }

    /**
     * Cancels any running track-info lookup and drops the pending track and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Creates the two managed dialogs: the track info dialog, whose view is kept for
     * onPrepareDialog, and the progress dialog shown while track info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d = null;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder ab = new AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the info dialog with OK or back clears showingTrackInfo, so
                            // it is not reopened after recreation.
                            showingTrackInfo = false;
                        }
                    }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }
                );
            d = ab.create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog pd = new ProgressDialog(this);
            d = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup and discards the dialog,
                        // so a later request builds a new one; if no task is running, nothing is
                        // done.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
            );
            break;
        default:
            d = super.onCreateDialog(id);
            break;
        }
        return d;
    }

    /**
     * Fills the info dialog from the saved fields, or starts the info lookup for the pending track
     * when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Each section's heading, divider line and text are shown only when its value is
            // non-empty and hidden with GONE otherwise; a missing title shows the
            // track_has_no_title string.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView tv;
                View title = trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    tv = (TextView)title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }

                View heading;
                View line;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted to the view's queue so it runs after this
                        // preparation finishes, restoring the offset saved in onSaveInstanceState
                        // or the 0 set by onTrackInfoReady.
                        final ScrollView layout = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (layout != null)
                            layout.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            layout.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // With no pending track, an error runnable is posted instead of a lookup.
            AudioItem ai = pendingTrack;
            if (ai != null)
            {
                // Live streams read a status page unless its uri equals lastBadHtml, in which case
                // onTrackInfoReady is called at once with an empty StreamInfo.
                if (ai.trackType.isLiveStream())
                {
                    // Live streams get their info from the stream's status page
                    if (isNewHtml(ai.uri))
                    {
                        pendingTrack = ai;
                        // The download listener reports back to this activity for the given track.
                        Podcast26309TrackDownloadListener callback = new Podcast26309TrackDownloadListener(this, ai);
                        Downloader task = new Downloader(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ai.uri});
                    }
                    else
                        onTrackInfoReady(ai, StreamInfo.empty());
                }
                else
                {
                    pendingTrack = ai;
                    Podcast26309TrackInfoCallback callback = new Podcast26309TrackInfoCallback(this, ai);
                    // Asset tracks are read from the packaged assets; other tracks go to a
                    // StreamInfoTask with the uri.
                    if (ai.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            // Assets are looked up relative to the playlist's asset folder
                            String fileName = ai.uri;
                            // For example, folder audio and uri ep1.mp3 give audio/ep1.mp3; a null
                            // or empty folder uses ep1.mp3 alone.
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ioe)
                        {
                            // If the asset cannot be opened, the lookup is dropped and a runnable
                            // for this track is posted to the handler.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                                handler.post(new Podcast26309TrackInfoRunnable(this, ai));
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ai.uri});
                    }
                }
            }
            else if (handler != null)
                handler.post(new Podcast26309TrackInfoErrorRunnable(this));
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml; a null lastBadHtml accepts every non-null
     * uri.
     */
    private boolean isNewHtml(String uri)
    {
        return    (uri != null)
               && (!uri.equals(lastBadHtml));
    }

    /**
     * True while the info dialog should be open; saved across recreation and cleared when the
     * dialog is closed.
     */
    boolean showingTrackInfo;
    /**
     * The running info lookup; null when none is running.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * volatile, so a value written on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Drops the running lookup and the pending track together.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * Makes the next info dialog open at the top.
     */
    void refreshTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    void showTrackInfoDialog()
    {
    }

    /**
     * Receives the fetched stream info for a track: the pending lookup is cleared at once, and the
     * dialog fields are filled and the info dialog shown on the handler's thread.
     */
    void onTrackInfoReady(final AudioItem ai, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(
               new Runnable()
               {
                   @Override
                   public final void run()
                   {
                       removeDialog(DIALOG_GETTING_TRACK_INFO);
                       // info is compared by reference with StreamInfo.empty(); a non-empty result
                       // adds the stream's title after a blank line and a status block, and
                       // otherwise only the track title is used.
                       if ((info != null) && (info != StreamInfo.empty()))
                       {
                           String lineBreak = System.getProperty("line.separator");
                           if (info.getTitle().length() > 0)
                               trackInfoTitle = ai.title+lineBreak+lineBreak+info.getTitle();
                           else
                               trackInfoTitle = ai.title;
                           // The status block reads online when status is nonzero and offline for
                           // 0, then lists current and unique listeners, peak listeners, maximum
                           // listeners and bitrate, one per line.
                           StringBuilder sb = new StringBuilder(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                           sb.append(lineBreak);
                           sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
                           sb.append(lineBreak);
                           sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
                           sb.append(lineBreak);
                           sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
                           sb.append(lineBreak);
                           sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
                           trackInfoShoutcast = sb.toString();
                       }
                       else
                       {
                           trackInfoTitle = ai.title;
                           trackInfoShoutcast = "";
                       }
                       // Artist, album and year are cleared, so those sections are hidden; the
                       // description comes from the track.
                       trackInfoArtist = "";
                       trackInfoAlbum = "";
                       trackInfoYear = "";
                       trackInfoDescription = ai.description;
                       trackInfoScrollY = 0;
                       showingTrackInfo = true;
                       showDialog(DIALOG_TRACK_INFO);
                       isNewHtml(ai.uri);
                   }
               }
            );
        }
    }

    /**
     * Views are looked up lazily; onStop clears the title and seek bar references, and playTrackAt
     * clears the title reference.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Each run flips the time label between visible and invisible, starting from invisible, and
     * does nothing while the label is not found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (timeCurrentView != null)
                {
                    if (blinkVisible)
                        timeCurrentView.setVisibility(View.VISIBLE);
                    else
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );
    private boolean blinkVisible = false;
    /**
     * Updates the seek bar and time label from the player's position and reposts itself every 1000
     * ms while the service is playing; it stops once the player is not playing or there is no
     * service or seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00, while the bar itself is still given -1.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null)
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText(TimeFormatter.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null)
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * -1 means no request is pending; these carry the request code and row across the settings
     * screen and the permission dialogs.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Saves the request and row, then asks the user to open the system write-settings screen for
     * this package; the answer arrives in onActivityResult under REQUEST_SYSTEM_SETTINGS. Cancel,
     * back or any button other than OK clears both pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemId;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev245803.app672575"));
                        startActivityForResult(settingsIntent, REQUEST_SYSTEM_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Checks the storage permission and requests it if needed.
     * If the permission is already granted, the track is set
     * immediately. Otherwise, it may first show a dialog explaining
     * why storage access is requested.
     *
     * @param requestCode The permission request code.
     * @param pendingActionId The playlist index of the track.
     */
    private void requestStoragePermission(int requestCode, int pendingActionId)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = pendingActionId;
        // Without the storage permission the request goes to the platform; with it, the track is
        // set at once.
        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, a confirm dialog comes first,
            // and OK requests the permission using the saved request code.
            boolean shouldTellUser = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldTellUser)
            {
                // Show the user a dialog, and then request the permission.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast26309.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    Podcast26309.this.pendingRequestCode);
                            break;
                        default:
                            Podcast26309.this.pendingRequestCode = -1;
                            Podcast26309.this.pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Podcast26309.this.pendingRequestCode = -1;
                        Podcast26309.this.pendingItemIndex = -1;
                    }
                    });
            }
            else
            {
                // The result comes back in onRequestPermissionsResult, which reads
                // pendingItemIndex for the row.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {   // Permission has been granted, set the ringtone through the service
            // With the permission already granted, the request code picks the ringtone type, and
            // the pending values are cleared afterwards.
            switch (requestCode)
            {
            case REQUEST_SET_RINGTONE:
                setTrackAsRingtone(pendingActionId, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setTrackAsRingtone(pendingActionId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setTrackAsRingtone(pendingActionId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Sets the track that corresponds with id as a ringtone for the specified type.
     *
     * @param id
     * @param type
     */
    private void setTrackAsRingtone(int id, int type)
    {
        // Requires mounted external storage, a playlist and a valid row; each failure shows its
        // own toast naming the sound type where relevant.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem ai = null;
                if (playlist.isValidIndex(id))
                    ai = playlist.getItem(id);
                if (ai != null)
                {
                    // Live streams cannot be set as sounds.
                    if (ai.trackType.isLiveStream())
                        Toast.makeText(Podcast26309.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    else
                    {
                        // A ringtone can't be set on a device without a phone radio
                        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A device counts as having a phone unless the telephony service reports
                        // PHONE_TYPE_NONE, so a null manager counts as a phone. Without a phone
                        // only the ringtone type is refused; notification and alarm sounds are
                        // still set.
                        boolean hasPhone = !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(Podcast26309.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else
                        {
                            // The ringtone service gets the item, the playlist folder for locating
                            // it, and the sound type.
                            Intent intent = new Intent(Podcast26309.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(Podcast26309.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Podcast26309.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(Podcast26309.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three ringtone types to their display strings and throws IllegalArgumentException
     * for any other value; the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type)
    {
        String s = "";
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            s = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            s = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            s = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: "+type);
        }
        return s;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument; back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener aListener, DialogInterface.OnCancelListener cListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, aListener)
            .setNegativeButton(android.R.string.cancel, aListener)
            .setOnCancelListener(cListener)
            .create()
            .show();
    }

    /**
     * Set in onCreate from the default display's rotation; -1 means none was read.
     */
    private int displayRotation = -1;

    /** Checks whether this device can modify system settings, required for setting ringtones.
     * Before Marshmallow no permission is needed.
     *
     * @return true if we have permission to modify system settings.
     */
    private boolean canWriteSettings() {
        // From API level 23 writing system settings needs a separate grant, checked with
        // Settings.System.canWrite; earlier levels always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Used both as permission request codes and to choose the ringtone type once permission is
     * granted.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for returning from the system write-settings screen.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 0x32;
    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read in onCreate.
     */
    private static final String SAVED_STATE_TRACK = "GettingTrackInfo";
    private static final String SAVED_STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_GET_METADATA_ACTIVE = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEEDS_REFRESH = "NeedRefreshAction";
    private static final String SAVED_STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
    /**
     * Passed to the cache service's requestCache and compared with the file name in its LOADED
     * broadcast.
     */
    private static final String CACHE_FILE_NAME = "Podcast26309_cache.dat";
    /**
     * Track info shown in the info dialog; filled by onTrackInfoReady and saved and restored
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while a lookup is pending, and saved so the
     * lookup can resume after recreation.
     */
    AudioItem pendingTrack;
}
