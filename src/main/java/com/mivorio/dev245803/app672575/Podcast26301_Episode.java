/*
 * Shows one podcast episode from a shared playlist and controls its playback and download through
 * two bound services: AudioService plays audio and AudioCacheService stores downloaded files,
 * saved positions and per-URI status. onStart loads the playlist from
 * Podcast26301_PlaylistManager, shows the track, binds both services and registers three broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them. The service connections
 * reconcile this screen's playlist with the service queue, and the receivers update the status
 * text, seek bar, download progress and menu items only for broadcasts about the episode on
 * screen. The playlist, the track index and the two service references are shared by every path,
 * and the service fields are null whenever a service is not bound.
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

import java.util.Date;

public class Podcast26301_Episode extends MivorioActivity {

    /**
     * Static, so one value serves every instance of this screen. onPrepareOptionsMenu and the
     * context menu offer download entries only when it is true.
     */
    private static boolean downloadsEnabled = false;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached under the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Stays -1 until onCreate resolves it through AppInfo.getActivityId; showTrack then passes it
     * to AppInfo.getAppName.
     */
    int podcastTitleRes = -1;

    /**
     * The views below are looked up lazily with findViewById on first use and cached. onStop
     * clears statusText and seekBar so they are found again after the next start.
     */
    private TextView statusText;
    private ProgressBar downloadProgress;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Assigned in onCreateOptionsMenu, so they stay null until the menu is inflated; every method
     * that changes their visibility checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * May be replaced by the service's own Playlist instance in onServiceConnected, so that screen
     * and service then act on the same object and its current index.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown. Only showTrack sets it, and only after the playlist returned an
     * item; onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences in each onStart; the play button
     * and context entry 15 pass it to playTrack.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Requested is set when bindService is called and Bound when the connection delivers the
     * service. onStop unbinds when either is set, so a bind still pending is also undone.
     */
    private boolean audioBindRequested;
    private boolean audioBound;
    private AudioService audioService;

    /**
     * Non-null only while registered, from onStart until onStop.
     */
    private AudioServiceReceiver audioReceiver;

    private boolean cacheBindRequested;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Flipped on each blink tick; decides whether the next tick shows or hides the current time.
     */
    private boolean statusBlinkOn = false;

    /**
     * Set from the toolbar swatch and used as the background of the controls and header layouts.
     */
    private int toolbarColor;
    // Default tint: white with reduced opacity
    private int tintColor = 0xDFFFFFFF;

    /**
     * A no-argument Handler posts to the looper of the thread that built the activity; it delays
     * the status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * updatePlayPauseButtons swaps these two shared instances onto the buttons container, so a
     * click on it does what the visible button would do.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Reads the playerType field at click time, so a preference loaded in onStart takes effect
     * without re-creating the listener.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playerType);
        }
    }
    /**
     * Delegates to pausePlayback, which only acts when this track is the one the service holds.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Reconciles this screen's playlist with the AudioService queue once the bind completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        /**
         * Called when the audio service is bound; syncs the playlist with the service.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through a reference held by the binder; if that reference is
            // empty, audioBound stays false and nothing else runs.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            if (audioService != null) {
                audioBound = true;

                // Runs before the queue is reconciled, so it compares against the playlist as held
                // at this moment.
                syncPlaybackUi();

                if (playlist != null) {
                    // Update the queue if necessary

                    Playlist servicePlaylist = audioService.getPlaylist();

                    // Three cases: an empty service queue takes ours; an equal queue replaces ours
                    // so both share one object; a different queue is replaced only when it is not
                    // preparing, playing or paused.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Queue not there, add ours
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value this screen writes everywhere and checks in
                        // broadcasts to tell its own queue from others.
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Queues match, update screen to match state
                        playlist = servicePlaylist;
                    } else {
                        // Is another playlist actively playing?

                        boolean activePlaying = servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                                servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                                servicePlaylist.playbackState == AudioService.PlaybackState.Paused;

                        // Leaves another queue alone while it is active, so opening this screen
                        // does not cut off audio from another list; our playlist then stays
                        // separate from the service.
                        if (!activePlaying) {
                            // No - force our activity playlist into service
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                    // The go-to-current item depends on whether the playlists now match, so the
                    // menu is rebuilt.
                    supportInvalidateOptionsMenu();

                    // When the track on screen is the service's paused current item, the blink
                    // timer is stopped so the time stays as it is.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                            audioService.playbackState == AudioService.PlaybackState.Paused) {

                        AudioItem item = playlist.getCurrentItem();
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (item != null && item.isSameTrack(svcItem)) {
                            stopBlink();
                        }
                    }

                } else {

                    // No playlist loaded, so see if the current service queue matches this activity

                    Playlist servicePlaylist = audioService.getPlaylist();
                    // With no playlist loaded, the service queue is adopted only if it is
                    // non-empty, was set with player type 2 and names this class exactly or
                    // through classNameFragment.
                    if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                            audioService.getPlayerType() == 2) {

                        final String activityName = Podcast26301_Episode.this.getClass().getName();
                        if (activityName.equals(servicePlaylist.activityClassName) ||
                                activityName.contains(servicePlaylist.classNameFragment)) {

                            // It IS this kind of queue, so use service queue
                            playlist = servicePlaylist;
                            // Shows the track the service is on, which also fills trackIndex.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        /**
         * Unbind the activity from the audio service.
         */
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes every service call below skip until the next bind.
            audioBound = false;
            audioService = null;
        }
    };


    /**
     * Connection to the AudioCacheService.
     **/
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Unlike the audio connection, cacheBound is set even when the binder holds no
            // service.
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // Loads the cache file by name; onStop saves to the same name and the LOADED
                // broadcast is matched against it.
                audioCacheService.requestCache("Podcast26301_cache.dat");

                if (playlist != null) {
                    // Update status text for current track
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        refreshStatus(currentItem.uri);

                        if (audioService != null) {
                            // True only when the service runs this same playlist and sits on this
                            // track; then the seek bar follows the service instead.
                            boolean activeFound = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex;

                            // For any other track the position saved in the cache is shown, so the
                            // seek bar reflects where listening stopped.
                            if (!activeFound) {
                                // Not the active track, restore the saved progress for this item
                                restoreSavedProgress(currentItem.uri);
                            }
                        } else {
                            restoreSavedProgress(currentItem.uri);
                        }
                    }

                    // Download, cancel and delete depend on cache status, which is only known now.
                    updateDownloadMenuItems();
                }
            }
        }

        /**
         * Unbind the activity from the cache service.
         */
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * STOPPED and READY blank the text; any other status shows its own label.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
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
     * Hides the download bar, finding it first if not yet cached.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The bar is visible only while progress is below max. Example: 512 of 1024 shows it, 1024 of
     * 1024 hides it, and 0 of 0 also hides it.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Exactly one of play and pause is visible, and the container's click is set to match.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts the blink timer and shows the current time text.
     */
    private void startBlink() {
        // Does nothing until currentTimeText has been found by setCurrentTime; otherwise it makes
        // the time visible before the timer starts toggling it.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the blink timer.
     */
    private void stopBlink() {
        // Only the timer stops; the time text keeps whichever visibility the last tick left.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Each tick alternates the time's visibility. Starting with statusBlinkOn false, the first
     * tick hides the text and the next shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (statusBlinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * Finds the current-time view on first use and sets its text.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Finds the total-time view on first use and sets its text.
     */
    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Attempts to start the audio service and bind as a client.
     */
    private void startPlaybackIntent(Intent intent) {
        // startService delivers the command on every call. The bind is requested only when not
        // already bound; if bound, the UI is synced at once, and otherwise onServiceConnected
        // syncs it.
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }

    /**
     * Plays the current track, streaming it, playing it from the cache or
     * queueing it for download depending on its state and the requested player type.
     */
    private void playTrack(PlayerType playerType) {
        // Without a playlist or with an index the playlist rejects, nothing is played.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service is given this playlist and autoplay before the intent is sent, so the
        // TRACK_INDEX extra refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item == null) {
            return;
        }

        // Local and asset items play directly without asking the cache.
        if (item.isLocal() || item.isAsset()) {

            // Play the item directly
            final Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

            // Playback starts where the seek bar stands, and the same position is stored as this
            // item's saved progress.
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekTo);

            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekTo);
            }

            // Status is set before the service replies; STATE_CHANGED broadcasts correct it later.
            setStatusText(CacheItem.CacheStatus.PLAYING);

            startPlaybackIntent(intent);

        } else if (item.trackType.isLiveStream() || !item.isRemote()) {

            // Nothing to play

        } else if (audioCacheService != null) {
            // This file is not downloaded yet but is streamable, launch it as appropriate
            boolean isCached = audioCacheService.isCached(item.uri);

            // A cached copy plays directly. The status reads STREAMING only if the service is
            // already streaming this same file, otherwise PLAYING.
            if (isCached) {
                // Queue item is in cache, play that file directly
                Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

                int seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekTo);

                audioCacheService.setProgress(item.uri, seekTo);

                if (audioService != null &&
                        isCurrentFile(audioService.getCurrentItem().uri) &&
                        audioService.isStreaming()) {

                    setStatusText(CacheItem.CacheStatus.STREAMING);
                } else {
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                }

                startPlaybackIntent(intent);

            } else if (playerType == PlayerType.STREAM) {
                // Queue item is not in cache but streaming was requested, start the streaming
                Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                // Not cached and streaming requested: the service is sent the same PLAY intent,
                // with seek position and track index.
                intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

                int seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekTo);

                audioCacheService.setProgress(item.uri, seekTo);

                // Status reads PLAYING if the service already plays a cached copy of this file,
                // otherwise STREAMING.
                if (audioService != null &&
                        isCurrentFile(audioService.getCurrentItem().uri) &&
                        audioService.isPlayingCachedFile()) {

                    setStatusText(CacheItem.CacheStatus.PLAYING);
                } else {
                    setStatusText(CacheItem.CacheStatus.STREAMING);
                }

                startPlaybackIntent(intent);

            } else if (canDownload(item.uri)) {
                // Queue a download that starts playback when done

                String uri = item.uri;
                // Reached when the default mode is not streaming and canDownload allows it; the
                // third download argument is true, as in the download-and-play context entry.
                if (uri != null && uri.length() > 0) {

                    // The saved progress is stored before the download, and a failed start or
                    // missing external storage ends in a toast.
                    if (CachePreferences.isExternalStorageAvailable()) {
                        audioCacheService.setProgress(item.uri, getSeekPosition());
                        if (!audioCacheService.download(uri, false, true)) {
                            Toast.makeText(Podcast26301_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast26301_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            // No cache service yet, just report an error
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False without a cache service; otherwise true unless the status is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. Example: a CANCELLED item may be downloaded again.
     */
    private boolean canDownload(String uri) {
        boolean result = false;

        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

            result = status != CacheItem.CacheStatus.QUEUED &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING;
        }

        return result;
    }

    /**
     * Returns without changing trackIndex when there is no playlist or no item at the index, so
     * the previous track stays on screen.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        this.trackIndex = trackIndex;
        String title = item.title;
        String description = item.description;
        String date = "";

        // A parsed date becomes a relative span measured in minutes with abbreviations; a date
        // DateParser cannot read is shown as the raw string.
        if (item.date != null && item.date.length() > 0) {
            Date d = DateParser.parse(item.date);
            Date now = new Date();
            date = d != null ? DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString() : item.date;
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);

        // The position is one-based: trackIndex 0 in a playlist of 5 passes 1 and 5 to the x_of_y
        // string.
        if (this.trackIndex != -1 && playlist != null) {
            final String trackPosition = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackPosition);
                trackText.setVisibility(View.VISIBLE);
            }
        } else if (trackText != null) {
            trackText.setVisibility(View.GONE);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else if (dateText != null) {
            dateText.setVisibility(View.GONE);
        }

        TextView descText = (TextView) findViewById(R.id.description_text);
        if (descText != null) {
            if (description != null) {
                descText.setText(description);
            } else {
                descText.setText(getString(R.string.no_description));
            }
        }

        // Handle artist display

        String artist = "";

        TextView artistHead = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        // The heading, divider line and text for the artist are shown or hidden together,
        // depending on whether artist has text.
        boolean noText = artist == null || artist.length() == 0;

        if (noText) {
            if (artistHead != null) {
                artistHead.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        } else {
            if (artistHead != null) {
                artistHead.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }

        // Shows the cache status of the new item before the playback state below may override it.
        refreshStatus(item.uri);

        // duration is in seconds and the seek bar works in milliseconds: 1800 seconds gives a max
        // of 1,800,000. A zero duration keeps the previous max and total text.
        if (item.duration > 0) {
            String totalText = TimeFormatter.formatSeconds(item.duration);
            setTotalTime(totalText);
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Runs after the max is set, because SeekBar clamps progress to max and an older, smaller
        // max would cut the saved position.
        restoreSavedProgress(item.uri);

        updateGotoItem();
        updateDownloadMenuItems();

        // Lastly, make sure the button is correct

        if (audioService != null) {
            // The branches below follow applyPlaybackState, driven by the service's state rather
            // than by a broadcast.
            updatePlayPauseButtons(audioService.isPlaying());

            // Paused stops the blink; Playing, Stopped and Preparing start it.
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                syncPlaybackUi();
                startBlink();
                setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    item = playlist.getItem(this.trackIndex);
                    if (item != null &&
                            item.isRemote() &&
                            (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }

        new StringBuilder("Podcast (").append(AppInfo.getAppName(this, podcastTitleRes)).append(")");
    }

    /**
     * Prefers the cache's status for the URL and falls back to defaultStatus when it reports NONE
     * or no cache service is bound. Example: a DOWNLOADED file while playing shows DOWNLOADED, not
     * PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String currentUrl, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(currentUrl);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }
        if (status == CacheItem.CacheStatus.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    /**
     * Without a cache service the status text is left as it is.
     */
    private void refreshStatus(String uri) {
        // See if there's a status to show for this item
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
            setStatusText(cacheStatus);
        }
    }

    /**
     * Shows the playback position saved in the cache for the given item.
     */
    private void restoreSavedProgress(String uri) {
        // Only positive positions are applied; zero leaves seek bar and time untouched.
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(uri);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * Handles messages from the audio service receiver
     * for position, play state, error, etc.
     *
     **/
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Branches on the action; NOW_PLAYING_TEXT_CHANGED is received but changes nothing.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app672575.extra.CURRENT_ITEM");

                // Applies the state only when the broadcast carries player type 2 and the
                // service's current item is the track on screen. Example: viewing track 3 while
                // track 5 plays leads to the else branch.
                boolean activityStateExists = playerType == 2 &&
                        playlist != null &&
                        item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameTrack(playlist.getCurrentItem());

                if (activityStateExists) {
                    // The STATE extra must hold the exact name of a PlaybackState constant, since
                    // Enum.valueOf accepts nothing else.
                    applyPlaybackState(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // For any other track this screen shows a reset seek bar, the play button and
                    // a blinking time.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for other files are ignored; for this file the position is also
                // saved in the cache so it is restored on return.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, position);
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text
            } else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track, but only when it differs from the one on
                // screen.
                int index = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", -1);

                if (index != Podcast26301_Episode.this.trackIndex) {
                    showTrack(index);
                }
            } else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handle messages from the cache receiver
     * downloading, progress, failed, cancelled, already in cache
     * also, when the cache list loads and we get the instance for updates
     *
     **/
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // The broadcast names a cache file; only the file this screen requested updates the
            // menu.
            if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) {
                final String cacheFilename = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals("Podcast26301_cache.dat")) {

                    // This is our cache, so update download buttons

                    updateDownloadMenuItems();
                }

            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                // Each cache branch below acts only when the broadcast URI matches the episode on
                // screen.
                final String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    updateDownloadMenuItems();
                }

            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // Both a finished download and a file already cached end the progress bar and
                // refresh the menu.
                final String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

                    hideDownloadProgress();

                    updateDownloadMenuItems();

                    // With autoplay, playback starts at this track with no seek extra, and the
                    // cache marks the item PLAYING; otherwise it is marked DOWNLOADED.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);

                    if (autoplay) {
                        // Initiate playing this download
                        Intent playIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);

                        setStatusText(CacheItem.CacheStatus.PLAYING);

                        updateCacheStatus(uri, CacheItem.CacheStatus.PLAYING);

                        playIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                        startPlaybackIntent(playIntent);

                    } else {
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        updateCacheStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }

            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows a deleted message now, and after 4.5 seconds replaces it with the state of
                // the service or, failing that, the cache status.
                final String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // The delayed task reads the services when it runs, so a service unbound
                        // in the meantime is skipped.
                        handler.postDelayed( new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                }

                                updateDownloadMenuItems();
                            }
                        }, 4500L );
                    }

                    // The toast appears at once, independent of the delayed refresh.
                    Toast.makeText(Podcast26301_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)) {

                final String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

                    // A cancelled cache download shows CANCELLED and restores the download entry.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) {

                final String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

                    // A non-empty error message is shown in the error_message string; otherwise
                    // the generic ERROR label.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    updateDownloadMenuItems();
                }

            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                // Only the current item's status text needs updating
                final String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
                // Status broadcasts name the file in FILE rather than FROM_URI.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

                    String statusString = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATUS");

                    if (statusString != null) {
                        // STATUS must be the exact name of a CacheStatus constant for valueOf.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);

                        setStatusText(status);

                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handle messages from the downloader receiver
     * about downloading, progress, failed, cancelled, etc.
     *
     **/
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Progress, cancel and error broadcasts from the downloader for the episode on screen
         * update the status line, the progress bar and the menu.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentUrl())) {

                    // Byte counts arrive as longs; a total of zero means the size is unknown.
                    final long progress = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.TOTAL_BYTES", 0);

                    if (total > 0) {
                        // With a known total the message states both done and total bytes.
                        String message = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);

                        // Both counts go through the same conversion to int units, so the bar
                        // keeps the ratio done to total.
                        final int kbDone = TimeFormatter.toProgressUnits(progress);
                        final int kbTotal = TimeFormatter.toProgressUnits(total);

                        updateDownloadProgress(kbDone, kbTotal);

                    } else {
                        // With an unknown total only the bytes done are shown and the bar is left
                        // as it is.
                        String message = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }

                    updateDownloadMenuItems();
                }

            } else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

                    // A cancel hides the bar, as does the error branch below.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR".equals(action)) {

                final String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }

            }
        }
    }

    /**
     * True only for QUEUED or DOWNLOADING, and false without a cache service.
     */
    private boolean isDownloadInProgress(String currentUri) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(currentUri);

            result = status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING;
        }

        return result;
    }

    /**
     * True when the service's queue is this playlist, whatever track is current.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistActive: the service must also sit on the track shown.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Changes only items whose visibility differs and rebuilds the menu once at most; the rebuild
     * runs onPrepareOptionsMenu, which computes these items again.
     */
    private void updateDownloadMenuItems() {

        boolean render = false;

        if (audioCacheService != null && playlist != null) {

            String currentUri = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);

            // Remote items count as streaming; only those get download, cancel or delete.
            boolean isStreaming = item != null && item.isRemote();
            boolean notCached = isStreaming && !audioCacheService.isCached(currentUri);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = notCached && canDownload(currentUri);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    render = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel shows only while the status is DOWNLOADING.
                boolean newVisible = notCached &&
                        audioCacheService.getStatus(currentUri) == CacheItem.CacheStatus.DOWNLOADING;
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    render = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = isStreaming && audioCacheService.isCached(currentUri);
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    render = true;
                }
            }
        } else {
            // With no cache service or playlist, all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                render = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                render = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                render = true;
            }
        }

        if (render) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Finds the seek bar on first use; may return null when the layout lacks it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Null or empty URIs never count as the current file.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUrl());
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentUrl() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * Shows go-to-current when the service runs this playlist and its current index differs from
     * the track shown. Example: viewing 2 while the service is on 5 shows it.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean oldState = gotoCurrentItem.isVisible();
            boolean newState =
                    audioService != null &&
                            trackIndex != -1 &&
                            isPlaylistActive() &&
                            (playlist == null || playlist.getCurrentIndex() != trackIndex) ;

            if (oldState != newState) {
                gotoCurrentItem.setVisible(newState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets buttons, blink and status for a state reported by the service.
     */
    private void applyPlaybackState(AudioService.PlaybackState state) {

        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            syncPlaybackUi();

            startBlink();
            // Playing prefers a cache status such as DOWNLOADED over PLAYING.
            setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));

        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            setStatusText(CacheItem.CacheStatus.PAUSED);

        } else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped returns the seek bar to zero and blinks the time.
            resetProgress();
            startBlink();
            setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));

        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null &&
                        item.isRemote() &&
                        (audioCacheService == null || !audioCacheService.isCached(item.uri))) {

                    // Buffering is shown only for remote items without a cached copy.
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Update the CacheItem with the given status, along with the current playback
     * position when the audio service is bound.
     *
     **/
    private void updateCacheStatus(String uri, CacheItem.CacheStatus status) {
        // Needs a URI, a cache service and a playlist. The position is taken from the service when
        // bound; otherwise only the status is stored.
        if (uri != null && audioCacheService != null && playlist != null) {
            int progress = audioService != null ? audioService.getPosition() : -1;
            if (progress != -1) {
                audioCacheService.setStatusWithProgress(uri, progress, status);
            } else {
                audioCacheService.setStatus(uri, status);
            }
        }
    }

    /**
     * Zeroes the seek bar and sets the time to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always finds the seek bar again, so a view lost in onStop is replaced. Does nothing until
     * both seek bar and audio service exist.
     */
    private void syncPlaybackUi() {
        boolean activeFound = false;

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            activeFound = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;

            // When the service holds this track and is prepared, its duration and position drive
            // the bar; otherwise the saved cache progress does.
            if (audioService.isPrepared() && activeFound) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the one-second updater; it reposts itself for as long as playback
                    // runs.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                AudioItem item = playlist != null ?
                        playlist.getItem(trackIndex) : null;

                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without cache service or item the bar is zeroed and the time text left
                    // unchanged.
                    seekBar.setProgress(0);
                }
            }

            // Replaced on every sync; only user moves are handled.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // A drag seeks the service only when it plays this track; in every case the
                    // position is saved, and playTrack later starts from the bar.
                    if (fromUser && audioService != null) {

                        boolean activeFound = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;

                        if (activeFound) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Lastly, make sure the button is correct

            boolean playing = audioService.isPlaying() && activeFound;

            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback starts at the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Sets free text on the status line, unlike setStatusText which maps a CacheStatus.
     */
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Acts only on the track the service holds; the cache is marked PAUSED before the pause intent
     * goes out.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean activeFound = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (activeFound) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
                }

                startService(new Intent("com.mivorio.dev245803.app672575.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * The parent screen names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no toolbar color: layout backgrounds stay, and the tint still goes to
     * applyToolbarColor, which handles -1 itself.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
        // The controls and the header take the toolbar color as background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(tintColor);
    }

    /**
     * -1 falls back to the theme's toolbar_theme attribute; if that attribute is not set, the
     * previous tint, initially the default, stays.
     */
    private void applyToolbarColor(int color) {
        if (color != -1) {
            this.tintColor = color;
        } else {
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.tintColor = ThemeUtils.toColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }

        // SRC_IN recolors the button icons' shape with the tint; the text views below get the same
        // color.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.time_current);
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


    /**
     * Called when the activity is first created.
     * Binds click handlers and context menus to the player views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base class is expected to set the content view, since the views are looked up right
        // after.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26301_activity_title);

        // Play, pause and their container all open the same context menu on long press.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance, for showTrack's app name.
        if (podcastTitleRes == -1) {
            podcastTitleRes = AppInfo.getActivityId(this, "com.mivorio.dev245803.app672575.Podcast26301");
        }

        // Restores the index saved under "Track"; onStart shows it once the playlist is loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Takes the manager's current playlist and the TRACK_INDEX extra, -1 when absent.
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast26301_PlaylistManager.getCurrentPlaylist();

                showTrack(index);
            }
        }

        // Load the ad control

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Ads load into the content ad layout.
        AdLoader.load(this, adLayout);

        // Binds this activity's volume control to the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme tint before any toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Saves the cache and releases the services, receivers and cached views.
     */
    @Override
    protected void onStop() {
        // The cache is saved through the bound service or, when unbound, by a SAVE_CACHE intent
        // with the same file name.
        super.onStop();

        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast26301_cache.dat");
        } else {
            final Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", "Podcast26301_cache.dat");
            startService(intent);
        }

        // Flags and references are cleared so onStart binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);

            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // All three receivers are unregistered and nulled, so onStart can register them again.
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

        // These views are looked up again on next use.
        statusText = null;
        seekBar = null;
    }

    /**
     * Loads the playlist, binds to the audio and cache services and registers the receivers.
     */
    @Override
    protected void onStart() {
        // Runs on each return to the foreground, after onCreate or a stop.
        super.onStart();

        // The playlist comes from the manager only when none is held yet.
        if (playlist == null) {
            playlist = Podcast26301_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast26301_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A restored or earlier index wins over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Preference re-read on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding alone, with BIND_AUTO_CREATE, creates the service if needed; startService is
        // first called in startPlaybackIntent.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound the same way; cacheConnection requests the cache when
        // connected.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Action names here must match the branches in AudioServiceReceiver.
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

        // FileDownloader actions for the three receiver branches, plus DOWNLOADED.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev245803.app672575.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Every AudioCacheServiceReceiver branch has its action in this filter.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Before the binds finish, audioService is null and this does nothing; the connection
        // callbacks sync later.
        syncPlaybackUi();
    }

    /**
     * Inflates the options menu and keeps references to the items whose visibility changes.
     *
     * @param menu The menu that we are adding menu items to.
     * @return the result of the base implementation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are cached here so their visibility can be changed later without the Menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on the share item always shows as an action with its own icon; otherwise it
        // is removed.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Returns the base class's result for this inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handle user clicking on a menu item and handle it
     *
     * @param item The menu item that was selected.
     * @return True if handled, otherwise default of Android.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; others go to the base class.
        boolean result = true;

        switch (item.getItemId()) {
            // Shows the playlist's current track, or a toast when it has none or no playlist is
            // loaded.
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
            // Downloads without autoplay through the bound service, or by DOWNLOAD intent when
            // unbound.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                    startService(intent);
                }

                break;
            // Cancel needs the bound cache service.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                break;
            // Deletes the cached file through the service, or by DELETE intent when unbound.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                break;

            // Stop only goes out while the service runs this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev245803.app672575.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            // Rewinds the service and clears the saved progress of the playlist's current item;
            // the seek bar is zeroed only when that item is the one shown.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            case R.id.share:
                // Builds "title (artist, album, date) uri", dropping absent parts. Example: title
                // Ep, no artist, album B, parseable date gives "Ep (B, date) uri"; with no
                // playlist it is the screen title.
                String subj = "";

                String activity = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        subj = audioItem.title;

                        String auth = audioItem.artist;
                        String cat = audioItem.album;
                        String date = audioItem.date;

                        boolean hasAuth = auth != null && auth.length() > 0;
                        boolean hasCat = cat != null && cat.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasAuth || hasCat || hasDate) {
                            subj += " (";
                            if (hasAuth) {
                                subj += auth;
                                if (hasCat) {
                                    subj += ", " + cat;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        subj += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasCat) {
                                subj += cat;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        subj += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    subj += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            subj += ")";
                        }

                        subj += " ";

                        subj += audioItem.uri;
                    }
                } else {
                    subj = activity;
                }

                // Sends plain text through the listening_to string to any app that accepts
                // ACTION_SEND.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                String listeningTo = getString(R.string.listening_to, subj);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;

            case R.id.preferences:
                // Opens the preferences screen; playerType is re-read in onStart on return.
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            default:
                result = super.onOptionsItemSelected(item);

                break;
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed on every menu preparation: go-to-current shows when the playlists match, the
        // service has a current index and it differs from trackIndex.
        if (gotoCurrentItem != null) {
            boolean newState;
            if (playlist == null ||
                    audioService == null) {
                newState = false;
            } else {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPosition = playlist.getCurrentIndex();
                newState = active && currentPosition != -1 && (currentPosition != trackIndex);
            }
            gotoCurrentItem.setVisible(newState);
        }

        // Download items appear only with downloads on, a cache service and a playlist; otherwise
        // all three are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {

            final String currentUri = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);

            boolean isStreaming = item != null && item.isRemote();
            boolean notCached = isStreaming && !audioCacheService.isCached(currentUri);

            if (downloadItem != null) {
                boolean newState = notCached && canDownload(currentUri);
                downloadItem.setVisible(newState);
            }
            if (cancelDownloadItem != null) {
                // Here cancel shows for QUEUED as well as DOWNLOADING.
                boolean newState = notCached && isDownloadInProgress(currentUri);
                cancelDownloadItem.setVisible(newState);
            }
            if (deleteItem != null) {
                boolean newState = isStreaming && audioCacheService.isCached(currentUri);
                deleteItem.setVisible(newState);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the current track index.
     *
     * @param savedInstanceState The bundle the state is saved into.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // onCreate reads this back from "Track".
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Replaces the stored intent so onStart reads the new TRACK_INDEX; the playlist is replaced
     * only when the manager returns one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {

            setIntent(intent);

            Playlist newPlaylist = Podcast26301_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Runs once a second while the service plays, updating bar and time for this track only.
     */
    private final Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // Paused playback gets one update; rescheduling continues only while playing.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean activeFound = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex;
                if (activeFound) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }


    /**
     * Creates the context menu when a user presses and holds the button, it will contain the
     * currently available context items for the playing screen.
     *
     * @param menu    The context menu.
     * @param v       They view that causes the context menu.
     * @param menuInfo The info about this event.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries depend on whether the item is remote and uncached, on cache status and on
        // service state. addMenuItem skips an id already present.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {

            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);

                // Streamable items that are not cached get download and stream options
                if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUrl())) {

                    // Download entries also need downloads enabled and a status canDownload
                    // allows.
                    if (downloadsEnabled && canDownload(getCurrentUrl())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isDownloadInProgress(getCurrentUrl())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String currentUrl = getCurrentUrl();
                    CacheItem.CacheStatus status;
                    // Streaming is offered unless the cache reports STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED.
                    boolean canStream = audioCacheService != null &&
                            (status = audioCacheService.getStatus(currentUrl)) != CacheItem.CacheStatus.STREAMING &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING &&
                                    status != CacheItem.CacheStatus.PAUSED;

                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // Pause and stop are offered only for the track the service holds.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Local, cached or non-remote items offer play unless this very track is
                    // playing.
                    if (audioService != null) {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Rewind appears only after the bar has moved from zero; delete only for a cached
                // file.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (audioCacheService.isCached(getCurrentUrl())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Adds an item only if its id is not already in the menu.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, resId);
        }
    }




    /**
     * Handles when user clicks context menu (hold) buttons and selects options, it will run the
     * correct code based on which they clicked.
     *
     * @param item The menu item they selected.
     * @return True if handled, otherwise the result of the base implementation.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the context entries added above.
        boolean result = true;
        switch (item.getItemId()) {
            // 11 downloads with autoplay and 12 without; both fall back to a DOWNLOAD intent when
            // the cache service is unbound.
            case 11:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                break;
            // 14 always streams; 15 plays in the preferred mode.
            case 14:
                playTrack(PlayerType.STREAM);
                break;
            case 15:
                playTrack(playerType);
                break;
            // 16 pauses, 17 stops and 18 rewinds as the options menu does.
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;
            case 17:
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev245803.app672575.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            // 19 deletes the cached file through the service or by DELETE intent.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                break;
            default:
                result = super.onContextItemSelected(item);

                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // The episode layout supplies every view id this screen looks up.
        setContentView(R.layout.audio_episode_main);
    }
}
