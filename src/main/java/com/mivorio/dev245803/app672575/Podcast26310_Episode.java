/*
 * Shows one podcast episode from a playlist with play and pause buttons, a seek bar, a publication
 * date, a description and download status, and lets the user stream, play, download, rewind or
 * delete the episode's audio. onStart binds to AudioService for playback and to AudioCacheService
 * for cached files and saved positions, and registers three broadcast receivers; onStop saves the
 * cache and tears all of these down. The services and receivers push state back into the view
 * through shared helpers such as showTrack, refreshPlaybackUi, setStatusText and updateMenuItems.
 * playlist, trackIndex, audioService and cacheService are shared by every method, and any of them
 * may be null at any moment, so almost every step checks them first.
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

public class Podcast26310_Episode extends MivorioActivity {

    /**
     * Static and not assigned anywhere in this class, so it keeps its false value. It gates the
     * download-and-play and download context entries, and it gates whether onPrepareOptionsMenu
     * can show the download, cancel and delete options at all.
     */
    private static boolean downloadEnabled = false;

    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Set in audioConnection.onServiceConnected and cleared in onServiceDisconnected and onStop.
     * Every use must allow for null, because binding is asynchronous.
     */
    private AudioService audioService;

    private Playlist playlist;
    /**
     * audioBound becomes true only once the connection arrives. audioBindRequested is set as soon
     * as bindService is called. This lets onStart avoid a second bind while one is pending, and
     * lets onStop unbind even if the connection never arrived.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * The background colour sampled from the toolbar swatch and applied to the controls and header
     * in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Looked up in onCreateOptionsMenu and null until the options menu is first inflated, which is
     * why every visibility update checks them.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    /**
     * Same lifecycle as audioService, but for the cache service. The flags follow the same
     * bound-versus-requested split as audioBound and audioBindRequested.
     */
    private AudioCacheService cacheService;
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    // layout elements

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Flips on each tick of blinker, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * -1 until onCreate resolves it from the app's activity registry.
     */
    int activityId = -1;
    /**
     * Index into playlist of the episode on screen, with -1 meaning none yet. onSaveInstanceState
     * stores it under "Track" so a recreated screen can return to the same episode.
     */
    private int trackIndex = -1;
    private boolean showShare = false;

    /**
     * Reloaded from preferences on every onStart. Play taps use it to decide between streaming and
     * downloading an uncached remote episode.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Created on the UI thread and used by the DELETED handler to restore the status text after a
     * delay.
     */
    private final Handler handler = new Handler();

    // paranoid checks for fool-proof seekbar
    private SeekBar findSeekBar() {
        // onStop sets seekBar to null, so this lookup runs again on the first use after the screen
        // becomes visible again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's status for uri, or defaultStatus when there is no cache service
     * or the status is NONE. For example, with no cache service and a default of PLAYING, the
     * result is PLAYING.
     */
    private CacheItem.CacheStatus statusOrDefault(String uri , CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null)
             status = cacheService.getStatus(uri);
        if (status == CacheItem.CacheStatus.NONE)
            status = defaultStatus;
        return status;
    }

    /**
     * Starts as a translucent white. applyToolbarColor replaces it either with the theme's toolbar
     * colour or with an explicit colour.
     */
    private int accentColor = 0xDFFFFFFF;
    private void applyToolbarColor(int toolbarColor) {
        // Opaque white is treated as "no colour supplied"; onCreate passes it to pick up the theme
        // colour. If the theme defines no toolbar_theme attribute (resolveAttr returns 0), the
        // previous accentColor is kept.
        if (toolbarColor == 0xFFFFFFFF) {
            int backgroundAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (backgroundAttr != 0) {
                Context toolbarBackground = ThemeUtils.getThemedContext(this, backgroundAttr);
                accentColor = ThemeUtils.toColor(toolbarBackground);
            }
        } else {
            accentColor = toolbarColor;
        }
        // SRC_IN keeps each icon's shape and alpha but replaces its colour with the accent. The
        // text views below are recoloured directly with the same colour.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text  = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * startService runs on every call so the service keeps running after this screen unbinds. When
     * already bound, onServiceConnected will not fire again, so the UI is refreshed here instead.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Adds an item only if the id is not already in the menu. This lets the context-menu builder
     * call it from several overlapping conditions without creating duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
        MenuItem item = menu.findItem(id);
        if (item == null)
            menu.add(Menu.NONE, id, Menu.NONE, titleRes);
    }

    /**
     * STOPPED and READY clear the label. Every other status shows its own label text.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // Blank for STOPPED and READY, so an idle episode shows no status line.
            if (status == CacheItem.CacheStatus.STOPPED ||
                    status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Without a bound cache service the answer is always false. Otherwise a download can start
     * unless the file is already queued, downloading, downloaded or playing.
     */
    private boolean isDownloadable(String uri) {
        boolean downloadable = false;
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            downloadable = status != CacheItem.CacheStatus.QUEUED &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING;
        }
        return downloadable;
    }

    /**
     * Does nothing unless playlist and trackIndex are valid. A local or asset item is played
     * directly. A remote, non-live item is played from the cache if cached, streamed if mode is
     * STREAM, and otherwise downloaded with the current seek position saved for later. For
     * example, an uncached remote episode with mode not STREAM and external storage present calls
     * cacheService.download(uri, false, true). Without a cache service, remote items only produce
     * an error toast.
     */
    private void playWithMode(PlayerType mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist is handed to the service before the PLAY intent is sent, so the
                // TRACK_INDEX extra indexes this screen's playlist and not whatever the service
                // held before.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocal() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                    // The seek bar works in milliseconds. The same position goes into the intent
                    // and into the cache's saved progress, so a later visit resumes from it.
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPos);
                    if (cacheService != null)
                        cacheService.setProgress(item.uri, seekPos);
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAndBind(intent);
                } else if (!item.trackType.isLiveStream() && item.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isCached(item.uri)) {
                            Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                            int seekPos = getSeekPosition();
                            intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPos);
                            cacheService.setProgress(item.uri, seekPos);
                            // A cached file can still be the one the service is streaming at this
                            // moment. In that case the label reads STREAMING rather than PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming())
                                setStatusText(CacheItem.CacheStatus.STREAMING);
                            else
                                setStatusText(CacheItem.CacheStatus.PLAYING);
                            startAndBind(intent);
                        } else {
                            // Streaming an uncached file. The label reads PLAYING only if the
                            // service is already playing this file from its cache copy.
                            if (mode == PlayerType.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                                int seekPos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPos);
                                cacheService.setProgress(item.uri, seekPos);
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isPlayingCachedFile())
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                else
                                    setStatusText(CacheItem.CacheStatus.STREAMING);
                                startAndBind(intent);
                            } else {
                                // Download path: it runs only when no download for this uri is
                                // queued, running or finished. Failure to start, or missing
                                // external storage, is reported with a toast.
                                if (isDownloadable(item.uri)) {
                                    String uri = item.uri;
                                    if (uri != null && uri.length() > 0) {
                                        if (CachePreferences.isExternalStorageAvailable()) {
                                            cacheService.setProgress(item.uri, getSeekPosition());
                                            if (!cacheService.download(uri, false, true)) {
                                                Toast.makeText(this,
                                                        R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Besides swapping which button is visible, this rebinds the surrounding buttons container so
     * that a tap anywhere in it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Update title area for the given track index.
     *
     * @param index index of track to show
     */
    private void showTrack(int index) {
        // Central refresh for one episode. An index with no item leaves the screen and trackIndex
        // unchanged. Otherwise it fills in the title, position, date, description and artist rows,
        // then status, duration, saved progress, menus and the playback-state display.
        if (playlist == null)
            return;
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null)
            return;

        // Assigned only after the item is known to exist, so an out-of-range index cannot leave
        // trackIndex pointing at nothing.
        trackIndex = index;

        String trackName = audioItem.title;
        String description = audioItem.description;
        String timeAgo = "";

        // A parseable date becomes an abbreviated relative span measured from now, in minute
        // steps. An unparseable date is shown as the raw string, and an empty date hides the date
        // row.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date pubDate = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (pubDate != null) {
                timeAgo = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
                        now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                timeAgo = audioItem.date;
            }
        }
        TextView text = (TextView) findViewById(R.id.title_text);
        if (text != null)
            text.setText(trackName);

        text = (TextView) findViewById(R.id.track_text);
        // The track row shows a 1-based position. For index 2 in a playlist of 7, the x_of_y
        // string receives 3 and 7.
        if (trackIndex != -1 && playlist != null) {
            String s = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (text != null) {
                text.setText(s);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (text != null)
                text.setVisibility(View.GONE);
        }

        text = (TextView) findViewById(R.id.date_text);
        if (timeAgo != null && timeAgo.length() > 0) {
            if (text != null) {
                text.setText(timeAgo);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (text != null)
                text.setVisibility(View.GONE);
        }
        // A null description falls back to the no_description string, so stale text from a
        // previous episode never stays on screen.
        text = (TextView) findViewById(R.id.description_text);
        if (text != null && description != null) {
            text.setText(description);
        } else if (text != null) {
            String noDescription = getString(R.string.no_description);
            text.setText(noDescription);
        }

        TextView heading = (TextView) findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        text = (TextView) findViewById(R.id.artist_text);

        // artistText is always empty here, so the else branch runs and the artist heading, divider
        // line and text are hidden.
        String artistText = "";
        if (artistText.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(artistText);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        String uri = audioItem.uri;
        updateStatusFor(uri);

        // The item's duration is in seconds, and the bar's max is set in milliseconds: a 90-second
        // episode gives a max of 90000. A duration of 0 or less leaves the total time and max as
        // they were.
        if (audioItem.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
            if (findSeekBar() != null) {
                // we work internally in milliseconds; UI works in seconds
                seekBar.setMax(audioItem.duration * 1000);
            }
        }
        // Runs after the max is set, because the seek bar clamps progress to its current max and a
        // saved position beyond the old max would otherwise be cut short.
        showSavedProgress(uri);

        updateGotoItem();

        updateMenuItems();

        // Same state handling as the STATE_CHANGED broadcast, applied once right away so the
        // screen matches the service without waiting for the next broadcast.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshPlaybackUi();
                stopBlinking();
                // While playing, a cache status such as STREAMING or DOWNLOADED takes priority,
                // and PLAYING is only the fallback.
                setStatusText(statusOrDefault(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                setStatusText(statusOrDefault(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
             } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();

                // Preparing a remote file that is not cached means it will be streamed, so
                // "buffering" is shown instead of a status label.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (cacheService == null || !cacheService.isCached(item.uri)) {
                            // we know we'll be streaming
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
        new StringBuilder("Podcast (")
                .append(AppInfo.getAppName(this, activityId))
                .append(")");
    }

    /**
     * True when the service holds the same playlist as this screen, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only while this uri is queued or downloading in the cache service. This is the
     * condition for offering cancel in the context menu.
     */
    private boolean isQueued(String uri) {
        boolean queued = false;
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            queued = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        }
        return queued;
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the exact track shown here.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null and empty uris never match. Because getCurrentFileUri returns "" when no item is shown,
     * no broadcast can match an empty screen.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 &&
                uri.equals(getCurrentFileUri());
    }

    /**
     * Does nothing unless the service is on this exact track. The cache entry is marked PAUSED
     * before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && isCurrentTrackActive()) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("com.mivorio.dev245803.app672575.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Reads the seek bar's position in milliseconds, or 0 when the bar is not in the layout.
     */
    private int getSeekPosition() {
        int seekPos = 0;
        if (findSeekBar() != null) {
            seekPos = seekBar.getProgress();
        }
        return seekPos;
    }

    private void updateStatusFor(String uri) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            setStatusText(status);
        }
    }

    /**
     * Returns "" rather than null when there is no playlist or no item at trackIndex, so callers
     * can compare it without null checks.
     */
    private String getCurrentFileUri() {
        String retval = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                retval = item.uri;
        }
        return retval;

    }

    /**
     * Only a positive saved position moves the bar. A position of 0 leaves whatever the bar
     * already shows.
     */
    private void showSavedProgress(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            if (progress > 0 && findSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * The go-to item is offered when the service is playing this playlist but its current index
     * differs from the shown track. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean doShow = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    (playlist == null || playlist.getCurrentIndex() != trackIndex);

            if (visible != doShow) {
                gotoCurrentItem.setVisible(doShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache status and invalidates the
     * menu only when something changed. Without a cache service or playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean changed = false;

        if (cacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Only remote items that are not yet cached can be downloaded.
            boolean downloadable = (item != null && item.isRemote()) &&
                    !cacheService.isCached(uri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean doShow = downloadable && isDownloadable(uri);
                if (visible != doShow) {
                    downloadItem.setVisible(doShow);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean doShow = downloadable && cacheService != null &&
                        cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (visible != doShow) {
                    cancelDownloadItem.setVisible(doShow);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete applies only to a remote item that has a cached copy.
                boolean doShow = (item != null && item.isRemote()) && cacheService.isCached(getCurrentFileUri());
                if (visible != doShow) {
                    deleteItem.setVisible(doShow);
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Looks up the bar directly instead of through findSeekBar, then shows 0:00 even when the bar
     * is missing.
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
     * Hides the download bar. Called when a download finishes, is cancelled or fails for the
     * current file.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Checks reachability of the parent screen through the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Dispatches the context-menu ids built in onCreateContextMenu: 14 stream, 15 play in the
     * preferred mode, 16 pause, 17 stop, 18 rewind, 11 download and play, 12 download, 13 cancel
     * download, 19 delete. Other ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnVal = true;

        switch (item.getItemId()) {
            case 14:
                playWithMode(PlayerType.STREAM);
                break;
            case 15:
                playWithMode(playbackMode);
                break;
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;
            case 17:
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev245803.app672575.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                break;
            case 18:
                // Rewind seeks the service to 0 and clears the saved progress of the service-side
                // current item. The seek bar is reset only if the shown track is the active one,
                // so rewinding from another episode's screen leaves its bar alone.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (findSeekBar() != null) {
                        boolean isCurrentPlaying = isCurrentTrackActive();
                        if (isCurrentPlaying) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            // Uses the bound cache service when available. Otherwise it sends a DOWNLOAD intent
            // carrying the uri and AUTOPLAY; id 11 sets autoplay true and id 12 sets it false.
            case 11:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancel works only through a bound cache service; there is no intent fallback.
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;

            default:
                returnVal = super.onContextItemSelected(item);
                break;
        }

        return returnVal;
    }


    /**
     * Connects buttons, context menus and the ad area, and sets the music stream for the volume
     * keys. The playlist field is still null here, so the track itself is shown from onStart once
     * the playlist is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set this so the titlebar shows the correct text
        setToolbarTitle(R.string.Podcast26310_activity_title);

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play button, the pause button or the buttons container opens the
            // context menu built in onCreateContextMenu.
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
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (activityId == -1) {
            activityId = AppInfo.getActivityId(this, "com.mivorio.dev245803.app672575.Podcast26310");
        }

        // Restores the shown index after recreation. onStart displays it once the playlist is
        // loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast26310_PlaylistManager.getLoadedPlaylist();
                showTrack(track);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Opaque white selects the theme's toolbar colour for the initial accent.
        applyToolbarColor(0xFFFFFFFF);
    }

    /**
     * Builds the menu only when the cache service and playlist are both present. Local or already
     * cached items get play, pause and stop; remote uncached items get download, cancel and stream
     * options. Rewind and delete are added in both cases when they apply.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                boolean canStream = item != null && item.isRemote();
                // An item that is not remote, or is already cached, plays from a file, so only
                // transport controls make sense for it.
                if (!canStream || cacheService.isCached(getCurrentFileUri())) {

                    // not cacheable or already cached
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
                        // With no audio service, isCurrentTrackActive is false, so this condition
                        // is true and play is always offered.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                } else {
                    if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueued(getCurrentFileUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered only while the cached file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    String uri = getCurrentFileUri();
                    CacheItem.CacheStatus status;
                    boolean isCanStream = cacheService != null &&
                            (status = cacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED;
                    if (isCanStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind is offered only after the bar has moved past 0.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (cacheService.isCached(getCurrentFileUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Keeps references to the go-to, download, cancel and delete items so later updates can toggle
     * them. Share is removed unless showShare is set, and showShare starts false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menuArg) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menuArg);

        gotoCurrentItem = menuArg.findItem(R.id.goto_current_track);
        downloadItem = menuArg.findItem(R.id.download);
        cancelDownloadItem = menuArg.findItem(R.id.cancel_download);
        deleteItem = menuArg.findItem(R.id.delete);

        if (showShare) {
            MenuItem shareItem = menuArg.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menuArg.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menuArg, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this instance for a new request. It adopts the manager's loaded playlist if one
     * exists and shows the requested track when the intent carries a valid index.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist added = Podcast26310_PlaylistManager.getLoadedPlaylist();
            if (added != null) {
                playlist = added;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    /**
     * Handles preferences, share, stop, download, cancel, go-to-current, rewind and delete.
     * Download, delete and rewind follow the same paths as their context-menu counterparts, and
     * the download option never requests autoplay.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.share:
                // The share text is "title (artist, album, date) uri". Missing parts are skipped,
                // and the date is added only if it parses. For example, title "Ep 1" with artist
                // "A", no album and a parseable date gives "Ep 1 (A, <short date>) " followed by
                // the uri. If there is no playlist, the activity title is shared; if there is no
                // item, the summary stays "".
                String summary = "";
                String appName = getTitle().toString();
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String title = trackItem.title;
                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String date = trackItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        summary = title;
                        if (hasArtist || hasAlbum || hasDate) {
                            summary += " (";
                            if (hasArtist) {
                                summary += artist;
                                if (hasAlbum) {
                                    summary += ", " + album;
                                }
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        summary += ", " + DateUtils.formatDateTime(this,
                                                pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                summary += album;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        summary += ", " + DateUtils.formatDateTime(this,
                                                pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null) {
                                    summary += DateUtils.formatDateTime(this,
                                            pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            summary += ")";
                        }
                        summary += " ";
                        summary += trackItem.uri;
                    }
                } else {
                    summary = appName;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, summary));
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev245803.app672575.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                break;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false, false);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFileUri());
                    cacheIntent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            // Jumps to the playlist's current index. If there is none (-1), or no playlist, a
            // toast is shown instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int trackNum = playlist.getCurrentIndex();
                    if (trackNum != -1) {
                        showTrack(trackNum);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (findSeekBar() != null) {
                        boolean isCurrentPlaying = isCurrentTrackActive();
                        if (isCurrentPlaying) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFileUri());
                    startService(cacheIntent);
                }
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }

        return returnVal;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs before each menu display and sets visibility without comparing to the previous state.
     * Go-to is shown only when the service holds this playlist and its current index is set and
     * differs from the shown track. The download-related items stay hidden unless downloadEnabled
     * is true.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentItem.setVisible(false);
            } else {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                boolean doShow = isPlaylist && (current != -1 && current != trackIndex);
                gotoCurrentItem.setVisible(doShow);
            }

        }

        if (downloadEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null && item.isRemote()) &&
                    !cacheService.isCached(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueued(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((item != null && item.isRemote()) && cacheService.isCached(getCurrentFileUri()));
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves trackIndex so onCreate can restore the same episode after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Order matters: load the playlist and show the track, read the play mode, bind both services,
     * register the receivers, then refresh the playback display. The service connections finish
     * asynchronously and refresh again when they arrive.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // bit of belt and braces with null-check here
        if (playlist == null) {
            // The playlist comes from the shared manager, which keeps the one the list screen
            // loaded.
            playlist = Podcast26310_PlaylistManager.getLoadedPlaylist();
            playlist = Podcast26310_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            // A restored or earlier trackIndex wins over the launching intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind only, without startService, so the service exists for status queries without being
        // kept running once this screen unbinds.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per visible period; onStop unregisters it
        // and sets the field to null, so events are handled only while the screen is started.
        if (audioServiceReceiver == null) {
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

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app672575.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                registerReceiver(fileDownloaderReceiver, filter);
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                registerReceiver(cacheServiceReceiver, filter);
        }
        refreshPlaybackUi();
    }

    /**
     * Saves the cache file first, while cacheService may still be bound, falling back to a
     * SAVE_CACHE intent. It then unbinds when bound or merely requested, unregisters the
     * receivers, and clears cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cacheService != null) {
            cacheService.saveCache("Podcast26310_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", "Podcast26310_cache.dat");
            startService(intent);
        }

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
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Cleared so the next setStatusText and findSeekBar calls look up fresh views.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * An opaque white sample is treated as no sample and leaves backgrounds unchanged. The accent
     * is always recomputed from the actual colour, and white there again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int sampled, int actual) {
        if (sampled != 0xFFFFFFFF) {
            toolbarColor = sampled;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(actual);

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }


    /**
     * Maps playback broadcasts from AudioService onto this screen. State changes apply only when
     * they concern the shown track; positions apply only to the shown file; track changes reload
     * the display; errors set the ERROR label.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");

                int type = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);

                AudioItem audioItem = (AudioItem) intent.getParcelableExtra(
                        "com.mivorio.dev245803.app672575.extra.CURRENT_ITEM");
                // this broadcast may be from another episode...
                if (type == 2 && playlist != null &&
                        audioItem != null && playlist.getCurrentIndex() == trackIndex &&
                        audioItem.isSameTrack(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlinking();
                        setStatusText(statusOrDefault(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusText(statusOrDefault(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (cacheService == null || !cacheService.isCached(item.uri)) {
                                    // we know we'll be streaming
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Playback starting may change which track is current, so the go-to menu item
                    // is re-evaluated.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                        updateGotoItem();
                } else {
                    // A broadcast about some other track means this episode is not the one
                    // playing, so its controls return to the idle look.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) {
                String urlStr = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
                if (isCurrentFile(urlStr)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
                    if (findSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatMillis(seekPos));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(urlStr, seekPos);
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for the now-playing text
            } else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)) {
                // Redraws only when the service moved to a track other than the one on screen.
                int track = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", -1);
                if (track != trackIndex) {
                    showTrack(track);
                }
            } else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Maps cache broadcasts onto this screen. Each branch except LOADED acts only when the
     * broadcast uri is the shown file; LOADED acts only when its file name is this screen's cache
     * file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
                // Several screens can share the cache service, so only this screen's cache file
                // triggers a menu refresh.
                if (filename != null && filename.equals("Podcast26310_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    // When the download was started with autoplay, the file is marked PLAYING,
                    // with the service's position when the service is bound, and playback starts.
                    // No SEEK_TO is sent on this path.
                    boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY",
                            false);
                    if (doAutoplay) {
                        Intent audioIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        setStatusText(CacheItem.CacheStatus.PLAYING);
                        if (uri != null && cacheService != null && playlist != null) {
                            int position = audioService != null ?
                                    audioService.getPosition() : -1;
                            if (position != -1) {
                                cacheService.setStatusWithProgress(uri, position,
                                        CacheItem.CacheStatus.PLAYING);
                            } else {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                            }
                        }
                        audioIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                        startAndBind(audioIntent);
                    } else {
                        // Without autoplay, the file is marked DOWNLOADED, keeping the service's
                        // current position when one is available.
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        if (uri != null && cacheService != null && playlist != null) {
                            int position = audioService != null ?
                                    audioService.getPosition() : -1;
                            if (position != -1) {
                                cacheService.setStatusWithProgress(uri, position,
                                        CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Shows "deleted" for 4500 ms, then restores a status from the service
                    // (playing or paused) or from the cache, and refreshes the menu.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (cacheService != null){
                                    setStatusText(cacheService.getStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast26310_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String statusStr = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATUS");
                    if (statusStr != null) {
                        // The broadcast sends the status by name, so it is converted back to the
                        // enum before display.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Maps file-downloader broadcasts for the shown file onto the status text, the download
     * progress bar and the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    long progress = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows "x of y" and the bar is scaled through
                    // toProgressUnits, then hidden once the value reaches the max. A total of 0
                    // means the size is unknown, so only the downloaded amount is shown.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int value = TimeFormatter.toProgressUnits(progress);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(value);
                            downloadProgress.setVisibility(value < max? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * On connect, the screen and the service reconcile playlists. If the service holds the same
     * playlist, this screen adopts the service's copy. If the service holds another playlist and
     * is idle, this screen's playlist is pushed to it. If the service is busy with another
     * playlist, it is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService != null) {
                audioBound = true;
                refreshPlaybackUi();
                if (playlist != null) {
                    Playlist added = audioService.getPlaylist();
                    if (added != null && added.size() != 0) {
                        if (playlist.isSamePlaylist(added)) {
                            playlist = added;
                        } else if (added.playbackState != AudioService.PlaybackState.Preparing &&
                                added.playbackState != AudioService.PlaybackState.Playing &&
                                added.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                    // if this is the active track, show paused
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                            audioService.playbackState == AudioService.PlaybackState.Paused) {
                        // it's paused, so blink the time if it's the current item
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null && current.isSameTrack(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                } else {
                    // No playlist yet: the service's playlist is adopted only if it is non-empty,
                    // has player type 2, and was created by this activity class or one whose name
                    // contains its fragment.
                    Playlist added = audioService.getPlaylist();
                    // check its the same place
                    if (added != null && added.size() > 0 &&
                            audioService.getPlayerType() == 2) {
                        String activityName = Podcast26310_Episode.this.
                                getClass().getName();
                        if (activityName.equals(added.activityClassName) ||
                                activityName.contains(added.classNameFragment)) {
                            playlist = added;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, this asks the cache service to load this screen's cache file, shows the shown
     * item's status, and refreshes the menus. The saved position is shown only for a track the
     * service is not actively on, since the active track's position comes from the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.requestCache("Podcast26310_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        boolean isTrackActive = audioService != null ?
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.currentTrackIndex == trackIndex :
                                false;
                        if (!isTrackActive) {
                            showSavedProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Starts the repeating toggle of the current-time label.
     */
    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops blinking only when the label exists, then forces it visible so it never stays hidden
     * mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick sets the label's visibility from blinkVisible and then flips the flag, so
     * successive ticks alternate visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, updating the bar only for the shown track.
     * It reposts itself through seekBar.postDelayed only while playing, so pausing or stopping
     * ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isCurrentPlaying = playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex;
                    if (isCurrentPlaying) {
                        int seekPos = audioService.getPosition();
                        if (seekPos > 0) {
                            seekBar.setProgress(seekPos);
                            setCurrentTime(TimeFormatter.formatMillis(seekPos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Re-finds the seek bar, then fills it from the service when the prepared service is on this
     * track, or from the cached saved position otherwise. For example, a saved position of 65000
     * ms on an inactive track sets the bar to 65000 and shows formatMillis(65000). It does nothing
     * when the service is not bound.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentPlaying = audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && isCurrentPlaying) {
                // The service reports its duration in milliseconds, so the bar's max here is in
                // the same units as positions.
                seekBar.setMax(audioService.getDuration());
                int seekPos = audioService.getPosition();
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatMillis(seekPos));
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
                // Restarts the once-a-second progress loop whenever a refresh finds the track
                // playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                AudioItem item = playlist != null ?
                    playlist.getItem(trackIndex) : null;
                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is reinstalled on every refresh. A user drag seeks the service only
            // when it is on this track; otherwise the new position is only shown and saved in the
            // cache for the next play.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentPlaying = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        if (isCurrentPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }
            });

            // The play and pause buttons reflect playing only when the service is playing this
            // exact track.
            boolean isTrackPlaying = audioService.isPlaying() &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;
            updatePlayPauseButtons(isTrackPlaying);

        }
    }

    /**
     * A play tap plays in the preferred mode, with pause in the neighbouring listener.
     * updatePlayPauseButtons rebinds the buttons container to one or the other.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playWithMode(playbackMode);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Field initializers run when the object is constructed, before onCreate attaches these
     * listeners, so they are never null there.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
}
