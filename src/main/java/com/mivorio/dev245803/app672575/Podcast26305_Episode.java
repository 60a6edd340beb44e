/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services. onStart picks the playlist and the track (from saved state or the
 * launching intent), binds the audio and audio cache services and registers three broadcast
 * receivers; onStop saves the cache file, unbinds both services and unregisters the receivers.
 * Commands go out either as direct calls on the bound service objects or as explicit service
 * intents, which are used when the cache service is not yet bound. State comes back through the
 * two service connections and the broadcasts, which refresh the seek bar, time texts, status line,
 * play/pause buttons and menu items. Cache and download broadcasts act only when their URI equals
 * the URI of the displayed item, and playback state broadcasts act only when they concern the
 * displayed track.
 */
package com.mivorio.dev245803.app672575;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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

import java.util.Date;

/**
 * Most UI fields are looked up lazily with findViewById and cached; onStop clears statusText and
 * seekBar so they are looked up again after the next start. Service references are null whenever
 * the matching service is not bound, so nearly every method checks them before use.
 */
public class Podcast26305_Episode extends MivorioActivity {

    /**
     * Stays -1 until onCreate resolves it through AppInfo; showTrack passes it to AppInfo when
     * building a screen name.
     */
    int analyticsId = -1;

    /**
     * Read by onCreateContextMenu and onPrepareOptionsMenu; while it is false, the context menu
     * offers no download entries and onPrepareOptionsMenu hides the download, cancel and delete
     * options.
     */
    private static boolean downloadAllowed = false;

    /**
     * Set true only after onServiceConnected receives a non-null service, and cleared by
     * onServiceDisconnected and onStop.
     */
    private boolean audioBound;
    /**
     * Set before each bindService call so that onStart does not bind twice, and so that onStop
     * unbinds even if the connection callback never arrived.
     */
    private boolean audioBindRequested;
    private AudioService audioService;

    /**
     * Unlike audioBound, this is set true as soon as the connection callback runs, even when the
     * service reference turns out to be null.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Shared by all instances; isParentReachable uses it to decide whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    /**
     * -1 means no episode is shown yet. showTrack sets it only for an index the playlist resolves
     * to an item, and onSaveInstanceState stores it under "Track" so that onCreate can restore it.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Replaced in every onStart by the default play mode from PodcastPreferences; startPlayback
     * reads it to choose between streaming and downloading a remote item that is not cached.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * May be swapped for the audio service's own playlist instance when both describe the same
     * playlist, so current index and playback state are read from one shared object.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the play and pause buttons; updatePlayPauseButtons switches its click
     * listener so that tapping anywhere in it performs the action of the visible button.
     */
    private View buttonsView;
    private TextView timeCurrentText;
    private TextView statusText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    /**
     * Flipped on every blinker tick to alternate the visibility of the current time text.
     */
    private boolean blinkVisible;
    private final Handler uiHandler = new Handler();
    private ProgressBar downloadProgress;

    private AudioServiceReceiver audioServiceReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Color used to tint the play and pause icons and the time, status, track and date texts;
     * applyThemeColor replaces it from the toolbar theme or from the toolbar swatch.
     */
    private int themeColor = 0xdfffffff;

    /**
     * One instance of each listener is kept so that updatePlayPauseButtons can swap them on
     * buttonsView without allocating.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private PlayClickListener playClickListener = new PlayClickListener();
    private int toolbarSwatchColor;

    /**
     * Connects to the audio service, then reconciles which playlist the activity and the service
     * should share before refreshing the screen.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder. If serviceRef yields null, nothing below runs
            // and audioBound stays false.
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            if (audioService != null) {
                audioBound = true;

                // Syncs the seek bar and buttons against the activity's playlist as it is before
                // the reconciliation below.
                bindPlaybackUi();

                // Three cases: the service has no tracks, the service holds the same playlist, or
                // the service holds a different one.
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service is given the activity's playlist so that later PLAY intents
                    // refer to the same track indices.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        // For the same playlist, the activity adopts the service's instance, so
                        // getCurrentIndex and playbackState reflect what the service is doing.
                        boolean shouldUseActivityPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (shouldUseActivityPlaylist) {
                            playlist = servicePlaylist;
                        } else {
                            // A different playlist is replaced only when the service is idle, so
                            // playback started elsewhere is not cut off by opening this screen.
                            boolean isBusy = servicePlaylist.playbackState == AudioService.PlaybackState.Preparing
                                    || servicePlaylist.playbackState == AudioService.PlaybackState.Playing
                                    || servicePlaylist.playbackState == AudioService.PlaybackState.Paused;
                            if (!isBusy) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }

                    // Goto, download, cancel and delete visibility depend on audioService, so the
                    // options menu is rebuilt now that it is set.
                    supportInvalidateOptionsMenu();

                    // When the service is paused on exactly this track, the time text stops
                    // blinking and stays visible; the isSameTrack check guards against an index
                    // that matches while the item differs.
                    if (audioService != null
                            && playlist.getCurrentIndex() == trackIndex
                            && audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isSameTrack(playingItem)) {
                            stopBlinking();
                        }
                    }
                } else {
                    // With no playlist of its own, the activity adopts the service's playlist only
                    // if the service runs player type 2 and the playlist was created for this
                    // activity class, matched by full name or by the stored name fragment.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null
                            && servicePlaylist.size() > 0
                            && audioService.getPlayerType() == 2) {
                        String activityClass = getClass().getName();
                        if (activityClass.equals(servicePlaylist.activityClassName)
                                || activityClass.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only the bound service reference is dropped; audioBindRequested stays true, so onStart
        // does not bind again until onStop resets the flags.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Connects to the cache service, loads this screen's cache file and then restores the status
     * line, saved position and download menu items for the displayed track.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            audioCacheBound = true;
            if (audioCacheService != null) {
                // The cache file is loaded under this activity's file name; a LOADED broadcast for
                // the same name later refreshes the download menu items.
                audioCacheService.requestCache("Podcast26305_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(Podcast26305_Episode.this.trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // The saved position is restored only when the audio service is not
                        // already on this track of the same playlist, because in that case the
                        // live service position is what the seek bar must show.
                        boolean isCurrentTrackInService = false;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                if (audioService.currentTrackIndex == Podcast26305_Episode.this.trackIndex) {
                                    isCurrentTrackInService = true;
                                }
                            }
                        }
                        if (!isCurrentTrackInService) {
                            restoreSavedProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Adds an item only if no item with that id is present yet, since onCreateContextMenu can
     * reach the same id through more than one branch; all items use group 0 and order 0.
     */
    private static void addContextMenuItem(ContextMenu menu, int id, int titleResource) {
        MenuItem existing = menu.findItem(id);
        if (existing == null) {
            menu.add(0, id, 0, titleResource);
        }
    }

    /**
     * Without a cache service this returns false. Otherwise any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download, including NONE, PAUSED, CANCELLED and ERROR.
     */
    private boolean canStartDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * True only for QUEUED or DOWNLOADING; false when no cache service is bound.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state and whichever
     * track it is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Null or empty URLs never match, so an empty getCurrentFileUri result cannot make an
     * unrelated broadcast count as the current track.
     */
    private boolean isCurrentTrack(String url) {
        return url != null
                && url.length() > 0
                && url.equals(getCurrentFileUri());
    }

    /**
     * Recomputes download, cancel and delete visibility and rebuilds the options menu only when at
     * least one visibility actually changed. Example: an uncached remote item in status NONE shows
     * download and hides cancel and delete; once its status becomes DOWNLOADING, download hides
     * and cancel shows, so the menu is rebuilt.
     */
    private void updateDownloadMenuItems() {
        boolean itemsChanged = false;
        // Without a cache service or a playlist, no cache state is known, so all three items are
        // hidden.
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                itemsChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                itemsChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                itemsChanged = true;
            }
        } else {
            String currentUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // A track counts as downloadable only if it is remote and its current URI is not
            // cached yet.
            boolean isDownloadable = audioItem != null
                    && audioItem.isRemote()
                    && !audioCacheService.isCached(currentUri);
            if (downloadItem != null) {
                boolean shouldShow = isDownloadable && canStartDownload(currentUri);
                if (downloadItem.isVisible() != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    itemsChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Cancel is offered only for an active DOWNLOADING status, not for QUEUED;
                // onPrepareOptionsMenu instead uses isDownloading, which includes QUEUED.
                boolean shouldShow = isDownloadable && audioCacheService != null
                        && audioCacheService.getStatus(currentUri) == CacheItem.CacheStatus.DOWNLOADING;
                if (cancelDownloadItem.isVisible() != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    itemsChanged = true;
                }
            }
            if (deleteItem != null) {
                // Delete depends only on the item being remote and cached and does not use
                // isDownloadable.
                boolean shouldShow = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(currentUri);
                if (deleteItem.isVisible() != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    itemsChanged = true;
                }
            }
        }
        if (itemsChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            // Shown when the service holds this playlist and its current track differs from the
            // displayed one. Example: displayed index 3 with service current index 5 shows the
            // item; displayed index 5 hides it.
            boolean shouldShow = audioService != null
                    && trackIndex != -1
                    && isPlaylistPlaying()
                    && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (gotoTrackItem.isVisible() != shouldShow) {
                gotoTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns the empty string instead of null when there is no playlist or no item at trackIndex,
     * so equals comparisons and intent extras need no null handling.
     */
    private String getCurrentFileUri() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null
                ? item.uri
                : "";
    }

    /**
     * True only when the service holds this playlist and is positioned on the displayed index,
     * whether playing, paused or stopped.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Does nothing unless the displayed track is the service's current track of the same playlist.
     * The cache status is set to PAUSED before the PAUSE intent is sent, so the status line can
     * show paused before the service's own broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PAUSE", null, this.getApplicationContext(),
                    AudioService.class);
            this.startService(intent);
        }
    }

    /**
     * Returns the seek bar and the current time text to zero, for example when playback stops or
     * another track starts.
     */
    private void resetProgressUi() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Only positive saved positions are applied; 0 leaves the seek bar as it is. Example: a saved
     * position of 125000 milliseconds sets the bar to 125000 and shows that time formatted from
     * milliseconds.
     */
    private void restoreSavedProgress(String uri) {
        if (audioCacheService != null) {
            int savedPosition = audioCacheService.getProgress(uri);
            // getSeekBar fills the seekBar field, which is why the next line may use the field
            // directly.
            if (savedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedPosition);
                setCurrentTimeText(TimeFormatter.formatMillis(savedPosition));
            }
        }
    }

    /**
     * The statusText field is cleared in onStop, so the view is looked up again on the first call
     * after a restart.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * STOPPED and READY clear the status line, and every other status shows its own label, so an
     * idle track shows no status text.
     */
    private void setStatusState(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Prefers the cache service's status and uses the fallback only when that status is NONE or no
     * cache service is bound. Example: with status DOWNLOADED and fallback PLAYING the result is
     * DOWNLOADED; with status NONE it is PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String uri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }

    /** Starts playback using the given mode (stream vs download&play). */
    private void startPlayback(PlayerType playerType) {
        // Nothing happens for a missing playlist or an index the playlist rejects.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service receives this playlist with auto play on before any PLAY intent, so the
            // intent's track index refers to these items.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item == null) {
                return;
            }

            // Local and asset items play at once from the seek bar position; that position is also
            // stored as the item's progress so the screen can restore it later.
            if (item.isLocal() || item.isAsset()) {
                Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                        this.getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                int progressToSet = getSeekPosition();
                intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", progressToSet);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, progressToSet);
                }
                setStatusState(CacheItem.CacheStatus.PLAYING);
                startPlaybackService(intent);
                return;
            } else if (item != null && (item.trackType.isLiveStream() || !item.isRemote())) {
                // Live streams and any other items that are not remote are not started here.
                return;
            } else if (item != null && item.isRemote()) {
                if (audioCacheService != null) {
                    // A cached remote item plays from the seek bar position. The status line shows
                    // STREAMING only if the service is already streaming this same track, and
                    // PLAYING otherwise.
                    if (audioCacheService.isCached(item.uri)) {
                        Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                                this.getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                        int progressToSet = getSeekPosition();
                        intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", progressToSet);
                        audioCacheService.setProgress(item.uri, progressToSet);
                        boolean shouldShowStatusLocal = true;
                        if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)) {
                            if (audioService.isStreaming()) {
                                shouldShowStatusLocal = false;
                            }
                        }

                        if (shouldShowStatusLocal) {
                            setStatusState(CacheItem.CacheStatus.PLAYING);
                        } else {
                            setStatusState(CacheItem.CacheStatus.STREAMING);
                        }
                        startPlaybackService(intent);
                        return;
                    } else if (playerType == PlayerType.STREAM) {
                        // In stream mode an uncached item plays through the service. The status
                        // line shows PLAYING instead of STREAMING when the service is already
                        // playing this track from a cached file.
                        Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                                this.getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                        int progressToSet = getSeekPosition();
                        intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", progressToSet);
                        audioCacheService.setProgress(item.uri, progressToSet);
                        boolean shouldShowStatusStreaming = true;
                        if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)) {
                            if (audioService.isPlayingCachedFile()) {
                                shouldShowStatusStreaming = false;
                            }
                        }

                        if (shouldShowStatusStreaming) {
                            setStatusState(CacheItem.CacheStatus.STREAMING);
                        } else {
                            setStatusState(CacheItem.CacheStatus.PLAYING);
                        }
                        startPlaybackService(intent);
                        return;
                    }
                } else {
                    // Without a bound cache service remote items cannot be checked or downloaded,
                    // so the user only sees an error toast.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }

                // Reached only for a remote, uncached item when the play mode is not STREAM. The
                // seek position is stored as progress and a download is requested with its third
                // argument true, the same value that context item 11 uses when it sends AUTOPLAY
                // true.
                if (this.canStartDownload(item.uri)) {
                    String sourceUri = item.uri;
                    if (sourceUri != null && sourceUri.length() > 0) {
                        if (CachePreferences.isExternalStorageAvailable()) {
                            audioCacheService.setProgress(item.uri, getSeekPosition());
                            if (!audioCacheService.download(sourceUri, false, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /** Starts the audio service with the intent and binds to it, or refreshes the UI when already bound. */
    private void startPlaybackService(Intent intent) {
        // The service is started before binding so that it keeps running after the activity
        // unbinds in onStop. A second bind is avoided when already bound; then the screen is
        // synced at once instead of waiting for onServiceConnected.
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            bindPlaybackUi();
        }
    }

    /** Shows either the play or the pause button and routes clicks on the button area accordingly. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Buttons are looked up lazily because this can run from a service or broadcast callback
        // before onCreate has cached them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        
        // Set click listener on buttons container based on current state
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asks the shared helper whether the parent screen can be reached, using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Handles ids 11 to 19 added by onCreateContextMenu: download and play, download, cancel
     * download, stream, play, pause, stop, rewind and delete, as shown by their title resources.
     * Download and delete fall back to intents for the cache service when it is not bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The third argument of download matches the AUTOPLAY extra in the intent fallback,
            // true here so playback starts after the download.
            case 11:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
                    this.startService(intent);
                }
                break;
            // Same as 11 but without starting playback once the file is stored.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                break;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            // Stream always uses STREAM mode, whatever the preferred play mode is.
            case 14:
                startPlayback(PlayerType.STREAM);
                break;
            // Play uses the preferred mode, so an uncached remote item may be downloaded first
            // instead of streamed.
            case 15:
                startPlayback(playerType);
                break;
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;
            case 17:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.STOP", null,
                            this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                break;
            // Rewinds whatever track the service is on and clears that track's saved progress; the
            // seek bar is reset only when that track is the displayed one.
            case 18:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        boolean isCurrentTrack = isCurrentTrackActive();
                        if (isCurrentTrack) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;
            // Delete goes through the cache service, whose DELETED broadcast updates the status
            // line and menu items.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFileUri());
                    this.startService(intent);
                }
                break;
            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Finishes the activity and then lets the default handling run.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Views, listeners and context menus are set up here, while playlist and service binding are
     * left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26305_activity_title);

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Registering for the context menu lets a long press on the play button open the audio
        // menu built in onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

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

        // The button container opens the same context menu as the buttons themselves.
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (this.analyticsId == -1) {
            this.analyticsId = AppInfo.getActivityId(this, "com.mivorio.dev245803.app672575.Podcast26305");
        }

        // The saved index is restored before onStart runs; the track is shown here only if a
        // playlist is already set, otherwise onStart shows it after loading the playlist.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }

        // Reads the intent's TRACK_INDEX only when a playlist exists but no track has been chosen
        // yet.
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast26305_PlaylistManager.getCurrentPlaylist();
                this.showTrack(trackIndex);
            }
        }

        AdLoader.load(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));

        this.setVolumeControlStream(3);

        // -1 tells applyThemeColor to take the color from the toolbar theme attribute.
        this.applyThemeColor(-1);
    }

    /**
     * The menu gets only its header unless both the cache service and a playlist are available.
     * The entries depend on whether the displayed item is downloadable, meaning remote and not yet
     * cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                boolean isDownloadable = item != null
                        && item.isRemote()
                        && !audioCacheService.isCached(getCurrentFileUri());

                // Items that are local, assets or already cached get only play, pause and stop
                // entries, chosen by whether the displayed track is the service's active, playing
                // or paused one.
                if (!isDownloadable) {
                    if (audioService != null) {
                        // Play is offered unless the displayed track is the one currently playing,
                        // so a paused or different track can be started again.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                } else {
                    // Download entries need the static switch and a status that allows starting a
                    // download.
                    if (Podcast26305_Episode.downloadAllowed && canStartDownload(getCurrentFileUri())) {
                        addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isDownloading(getCurrentFileUri())) {
                        addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // NONE is the default when no cache status is known.
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
                    if (audioCacheService != null) {
                        status = audioCacheService.getStatus(getCurrentFileUri());
                    }
                    // Stream is offered only when the track is not already streaming, downloading,
                    // downloaded, playing or paused.
                    boolean shouldOfferStreaming = status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING
                            && status != CacheItem.CacheStatus.PAUSED;

                    if (shouldOfferStreaming) {
                        addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }

                }
                // Rewind appears only when the seek bar has moved past zero, so a fresh track does
                // not offer it.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is shown for any cached URI, whichever branch above was taken.
                if (audioCacheService.isCached(getCurrentFileUri())) {
                    addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * These remain null until onCreateOptionsMenu runs, which is why every method that changes
     * their visibility checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Inflates the options menu, keeps references to the items whose visibility changes at run
     * time, and drops share unless sharing is enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        // Removing the share item instead of hiding it means it is absent until the menu is
        // inflated again.
        boolean hideShareMenuItem = !shareEnabled;
        
        if (hideShareMenuItem) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses the running activity for a new episode request; setIntent makes later getIntent calls
     * in onStart see the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);

            // The current playlist is kept if the manager returns none.
            Playlist newPlaylist = Podcast26305_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }

            // Without a TRACK_INDEX extra the displayed track stays the same.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Options menu actions mirror the matching context menu actions; stop and rewind act only
     * while the service holds this playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.share:
                // The activity title is used as the share text only when there is no playlist.
                String shareSubject = this.getTitle().toString();
                String shareBody = "";

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String subtitle = audioItem.artist;
                        String author = audioItem.album;
                        String date = audioItem.date;

                        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        String extra = "";

                        // Builds a parenthesised suffix from whichever of artist, album and date
                        // are present. Example: artist "S", album "A" and a parsable date give
                        // "Title (S, A, <date>)"; only album and date give "Title (A, <date>)". A
                        // date that cannot be parsed is left out.
                        if (hasSubtitle || hasAuthor || hasDate) {
                            extra += " (";

                            if (hasSubtitle) {
                                extra += subtitle;
                                if (hasAuthor) {
                                    extra += ", ";
                                    extra += author;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        String dateString = DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        extra += ", ";
                                        extra += dateString;
                                    }
                                }
                            } else if (hasAuthor) {
                                extra += author;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        String dateString = DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        extra += ", ";
                                        extra += dateString;
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    String dateString = DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    extra += dateString;
                                }
                            }
                            extra += ")";
                        }

                        title += extra;

                        // The item's URI follows the title, so the shared text links to the
                        // episode.
                        shareBody = title + " " + audioItem.uri;
                    }
                } else {
                    shareBody = shareSubject;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The body is inserted into the listening_to string resource as its format
                // argument.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareBody));

                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.STOP", null,
                            this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            // Jumps to the service's current track; -1 from getCurrentIndex means there is nothing
            // to jump to.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Same behavior as context item 18.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        boolean isCurrentTrack = isCurrentTrackActive();
                        if (isCurrentTrack) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFileUri());
                    this.startService(intent);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recomputes all visibility every time the menu is prepared. Goto is shown when the service
     * holds this playlist and its current index is valid and differs from the displayed track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean canGoto = isPlaylist && currentIndex != -1 && currentIndex != trackIndex;
                gotoTrackItem.setVisible(canGoto);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download, cancel and delete are shown only if the static switch is on and both the cache
        // service and a playlist exist; otherwise all three are hidden.
        boolean downloadEnabled = Podcast26305_Episode.downloadAllowed;
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(uri);
            if (this.downloadItem != null) {
                // Example: a remote, uncached item whose status is QUEUED hides download, because
                // canStartDownload rejects QUEUED, and shows cancel, because isDownloading accepts
                // it.
                boolean showDownload = isDownloadable && canStartDownload(uri);
                this.downloadItem.setVisible(showDownload);
            }
            if (this.cancelDownloadItem != null) {
                boolean showCancel = isDownloadable && isDownloading(uri);
                this.cancelDownloadItem.setVisible(showCancel);
            }
            if (this.deleteItem != null) {
                boolean showDelete = item != null && item.isRemote() && audioCacheService.isCached(uri);
                this.deleteItem.setVisible(showDelete);
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only the track index survives recreation; the playlist is fetched again from
     * Podcast26305_PlaylistManager in onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist, shows the track, reads the play mode, starts the service bindings and
     * registers the receivers, all undone in onStop. Because onStop clears audioService and
     * binding completes asynchronously, the final bindPlaybackUi normally only looks up the seek
     * bar, and onServiceConnected does the actual sync.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast26305_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast26305_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A track already known from saved state or an earlier start wins over the intent
            // extra.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Ensure playback UI reflects current service state on return to activity
        if (!audioBound && !audioBindRequested) {
            // Binding with BIND_AUTO_CREATE creates the audio service if it is not running,
            // without starting it; the flag is set first so repeated starts do not bind twice.
            audioBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.START", null,
                    this.getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBindRequested) {
            // The cache service is bound the same way; its connection then loads this screen's
            // cache file.
            audioCacheBindRequested = true;
            Intent cacheStartIntent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            bindService(cacheStartIntent, audioCacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field, so every registration is matched by one unregistration.
        if (audioServiceReceiver == null) {

            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app672575.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileFilter = new IntentFilter("com.mivorio.dev245803.app672575.FileDownloader.broadcast.DOWNLOADED");
            fileFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS");
            fileFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED");
            fileFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR");
            fileFilter.addCategory("android.intent.category.DEFAULT");

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, fileFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        // Update UI with current state when returning to activity
        bindPlaybackUi();
    }

    /**
     * Persists the cache file and releases everything onStart acquired, so no callback reaches
     * this activity while it is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Without a bound cache service, the save is requested through a SAVE_CACHE intent naming
        // the same file.
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast26305_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.SAVE_CACHE", null,
                    this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", "Podcast26305_cache.dat");
            this.startService(intent);
        }

        // unbindService throws if the connection was never bound, so each unbind is guarded by the
        // flags set when bindService was called.
        if (this.audioBound || this.audioBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }

        if (this.audioCacheBound || this.audioCacheBindRequested) {
            this.unbindService(this.audioCacheServiceConnection);
            this.audioCacheBound = false;
            this.audioCacheBindRequested = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            this.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * A vibrant color other than -1 recolors the controls bar and episode header. The toolbar
     * background color then becomes the theme color, and -1 there falls back to the theme
     * attribute.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int toolbarBgColor) {
        if (vibrantColor != -1) {
            this.toolbarSwatchColor = vibrantColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarSwatchColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyThemeColor(toolbarBgColor);
    }

    /**
     * Takes the tint from the toolbar theme when given -1, otherwise uses the given color
     * directly, and applies it to the icons and texts of the controls.
     */
    private void applyThemeColor(int toolbarSwatchVibrantColor) {
        if (toolbarSwatchVibrantColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A resolved id of 0 means the attribute is missing, so the previous themeColor is
            // kept.
            if (toolbarThemeId != 0) {
                this.themeColor = ThemeUtils.toColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.themeColor = toolbarSwatchVibrantColor;
        }

        // SRC_IN keeps the icon's shape and replaces its color with themeColor.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(this.themeColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.themeColor);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(this.themeColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.themeColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.themeColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string array resource, so they can change without code
        // changes.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shows the item at the given index and syncs status, progress, menus and buttons with both
     * services. An index that yields no item changes nothing, and trackIndex keeps its old value.
     */
    private void showTrack(int trackIndex) {
        if (this.playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                String dateString = "";

                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (date != null) {
                        // Parsed dates are shown relative to now with minute resolution and
                        // abbreviated units, for example an item from two days earlier shows as a
                        // span such as "2 days ago".
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // A date that cannot be parsed is shown as the raw string.
                        dateString = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The position is shown one-based: index 4 in a playlist of 10 passes 5 and 10
                    // to the x_of_y string.
                    String trackDisplay = this.getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(playlist.size()));
                    if (trackText != null) {
                        trackText.setText(trackDisplay);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artistString = "";
                if (artistString.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistString);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);
                // Duration is in seconds while the seek bar works in milliseconds. Example: a
                // duration of 95 shows "1:35"-style total time and sets the bar maximum to 95000.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // A saved position from the cache service then moves the bar, when one is stored
                // for this URI.
                restoreSavedProgress(item.uri);

                updateGotoTrackItem();
                updateDownloadMenuItems();
                // If playback is already progressing, sync UI immediately
                if (audioService != null) {
                    // Buttons and status follow the service's playback state, which may belong to
                    // a different track; the status text and blinking are chosen by that state.
                    updatePlayPauseButtons(audioService.isPlaying());
                    com.mivorio.dev245803.app672575.AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == com.mivorio.dev245803.app672575.AudioService.PlaybackState.Playing) {
                        bindPlaybackUi();
                        startBlinking();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == com.mivorio.dev245803.app672575.AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusState(CacheItem.CacheStatus.PAUSED);
                    } else if (state == com.mivorio.dev245803.app672575.AudioService.PlaybackState.Stopped) {
                        resetProgressUi();
                        startBlinking();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == com.mivorio.dev245803.app672575.AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(this.trackIndex);
                            if (currentItem != null && currentItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                String screenName = "Podcast (" + AppInfo.getAppName(this, this.analyticsId) + ")";
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Blinking is started only once the current time text has been looked up, and the text is made
     * visible first so a blink cycle starts from a shown state.
     */
    private void startBlinking() {
        if (blinker != null && timeCurrentText != null) {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the current time text and flips blinkVisible; the tick interval is
     * set by BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();
        return seekBar != null
                ? seekBar.getProgress()
                : 0;
    }

    /**
     * Without a cache service the status line is left unchanged.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getStatus(uri));
        }
    }

    /**
     * Polls the service while it plays or is paused and updates the bar only for the displayed
     * track.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isCurrentTrack = playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex;
                    if (isCurrentTrack) {
                        int position = audioService.getPosition();
                        // Non-positive positions are shown as zero.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatMillis(position));

                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // The update repeats every 1000 milliseconds only while the service is
                        // playing; pausing, stopping or clearing the seek bar ends the repetition.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Syncs the seek bar, the times and the play/pause buttons with the audio service state. */
    private void bindPlaybackUi() {
        // The seek bar is looked up on every call so a recreated layout is picked up.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        // The service's state is used only when it holds the same playlist and is on the displayed
        // index.
        boolean isAudioServicePlayingCurrentPlaylist = playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = isAudioServicePlayingCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

        // A prepared service on this track supplies the bar maximum, position and total time, all
        // in milliseconds.
        if (audioService.isPrepared() && isCurrentTrack) {
            // Bind service state
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTimeText(TimeFormatter.formatMillis(duration));
            } else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {

            // Otherwise the bar shows the saved progress for the displayed item, or zero.
            AudioItem currentItem = playlist != null
                    ? playlist.getItem(trackIndex)
                    : null;
            if (audioCacheService != null && currentItem != null) {
                int savedPosition = audioCacheService.getProgress(currentItem.uri);
                if (savedPosition > 0) {
                    seekBar.setProgress(savedPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(savedPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Ensure listener attached for this seekbar instance
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            // Only drags by the user are handled, so programmatic setProgress calls do not send
            // seeks back to the service. The seek goes to the service only for its current track,
            // but the position is always shown and stored as the displayed item's progress, so it
            // is used the next time that track plays.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isAudioServicePlayingCurrentPlaylist = playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isAudioServicePlayingCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                    if (isCurrentTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // A new listener replaces the previous one on each call, so only one listener is attached
        // at a time.
        seekBar.setOnSeekBarChangeListener(listener);

        // The pause button is shown only when the service is playing the displayed track.
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * Reacts to audio service broadcasts: state changes update buttons, blinking and status;
     * position changes move the bar; track changes switch the displayed episode; errors set the
     * error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
                // A missing player type reads as 0, which never matches 2, so such broadcasts
                // reset the screen to its idle state.
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app672575.extra.CURRENT_ITEM");
                boolean isCorrectPlaylist = playerType == 2 && playlist != null && item != null;
                if (isCorrectPlaylist) {
                    // The broadcast applies to this screen only when the playlist's current index
                    // is the displayed one and the broadcast item is the same track.
                    boolean isCurrentPlaylist = playlist.getCurrentIndex() == trackIndex;
                    isCurrentPlaylist = isCurrentPlaylist
                            && item.isSameTrack(playlist.getCurrentItem());
                    if (isCurrentPlaylist) {
                        // The STATE extra must hold the exact name of a PlaybackState constant for
                        // valueOf.
                        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                        updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
                        if (newState == AudioService.PlaybackState.Playing) {
                            bindPlaybackUi();
                            startBlinking();
                            setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                        } else if (newState == AudioService.PlaybackState.Paused) {
                            stopBlinking();
                            setStatusState(CacheItem.CacheStatus.PAUSED);
                        } else if (newState == AudioService.PlaybackState.Stopped) {
                            resetProgressUi();
                            startBlinking();
                            setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                        } else if (newState == AudioService.PlaybackState.Preparing) {
                            startBlinking();
                            if (playlist != null) {
                                AudioItem currentItem = playlist.getItem(Podcast26305_Episode.this.trackIndex);
                                if (currentItem != null && currentItem.isRemote()) {
                                    if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }

                        // Goto visibility is refreshed only when playback starts.
                        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                            updateGotoTrackItem();
                        }
                    } else {
                        // A state change for any other track leaves this screen idle: bar at zero,
                        // play button shown and time text blinking.
                        resetProgressUi();
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                } else {
                    resetProgressUi();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) {

                // Positions count only for the displayed track's URI, and they are also saved as
                // its progress.
                String file = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
                if (isCurrentTrack(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown on this screen.
            } else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing index reads as -1 and is passed to showTrack when it differs from the
                // displayed one.
                int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", -1);

                if (trackIndex != Podcast26305_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action)) {
                // The error status is set only while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts for the displayed URI (or for this screen's cache file)
     * by updating the status line, download progress and menu items, and starts playback after a
     * download requested with auto play.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the load of this screen's own cache file matters, since the menu items depend
            // on its contents.
            if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
                if (fileName != null && fileName.equals("Podcast26305_cache.dat")) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Finished downloads and files that were already cached are handled alike: the
                // progress bar is hidden and the menus refreshed.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenuItems();

                    // With AUTOPLAY set, playback starts and the status is saved as PLAYING;
                    // otherwise the status becomes DOWNLOADED.
                    boolean shouldAutoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                    if (shouldAutoPlay) {
                        Intent startIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);

                        setStatusState(CacheItem.CacheStatus.PLAYING);
                        if (fromUri != null && audioCacheService != null && playlist != null) {
                            // -1 marks that no audio service is bound, in which case only the
                            // status is stored and not a position.
                            int position = audioService != null
                                    ? audioService.getPosition()
                                    : -1;
                            if (position != -1) {
                                audioCacheService.setStatusWithProgress(fromUri, position, CacheItem.CacheStatus.PLAYING);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                            }
                        }
                        startIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                        startPlaybackService(startIntent);
                    } else {
                        setStatusState(CacheItem.CacheStatus.DOWNLOADED);
                        if (fromUri != null && audioCacheService != null && playlist != null) {
                            int position = audioService != null
                                    ? audioService.getPosition()
                                    : -1;
                            if (position != -1) {
                                audioCacheService.setStatusWithProgress(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted message stays for 4.5 seconds, then the status line returns to the
                // service or cache status and the menu items are refreshed.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast26305_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled download shows CANCELLED and restores the download menu items.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusState(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty error message is shown through the error_message string; otherwise
                // the generic ERROR label is used.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the URI in the FILE extra instead of FROM_URI; its STATUS
                // must be an exact CacheStatus name for valueOf.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATUS");
                    if (statusString != null) {
                        CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(statusString);
                        setStatusState(newStatus);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to raw downloader progress, cancel and error broadcasts for the displayed URI by
     * updating the status text and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.TOTAL_BYTES", 0);

                    // With a known total the text shows progress out of total and the bar is
                    // scaled through toProgressUnits to fit an int; the bar hides once progress
                    // reaches the total.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressKb = TimeFormatter.toProgressUnits(progressBytes);
                        int totalKb = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // With an unknown total, reported as 0, only the downloaded amount is
                        // shown and the progress bar is left as it is.
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download hides the progress bar and shows CANCELLED.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusState(CacheItem.CacheStatus.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR".equals(action)) {
                // On error the progress bar is hidden and the message shown the same way as for
                // cache service errors.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(android.view.View.GONE);
                    }

                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Uses playerType as loaded in onStart, so the play button follows the preferred play mode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            startPlayback(playerType);
        }
    }

    /**
     * Pauses only when the displayed track is the service's current one.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }
}
