/*
 * Screen that shows one podcast episode from a shared playlist, plays it through a bound playback
 * service and downloads, deletes or cancels its offline copy through a bound cache service. Both
 * services are bound in onStart and released in onStop, and the same pair registers and
 * unregisters three broadcast receivers for playback, downloader and cache events. showTrack is
 * the central refresh: it sets trackIndex, fills the text views, then brings cache status, seek
 * bar, menu items and play/pause buttons in line with the service. Receivers compare each
 * broadcast's file against getCurrentFileUri, so only events for the shown episode change the
 * screen. Commands go to the services as direct calls when a service is bound, or as start-service
 * intents when it is not.
 */
package com.mivorio.dev245803.app672575;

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

import com.mivorio.dev245803.app672575.AudioService.PlaybackState;
import com.mivorio.dev245803.app672575.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail activity for a single episode; the base class drives the layout through setContentView()
 * and the toolbar colour through onToolbarSwatchReady, and this class supplies the hooks plus all
 * playback and cache handling.
 */
public class Podcast26308_Episode extends MivorioActivity {

    /**
     * Shared by every instance because it is static; only isParentReachable uses it, with the
     * "material" key.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 means not yet resolved; onCreate looks it up through AppInfo.getActivityId, and showTrack
     * passes it to AppInfo.getAppName.
     */
    int podcastId = -1;
    /**
     * Static gate for download entries: when false, onPrepareOptionsMenu hides download, cancel
     * and delete, and the context menu leaves out its two download items, though other context
     * entries still appear.
     */
    private static boolean downloadsEnabled = false;
    /**
     * Playlist index of the episode on screen, or -1 when none is shown; only showTrack changes
     * it, and only to an index that has an item; saved under "Track" in onSaveInstanceState.
     */
    private int trackIndex = -1;
    private AudioCacheService audioCache;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * True once cacheConnection has connected; cleared by onServiceDisconnected and onStop.
     */
    private boolean cacheBound;
    /**
     * Set before bindService so a second onStart does not bind again while the first connection is
     * still pending; onStop clears it together with cacheBound.
     */
    private boolean cacheBindRequested;
    private AudioService audioService;
    /**
     * True only after onServiceConnected obtained a non-null AudioService from the binder.
     */
    private boolean serviceBound;
    /**
     * Set whenever this screen asks to bind the playback service, so onStop knows it must unbind
     * even if the connection never arrived.
     */
    private boolean serviceStarted;
    private FileDownloaderReceiver downloaderReceiver;
    private boolean shareEnabled = false;
    private TextView statusView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ProgressBar downloadProgressBar;
    /**
     * The four menu fields stay null until onCreateOptionsMenu runs, so every update checks them
     * for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private Playlist playlist;
    /**
     * Defaults to streaming and is replaced in onStart from PodcastPreferences; the play button
     * and context item 15 pass it to startPlayback.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Runs the delayed status refresh that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * ARGB colour for buttons and text on the controls bar; applyToolbarColor overwrites it from
     * the theme or from the toolbar swatch.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * updatePlayButtons puts either this listener or pauseClickListener on the shared buttons
     * view, so a tap there toggles playback.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Phase of the blink: each run of the blinker shows the time when true, hides it when false,
     * then flips the flag.
     */
    private boolean blinkOn;
    // Toggles the current time display on every tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private int toolbarColor;
    /**
     * Reconciles this screen's playlist with the service's one when the playback service connects,
     * and adopts the service's playlist when this screen has none.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef is a reference that may have been cleared, so serviceBound is set only
            // when it still yields a service.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService != null) {
                serviceBound = true;

                // Runs before the playlist checks so the seek bar, time labels and play button
                // match the service from the first frame.
                updateSeekBarState();

                if (playlist != null) {
                    // Make sure the playlist passed to us matches the one the service is using.
                    // If they differ and the service is idle, hand ours over to the service.
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.size() == 0) {
                        // The currently loaded playlist is empty or null, so set the one we have
                        audioService.setPlaylist(playlist);
                        // Player type 2 marks the service's playlist as belonging to this kind of
                        // screen; the receivers act only on STATE_CHANGED with PLAYER_TYPE 2, and
                        // the no-playlist branch below adopts a playlist only when getPlayerType()
                        // is 2.
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(activePlaylist)) {
                        // Switching to the service's own instance means its current index and
                        // playback state are read straight from the service's playlist from now
                        // on.
                        playlist = activePlaylist;  // These are the same, use the active one
                    } else {
                        // If the service is not preparing, playing or paused, replace its playlist with ours
                        if (activePlaylist.playbackState != PlaybackState.Preparing
                                && activePlaylist.playbackState != PlaybackState.Playing
                                && activePlaylist.playbackState != PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    // The goto-track item depends on whether the playlist is active, which only
                    // became known now.
                    supportInvalidateOptionsMenu();

                    if (audioService != null) {
                        // When the service is paused on this very track, stopBlinking starts the
                        // blinker, so the current time flashes to show the paused position.
                        if (playlist.getCurrentIndex() == trackIndex) {
                            // This is the track that matches this episode; reflect a paused state
                            PlaybackState playbackState = audioService.playbackState;
                            if (playbackState == PlaybackState.Paused) {
                                AudioItem currentItem = playlist.getCurrentItem();
                                if (currentItem != null) {
                                    AudioItem serviceItem = audioService.getCurrentItem();
                                    if (currentItem.isSameTrack(serviceItem)) {
                                        stopBlinking();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No playlist yet, but the service might already be running one that belongs to this activity
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist != null
                            && activePlaylist.size() > 0
                            && audioService.getPlayerType() == 2) {
                        // Adoption needs either an exact class-name match or the name containing
                        // the fragment the playlist records, so a playlist started by another
                        // screen type is not taken over.
                        String activityName = Podcast26308_Episode.this.getClass().getName();
                        if (activityName.equals(activePlaylist.activityClassName) || activityName.contains(activePlaylist.classNameFragment)) {
                            playlist = activePlaylist;
                            // showTrack fills the screen with the service's current track, since
                            // no track index came with this screen's own state.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The service object is dropped so no method below calls a dead instance; every use
            // checks audioService for null.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Connection to the cache service, which holds per-file download status and saved playback
     * positions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCache = (AudioCacheService) binder.serviceRef.get();
            // cacheBound becomes true even when the reference yields null, so onStop still
            // unbinds.
            cacheBound = true;
            if (audioCache != null) {
                // Asks the cache to load its state from the named file; the LOADED broadcast for
                // the same name later refreshes the menu, and onStop saves to the same name.
                audioCache.requestCache("Podcast26308_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        if (audioService != null) {
                            Playlist activePlaylist = audioService.getPlaylist();
                            // Counts as playing only when the service holds the same playlist and
                            // is on this track; in that case the service's live position stays on
                            // the seek bar instead of the cached one.
                            boolean isPlaying = playlist.isSamePlaylist(activePlaylist)
                                    && audioService.currentTrackIndex == trackIndex;
                            if (!isPlaying) {
                                showDownloadProgress(item.uri);
                            }
                        } else {
                            showDownloadProgress(item.uri);
                        }
                    }

                    // Download, cancel and delete entries can only be judged once the cache is
                    // bound, so the menu is refreshed here.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCache = null;
        }
    };
    /**
     * Polls the service once a second while this screen's track plays; it reposts itself only
     * while isPlaying() is true, so a pause or stop ends the loop until updateSeekBarState posts
     * it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    // A stopped or idle service leaves the seek bar untouched.
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean isPlaying = false;
                        if (playlist != null) {
                            Playlist activePlaylist = audioService.getPlaylist();
                            isPlaying = playlist.isSamePlaylist(activePlaylist);
                        }
                        if (isPlaying) {
                            isPlaying = audioService.currentTrackIndex == trackIndex;
                        }
                        if (isPlaying) {
                            int currentTime = audioService.getPosition();
                            // Zero or negative positions are shown as 0:00 instead of being
                            // formatted.
                            if (currentTime > 0) {
                                seekBar.setProgress(currentTime);
                                setCurrentTimeText(TimeFormatter.formatMillis(currentTime));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                        }
                        // Reposting happens even when another track is playing, so the loop keeps
                        // running without touching this screen's bar.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Updates status text, progress bar and menu items from cache service broadcasts about the
     * episode on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
                // Only the load of this screen's cache file is relevant; loads for other file
                // names are ignored.
                if (fileName != null && fileName.equals("Podcast26308_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                // The empty-string check matters because getCurrentFileUri returns "" when no
                // track is shown, and an empty extra must not match that.
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        // Context item 11 sends AUTOPLAY true in its fallback intent; with it the
                        // finished download is played straight away, and without it the status
                        // simply reads DOWNLOADED.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // Start the new track
                            Intent svc = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            // Status is set to PLAYING in both the label and the cache before the
                            // PLAY intent goes out, so the screen does not briefly show
                            // DOWNLOADED.
                            setStatusText(CacheStatus.PLAYING);
                            setCacheStatusForFile(currentFile, CacheStatus.PLAYING);

                            svc.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                            // PLAYER_TYPE 2 lets the STATE_CHANGED handler recognise the resulting
                            // playback as this screen's.
                            svc.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                            startAndBindService(svc);
                        } else {
                            setStatusText(CacheStatus.DOWNLOADED);
                            setCacheStatusForFile(currentFile, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFileUri())) {
                        // The deletion message stays for 4.5 seconds; then the task recomputes the
                        // status from the playback state, or from the cache when the service is
                        // idle or unbound.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            final Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    // The task reads audioService and audioCache when it runs, not
                                    // when it was posted, so an unbind in between only skips the
                                    // status update.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheStatus.PAUSED);
                                        } else {
                                            if (audioCache != null) {
                                                setStatusText(audioCache.getStatus(getCurrentFileUri()));
                                            }
                                        }
                                    } else {
                                        if (audioCache != null) {
                                            setStatusText(audioCache.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            };
                            handler.postDelayed(task, 4500);
                        }
                        Toast.makeText(Podcast26308_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFileUri())) {
                        setStatusText(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFileUri())) {
                        // A non-empty error message is shown through the error_message format;
                        // otherwise the generic ERROR label is used.
                        String msg = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, msg));
                        } else {
                            setStatusText(CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file in the FILE extra, unlike the FROM_URI extra the
                // other cache broadcasts use.
                String currentFile = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFileUri())) {
                        String sstatus = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATUS");
                        if (sstatus != null) {
                            // The STATUS extra must be the exact name of a CacheStatus constant,
                            // because valueOf throws IllegalArgumentException for any other
                            // string.
                            CacheStatus status = CacheStatus.valueOf(sstatus);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the playback service's state, position and track changes onto the screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
                int ptypeInt = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app672575.extra.CURRENT_ITEM");
                // State is applied only when the broadcast comes from player type 2, this screen's
                // track is the playlist's current one and the broadcast item is that same track;
                // any other case resets the screen to an idle look.
                if (ptypeInt == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameTrack(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant for valueOf to succeed.
                    applyPlaybackState(PlaybackState.valueOf(state));
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    // Once playback starts the playlist is active, which can change whether the
                    // goto-track item is visible.
                    if (playbackState == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // Another track or player owns playback, so this screen shows 0:00, a play
                    // button and a steady time.
                    resetSeekBar();
                    updatePlayButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
                // isCurrentFile rejects null and empty names, so a broadcast without a FILE extra
                // is ignored.
                if (isCurrentFile(currentFile)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCache != null) {
                        // Stores the position in the cache so reopening the episode resumes from
                        // the same place through showDownloadProgress or updateSeekBarState.
                        audioCache.setProgress(currentFile, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown on this screen
            } else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)) {
                // This local hides the field; the comparison below uses the field through the
                // outer class name.
                int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", -1);
                // Switching the screen only when the index differs avoids a full refresh for the
                // track already shown.
                if (trackIndex != Podcast26308_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action)) {
                // An error is shown only while bound, so broadcasts arriving after an unbind do
                // not change the label.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows byte progress, cancellation and errors from the downloader for the episode on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFileUri())) {
                        long progress = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.PROGRESS_BYTES", 0);
                        long fileSize = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.TOTAL_BYTES", 0);
                        // With a known size both the text and the progress bar show x of y; with
                        // size 0 only the byte count is shown and the bar is left as it was.
                        if (fileSize > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, fileSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both values go through the same toProgressUnits conversion, so the
                            // bar's max and progress stay in one unit.
                            updateDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(fileSize));
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFileUri())) {
                        setStatusText(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFileUri())) {
                        String msg = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, msg));
                        } else {
                            setStatusText(CacheStatus.ERROR);
                        }
                        // The bar is hidden on error so it does not stay stuck at a partial value.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    private class PlayClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
        }
    }

    private class PauseClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Looks the view up lazily because onStop clears seekBar and it has to be found again after a
     * restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setCurrentTimeText(String timeStr) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeStr);
        }
    }

    private void setStatusMessage(String msg) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(msg);
        }
    }

    /**
     * STOPPED and READY clear the label; every other status shows its own label from getLabel.
     */
    private void setStatusText(CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheStatus.STOPPED
                    || status == CacheStatus.READY) {
                statusView.setText("");
            } else {
                String statusText = status.getLabel(this);
                statusView.setText(statusText);
            }
        }
    }

    /**
     * Falls back to the given status when the cache is unbound or knows nothing about the file;
     * e.g. a DOWNLOADED file stays DOWNLOADED while playing, but an unknown one shows the fallback
     * PLAYING.
     */
    private CacheStatus resolveCacheStatus(String fileName, CacheStatus uninitializedStatus) {
        CacheStatus status = CacheStatus.NONE;
        if (audioCache != null) {
            status = audioCache.getStatus(fileName);
        }
        if (status == CacheStatus.NONE) {
            status = uninitializedStatus;
        }
        return status;
    }

    /**
     * Hides the bar once count reaches total; e.g. 40 of 100 stays visible, 100 of 100 or 0 of 0
     * turns GONE.
     */
    private void updateDownloadProgress(int count, int total) {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setMax(total);
            downloadProgressBar.setProgress(count);
            int visibility = count < total ? View.VISIBLE : View.GONE;
            downloadProgressBar.setVisibility(visibility);
        }
    }

    /**
     * Goto-track is shown only while the service is bound, a track is shown, this playlist is the
     * service's one and its current index is another track; the menu is invalidated only when
     * visibility changes.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean oldVisible = gotoTrackItem.isVisible();
            boolean vis = audioService != null && trackIndex != -1 && isPlaylistActive();
            boolean isCurrentTrack = playlist != null && playlist.getCurrentIndex() == trackIndex;
            vis = vis && !isCurrentTrack;
            if (oldVisible != vis) {
                gotoTrackItem.setVisible(vis);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility and invalidates the menu only on a change;
     * after invalidation onPrepareOptionsMenu sets these items again with its own rules, including
     * downloadsEnabled.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (audioCache != null && playlist != null) {
            String currentTrack = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);

            // Download item
            boolean downloadable = false;
            // Only remote items that are not yet cached can be downloaded; local files and assets
            // never show these entries.
            if (item != null && item.isRemote() && !audioCache.isCached(currentTrack)) {
                downloadable = true;
            }

            boolean vis;
            boolean oldVis;
            if (downloadItem != null) {
                oldVis = downloadItem.isVisible();
                vis = downloadable && isDownloadable(currentTrack);
                if (oldVis != vis) {
                    downloadItem.setVisible(vis);
                    changed = true;
                }
            }

            // Cancel download item
            boolean canCancel = false;
            // Cancel is offered here only while the status is DOWNLOADING, whereas
            // onPrepareOptionsMenu also counts QUEUED through isQueued.
            if (downloadable && audioCache != null) {
                CacheStatus status = audioCache.getStatus(currentTrack);
                canCancel = status == CacheStatus.DOWNLOADING;
            }

            if (cancelDownloadItem != null) {
                oldVis = cancelDownloadItem.isVisible();
                vis = downloadable && canCancel;
                if (oldVis != vis) {
                    cancelDownloadItem.setVisible(vis);
                    changed = true;
                }
            }

            // Delete depends only on whether the file is cached, for local and remote items alike.
            boolean canDelete = audioCache.isCached(currentTrack);

            if (deleteItem != null) {
                oldVis = deleteItem.isVisible();
                vis = canDelete;
                if (oldVis != vis) {
                    deleteItem.setVisible(vis);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the playlist entry at trackIndex and syncs all controls with it; an index with no item
     * leaves the screen and this.trackIndex unchanged.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                String title = item.title;
                String desc = item.description;

                // Parse the date published string and find the interval from now
                String pubDateStr = "";
                // Parsed dates show as an abbreviated relative span at minute resolution, e.g. a
                // date three days back reads like "3 days ago"; an unparsable date is shown as its
                // raw string.
                if (item.date != null && item.date.length() > 0) {
                    Date pubDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (pubDate != null) {
                        pubDateStr = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDateStr = item.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                String tracksFormat = "";
                if (this.trackIndex != -1 && playlist != null) {
                    // The count is 1-based for display; e.g. index 0 in a playlist of 12 gives "1
                    // of 12".
                    tracksFormat = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(tracksFormat);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                if (pubDateStr != null && pubDateStr.length() > 0) {
                    if (textView != null) {
                        textView.setText(pubDateStr);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                TextView descView = (TextView) findViewById(R.id.description_text);
                if (descView != null) {
                    if (desc != null) {
                        descView.setText(desc);
                    } else {
                        descView.setText(getString(R.string.no_description));
                    }
                }

                TextView headerView = (TextView) findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Status and saved position come from the cache first; the block below then
                // overrides them with the service's state if bound.
                updateCacheStatus(item.uri);
                showDownloadProgress(item.uri);

                // Item duration is in seconds while the seek bar counts milliseconds, e.g. 1800 s
                // gives a max of 1,800,000; updateSeekBarState later replaces it with the
                // service's own duration once prepared.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoItem();
                updateMenuItems();

                // Uses the service's overall playback state, the same mapping applyPlaybackState
                // uses for broadcasts.
                if (audioService != null) {
                    updatePlayButtons(audioService.isPlaying());

                    PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == PlaybackState.Playing) {
                        updateSeekBarState();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheStatus.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem resolvingItem = playlist.getItem(this.trackIndex);
                            if (resolvingItem != null) {
                                if (resolvingItem.isRemote()) {
                                    boolean cached = false;
                                    if (audioCache != null) {
                                        cached = audioCache.isCached(resolvingItem.uri);
                                    }
                                    if (!cached) {
                                        // Buffering is shown only for remote files not yet in the
                                        // cache, because cached or local ones start without
                                        // network delay.
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                StringBuilder sb = new StringBuilder();
                sb.append("Podcast");
                sb.append(" (");
                sb.append(AppInfo.getAppName(this, podcastId));
                sb.append(")");
            }
        }
    }

    /**
     * Only hides the bar; its max and progress are left for the next update.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex, which every caller treats as
     * matching no file.
     */
    private String getCurrentFileUri() {
        String currentFileUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentFileUri = item.uri;
            }
        }
        return currentFileUri;
    }

    /**
     * Returns true for every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and false
     * when the cache is unbound.
     */
    private boolean isDownloadable(String fileUri) {
        boolean downloadable = false;
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(fileUri);
            if (status != CacheStatus.QUEUED
                    && status != CacheStatus.DOWNLOADING
                    && status != CacheStatus.DOWNLOADED
                    && status != CacheStatus.PLAYING) {
                downloadable = true;
            }
        }
        return downloadable;
    }

    /**
     * True only when fileUri is non-empty and equal to the shown episode's URI.
     */
    private boolean isCurrentFile(String fileUri) {
        boolean current = fileUri != null && fileUri.length() > 0;
        if (current) {
            String currentFileUri = getCurrentFileUri();
            current = fileUri.equals(currentFileUri);
        }
        return current;
    }

    /**
     * True while the cache reports QUEUED or DOWNLOADING; false when unbound.
     */
    private boolean isQueued(String fileUri) {
        boolean queued = false;
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(fileUri);
            if (status == CacheStatus.QUEUED
                    || status == CacheStatus.DOWNLOADING) {
                queued = true;
            }
        }
        return queued;
    }

    /**
     * True when the service holds the same playlist as this screen, whatever track or state it is
     * in.
     */
    private boolean isPlaylistActive() {
        boolean active = false;
        if (audioService != null && playlist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            active = playlist.isSamePlaylist(activePlaylist);
        }
        return active;
    }

    /**
     * True when the service holds this playlist and its current track index is the shown one, even
     * while paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        boolean active = false;
        if (audioService != null && playlist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            active = playlist.isSamePlaylist(activePlaylist);
            if (active) {
                active = audioService.currentTrackIndex == trackIndex;
            }
        }
        return active;
    }

    /**
     * startService runs first so the service keeps running after onStop unbinds; binding happens
     * only once, otherwise the seek bar is refreshed from the bound service.
     */
    private void startAndBindService(Intent svc) {
        startService(svc);
        if (!serviceBound) {
            serviceStarted = true;
            bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBarState();
        }
    }

    /**
     * Needs both a bound cache and a playlist; with the service bound the current position is
     * saved with the status, otherwise position stays -1 and only the status is saved.
     */
    private void setCacheStatusForFile(String fileUri, CacheStatus status) {
        if (fileUri != null) {
            if (audioCache != null) {
                if (playlist != null) {
                    int position = -1;
                    if (audioService != null) {
                        position = audioService.getPosition();
                    }
                    if (position != -1) {
                        audioCache.setStatusWithProgress(fileUri, position, status);
                    } else {
                        audioCache.setStatus(fileUri, status);
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when the seek bar view cannot be found, so playback then starts from the
     * beginning.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Chooses how to play the shown episode: local files and assets play at once; cached remote
     * files play from the cache; uncached remote files stream when player is STREAM and otherwise
     * download with playback to follow. Live streams and invalid indices do nothing.
     */
    private void startPlayback(PlayerType player) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                if (audioService != null) {
                    // The service gets this playlist before the PLAY intent so TRACK_INDEX refers
                    // to the right list, and autoplay is switched on for the track.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isLocal() || item.isAsset()) {
                        // Start the new track
                        Intent svc = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        svc.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                        svc.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

                        // Playback resumes from wherever the seek bar sits, and the same position
                        // is saved in the cache.
                        int seekTo = getSeekPosition();
                        svc.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekTo);
                        if (audioCache != null) {
                            audioCache.setProgress(item.uri, seekTo);
                        }

                        setStatusText(CacheStatus.PLAYING);

                        startAndBindService(svc);
                    } else if (!item.trackType.isLiveStream() && item.isRemote()) {
                        if (audioCache != null) {
                            boolean cached = audioCache.isCached(item.uri);
                            if (cached) {
                                // Start the new track
                                Intent svc = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                svc.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                                svc.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekPosition();
                                svc.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekTo);
                                audioCache.setProgress(item.uri, seekTo);

                                // STREAMING is shown when the service is already streaming this
                                // file, PLAYING otherwise.
                                if (audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()) {
                                    setStatusText(CacheStatus.STREAMING);
                                } else {
                                    setStatusText(CacheStatus.PLAYING);
                                }

                                startAndBindService(svc);
                            } else {
                                if (player == PlayerType.STREAM) {
                                    Intent svc = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    svc.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                                    svc.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

                                    int seekTo = getSeekPosition();
                                    svc.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekTo);
                                    audioCache.setProgress(item.uri, seekTo);

                                    // A file the service is already playing from cache keeps
                                    // PLAYING; any other case is labelled STREAMING.
                                    if (audioService != null
                                            && isCurrentFile(audioService.getCurrentItem().uri)
                                            && audioService.isPlayingCachedFile()) {
                                        setStatusText(CacheStatus.PLAYING);
                                    } else {
                                        setStatusText(CacheStatus.STREAMING);
                                    }

                                    startAndBindService(svc);
                                } else {
                                    // No second download starts when one is queued, running or
                                    // finished.
                                    if (isDownloadable(item.uri)) {
                                        String url = item.uri;
                                        if (url != null && url.length() > 0) {
                                            // The download needs external storage, so its absence
                                            // is reported instead of starting.
                                            if (CachePreferences.isExternalStorageAvailable()) {
                                                int position = getSeekPosition();
                                                audioCache.setProgress(item.uri, position);
                                                // A false return means the cache refused the
                                                // download, which is reported with a toast.
                                                if (!audioCache.download(url, false, true)) {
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
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service is on this playlist and this track, so the button never pauses
     * another episode; PAUSED is stored in the cache before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (isPlaylistActive()) {
                if (audioService.currentTrackIndex == trackIndex) {
                    if (audioCache != null) {
                        audioCache.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
                    }
                    Intent svc = new Intent("com.mivorio.dev245803.app672575.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                    startService(svc);
                }
            }
        }
    }

    /**
     * Stops the blinker and leaves the current time visible; used for playing, preparing and
     * stopped states so the time stays steady.
     */
    private void startBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinker, so the time flashes; used for the paused state.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * While playing only the pause button shows and a tap on the buttons area pauses; otherwise
     * only play shows and a tap plays.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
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
     * Maps a playback state onto buttons, seek bar, blinking and status text; unlisted states
     * change only the buttons.
     */
    private void applyPlaybackState(PlaybackState playbackState) {
        updatePlayButtons(playbackState == PlaybackState.Playing);
        if (playbackState == PlaybackState.Playing) {
            updateSeekBarState();
            startBlinking();
            // The cache's own status wins when it knows the file, e.g. DOWNLOADED, and PLAYING is
            // shown otherwise.
            setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
        } else if (playbackState == PlaybackState.Paused) {
            stopBlinking();
            setStatusText(CacheStatus.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
        } else if (playbackState == PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(this.trackIndex);
                if (item != null) {
                    if (item.isRemote()) {
                        boolean cached = false;
                        if (audioCache != null) {
                            cached = audioCache.isCached(item.uri);
                        }
                        if (!cached) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the position display to 0 without touching the max.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Does nothing when the cache is unbound, so the label keeps its last text.
     */
    private void updateCacheStatus(String fileName) {
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(fileName);
            setStatusText(status);
        }
    }

    /**
     * Moves the seek bar to the position the cache saved for the file, in milliseconds; a saved 0
     * leaves the bar as it is.
     */
    private void showDownloadProgress(String fileName) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(fileName);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Rebinds the seek bar to the service: if the service is prepared and on this track, max,
     * position and total come from it and polling starts; otherwise the position saved in the
     * cache is shown.
     */
    private void updateSeekBarState() {
        // Always looks the view up again rather than trusting the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isPlaying = false;
                if (playlist != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    isPlaying = playlist.isSamePlaylist(activePlaylist);
                }
                if (isPlaying) {
                    isPlaying = audioService.currentTrackIndex == trackIndex;
                }

                if (audioService.isPrepared() && isPlaying) {
                    int duration = audioService.getDuration();
                    // The service reports duration in milliseconds, the same unit as the seek
                    // bar's progress.
                    seekBar.setMax(duration);
                    int currentTime = audioService.getPosition();
                    if (currentTime > 0) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime > 0) {
                        setTotalTimeText(TimeFormatter.formatMillis(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second seekUpdater loop only while audio is actually
                        // playing.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                    }
                    if (audioCache != null && audioItem != null) {
                        int progress = audioCache.getProgress(audioItem.uri);
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    } else {
                        // Without cache or item only the bar is reset; the time label keeps its
                        // text.
                        seekBar.setProgress(0);
                    }
                }
                // The listener is installed again on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls arrive with fromUser false, so updates
                        // from the service never loop back into a seek.
                        if (fromUser) {
                            // Is the currently playing file this one?
                            if (audioService != null) {
                                boolean isPlaying;
                                isPlaying = false;
                                if (playlist != null) {
                                    Playlist activePlaylist = audioService.getPlaylist();
                                    isPlaying = playlist.isSamePlaylist(activePlaylist);
                                }
                                if (isPlaying) {
                                    isPlaying = audioService.currentTrackIndex == trackIndex;
                                }

                                // The service is asked to seek only when it is on this track; for
                                // any other track the drag just moves the saved resume position.
                                if (isPlaying) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatMillis(progress));
                                if (audioCache != null) {
                                    audioCache.setProgress(getCurrentFileUri(), progress);
                                }
                            }
                        }
                    }
                });
                // Pause is shown only when the service plays and it is this screen's track.
                boolean showPause = false;
                if (audioService.isPlaying()) {
                    if (isPlaying) {
                        showPause = true;
                    }
                }
                updatePlayButtons(showPause);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed to the shared helper to decide whether the parent screen
        // can be reached.
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Wires play, pause and the buttons area to click listeners and context menus, resolves
     * podcastId, restores the track index, then loads ads, sets the volume stream and tints the
     * controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26308_activity_title);

        // Set up play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing a button opens the context menu built by onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        // Set up pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        if (podcastId == -1) {
            podcastId = AppInfo.getActivityId(this, "com.mivorio.dev245803.app672575.Podcast26308");
        }

        if (savedInstanceState != null) {
            // Restore state
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        // If no track was restored, take the track index from the activity intent
        if (playlist != null) {
            if (trackIndex == -1) {
                final Intent intent = this.getIntent();
                if (intent != null) {
                    // Check for a track index for this episode
                    String extraName = "TRACK_INDEX";
                    int trackIndexIntent = intent.getIntExtra(extraName, -1);

                    // Check to see if the playlist has been passed on through
                    playlist = Podcast26308_PlaylistManager.getLoadedPlaylist();

                    showTrack(trackIndexIntent);
                }
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        // Volume keys on this screen adjust music volume even while nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the tint from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the base handling.
        finish();
        super.onBackPressed();
    }

    /**
     * Inflates the menu and keeps the four dynamic items for later visibility changes; share is
     * pinned to the toolbar with its icon when shareEnabled, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-track shows only when this playlist is the service's one, a current index exists
        // and it differs from the shown track.
        if (gotoTrackItem != null) {
            if (playlist == null
                    || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean active = playlist.isSamePlaylist(activePlaylist);
                int currentIndex = playlist.getCurrentIndex();
                boolean goto_visible = active && currentIndex != -1 && currentIndex != trackIndex;
                gotoTrackItem.setVisible(goto_visible);
            }
        }

        // All three download entries depend on downloadsEnabled, a bound cache and a playlist; if
        // any is missing they are hidden.
        if (downloadsEnabled && audioCache != null && playlist != null) {
            String currentTrack = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Download item
            boolean downloadable = false;
            if (item != null && item.isRemote() && !audioCache.isCached(currentTrack)) {
                downloadable = true;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(currentTrack));
            }

            // Cancel download item
            if (cancelDownloadItem != null) {
                // Unlike updateMenuItems, cancel is also offered for a QUEUED file here.
                cancelDownloadItem.setVisible(downloadable && isQueued(currentTrack));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCache.isCached(currentTrack));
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

    /**
     * Handles toolbar actions; every item this class knows is reported as handled, others go to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                // Jumps the screen to the track the playlist is currently on, or toasts when there
                // is none.
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // The shared text reads title, then artist, album and date in brackets as present,
                // then the URI; e.g. "Episode (Host, Show, Jan 5, 2020) uri". Without a playlist
                // only the screen title is shared.
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL
                                                | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL
                                                | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null) {
                                    title += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += audioItem.uri;

                        shareText = title;
                    }
                } else {
                    shareText = title;
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                String messageText = getString(R.string.listening_to, shareText);
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.download: {
                if (audioCache != null) {
                    // With the cache bound the download is requested directly; otherwise a
                    // DOWNLOAD intent starts the cache service with AUTOPLAY false.
                    audioCache.download(getCurrentFileUri(), false, false);
                } else {
                    Intent svc = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFileUri());
                    svc.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                    startService(svc);
                }
                handled = true;
                break;
            }
            case R.id.cancel_download: {
                if (audioCache != null) {
                    // Cancelling needs the bound cache; when unbound the item does nothing.
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                handled = true;
                break;
            }
            case R.id.delete: {
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent svc = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFileUri());
                    startService(svc);
                }
                handled = true;
                break;
            }
            case R.id.stop: {
                // STOP is sent only when the service is on this playlist, so another screen's
                // audio is not stopped.
                if (isPlaylistActive()) {
                    Intent svc = new Intent("com.mivorio.dev245803.app672575.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(svc);
                }
                handled = true;
                break;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    // Rewinds the service and clears the saved position of the playlist's current
                    // item; the seek bar resets only when that item is the shown track.
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    /**
     * Built on each long press from the current cache and playback state; item ids 11 to 19 are
     * matched in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCache != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Download item
                boolean downloadable = false;
                // Remote and not yet cached selects the download group of entries; anything else
                // gets play, pause and stop.
                if (item != null && item.isRemote() && !audioCache.isCached(getCurrentFileUri())) {
                    downloadable = true;
                }

                if (downloadable) {
                    if (downloadsEnabled && isDownloadable(getCurrentFileUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueued(getCurrentFileUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String currentTrack = getCurrentFileUri();
                    boolean startPlayback = false;
                    if (audioCache != null) {
                        CacheStatus status = audioCache.getStatus(currentTrack);
                        // Stream is offered unless the file is already streaming, downloading,
                        // downloaded, playing or paused.
                        startPlayback = status != CacheStatus.STREAMING &&
                                status != CacheStatus.DOWNLOADING &&
                                status != CacheStatus.DOWNLOADED &&
                                status != CacheStatus.PLAYING &&
                                status != CacheStatus.PAUSED;
                    }
                    if (startPlayback) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService != null) {
                        boolean isPlaying = isCurrentTrackPlaying();
                        // Play is offered unless this track is the one currently playing.
                        if (!isPlaying || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // Service not running
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Rewind is offered only once the position is past 0.
                if (seekBar != null) {
                    if (seekBar.getProgress() > 0) {
                        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete appears whenever the cache holds the file, independent of the branch
                // above.
                if (audioCache.isCached(getCurrentFileUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Skips ids already in the menu so an entry is never added twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int label) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, label);
        }
    }

    /**
     * Context actions map onto the same service and cache calls as the toolbar: 11 download and
     * play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case 15:
                handled = true;
                startPlayback(playMode);
                break;
            case 16:
                handled = true;
                // Pause is sent only when the service's track is the one shown.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case 17:
                handled = true;
                if (isPlaylistActive()) {
                    Intent svc = new Intent("com.mivorio.dev245803.app672575.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(svc);
                }
                break;
            case 18:
                handled = true;
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;
            case 14:
                handled = true;
                startPlayback(PlayerType.STREAM);
                break;
            case 11:
                handled = true;
                if (audioCache != null) {
                    // The third argument true pairs with the AUTOPLAY true of the fallback intent
                    // below, so the DOWNLOADED broadcast starts playback.
                    audioCache.download(getCurrentFileUri(), false, true);
                } else {
                    Intent svc = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFileUri());
                    svc.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
                    startService(svc);
                }
                break;
            case 12:
                handled = true;
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false, false);
                } else {
                    Intent svc = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFileUri());
                    svc.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                    startService(svc);
                }
                break;
            case 19:
                handled = true;
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent svc = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFileUri());
                    startService(svc);
                }
                break;
            case 13:
                handled = true;
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * A barColor of -1 means no swatch colour, so backgrounds keep their layout colours; the text
     * colour is applied either way, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * -1 takes the tint from the toolbar theme attribute; a resource id of 0 means the attribute
     * is missing and the previous tint stays. The tint then goes on the play/pause icons and the
     * five text labels.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int titleThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (titleThemeRes != 0) {
                Context titleColor = ThemeUtils.getThemedContext(this, titleThemeRes);
                tintColor = ThemeUtils.toColor(titleColor);
            }
        } else {
            tintColor = textColor;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Reuses this screen for a new episode: a fresh playlist from the manager replaces the old one
     * only when non-null, and showTrack runs only for a TRACK_INDEX other than -1.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Set this intent for the activity
            setIntent(intent);

            // Check to see if the playlist has been passed on through
            Playlist pl = Podcast26308_PlaylistManager.getLoadedPlaylist();
            if (pl != null) {
                playlist = pl;
            }

            // Get the track to display
            String extraName = "TRACK_INDEX";
            int trackIndex = intent.getIntExtra(extraName, -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Recovers the playlist from the manager when missing, shows the saved or requested track,
     * loads the play mode, binds both services once, registers the three receivers and syncs the
     * seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Restore state
        if (playlist == null) {
            playlist = Podcast26308_PlaylistManager.getLoadedPlaylist();
            Playlist playlistResolved = Podcast26308_PlaylistManager.getLoadedPlaylist();
            playlist = playlistResolved;

        }
        if (playlist != null) {
            // A track kept in trackIndex, e.g. after a restart, wins over the one in the launching
            // intent.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                int trackIndexIntent = -1;
                final Intent intent = this.getIntent();
                if (intent != null) {
                    // Check for a track index for this episode
                    String extraName = "TRACK_INDEX";
                    trackIndexIntent = intent.getIntExtra(extraName, -1);
                    if (trackIndexIntent != -1) {
                        showTrack(trackIndexIntent);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound) {
            if (!serviceStarted) {
                // The START action with PLAYER_TYPE 2 binds the service for this player type;
                // serviceStarted blocks a second bind before the connection callback runs.
                serviceStarted = true;
                Intent svc = new Intent("com.mivorio.dev245803.app672575.audio.action.START", null, getApplicationContext(), AudioService.class);
                svc.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            if (!cacheBindRequested) {
                cacheBindRequested = true;
                Intent ccsvc = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                bindService(ccsvc, cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // onStop nulls each receiver after unregistering it, so each one is registered once per
        // start.
        if (audioReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app672575.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter alongside its actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev245803.app672575.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        // Before the playback service connects, audioService is null and this only finds the seek
        // bar; the connection callback calls it again with the service.
        updateSeekBarState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // trackIndex is restored from this key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cache is saved under the same file name requestCache loaded, directly when bound or
        // through a SAVE_CACHE intent otherwise.
        if (audioCache != null) {
            audioCache.saveCache("Podcast26308_cache.dat");
        } else {
            Intent saveSvc = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveSvc.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", "Podcast26308_cache.dat");
            startService(saveSvc);
        }
        // Unbinds whenever a bind was requested, even if it never connected, and clears the flags
        // so onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }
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
        // Dropping these views forces the lazy getters to look them up again after the next start.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to inflate the episode layout.
        setContentView(R.layout.audio_episode_main);
    }
}
