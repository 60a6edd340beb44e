/*
 * Runs a podcast episode list screen: it builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and controls playback by sending intents to AudioService while also
 * holding a bound reference to it. onStart binds AudioService and AudioCacheService and registers
 * four broadcast receivers; onStop asks for a playlist save, cancels the background cache check,
 * unbinds both services and unregisters the receivers, so the service fields can only be relied on
 * between those two calls. Loading and expanding the playlist happen in
 * Podcast26308_PlaylistManager, which passes results back through a static loaded-playlist slot
 * and a broadcast. CacheUpdateTask brings each track's cache status in line with the files on disk
 * and the service's current track. Context menu entries carry the action as group id and the track
 * index as item id, and they drive downloads, playback, rewind, sharing, a track info dialog and,
 * after permission checks, setting a ringtone.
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
import android.os.Parcelable;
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
import java.util.Date;

/**
 * Episode list activity that is its own click, item-click and context-menu listener, so
 * PlaylistAdapter callbacks arrive in onClick, onItemClick and onCreateItemContextMenu below.
 */
public class Podcast26308 extends MivorioActivity
        implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener
{
    /**
     * One helper shared by every instance; isParentReachable asks it whether the "material" parent
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Gates the download and download-and-play entries (groups 12 and 11) in the context menu; it
     * starts false and nothing in this class assigns it.
     */
    private static boolean debugFlag = false;

    /**
     * Most recently started cache reconciliation; a new one is created on each service connection
     * and on the cache LOADED broadcast, and onStop cancels it and clears the field.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * The list on screen; it can be swapped for the service's own instance on connect or for the
     * manager's loaded playlist, and stays null until loading finishes, which is why most code
     * checks it first.
     */
    private Playlist playlist;
    private CacheSnapshot cacheView;

    /**
     * Last text given to showTrackTitle; saved as "StatusText" and shown again in onCreate after
     * recreation.
     */
    private String statusText;

    /**
     * True when the resource track arrays need expanding through the playlist manager; this
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes it when false.
     */
    private boolean refreshNeeded;
    /**
     * The refresh entry from the last options menu build, or null when it was removed;
     * showProgress puts a spinner on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showProgress call made before the menu existed so onCreateOptionsMenu can show
     * the spinner later.
     */
    private boolean progressPending;
    /**
     * When true, the next refreshList or audio service connection starts playback at track 0 and
     * clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode at each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Service object from the binder; null before connection and after onDestroy, so every use is
     * guarded.
     */
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared only in onStop, so bindAudioService and
     * playTrackAt do not bind a second time while a connection is pending.
     */
    private boolean serviceBinding = false;

    /**
     * Position bar; broadcasts and progressUpdater touch it only when non-null, and onStop clears
     * it.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText; blinkTimer toggles its visibility.
     */
    private TextView timeView;
    /**
     * Found lazily by showTrackTitle; playTrackAt and onStop clear it so the next use looks it up
     * again.
     */
    private TextView trackTitleView;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * One toast reused by setRepeatMode so quick repeated taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Each receiver field is filled and registered in onStart only when null, and unregistered and
     * cleared in onStop, so every registration has one matching unregistration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private int layoutFlags = (int) 0xDFFFFFFF;
    private int visibilityFlags = (int) 0xDFFFFFFF;

    /**
     * Each context action for ringtone, notification and alarm (groups 1, 2 and 3) runs only when
     * its flag is true.
     */
    private boolean ringtoneItemsEnabled = false;
    private boolean notificationItemsEnabled = false;
    private boolean alarmItemsEnabled = false;
    /**
     * Controls whether the share entry (group 4) is added to the context menu and whether that
     * action runs.
     */
    private boolean shareEnabled = false;
    /**
     * When true the options menu keeps the share item and shows it as an action with an icon;
     * otherwise it is removed.
     */
    private boolean shareVisible = false;

    /**
     * Cache service object from its binder; null until connected and after disconnect handling.
     */
    private AudioCacheService audioCache;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Same bound and binding pair as for the audio service, used by onStart and onStop to bind and
     * unbind the cache service only once.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Latest toolbar swatch color reported to onToolbarSwatchReady; -1 reports are ignored.
     */
    private int toolbarColor;

    /**
     * Flipped by each blinkTimer run; when true the next run shows the time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that created it;
     * showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated content of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    // parts of TrackInfoDialog
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog; restored after the description is set and saved in
     * onSaveInstanceState.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of dialog 2; a null or empty value hides that section's heading, line
     * and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; a non-null value in saved state makes onCreate treat a
     * fetch as in progress and load the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of a live stream page recorded as bad; isNewHtml compares against it and it is saved
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Default display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotationValue = -1;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainedOnRestart;
    /**
     * Listens for the two result actions of SetRingtoneService; it is registered in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev245803.app672575.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getActivityId and the share code passes
     * it to AppInfo.getAppName.
     */
    int themeColor = -1;

    /**
     * Reacts to player broadcasts, but only while the service plays this screen's playlist, so
     * playback started from another screen does not move this seek bar or change these rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The whole chain is skipped when the service holds a different playlist or is not
            // bound.
            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);
                    // Redraws every row so the play state shown per track follows the new service
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The value goes both to the seek bar and to TimeFormatter.formatMillis,
                        // so it is handled as milliseconds; 0 is used when the extra is absent.
                        int position = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatMillis(position));
                    }
                }
                else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {}
                else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)) {}
                else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action)) {
                    // A player error replaces the title line; a missing message leaves it
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        showTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the bound AudioService and reconciles its playlist with the one on screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds the service through serviceRef; the result can still be null, which
            // the check below covers.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Three cases: the service has a non-empty playlist that is the same as ours, so we
            // adopt the service's instance to match its index and state; it has a non-empty but
            // different playlist, which is left alone; or it has none or an empty one, so ours is
            // handed over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 2 is the same value this class sends as PLAYER_TYPE in every
                        // intent to the service.
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                // With the service's current track now known, reconcile the cache statuses again.
                cacheUpdateTask = new CacheUpdateTask();
                if (cacheUpdateTask != null) {
                    cacheUpdateTask.execute(new Void[0]);
                }
                // A play request deferred until the service existed is carried out here, then
                // cleared.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The goto-current-track item depends on audioService, so the menu is rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the bound AudioCacheService and hands it to the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Asks the cache to load this screen's cache file; the LOADED broadcast for that file
            // name then starts another reconciliation.
            audioCache.requestCache("Podcast26308_cache.dat");
            // When the service already plays this playlist, autoplay is turned back on.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            // The adapter is absent until the playlist is shown; refreshList passes the cache on
            // later in that case.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCache);
            }
            // Both services may now be present, so check the cache statuses again.
            cacheUpdateTask = new CacheUpdateTask();
            if (cacheUpdateTask != null) {
                cacheUpdateTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Rows must stop reading a cache that is gone, so the adapter's reference is dropped
            // too.
            cacheView = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Keeps the list and playback in step with cache service events: status changes, finished or
     * existing downloads, deletions, loads and errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Any status change redraws all rows because the row for the changed uri is not looked
            // up.
            if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already-present download whose uri is in this playlist and whose
                // request asked for autoplay starts playback there; for example download-and-play
                // on track 5 leads to a PLAY intent with TRACK_INDEX 5.
                String fileUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(fileUri);
                    }
                    if (trackIndex != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            // The service is given our playlist first so the index in the play
                            // intent refers to this list.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                        }
                        Intent playIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null, Podcast26308.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        // Binds if needed so the controls can reach the service that was just
                        // started.
                        bindAudioService();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast is shown only when the deleted file belongs to this playlist.
                String fileUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && playlist != null && playlist.indexOfUri(fileUri) != -1) {
                    Toast.makeText(Podcast26308.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) {
                // Other screens share these cache broadcasts, so only a load of this screen's file
                // is handled.
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
                if (fileName != null && fileName.equals("Podcast26308_cache.dat")) {
                    cacheUpdateTask = new CacheUpdateTask();
                    if (cacheUpdateTask != null) {
                        cacheUpdateTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)) {}
            else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty messages are ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast26308.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Background pass that fixes cache statuses; doInBackground returns a Boolean saying whether
     * anything changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        public CacheUpdateTask()
        {
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // doInBackground always returns a Boolean, so unboxing here does not meet null; a
            // cancelled task or a missing list skips the redraw.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The three fields are copied into locals so that a field replaced on the UI thread
            // during the loop does not switch objects midway through the pass.
            boolean updated = false;
            CacheItem cacheItem;
            Playlist playlist = Podcast26308.this.playlist;
            AudioService audioService = Podcast26308.this.audioService;
            AudioCacheService audioCache = Podcast26308.this.audioCache;

            if (playlist != null && audioCache != null) {
                // When this is false, hasLocalFile below is false for every track, so each
                // complete entry is marked incomplete.
                boolean purgeDeleted = CachePreferences.isExternalStorageAvailable();
                // When true, tracks left in QUEUED status start downloading during this pass.
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    // If the service plays a different playlist, currentItem is the empty item and
                    // isServicePlaylist is false, so no status is set to playing here.
                    boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String fileUri = trackItem.uri;
                            // Identifies the track the service is on; it is only acted on together
                            // with isServicePlaylist.
                            boolean isTrackItem = trackItem.isSameTrack(currentItem);

                            // First phase, for tracks with a cache entry: correct completeness and
                            // clear stale play statuses.
                            if (audioCache.contains(fileUri)) {
                                cacheItem = audioCache.getItem(fileUri);
                                // A complete entry whose file no longer exists is marked
                                // incomplete so its row stops showing it as downloaded.
                                if (cacheItem.complete) {
                                    boolean hasLocalFile = purgeDeleted &&
                                            hasCachedFile(fileUri);
                                    if (!hasLocalFile) {
                                        audioCache.setComplete(fileUri, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued remote, non-live tracks are downloaded without autoplay;
                                // live streams are never queued for download here.
                                if (downloadQueued && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (trackItem.isRemote() && !trackItem.trackType.isLiveStream()) {
                                        audioCache.download(trackItem.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track is set to STOPPED, so at most one row in this
                                    // list shows as playing.
                                    if (!isServicePlaylist || !isTrackItem) {
                                        audioCache.setStatus(fileUri, CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Second phase: the service's current track takes its status from the
                            // player, STREAMING or PLAYING while playing and PAUSED when paused;
                            // when the player is neither, the status is left as the first phase
                            // set it.
                            if (isServicePlaylist && isTrackItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCache.setStatus(fileUri, CacheItem.CacheStatus.STREAMING);
                                        // updated is set even when the status was already the
                                        // same, so a pass during playback always redraws the list.
                                        updated = true;
                                    }
                                    else {
                                        audioCache.setStatus(fileUri, CacheItem.CacheStatus.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCache.setStatus(fileUri, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file existence check runs; tracks not in the
                    // cache or not complete are skipped.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String fileUri = trackItem.uri;
                            if (!audioCache.contains(fileUri)) {}
                            else {
                                cacheItem = audioCache.getItem(fileUri);
                                if (!cacheItem.complete) {}
                                else {
                                    boolean hasLocalFile = purgeDeleted &&
                                            hasCachedFile(fileUri);
                                    if (!hasLocalFile) {
                                        audioCache.setComplete(fileUri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // True when at least one entry was changed.
            return new Boolean(updated);
        }
    }

    /**
     * Each run flips the time label between visible and invisible and then flips the flag, so
     * successive runs make the label blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                }
                else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, shows it on the seek bar and time label, and reposts itself
     * every 1000 ms only while the service is playing, so the loop ends once playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 shows "0:00" while the bar is still given -1.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.formatMillis(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the delayed update to that view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Ringtone request kept across the permission dialog, permission request and settings screen;
     * the group is 1, 2 or 3 for ringtone, notification or alarm, the item is the track index, and
     * -1 in both means nothing is pending.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    /**
     * Builds the share text "listening_to" around the title with an optional "(artist, album,
     * date)" part and the uri; with no title only the uri is used, and with neither an empty
     * string. For example title T, artist A, no album and a date D gives "T (A, D) uri" inside the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = (item != null) ? item.title : "";
        // A missing title falls back to the uri; a missing item also gives an empty title.
        if (nowPlaying == null || nowPlaying.length() <= 0) {
            nowPlaying = (item != null) ? item.uri : "";
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                nowPlaying = "";
            }
            else {
                nowPlaying = item.uri;
            }
        }
        else {
            String artist = item.artist;
            String album = item.album;
            String year = item.date;
            boolean hasArtist = (artist != null && artist.length()>0);
            boolean hasAlbum = (album != null && album.length()>0);
            boolean hasYear = (year != null && year.length()>0);
            // The parenthesis is added only when at least one of artist, album or date is present,
            // and the commas go only between the parts that exist.
            if(hasArtist || hasAlbum || hasYear) {
                nowPlaying += " (";
                if (hasArtist) {
                    nowPlaying += artist;
                    if (hasAlbum) {
                        nowPlaying += ", " + album;
                    }
                    if (hasYear) {
                        // The stored date text is parsed and formatted with abbreviated names for
                        // the device locale.
                        Date publishDate = DateParser.parse(year);
                        nowPlaying += ", "
                                + DateUtils.formatDateTime(this,
                                publishDate.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL |
                                        DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (hasAlbum) {
                    nowPlaying += album;
                    if (hasYear) {
                        Date publishDate = DateParser.parse(year);
                        nowPlaying += ", "
                                + DateUtils.formatDateTime(this,
                                publishDate.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL |
                                        DateUtils.FORMAT_SHOW_DATE);
                    }
                } else {
                    if (hasYear) {
                        Date publishDate = DateParser.parse(year);
                        nowPlaying += DateUtils.formatDateTime(this,
                                publishDate.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL |
                                        DateUtils.FORMAT_SHOW_DATE);
                    }
                }
                nowPlaying += ")";
            }
            // The title is non-empty in this branch, so a space always separates it from the uri.
            if (nowPlaying.length() > 0) {
                nowPlaying += " ";
            }
            nowPlaying += item.uri;
        }

        String title = getString(R.string.listening_to, nowPlaying);
        return title;
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) once storage write permission is
     * there; those map to RingtoneManager types 1, 2 and 4. Without permission it shows a
     * rationale dialog or asks directly with the group as request code, and
     * onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(int itemType, int itemId)
    {
        pendingGroupId = itemType;
        pendingItemId = itemId;
        // The pending ids are stored first because both permission paths finish in other callbacks
        // that read them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        // The stored group doubles as the request code, so
                                        // onRequestPermissionsResult can tell the sound type from
                                        // it.
                                        ActivityCompat.requestPermissions(Podcast26308.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroupId);
                                        break;

                                    case AlertDialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or any other button drops the pending request.
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, itemType);
            }
        }
        else {
            // Maps group to RingtoneManager type: 1 to 1 (ringtone), 2 to 2 (notification) and 3
            // to 4 (alarm).
            switch (itemType) {
                case 1:
                    setMediaAsSound(itemId, 1);
                    break;
                case 2:
                    setMediaAsSound(itemId, 2);
                    break;
                case 3:
                    setMediaAsSound(itemId, 4);
                    break;
            }
            // Done right away, so nothing stays pending.
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings; confirming opens the system screen for this
     * package with request code 50, and onActivityResult checks again and retries with the stored
     * ids.
     */
    private void requestWriteSettingsPermission(int itemType, int itemId)
    {
        pendingGroupId = itemType;
        pendingItemId = itemId;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri makes the settings screen open on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app672575"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * or outside tap goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE
     * for getSavedRepeatMode, and shows the message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app672575.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is stored before the receivers read it
                // on the next playlist load.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Play order with precedence: the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            }
            else if (audioService != null) {
                order = audioService.getShuffleMode();
            }
            else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Repeat mode from preferences, OFF when nothing is stored; valueOf throws for a stored name
     * that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app672575.SoundBoardActivity", MODE_PRIVATE);
        String name = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    // Carries the service's current track and state over to a freshly loaded playlist.
    private void restorePlaylist(Playlist loadedPlaylist)
    {
        // Does nothing without a service or a loaded list. The callers have already set the
        // playlist field to the loaded list, so when the service's list equals that field only the
        // playback state is copied.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing a different podcast is left untouched: return before
                    // anything is copied or handed over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Keep the service's index if it still points at the service's current item;
                    // otherwise search the loaded list for that item, first as an item and then by
                    // uri. For example index 4 no longer matching and the item found at 6 gives
                    // index 6.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            currentIndex = loadedPlaylist.indexOf(trackItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached with no service playlist or with a matching one; the service then plays from
            // the loaded list.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * False with no cache service or an empty or null uri; otherwise true only if a file exists at
     * the cache's path for that uri.
     */
    private boolean hasCachedFile(String uri)
    {
        return audioCache != null && uri != null && uri.length() > 0 && new File(audioCache.getFilePath(uri)).exists();
    }

    /**
     * Drops the references to the fetch and its item without cancelling the task.
     */
    void clearTrackInfo()
    {
        pendingTask = null;
        trackInfoItem = null;
    }

    /**
     * Only the scroll offset is reset, so the dialog opens at the top next time.
     */
    void refreshTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    void showTrackInfoDialog()
    {
    }

    /**
     * Looks up the time label on first use; with no such view in the layout the text is dropped.
     */
    private void setTimeText(String text)
    {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * The text is recorded even when no view is found, so it is saved and shown again after
     * recreation.
     */
    private void showTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts the track at trackIndex: sets the playlist cursor, takes the item from the adapter,
     * gives the playlist to the service and sends a play intent. Nothing plays before both the
     * adapter and a bound service exist.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audio = null;
        if (adapter != null) {
            audio = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audio != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            // The action and class come from the service object so the intent goes to that exact
            // service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
            if (audioCache != null) {
                // A saved position becomes SEEK_TO, so for example track 3 with 90000 saved sends
                // TRACK_INDEX 3 and SEEK_TO 90000; a negative value means none and no extra is
                // added.
                int position = audioCache.getProgress(audio.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Cleared so the next showTrackTitle looks up the view again.
            trackTitleView = null;
            if (serviceBound) {}
            else {
                serviceBinding = true;
                // Binds with the play intent when not bound yet; serviceBinding keeps
                // bindAudioService from binding again.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands a track to SetRingtoneService as the given RingtoneManager type after checking, in
     * order: external storage is mounted, a playlist exists, the index is valid, the track is not
     * a live stream, and for ringtones that the device has a phone. Each failed check shows its
     * own toast.
     */
    private void setMediaAsSound(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // The default is true when no TelephonyManager is returned; only the
                        // ringtone type (1) is refused on a device without a phone radio, so
                        // notification and alarm still go ahead.
                        boolean deviceSupportsRingtone = true;
                        if (manager != null) {
                            deviceSupportsRingtone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        }

                        if (!deviceSupportsRingtone && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The item, the playlist folder and the type are sent;
                            // SetRingtoneService reports back through the actions
                            // SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Name of a RingtoneManager type for messages; any value other than alarm, notification or
     * ringtone throws, so callers must pass 4, 2 or 1 as setMediaAsSound's callers do.
     */
    private String getSoundTypeName(int type)
    {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Handles replies from the playlist manager: loaded, not loaded, expanded, saved and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it is true when the service has no
                // playlist or one that is the same as the old field.
                boolean serviceSupportsPlaylist = true;
                if (audioService == null) {
                    serviceSupportsPlaylist = false;
                }
                else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {}
                    else if (servicePlaylist.isSamePlaylist(playlist)) {}
                    else {
                        serviceSupportsPlaylist = false;
                    }
                }
                // The saved repeat mode is applied, and getPlayOrder runs while the field still
                // holds the old list, so the old list's shuffle mode carries over.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                // The manager hands the result over through its static slot, not through the
                // intent.
                Playlist loadedPlaylist = Podcast26308_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylist(playlist);
                    // The list is shown first, then written back through the manager with the
                    // modes just applied.
                    refreshList();
                    savePlaylist();
                    if (serviceSupportsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list that could be used, so expand the resource arrays instead.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, without a save here because the expand
                // request already sets SAVE_AFTER_EXPANDING to true.
                boolean serviceSupportsPlaylist = true;
                if (audioService == null) {
                    serviceSupportsPlaylist = false;
                }
                else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {}
                    else if (servicePlaylist.isSamePlaylist(playlist)) {}
                    else {
                        serviceSupportsPlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast26308_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylist(playlist);
                    refreshList();
                    if (serviceSupportsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Ends the spinner started by refreshPlaylist.
                hideProgress();
            }
            else if ("com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name; only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it as JSON. The
     * static slot is first seeded with a builder playlist that has the path, load mode, play order
     * and episode activity but no tracks added here. The spinner stays until EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast26308_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast26308/podcast_playlist_672575_245803_26308";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.shuffleMode = getPlayOrder();
        // OFF here is replaced with the saved repeat mode when the EXPANDED broadcast is handled.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev245803.app672575.Podcast26308_Episode";
        Podcast26308_PlaylistManager.setLoadedPlaylist(
                builder.build());
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26308_track_files);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26308_track_titles);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26308_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26308_track_types);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26308_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist and cache; it then scrolls
     * to the saved "listIndex" and carries out any pending autoplay.
     */
    private void refreshList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache,
                        R.layout.podcast_list_row_podcast26308));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    // A null cache is not passed on, so the adapter keeps the one it has.
                    if (audioCache != null) {
                        adapter.setCache(audioCache);
                    }
                }
            }

            int scrollIndex = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                // The index saved by savePlaylistState, 0 when none.
                scrollIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }
            if (refreshPending) {
                // Without a playlist or service the request stays pending for onServiceConnected.
                if (playlist == null || audioService == null) {
                }
                else {
                    boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Start at track 0 when the service is stopped, or paused on another playlist;
                    // for example paused on this list it is left paused. The flag is cleared
                    // either way.
                    boolean audioServiceStarted = audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist);
                    if (audioServiceStarted) {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the playback state
     * name and current index, in this activity's own preferences; nothing is saved without a
     * layout manager.
     */
    private void savePlaylistState()
    {
        int scrollIndex = -1;
        if (layoutManager != null) {
            scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs == null) {}
            else {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor == null) {}
                else {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service holds this screen's playlist; it says nothing about whether
     * it is playing.
     */
    private boolean isServicePlayingPlaylist()
    {
        boolean servicePlayingPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return servicePlayingPlaylist;
    }

    /**
     * Settings.System.canWrite exists from API 23 onward; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Puts a spinner on the refresh item, or remembers the request until the menu exists.
     */
    private void showProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clears the spinner and any pending request, so a later menu build does not bring it back.
     */
    private void hideProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }


    /**
     * The playlist is put into the manager's static slot before SAVE is sent, because that slot is
     * where the manager takes it from.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.action.SAVE", null, this, Podcast26308_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26308_playlist.json");
        Podcast26308_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds with the START action and player type 2, once; a pending or finished bind is left
     * alone.
     */
    private void bindAudioService()
    {
        if (serviceBound) {}
        else if (serviceBinding) {}
        else {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Opens the episode screen for a tapped row; negative indices are ignored. The playlist goes
     * through the manager's static slot, CLEAR_TOP reuses an episode screen already on the stack,
     * and the launch is routed through AdLoader.launch.
     */
    @Override
    public final void onItemClick(int itemIndex)
    {
        if (itemIndex >= 0) {
            Intent intent;
            intent = new Intent(this, Podcast26308_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", itemIndex);
            Podcast26308_PlaylistManager.setLoadedPlaylist(playlist);
            com.mivorio.dev245803.app672575.AdLoader.launch(Podcast26308.this,
                    new ActivityLauncher(Podcast26308.this, intent));
        }
    }

    /**
     * Builds the per-track menu with the track index as every item id and the action as group id,
     * which onContextItemSelected reads back. Remote tracks not yet cached get download and stream
     * actions; others get play, pause, stop, rewind and delete based on playlist state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem trackItem = playlist.getItem(itemIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCache != null) {
                // Only tracks that are remote, not local, and not cached take this branch.
                if (trackItem != null && trackItem.isRemote() && !trackItem.isLocal() && !audioCache.isCached(trackItem.uri)) {
                    if (debugFlag) {
                        CacheItem.CacheStatus downloadStatus = audioCache.getStatus(trackItem.uri);
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing; download-and-play is also left out while streaming.
                        boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                                && downloadStatus != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCache.getStatus(trackItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during a download.
                    if (audioCache.getStatus(trackItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = audioCache.getStatus(trackItem.uri);
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // Current means the service holds this playlist and this row is its current
                    // index.
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(itemIndex);

                    // Pause only while playing; stop while playing or paused, with rewind when the
                    // position is past 0.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCache.getProgress(trackItem.uri) > 0) {
                        // For other rows rewind appears when the cache holds saved progress above
                        // 0.
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(itemIndex);
                    // Uses the playlist's stored state rather than asking the service; for example
                    // the current row while Paused gets Play and Stop and no Pause.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCache.getProgress(trackItem.uri) > 0) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the file is in the cache.
                    if (trackItem != null && audioCache.isCached(trackItem.uri)) {
                        menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent screens, from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether the "material" parent can be reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; once
        // allowed, the stored request goes on to the storage permission step, and when refused it
        // is dropped.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    setRingtoneWithPermission(pendingGroupId, pendingItemId);
                }
            }
            else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        // Every result, including code 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators by view id.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play needs a bound service; it hands over the playlist and plays its current
                // index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // they just move the list's cursor and redraw without starting playback.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; the new mode is stored only on the
                // playlist, unlike repeat mode which setRepeatMode also writes to preferences.
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                String toastMessage;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // playlist's mode or the saved one.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getSavedRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Runs a context action: the item id is the track index and the group id picks the action; an
     * id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            result = super.onContextItemSelected(item);
        }
        else {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Deletes the cached file directly when bound, else through a DELETE intent; the
                // DELETED broadcast then shows a toast.
                case 19: {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                    }
                    if (audioItem != null) {
                        if (audioCache != null) {
                            audioCache.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    result = true;
                }
                break;

                // Stream and play both start the track through playTrackAt.
                case 14:
                    playTrackAt(trackIndex);
                    result = true;
                    break;

                case 15:
                    playTrackAt(trackIndex);
                    result = true;
                    break;

                case 16:
                    // Pause and stop act only on the current track of the playlist the service
                    // holds.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    result = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    result = true;
                    break;

                // Rewind on the current track seeks the player to 0 and clears saved progress; on
                // any other track it only clears saved progress, which needs the cache. The list
                // is redrawn when either was done.
                case 18:
                    boolean handled = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCache != null) {
                                audioCache.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            handled = true;
                        }
                        else if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(trackIndex), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                // Download without autoplay, directly or through a DOWNLOAD intent when the cache
                // is not bound; local and live tracks are skipped.
                case 12: {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                }
                break;

                // Like group 12 but with autoplay, so the DOWNLOADED or ALREADY_IN_CACHE broadcast
                // then starts playback.
                case 11: {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                }
                break;

                // Cancel needs a bound cache; without one nothing happens.
                case 13: {
                    AudioItem audioItem = null;
                    if (playlist != null && audioCache != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCache.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                }
                break;

                // Ringtone flow: write-settings permission first, then storage permission in
                // setRingtoneWithPermission; groups 2 and 3 follow the same steps.
                case 1:
                    if (ringtoneItemsEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    result = true;
                    break;

                case 2:
                    if (notificationItemsEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    result = true;
                    break;

                case 3:
                    if (alarmItemsEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    result = true;
                    break;

                // Shares the track's now-playing text as plain text, with a fallback of the app
                // name inside listening_to when the text comes out empty.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        AudioItem audioItem;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;

                // Stores the track and opens progress dialog 3, whose onPrepareDialog starts the
                // info fetch.
                case 6: {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        boolean live = false;
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.trackType.isLiveStream()) {
                                live = true;
                            }
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                }
                break;

                default:
                    // Unknown groups return here directly instead of falling through to result.
                    return super.onContextItemSelected(item);
            }
        }

        return result;
    }

    /**
     * Sets up the list, restores dialog and menu state, and starts or resumes getting the
     * playlist, depending on whether the manager is already loading it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26308_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getActivityId(Podcast26308.this);
        }

        boolean loadingTitleInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Saved-state keys must match the ones in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            Parcelable audioItemParcel = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoItem = (AudioItem) audioItemParcel;
            // True when a fetch was running or the info dialog was open before recreation.
            loadingTitleInfo = (trackInfoItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A recreated activity never inherits a pending autoplay.
        refreshPending = false;
        // When the manager is idle: an expandable list is loaded from the saved JSON, otherwise it
        // is built from the resource arrays right here.
        if (!Podcast26308_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast26308_track_types,
                    R.array.Podcast26308_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, as the maximum age of the saved
                // file.
                long loadMillis = 86400000L;
                if (!showingTrackInfo && !loadingTitleInfo) {
                }
                else {
                    // With track info pending the maximum age is 0.
                    loadMillis = 0;
                }
                loadPlaylist(loadMillis);
            }
            else {
                // Not expandable: the playlist is built from the resources at once and shown
                // without waiting for a broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast26308/podcast_playlist_672575_245803_26308";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .addTracks(this,
                                R.array.Podcast26308_track_files,
                                R.array.Podcast26308_track_titles,
                                R.array.Podcast26308_track_descriptions,
                                R.array.Podcast26308_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.MANUAL;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.mivorio.dev245803.app672575.Podcast26308_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // The manager is already working and its result will arrive by broadcast; flags are
            // recomputed only when there is no saved state to restore them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast26308_track_types,
                        R.array.Podcast26308_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean expanding = Podcast26308_PlaylistManager.isExpanding(this);
            if (expanding) {
                showProgress();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        com.mivorio.dev245803.app672575.AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display appDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (appDisplay != null) {
            displayRotationValue = appDisplay.getRotation();
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is not older than the given age;
     * PlaylistManagerReceiver handles the loaded or not-loaded reply.
     */
    private void loadPlaylist(long cacheMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.action.LOAD", null, this, Podcast26308_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26308_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMilliseconds);
        startService(intent);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is a cancelable progress dialog while it is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState read
                // it after creation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Closing either way clears the flag so the dialog is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and removes the cached dialog so the next
                        // showDialog(3) builds a new one; with no fetch running nothing happens.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu, removing share and refresh when not wanted.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept for showProgress, and a spinner requested earlier is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends through the base class overload that also takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * A running info fetch is cancelled and the service reference dropped when the activity goes
     * away.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;

        // The scroll position is saved before the rebuild so refreshList can restore it.
        if (id == R.id.refresh) {
            savePlaylistState();
            refreshPlaylist();
            handled = true;
        }
        else if (id == R.id.repeat_mode_off) {
            // Each repeat entry needs a playlist; otherwise it falls to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.shuffle_mode_off) {
            // Shuffle entries change only the playlist's mode.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                handled = true;
            }
        }
        else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                handled = true;
            }
        }
        else if (id == R.id.goto_current_track) {
            // Opens the episode screen for the service's current track of this playlist; without
            // one a toast is shown. Unlike row taps this starts the activity directly.
            if (playlist != null && audioService != null) {
                boolean servicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (!servicePlayingPlaylist || trackIndex == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent;
                    intent = new Intent(this, Podcast26308_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast26308_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        }
        else if (id == R.id.share) {
            // Share text from the active service's now-playing text (ignored when it equals the
            // no_track string) plus its current uri; otherwise from the playlist's current item;
            // when still empty, the app name inside listening_to.
            String nowPlaying = "";
            if (audioService != null && audioService.isActive()) {
                String currentTitle = audioService.getNowPlayingText();
                if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, currentTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
        }
        else if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
        }
        else if (id == R.id.stop) {
            // Stop sends the service its stop action when bound.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }

        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll and playback state are saved every time the screen leaves the foreground.
        savePlaylistState();
        retainedOnRestart = false;
    }

    /**
     * Fills dialog 2 with the stored track info, or starts the fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Info is shown only while the flag is set; otherwise the dialog keeps its old
            // contents.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // A missing title shows the track_has_no_title text.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                        else {
                            text.setText(trackInfoTitle);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast and description follow one rule: null or
                    // empty hides heading, divider line and text, and otherwise all three are
                    // shown with the text set.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView published = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (published != null) {
                            published.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (published != null) {
                            published.setText(trackInfoYear);
                            published.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling now would be clamped to the old height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // A null item posts the error runnable instead of fetching.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // A live stream's page is fetched unless its uri is the one recorded in
                // lastBadHtml, in which case the dialog is shown at once with the empty
                // StreamInfo.
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        Podcast26308TrackDownloadListener receiver = new Podcast26308TrackDownloadListener(this, audioItem);
                        Downloader downloader = new Downloader(receiver);
                        pendingTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else {
                    trackInfoItem = audioItem;
                    Podcast26308TrackInfoCallback receiver = new Podcast26308TrackInfoCallback(this, audioItem);
                    // An asset is opened from the app's assets, with the playlist folder in front
                    // when set; for example folder "a" and uri "b.mp3" open "a/b.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                        pendingTask = assetInfoTask;
                        AssetFileDescriptor assetDescriptor = null;
                        try {
                            String assetFolder = audioItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetFolder = folder + "/" + assetFolder;
                            }
                            assetDescriptor = getAssets().openFd(assetFolder);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast26308TrackInfoRunnable(this, audioItem));
                            }
                        }
                    }
                    else {
                        // Other tracks are read by StreamInfoTask from the uri.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(receiver);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Podcast26308TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Shows goto-current-track only when the service holds this playlist and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if (playlist != null && audioService != null) {
                boolean servicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                gotoItem.setVisible(servicePlayingPlaylist && trackIndex != -1);
            }
            else {
                gotoItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to RingtoneManager
     * types 1, 2 and 4; on grant the stored track is set, and the pending ids are cleared whatever
     * the result.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingItemId, 4);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingItemId, 2);
                }
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingItemId, 1);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * On returning to the screen an expandable list is refreshed from the manager's last status:
     * EXPANDED rebuilds it, and SAVED reloads the JSON with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            com.mivorio.dev245803.app672575.AdLoader.resume();
            PlaylistStatus readStatus = Podcast26308_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                long loadMillis = 86400000L;
                loadPlaylist(loadMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a non-configuration instance was handed over; onPause clears it again.
        retainedOnRestart = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and menu state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is kept and not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollAnchorView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollAnchorView != null) {
                trackInfoScrollY = scrollAnchorView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers for as long as the screen is visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // The audio binding goes first; its connection then reconciles playlists and starts a
        // cache pass.
        bindAudioService();

        // The cache service is bound once per start, guarded like the audio service.
        if (cacheBound) {}
        else if (cacheBinding) {}
        else {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is empty, so a second
        // onStart without onStop does not register twice.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app672575.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev245803.app672575.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Undoes onStart: saves, cancels background work, unbinds and unregisters.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            // An expandable playlist is saved unless the manager is already saving.
            if (Podcast26308_PlaylistManager.isSaving(this)) {
            } else {
                savePlaylist();
            }
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinds even while a bind is still pending, since bindService was already called.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter drops the cache before the cache service is unbound so rows stop reading it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views found lazily are cleared; the spinner is removed along with any pending request.
        trackTitleView = null;
        seekBar = null;
        hideProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        // A swatch of -1 keeps the previous color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the track info fields from the item and the stream info on the UI thread and
     * shows the track info dialog in place of the progress dialog.
     *
     * @param trackItem  the track to describe
     * @param streamInfo stream metadata, or the empty instance when there is none
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo)
    {
        // Fetch state is cleared at once on the calling thread; the dialog work is posted to the
        // handler.
        pendingTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);
                    // The empty StreamInfo is matched by identity, so only that shared instance
                    // counts as no info.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The stream title goes under the track title after a blank line, and the
                        // shoutcast section lists status (online when status is non-zero), current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        String newline = System.getProperty("line.separator");
                        if (streamInfo.getTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newline + newline +
                                    streamInfo.getTitle();
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                        }
                        trackInfoShoutcast = ((streamInfo.status != 0) ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + newline +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + newline +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + newline +
                                getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    }
                    // These sections are blanked so onPrepareDialog hides them; only title,
                    // shoutcast and description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    // True when the uri differs from the last stream page that failed to load.
    private boolean isNewHtml(String uri)
    {
        // A null uri gives false, and a uri equal to lastBadHtml gives false; for example with
        // lastBadHtml "u1", "u2" gives true and "u1" gives false.
        boolean result = false;
        if (uri != null) {
            if (uri.equals(lastBadHtml)) {}
            else {
                result = true;
            }
        }
        return result;
    }
}
