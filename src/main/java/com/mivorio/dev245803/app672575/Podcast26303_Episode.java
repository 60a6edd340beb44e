/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar,
 * status text and download, cancel and delete actions. onStart fetches the playlist, shows the
 * saved or requested track, binds the playback service and the cache service, and registers three
 * broadcast receivers; onStop saves the cache file, unbinds and unregisters them. The playlist,
 * trackIndex and the two service references are shared by all handlers, and broadcasts only take
 * effect when their URL or track matches the episode shown. playItem picks between local playback,
 * cached playback, streaming and download-then-play, and the menu updaters recompute item
 * visibility from the current cache status.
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

import com.mivorio.dev245803.app672575.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Receivers registered through registerReceiver without a Handler deliver on the main thread, so
 * the inner classes below read and write these activity fields on the same thread as the lifecycle
 * methods.
 */
@SuppressWarnings("WeakerAccess")
public class Podcast26303_Episode
    extends MivorioActivity {

  /**
   * Reacts to cache service broadcasts and shows their result in the status text, progress bar and
   * menu items. Every branch except LOADED first compares the URI extra with the shown episode's
   * URL, so events for other episodes are dropped.
   */
  public class AudioCacheServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // LOADED is matched by file name, not URL; the name is the one passed to requestCache on
      // connect and to saveCache in onStop, so only loading this screen's cache file refreshes the
      // menu.
      if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
        if (filename != null && filename.equals("Podcast26303_cache.dat")) {
          updateDownloadMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
        // getCurrentFileUrl returns an empty string when no item is shown, so the length check
        // keeps an empty or missing URI extra from matching.
        if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
          updateDownloadMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action) ||
               "com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
          // The progress bar is looked up on first use and kept in the field; a finished or
          // already cached download hides it.
          if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
          }
          if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
          }

          updateDownloadMenuItems();

          // AUTOPLAY defaults to false when the extra is absent, so a broadcast without it only
          // marks the episode as downloaded.
          boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
          if (autoPlay) {
            Intent startIntent = new Intent(
                "com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);

            // The status text switches to PLAYING before the PLAY intent is sent, so the label
            // changes without waiting for a playback broadcast.
            showCacheStatus(CacheStatus.PLAYING);

            // position stays -1 when no playback service is bound, and then the status is stored
            // without a progress value; otherwise the service's current position is saved with it.
            if (audioCacheService != null && playlist != null) {
              int position = -1;
              if (audioService != null) {
                position = audioService.getPosition();
              }
              if (position != -1) {
                audioCacheService.setStatusWithProgress(fromUrl, position, CacheStatus.PLAYING);
              } else {
                audioCacheService.setStatus(fromUrl, CacheStatus.PLAYING);
              }
            }

            // Player type 2 is the value this screen puts on every PLAY and START intent and sets
            // on the service; AudioServiceReceiver ignores state broadcasts that carry any other
            // player type.
            startIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
            startIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

            startPlaybackService(startIntent);
          } else {
            // Without autoplay the same position rule as above applies, but the stored status is
            // DOWNLOADED instead of PLAYING.
            showCacheStatus(CacheStatus.DOWNLOADED);
            if (audioCacheService != null && playlist != null) {
              int position = -1;
              if (audioService != null) {
                position = audioService.getPosition();
              }
              if (position != -1) {
                audioCacheService.setStatusWithProgress(fromUrl, position, CacheStatus.DOWNLOADED);
              } else {
                audioCacheService.setStatus(fromUrl, CacheStatus.DOWNLOADED);
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
          // The deleted label stays for 4500 ms; the delayed task then shows the real state, and
          // the toast below appears at once.
          setStatusText(context.getString(R.string.status_deleted));
          if (uiHandler != null) {
            uiHandler.postDelayed(
                new Runnable() {
                  @Override
                  public void run() {
                    // Precedence inside the delayed task: a playing service shows PLAYING, a
                    // paused one shows PAUSED, and otherwise the cache service's status for the
                    // URL is shown. For example, a stopped service with a bound cache service
                    // shows whatever status the cache now records, usually after the deletion.
                    if (audioService != null) {
                      if (audioService.isPlaying()) {
                        showCacheStatus(CacheStatus.PLAYING);
                      } else if (audioService.isPaused()) {
                        showCacheStatus(CacheStatus.PAUSED);
                      } else if (audioCacheService != null) {
                        showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                      }
                    } else if (audioCacheService != null) {
                      showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                    }
                    // Runs after the delay too, so the delete item disappears once the cache
                    // status has caught up.
                    updateDownloadMenuItems();
                  }
                },
                4500
            );
          }
          Toast.makeText(Podcast26303_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
          showCacheStatus(CacheStatus.CANCELLED);

          updateDownloadMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
          // A non-empty message is shown through the error_message format; an empty or missing one
          // falls back to the generic ERROR label.
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusText(context.getString(R.string.error_message, errorMessage));
          }
          else {
            showCacheStatus(CacheStatus.ERROR);
          }

          updateDownloadMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // STATUS_CHANGE carries the URL in FILE instead of FROM_URI. STATUS must be the name of a
        // CacheStatus constant, because Enum.valueOf throws IllegalArgumentException for any other
        // string.
        String file = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
        if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
          String status = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATUS");
          if (status != null) {
            CacheStatus cacheStatus = CacheStatus.valueOf(status);
            showCacheStatus(cacheStatus);
            updateDownloadMenuItems();
          }
        }
      }
    }
  }

  /**
   * Used on the pause button and, while playing, on the buttons container; pausePlayback does
   * nothing unless the service is on this playlist and track.
   */
  private final class PauseClickListener
      implements
      View.OnClickListener {
    @Override
    public final void onClick(View view) {
      pausePlayback();
    }
  }

  /**
   * Plays in playerMode, which onStart reads from the podcast preferences, so a plain tap follows
   * the user's default mode while the context menu can force streaming.
   */
  private final class PlayClickListener
      implements
      View.OnClickListener {

    @Override
    public final void onClick(View view) {
      playItem(playerMode);
    }

  }

  /**
   * Mirrors the playback service's broadcasts in the controls: state changes, position ticks,
   * track changes and errors.
   */
  public class AudioServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");

        int playerType = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app672575.extra.CURRENT_ITEM");
        // A state broadcast only drives the controls when it comes from player type 2, carries an
        // item, and the playlist's current index and item equal the episode shown. Because
        // onServiceConnected can make playlist the service's own instance, getCurrentIndex here
        // can follow the service's progress through the list.
        if (playerType == 2 &&
            playlist != null &&
            currentItem != null &&
            playlist.getCurrentIndex() == trackIndex &&
            currentItem.isSameTrack(playlist.getCurrentItem())) {

          // state must name a PlaybackState constant, as Enum.valueOf accepts only exact constant
          // names.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

          // Playing refreshes the seek bar from the service and starts its one-second updater;
          // resolveCacheState lets a recorded cache status win, so a downloaded episode can show
          // DOWNLOADED while it plays instead of PLAYING.
          if (playbackState == AudioService.PlaybackState.Playing) {
            refreshPlaybackUi();
            startStatusBlink();
            showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheStatus.PLAYING));
          } else if (playbackState == AudioService.PlaybackState.Paused) {
            // Paused stops the blinking of the current time, so the paused position stays
            // readable.
            stopStatusBlink();
            showCacheStatus(CacheStatus.PAUSED);
          } else if (playbackState == AudioService.PlaybackState.Stopped) {
            // Stopped puts the bar back at 0 and 0:00 before the status is set.
            resetProgress();
            startStatusBlink();
            showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheStatus.STOPPED));
          } else if (playbackState == AudioService.PlaybackState.Preparing) {
            // Buffering is only announced for remote items the cache does not hold; local, asset
            // and cached items show no text change while preparing.
            startStatusBlink();
            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null && item.isRemote()) {
                if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                  setStatusText(getString(R.string.buffering));
                }
              }
            }
          }
          // The go-to-current-track item only changes visibility on a Playing state, when the
          // playlist's current index is known to follow the service.
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
            updateGotoTrackItem();
          }
        }
        else {
          // A broadcast for another player, playlist position or track leaves this episode idle:
          // progress 0:00, play button shown, time blinking.
          resetProgress();
          updatePlayPauseButtons(false);
          startStatusBlink();
        }
      }
      else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) {
        String file = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
        if (isCurrentFile(file)) {
          // Positions are milliseconds, the same unit as the seek bar max; a missing extra reads
          // as 0 and resets the bar and text.
          int position = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
          // getSeekBar caches the view in the field, which is why the field is used directly after
          // the null check.
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatMillis(position));
          }
          // Storing the position in the cache service lets updateDownloadProgress and
          // refreshPlaybackUi put the bar back where listening stopped when the episode is shown
          // again.
          if (audioCacheService != null) {
            audioCacheService.setProgress(file, position);
          }
        }
      }
      else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Now-playing text is not shown on this screen.
      }
      else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)) {
        // The local trackIndex shadows the field, hence the qualified this on the next line;
        // showTrack only runs when the service moved to a different index than the one shown.
        int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", -1);
        if (trackIndex != Podcast26303_Episode.this.trackIndex) {
          showTrack(trackIndex);
        }
      }
      else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action)) {
        // Errors are only shown while a playback service is bound, and the label is set without
        // checking which track failed.
        if (audioService != null) {
          showCacheStatus(CacheStatus.ERROR);
        }
      }
    }
  }

  /**
   * Shows byte progress, cancellation and errors from the file downloader for the shown episode.
   * DOWNLOADED is in this receiver's filter but matches none of the branches here, so it changes
   * nothing in this class.
   */
  public class FileDownloaderReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
          // Both counts default to 0 when the extras are missing, which selects the unknown-size
          // branch below.
          long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.TOTAL_BYTES", 0);

          if (totalBytes > 0) {
            setStatusText(TimeFormatter.formatProgress(
                context,
                progressBytes,
                totalBytes,
                context.getString(R.string.downloading_x_of_y_bytesize)));
            // ProgressBar takes int values, so the long byte counts go through the same
            // TimeFormatter.toProgressUnits conversion. The bar shows while progressV is below
            // totalV and hides when they are equal, for example on the broadcast where
            // progressBytes has reached totalBytes.
            int progressV = TimeFormatter.toProgressUnits(progressBytes);
            int totalV = TimeFormatter.toProgressUnits(totalBytes);

            if (downloadProgressBar == null) {
              downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
            }
            if (downloadProgressBar != null) {
              downloadProgressBar.setMax(totalV);
              downloadProgressBar.setProgress(progressV);
              downloadProgressBar.setVisibility((progressV < totalV) ? View.VISIBLE : View.GONE);
            }
          }
          else {
            // With no total size only the downloaded amount is written, and the progress bar keeps
            // its earlier state.
            setStatusText(TimeFormatter.formatProgress(
                context,
                progressBytes,
                context.getString(R.string.downloading_x_bytesize)));
          }
          // Runs on every progress tick; updateDownloadMenuItems only invalidates the options menu
          // when a visibility flag actually changes.
          updateDownloadMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
          // Cancellation from the downloader shows the CANCELLED label and hides the bar, the same
          // as the cache service's CANCELLED branch plus the bar reset.
          showCacheStatus(CacheStatus.CANCELLED);

          if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
          }
          if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
          }

          updateDownloadMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
          // Same message fallback as the cache error branch, and the progress bar is hidden as
          // well.
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusText(context.getString(R.string.error_message, errorMessage));
          }
          else {
            showCacheStatus(CacheStatus.ERROR);
          }

          if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
          }
          if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
          }

          updateDownloadMenuItems();
        }
      }
    }
  }

  /**
   * Static, so one helper is shared by all instances; only isParentReachable uses it.
   */
  private static ActivityHelper activityHelper = new ActivityHelper();
  /**
   * -1 until onCreate looks up the id with AppInfo.getActivityId; showTrack passes it to
   * AppInfo.getAppName.
   */
  int themeId = -1;
  /**
   * -1 means no episode shown yet. showTrack only sets it after the playlist returns an item, and
   * onSaveInstanceState stores it under "Track".
   */
  private int trackIndex = -1;
  /**
   * While false, onCreateOptionsMenu removes the share item from the inflated menu.
   */
  private boolean shareEnabled = false;
  private int toolbarColor;
  /**
   * Kept as fields so updatePlayPauseButtons can swap the same two instances on the buttons
   * container without allocating new ones.
   */
  @SuppressWarnings({"FieldCanBeLocal"})
  private PlayClickListener playClickListener = new PlayClickListener();
  @SuppressWarnings({"FieldCanBeLocal"})
  private PauseClickListener pauseClickListener = new PauseClickListener();
  /**
   * Gates the download entries in the context menu, and in onPrepareOptionsMenu all three cache
   * items are hidden while it is false.
   */
  private static boolean downloadEnabled = false;
  /**
   * These menu items are captured in onCreateOptionsMenu and stay null until the menu exists, so
   * every updater null-checks them.
   */
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * Flipped by the blink timer's task: true shows the current time text on the next tick, false
   * hides it.
   */
  private boolean blinkState;

  /**
   * Filled from Podcast26303_PlaylistManager; onServiceConnected may replace it with the playback
   * service's own playlist object when both describe the same list.
   */
  private Playlist playlist;
  private ProgressBar downloadProgressBar;
  private TextView statusText;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private AudioCacheService audioCacheService;
  /**
   * Set before bindService so a second onStart before the connection arrives does not bind twice;
   * onStop unbinds when either flag is set and clears both.
   */
  private boolean cacheBindRequested;
  private boolean cacheBound;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder must be a ServiceBinder; the service it points to is null-checked below before
      // any use.
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;

      if (audioCacheService != null) {
        // Asks the cache service to load this screen's cache file; the LOADED broadcast for that
        // name then refreshes the menu items.
        audioCacheService.requestCache("Podcast26303_cache.dat");

        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            updateCacheStatus(item.uri);
            // When the service is already playing this track, its position drives the seek bar, so
            // the saved progress is only restored for an episode that is not the playing one.
            boolean isPlaying = false;
            if (audioService != null) {
              Playlist otherPlaylist = audioService.getPlaylist();
              isPlaying = playlist.isSamePlaylist(otherPlaylist) && audioService.currentTrackIndex == trackIndex;
            }
            if (!isPlaying) {
              updateDownloadProgress(item.uri);
            }
          }
          updateDownloadMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // cacheBindRequested stays true, so onStart does not bind again while the binding exists;
      // onStop still unbinds because it checks either flag.
      cacheBound = false;
      audioCacheService = null;
    }
  };
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  private TextView timeCurrentText;
  private TextView timeTotalText;

  /**
   * Created with the no-argument constructor while the activity is built on the main thread, so
   * posted tasks run on the main thread's Looper.
   */
  private final Handler uiHandler = new Handler();

  private AudioServiceReceiver audioServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;

  private AudioService audioService;
  /**
   * Set by onStart and by startPlaybackService before bindService, and cleared only in onStop, so
   * a pending bind is never repeated.
   */
  private boolean audioServiceStartRequested;
  private boolean audioServiceBound;

  private ServiceConnection audioConnection = new ServiceConnection() {
    @SuppressWarnings({"ConstantConditions", "RedundantSuppression"})
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // Same binder contract as the cache connection: the service reference is null-checked before
      // the bound flag is set.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

      if (audioService != null) {
        audioServiceBound = true;

        // Called before the playlists are reconciled, so it only shows service progress if the
        // service already holds an equal playlist.
        refreshPlaybackUi();

        if (playlist != null) {
          Playlist otherPlaylist = audioService.getPlaylist();
          // Three outcomes: an empty service gets this playlist and player type 2; an equal
          // playlist in the service replaces ours, so both share one current index; a different
          // playlist is only replaced while it is not preparing, playing or paused, so audio from
          // another list is never cut off.
          if (otherPlaylist == null || otherPlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          else {
            if (playlist.isSamePlaylist(otherPlaylist)) {
              playlist = otherPlaylist;
            }
            else {
              if (otherPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                  otherPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                  otherPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                // Item is not playing, replace the playlist with ours.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
              }
            }
          }

          // Makes the framework call onPrepareOptionsMenu again, now that the go-to-track rule can
          // read the bound service.
          supportInvalidateOptionsMenu();

          // The index comes from the playlist, which after adoption is the service's own object;
          // when it is paused on the shown track and the items match, the time stops blinking.
          int serviceTrackIndex = -1;
          if (audioService != null && playlist != null) {
            serviceTrackIndex = playlist.getCurrentIndex();
          }
          if (audioService != null &&
              serviceTrackIndex == trackIndex &&
              audioService.playbackState == AudioService.PlaybackState.Paused) {
            AudioItem item = playlist.getCurrentItem();

            AudioItem serviceItem = audioService.getCurrentItem();
            if (item != null && item.isSameTrack(serviceItem)) {
              stopStatusBlink();
            }

          }
        }
        else {
          // Without a local playlist, the service's one is adopted only when it holds items, uses
          // player type 2, and its recorded activity class name equals this class or appears in it
          // through classNameFragment; its current track is then shown.
          Playlist otherPlaylist = audioService.getPlaylist();
          if (otherPlaylist != null) {
            if (otherPlaylist.size() > 0 &&
                audioService.getPlayerType() == 2) {
              String name = getClass().getName();

              if (name.equals(otherPlaylist.activityClassName) || name.contains(otherPlaylist.classNameFragment)) {
                playlist = otherPlaylist;
                showTrack(playlist.getCurrentIndex());
              }
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      audioServiceBound = false;
      audioService = null;
    }
  };
  /**
   * Refreshes the seek bar once a second while the service plays, by posting itself on the seek
   * bar. It returns without rescheduling when the bar or service is gone, or playback is neither
   * playing nor paused; refreshPlaybackUi starts it again.
   */
  private Runnable seekUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar == null || audioService == null) {
        return;
      }

      boolean isActive = audioService.isPlaying() || audioService.isPaused();
      if (!isActive) {
        return;
      }

      // If we are watching the same playlist and playing the same track, our
      // seekbar is valid.
      boolean isPlayingPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

      // The bar is only moved for this playlist and track, but the task keeps rescheduling while
      // the service plays any track, so it resumes updating if the service moves to this one.
      if (isPlayingPlaylist && audioService.currentTrackIndex == trackIndex) {
        int position = audioService.getPosition();
        // A zero or negative position is shown as 0 and 0:00 instead of being formatted.
        if (position > 0) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatMillis(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(seekUpdater, 1000);
      }
    }
  };

  /**
   * Each tick toggles the current time text between visible and invisible; it does nothing until
   * timeCurrentText has been looked up.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(
      new Runnable() {
        @Override
        public void run() {
          if (timeCurrentText != null) {
            if (blinkState) {
              timeCurrentText.setVisibility(View.VISIBLE);
            }
            else {
              timeCurrentText.setVisibility(View.INVISIBLE);
            }
            blinkState = !blinkState;
          }
        }
      }
  );
  /**
   * Defaults to streaming and is replaced in every onStart by
   * PodcastPreferences.getDefaultPlayMode.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  private SeekBar seekBar;

  /**
   * Finds the seek bar on first call and caches it; onStop clears the field, so the next call
   * looks it up again.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Prefers the cache service's status over the playback state. For example, a URL recorded as
   * DOWNLOADED gives DOWNLOADED even while playing, while NONE, or no bound cache service, returns
   * the fallback.
   */
  private CacheStatus resolveCacheState(String url, CacheStatus fallback) {
    CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(url) : CacheStatus.NONE;
    return (status != CacheStatus.NONE) ? status : fallback;
  }

  private int accentColor = 0xDFFFFFFF;

  /**
   * swatch -1 asks for the toolbar theme's color; if the theme attribute resolves to 0,
   * accentColor keeps its current value. Any other swatch is used as the color directly, then
   * tinted onto the controls and text views below.
   */
  private void applyAccentColor(int swatch) {
    if (swatch == -1) {
      int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        accentColor = ThemeUtils.toColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
      }
    }
    else {
      accentColor = swatch;
    }

    // ImageButton extends ImageView, so the play and pause buttons can be tinted here; SRC_IN
    // keeps the icon's shape and replaces its color.
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tt = (TextView)findViewById(R.id.time_current);
    if (tt != null) {
      tt.setTextColor(accentColor);
    }

    TextView st = (TextView)findViewById(R.id.status_text);
    if (st != null) {
      st.setTextColor(accentColor);
    }


    TextView tv = (TextView)this.findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }

    TextView trackTextView = (TextView)findViewById(R.id.track_text);
    if (trackTextView != null) {
      trackTextView.setTextColor(accentColor);
    }

    TextView dateTextView = (TextView)findViewById(R.id.date_text);
    if (dateTextView != null) {
      dateTextView.setTextColor(accentColor);
    }
  }

  /**
   * startService keeps the service running after onStop unbinds. Binding happens only once; when
   * already bound the connection callback will not fire again, so the UI is refreshed directly.
   */
  private void startPlaybackService(Intent intent) {
    startService(intent);
    if (!audioServiceBound) {
      audioServiceStartRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      refreshPlaybackUi();
    }
  }

  /**
   * Context menu branches can offer the same id twice, for example pause in several cases, so an
   * id already present is not added again.
   */
  private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int stringId) {
    MenuItem found = menu.findItem(itemId);
    if (found == null) {
      menu.add(
          0,
          itemId,
          0,
          stringId);
    }
  }

  /**
   * STOPPED and READY clear the status text; every other status shows its label from getLabel.
   */
  private void showCacheStatus(CacheStatus status) {
    if (statusText == null) {
      statusText = (TextView)findViewById(R.id.status_text);
    }
    if (statusText != null) {
      if (status == CacheStatus.STOPPED ||
          status == CacheStatus.READY) {
        statusText.setText("");
      } else {
        String statusLabel = status.getLabel(this);
        statusText.setText(statusLabel);
      }
    }
  }

  /**
   * Does nothing unless the playlist has a valid item at trackIndex. A bound service first
   * receives this playlist with player type 2 and autoplay on. Local and asset items play at once;
   * remote items that are not live streams play from cache, stream in STREAM mode, or are
   * otherwise downloaded. A remote live stream matches neither branch, so nothing is started here.
   */
  private void playItem(PlayerType playerType) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
      }

      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        if (item.isLocal() || item.isAsset()) {
          Intent startIntent = new Intent(
              "com.mivorio.dev245803.app672575.audio.action.PLAY", null,
              getApplicationContext(), AudioService.class);
          startIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
          startIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
          // The seek bar's value in milliseconds becomes the start position and is also saved as
          // the item's progress, so a drag made before playback decides where playback starts.
          int seekPosition = getSeekPosition();
          startIntent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPosition);
          if (audioCacheService != null) {
            audioCacheService.setProgress(item.uri, seekPosition);
          }

          showCacheStatus(CacheStatus.PLAYING);
          startPlaybackService(startIntent);
        } else if (!item.trackType.isLiveStream() && item.isRemote()) {
          if (audioCacheService != null) {
            if (audioCacheService.isCached(item.uri)) {
              Intent startIntent = new Intent(
                  "com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
              startIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
              startIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
              int seekPosition = getSeekPosition();
              startIntent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPosition);
              audioCacheService.setProgress(item.uri, seekPosition);

              // The label follows what the service is already doing with this file: STREAMING if
              // it streams it, otherwise PLAYING.
              if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                  audioService.isStreaming()) {
                showCacheStatus(CacheStatus.STREAMING);
              } else {
                showCacheStatus(CacheStatus.PLAYING);
              }

              startPlaybackService(startIntent);
            } else if (playerType == PlayerType.STREAM) {
              Intent startIntent = new Intent(
                  "com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
              startIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
              startIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
              int seekPosition = getSeekPosition();
              startIntent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPosition);
              audioCacheService.setProgress(item.uri, seekPosition);

              if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                  audioService.isPlayingCachedFile()) {
                showCacheStatus(CacheStatus.PLAYING);
              } else {
                showCacheStatus(CacheStatus.STREAMING);
              }

              startPlaybackService(startIntent);
            } else if (isDownloadable(item.uri)) {
              String fullUrl = item.uri;
              if (fullUrl != null && fullUrl.length() > 0) {
                if (CachePreferences.isExternalStorageAvailable()) {
                  audioCacheService.setProgress(item.uri, getSeekPosition());
                  // download returns false when the download cannot start, and the user then gets
                  // a toast instead of silence.
                  boolean isStarting = audioCacheService.download(fullUrl, false, true);
                  if (!isStarting) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
                } else {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
              }
            }
          } else {
            // Remote items cannot be handled without the cache service, even when streaming, so a
            // toast reports it.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Shows exactly one of play and pause, and points the buttons container at the matching
   * listener, so a tap on the container plays when idle and pauses while playing.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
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
   * False without a cache service; otherwise true for every status except QUEUED, DOWNLOADING,
   * DOWNLOADED and PLAYING, so NONE, CANCELLED and ERROR allow a new download.
   */
  private boolean isDownloadable(String url) {
    boolean result = false;

    if (audioCacheService != null) {
      CacheStatus status = audioCacheService.getStatus(url);
      result = (status != CacheStatus.QUEUED) &&
          (status != CacheStatus.DOWNLOADING) &&
          (status != CacheStatus.DOWNLOADED) &&
          (status != CacheStatus.PLAYING);
    }
    return result;
  }

  /**
   * Shows the playlist item at the given index and refreshes the playback controls.
   */
  private void showTrack(int index) {
    // When the playlist is null or has no item at index, trackIndex and the views stay as they
    // were.
    if (playlist != null) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String dateText = "";
        // Dates are shown relative to now with one-minute resolution (60000 ms), such as an
        // abbreviated "2 hr. ago"; a date DateParser cannot read is shown as the raw string.
        if (item.date != null && item.date.length() > 0) {
          Date date = DateParser.parse(item.date);
          Date now = new Date();
          if (date != null) {
            dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          }
          else {
            dateText = item.date;
          }
        }
        String artist = "";

        TextView tv;

        tv = (TextView)findViewById(R.id.title_text);
        if (tv != null) {
          tv.setText(title);
        }

        tv = (TextView)findViewById(R.id.track_text);
        String trackNum = null;
        // The label is one-based: index 2 in a five-item playlist passes 3 and 5 to the x_of_y
        // format.
        if (trackIndex != -1 && playlist != null) {
          trackNum = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
        }
        if (tv != null) {
          if (trackNum == null) {
            tv.setVisibility(View.GONE);
          } else {
            tv.setText(trackNum);
            tv.setVisibility(View.VISIBLE);
          }
        }

        tv = (TextView)findViewById(R.id.date_text);
        // An empty date hides the date view instead of leaving a blank line.
        if (dateText == null || dateText.length() == 0) {
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        } else {
          if (tv != null) {
            tv.setText(dateText);
            tv.setVisibility(View.VISIBLE);
          }
        }

        tv = (TextView)findViewById(R.id.description_text);
        if (tv != null) {
          // A null description shows the no_description string; an empty one is shown as empty
          // text.
          if (description != null) {
            tv.setText(description);
          } else {
            String d = getString(R.string.no_description);
            tv.setText(d);
          }
        }

        TextView headingTextView = (TextView)findViewById(R.id.artist_heading);
        View lineView = findViewById(R.id.artist_line);
        tv = (TextView)findViewById(R.id.artist_text);
        if (artist.length() > 0) {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(artist);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        // The item's duration is in seconds and the bar works in milliseconds, so 95 seconds gives
        // a max of 95000 and a total text from formatSeconds(95). A zero duration leaves the
        // previous max and total text unchanged.
        updateCacheStatus(item.uri);

        if (item.duration > 0) {
          setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

          if (getSeekBar() != null) {
            seekBar.setMax(1000 * item.duration);
          }
        }
        // Restores the saved listening position, then brings the go-to-track and cache items in
        // line with the new track.
        updateDownloadProgress(item.uri);
        updateGotoTrackItem();
        updateDownloadMenuItems();

        // With a bound service the controls copy its playback state, using the same rules as the
        // STATE_CHANGED branch of AudioServiceReceiver.
        if (audioService != null) {
          updatePlayPauseButtons(audioService.isPlaying());

          AudioService.PlaybackState serviceState = audioService.getPlaybackState();
          if (serviceState == AudioService.PlaybackState.Playing) {
            refreshPlaybackUi();
            startStatusBlink();
            showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheStatus.PLAYING));
          } else if (serviceState == AudioService.PlaybackState.Paused) {
            stopStatusBlink();
            showCacheStatus(CacheStatus.PAUSED);
          } else if (serviceState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startStatusBlink();
            showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheStatus.STOPPED));
          } else if (serviceState == AudioService.PlaybackState.Preparing) {
            startStatusBlink();
            if (playlist != null) {
              AudioItem currentItem = playlist.getItem(trackIndex);
              if (currentItem != null) {
                if (currentItem.isRemote()) {
                  if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
                    setStatusText(getString(R.string.buffering));
                  }
                }
              }
            }
          }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Podcast");
        sb.append(" (");
        sb.append(AppInfo.getAppName(this, themeId));
        sb.append(")");
      }
    }
  }

  /**
   * True when the service holds the same playlist as this screen, whatever track it is on;
   * isCurrentTrackPlaying adds the track check.
   */
  private boolean isPlayingFromPlaylist() {
    boolean result = false;
    Playlist otherPlaylist = null;
    if (audioService != null) {
      otherPlaylist = audioService.getPlaylist();
    }
    if (audioService != null && playlist != null) {
      result = playlist.isSamePlaylist(otherPlaylist);
    }
    return result;
  }

  /**
   * True only for QUEUED and DOWNLOADING, and false when no cache service is bound.
   */
  private boolean isQueuedOrDownloading(String url) {
    boolean result = false;

    if (audioCacheService != null) {
      CacheStatus status = audioCacheService.getStatus(url);
      result = (status == CacheStatus.QUEUED ||
          status == CacheStatus.DOWNLOADING);
    }
    return result;
  }

  /**
   * Checks only that the service holds this playlist and is on the shown track, not that audio is
   * playing; callers combine it with isPlaying or isPaused.
   */
  private boolean isCurrentTrackPlaying() {
    return audioService != null &&
        playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()) &&
        audioService.currentTrackIndex == trackIndex;
  }

  private boolean isCurrentFile(String file) {
    return file != null && file.length() > 0 && file.equals(getCurrentFileUrl());
  }

  /**
   * Marks the cache status PAUSED, then sends the PAUSE action through startService, so the
   * request reaches the service even when it is not bound.
   */
  private void pausePlayback() {
    if (isCurrentTrackPlaying()) {
      if (audioCacheService != null) {
        audioCacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
      }
      Intent startIntent = new Intent(
          "com.mivorio.dev245803.app672575.audio.action.PAUSE", null,
          getApplicationContext(), AudioService.class);

      startService(startIntent);
    }
  }

  private void setStatusText(String text) {
    if (statusText == null) {
      statusText = (TextView)findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(text);
    }
  }

  /**
   * Milliseconds from the seek bar, or 0 when the layout has no seek bar.
   */
  private int getSeekPosition() {
    int result;
    if (getSeekBar() != null) {
      result = seekBar.getProgress();
    } else {
      result = 0;
    }
    return result;
  }

  /**
   * Leaves the status text untouched when the cache service is not bound yet; cacheConnection
   * calls this again once it connects.
   */
  private void updateCacheStatus(String url) {
    if (audioCacheService != null) {
      CacheStatus status = audioCacheService.getStatus(url);
      showCacheStatus(status);
    }
  }

  /**
   * An empty string stands for no item; every broadcast handler requires a non-empty URL extra, so
   * it never matches.
   */
  private String getCurrentFileUrl() {
    AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
    return (item != null) ? item.uri : "";
  }

  /**
   * Restores the listening position the cache service saved for the URL, not a byte count; a value
   * of 0 leaves the bar as it is.
   */
  private void updateDownloadProgress(String url) {
    if (audioCacheService != null) {
      int lastProgress = audioCacheService.getProgress(url);
      if (lastProgress > 0 && getSeekBar() != null) {
        seekBar.setProgress(lastProgress);
        setCurrentTimeText(TimeFormatter.formatMillis(lastProgress));
      }
    }
  }

  private void updateGotoTrackItem() {
    if (gotoTrackItem != null) {
      boolean needChange = false;
      boolean isVisible = gotoTrackItem.isVisible();
      // Visible only when the service plays from this playlist and its current index is a
      // different, known track, so the item jumps to what is playing.
      boolean canBeVisible = audioService != null &&
          trackIndex != -1 &&
          isPlayingFromPlaylist() &&
          (playlist != null && playlist.getCurrentIndex() != trackIndex);
      if (isVisible != canBeVisible) {
        gotoTrackItem.setVisible(canBeVisible);
        needChange = true;
      }
      // Invalidating only on change avoids rebuilding the menu on every broadcast.
      if (needChange) {
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setTotalTimeText(String totalTimeText) {
    if (timeTotalText == null) {
      timeTotalText = (TextView)findViewById(R.id.time_total);
    }
    if (timeTotalText != null) {
      timeTotalText.setText(totalTimeText);
    }
  }

  private void updateDownloadMenuItems() {
    boolean needChange = false;
    if (audioCacheService != null && playlist != null) {
      String url = getCurrentFileUrl();
      AudioItem item = playlist.getItem(trackIndex);
      // The base rule for download and cancel is a remote item that is not yet cached.
      boolean canBeVisible = item != null &&
        item.isRemote() &&
        !audioCacheService.isCached(url);

      if (downloadItem != null) {
        boolean isVisible = downloadItem.isVisible();
        boolean needVisible = canBeVisible && isDownloadable(url);
        if (isVisible != needVisible) {
          downloadItem.setVisible(needVisible);
          needChange = true;
        }
      }

      if (cancelDownloadItem != null) {
        boolean isVisible = cancelDownloadItem.isVisible();
        // Cancel is offered here only while the status is DOWNLOADING.
        boolean needVisible = canBeVisible && (audioCacheService != null && audioCacheService.getStatus(url) == CacheStatus.DOWNLOADING);
        if (isVisible != needVisible) {
          cancelDownloadItem.setVisible(needVisible);
          needChange = true;
        }
      }

      if (deleteItem != null) {
        boolean isVisible = deleteItem.isVisible();
        // Delete depends on the cached copy alone, so it stays visible during playback of a cached
        // file.
        boolean needVisible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUrl());
        if (isVisible != needVisible) {
          deleteItem.setVisible(needVisible);
          needChange = true;
        }
      }
    } else {
      if (downloadItem != null) {
        if (downloadItem.isVisible()) {
          downloadItem.setVisible(false);
          needChange = true;
        }
      }
      if (cancelDownloadItem != null) {
        if (cancelDownloadItem.isVisible()) {
          cancelDownloadItem.setVisible(false);
          needChange = true;
        }
      }
      if (deleteItem != null) {
        if (deleteItem.isVisible()) {
          deleteItem.setVisible(false);
          needChange = true;
        }
      }
    }

    // supportInvalidateOptionsMenu makes the framework call onPrepareOptionsMenu, which sets these
    // items again with its own rules, including downloadEnabled.
    if (needChange) {
      supportInvalidateOptionsMenu();
    }
  }

  private void setCurrentTimeText(String currentTimeText) {
    if (timeCurrentText == null) {
      timeCurrentText = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentText != null) {
      timeCurrentText.setText(currentTimeText);
    }
  }

  /**
   * Used for stopped or foreign playback; the bar's max is kept, only the position and time text
   * go back to zero.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void refreshPlaybackUi() {
    // The view is fetched on every call instead of through getSeekBar, so a refresh after onStop
    // cleared the field still finds it.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean serviceIsCurrent;
      int serviceTrackIndex = -1;

      Playlist servicePlaylist = audioService.getPlaylist();
      serviceIsCurrent = playlist != null && playlist.isSamePlaylist(servicePlaylist);
      // The service only counts as current when it holds an equal playlist and its track index
      // equals the one shown.
      if (serviceIsCurrent) {
        serviceTrackIndex = audioService.currentTrackIndex;
        serviceIsCurrent = serviceTrackIndex == trackIndex;
      }

      boolean isSeekable = false;
      if (audioService != null) {
        isSeekable = audioService.isPrepared() && serviceIsCurrent;
      }
      // A prepared service on this track supplies max, position and total time in milliseconds,
      // and the one-second updater starts if it is playing.
      if (isSeekable) {
        seekBar.setMax(audioService.getDuration());
        int position = audioService.getPosition();
        if (position > 0) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatMillis(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        int total = audioService.getDuration();
        if (total > 0) {
          setTotalTimeText(TimeFormatter.formatMillis(total));
        }
        else {
          setTotalTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(seekUpdater, 1000);
        }
      } else {
        // Otherwise the bar shows the cache service's saved position for the item; the max set by
        // showTrack from the item duration is kept.
        AudioItem item = null;
        if (playlist != null) {
          item = playlist.getItem(trackIndex);
        }

        if (audioCacheService != null && item != null) {
          int lastProgress = audioCacheService.getProgress(item.uri);
          if (lastProgress > 0) {
            seekBar.setProgress(lastProgress);
            setCurrentTimeText(TimeFormatter.formatMillis(lastProgress));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        else {
          seekBar.setProgress(0);
        }
      }

      // Replaced on every refresh. Only user drags act, and only with a bound service: the service
      // seeks when it is on this track, while the time text and saved progress always follow the
      // drag, so playItem later starts from that point.
      seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              if (!fromUser) {
                return;
              }

              if (audioService != null) {
                boolean serviceIsCurrent;
                Playlist servicePlaylist = audioService.getPlaylist();
                serviceIsCurrent = playlist != null && playlist.isSamePlaylist(servicePlaylist);
                if (serviceIsCurrent) {
                  int serviceTrackIndex = audioService.currentTrackIndex;
                  serviceIsCurrent = serviceTrackIndex == trackIndex;
                }
                if (serviceIsCurrent) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
                if (audioCacheService != null) {
                  audioCacheService.setProgress(getCurrentFileUrl(), progress);
                }
              }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          }
      );

      // The pause button shows only when the service is playing this very track.
      boolean isPlaying = audioService.isPlaying() && serviceIsCurrent;
      updatePlayPauseButtons(isPlaying);
    }
  }

  private void stopStatusBlink() {
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  /**
   * Starts blinking only after the time text view has been looked up, and makes it visible so each
   * blink cycle starts from the shown state.
   */
  private void startStatusBlink() {
    if (blinkTimer != null) {
      if (timeCurrentText != null) {
        blinkTimer.start();
        timeCurrentText.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onBackPressed() {
    // finish is called before the default handling, so the activity closes even if the base class
    // would do something else with back.
    this.finish();
    super.onBackPressed();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int mid = item.getItemId();
    switch (mid) {
      // Download and play: with a bound cache service the third argument is true, and without one
      // the DOWNLOAD intent carries AUTOPLAY true, which the receiver's DOWNLOADED branch uses to
      // start playback.
      case CM_DOWNLOAD:
        if (audioCacheService != null) {
          audioCacheService.download(this.getCurrentFileUrl(), false, true);
        } else {
          Intent intent = new Intent(
              "com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
              this.getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", this.getCurrentFileUrl());
          intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
          this.startService(intent);
        }
        return true;

      // Download only: same two paths, with false in both, so the finished download is just marked
      // as downloaded.
      case CM_DOWNLOAD_ONLY:
        if (audioCacheService != null) {
          audioCacheService.download(this.getCurrentFileUrl(), false, false);
        } else {
          Intent intent = new Intent(
              "com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
              this.getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", this.getCurrentFileUrl());
          intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
          this.startService(intent);
        }
        return true;

      case CM_CANCEL_DOWNLOAD:
        if (audioCacheService != null) {
          // Cancelling needs the bound service; there is no intent fallback.
          audioCacheService.cancelDownload(this.getCurrentFileUrl());
        }
        return true;

      case CM_STREAM:
        playItem(PlayerType.STREAM);
        return true;

      case CM_PLAY:
        playItem(playerMode);
        return true;

      case CM_PAUSE:
        if (isCurrentTrackPlaying()) {
          pausePlayback();
        }
        return true;

      case CM_STOP:
        if (isPlayingFromPlaylist()) {
          Intent startIntent = new Intent(
              "com.mivorio.dev245803.app672575.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(startIntent);
        }
        return true;

      // Seeks the service to 0 and resets the saved progress of the playlist's current item, which
      // can differ from the shown track; the bar is only reset when the shown track is the one in
      // the service.
      case CM_REWIND:
        if (isPlayingFromPlaylist()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;

      // Deletes through the bound service or, when unbound, a DELETE intent; the DELETED broadcast
      // then updates the status.
      case CM_DELETE:
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentFileUrl());
        } else {
          Intent intent = new Intent(
              "com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null,
              this.getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", this.getCurrentFileUrl());
          this.startService(intent);
        }
        return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Podcast26303_activity_title);

    // The buttons and their container are registered for context menus, so a long press on any of
    // them opens onCreateContextMenu.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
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

    if (themeId == -1) {
      themeId = AppInfo.getActivityId(this, "com.mivorio.dev245803.app672575.Podcast26303");
    }

    if (savedInstanceState != null) {
      // The restored index is also used by onStart, which fetches the playlist and shows
      // trackIndex when it is not -1.
      this.trackIndex = savedInstanceState.getInt("Track");
      if (this.playlist != null && this.trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
    if (this.playlist != null && this.trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        Playlist rawPlaylist = Podcast26303_PlaylistManager.getCurrentPlaylist();
        this.playlist = rawPlaylist;
        showTrack(index);
      }
    }
    // The ad container is looked up directly and passed as is, so AdLoader receives whatever the
    // layout holds.
    AdLoader.load(
        this,
        (LinearLayout)this.findViewById(R.id.contentAdLayout)
    );
    // While this screen is in front, the volume keys adjust the music stream instead of the
    // ringer.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a swatch.
    applyAccentColor(-1);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  /**
   * Ids for context menu items, used both when adding them and in onContextItemSelected; they only
   * need to be unique within that menu.
   */
  private static final int CM_DOWNLOAD = 11;
  private static final int CM_DOWNLOAD_ONLY = 12;
  private static final int CM_CANCEL_DOWNLOAD = 13;
  private static final int CM_STREAM = 14;
  private static final int CM_PLAY = 15;
  private static final int CM_PAUSE = 16;
  private static final int CM_STOP = 17;
  private static final int CM_REWIND = 18;
  private static final int CM_DELETE = 19;

  /**
   * The header is always set, but items are only added with a bound cache service and a playlist.
   * Local or cached items get play, pause and stop by playback state; remote uncached items get
   * download, cancel, stream, pause and stop by cache status. Rewind and delete are added in both
   * cases.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
    super.onCreateContextMenu(menu, v, info);
    if (menu != null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (audioCacheService == null || playlist == null) {
        return;
      }

      AudioItem item = playlist.getItem(trackIndex);
      boolean isRemote = item != null && item.isRemote();
      // Non-remote items, including local and asset files, and cached remote items are treated as
      // playable without a download.
      if (!isRemote || audioCacheService.isCached(getCurrentFileUrl())) {
        if (audioService != null) {
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItemIfAbsent(menu, CM_PLAY, R.string.audio_context_menu_play);
          }
        } else {
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItemIfAbsent(menu, CM_PLAY, R.string.audio_context_menu_play);
          }
        }
        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
          addMenuItemIfAbsent(menu, CM_PAUSE, R.string.audio_context_menu_pause);
        }
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItemIfAbsent(menu, CM_STOP, R.string.audio_context_menu_stop);
        }
      } else {
        if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
          addMenuItemIfAbsent(menu, CM_DOWNLOAD, R.string.audio_context_menu_download_and_play);
          addMenuItemIfAbsent(menu, CM_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentFileUrl())) {
          addMenuItemIfAbsent(menu, CM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }
        String url = getCurrentFileUrl();
        CacheStatus status;
        if (audioCacheService != null) {
          status = audioCacheService.getStatus(url);
        }
        else {
          status = CacheStatus.NONE;
        }
        // Stream is offered unless the episode is already streaming, downloading, downloaded,
        // playing or paused.
        boolean shouldAddStream =
            status != CacheStatus.STREAMING &&
            status != CacheStatus.DOWNLOADING &&
            status != CacheStatus.DOWNLOADED &&
            status != CacheStatus.PLAYING &&
            status != CacheStatus.PAUSED;
        if (shouldAddStream) {
          addMenuItemIfAbsent(menu, CM_STREAM, R.string.audio_context_menu_stream);
        }
        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
          addMenuItemIfAbsent(menu, CM_PAUSE, R.string.audio_context_menu_pause);
        }
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItemIfAbsent(menu, CM_STOP, R.string.audio_context_menu_stop);
        }
      }

      // Rewind only appears when the bar is past 0.
      if (seekBar != null) {
        int rewindPosition = seekBar.getProgress();
        if (rewindPosition > 0) {
          addMenuItemIfAbsent(menu, CM_REWIND, R.string.audio_context_menu_rewind);
        }
      }
      if (audioCacheService.isCached(getCurrentFileUrl())) {
        addMenuItemIfAbsent(menu, CM_DELETE, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Keeps references to the items the updaters toggle, and removes share entirely while
   * shareEnabled is false.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * setIntent makes getIntent return the new intent in later onStart calls. The playlist is only
   * replaced when the manager has one, and a missing TRACK_INDEX leaves the shown track as it is.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);

      Playlist rawPlaylist = Podcast26303_PlaylistManager.getCurrentPlaylist();
      if (rawPlaylist != null) {
        this.playlist = rawPlaylist;
      }

      int tIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (tIndex != -1) {
        showTrack(tIndex);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.preferences:
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return true;

      // Builds "title (artist, album, date) url", leaving out empty parts. For example, artist
      // "A", no album and a parseable date give "Title (A, <short date>) <url>". A date that does
      // not parse is dropped, so an item with only such a date gives "Title () <url>".
      case R.id.share: {
        String artist;
        String album;
        String date;
        String text = "";

        String subject = getTitle().toString();

        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(this.trackIndex);
          if (currentItem != null) {
            String trackText = currentItem.title;

            artist = currentItem.artist;
            album = currentItem.album;
            date = currentItem.date;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;

            if (hasArtist || hasAlbum || hasDate) {
              trackText += " (";

              if (hasArtist) {
                trackText += artist;
                if (hasAlbum) {
                  trackText += ", " + album;
                }
                if (hasDate) {
                  Date d = DateParser.parse(date);
                  if (d != null) {
                    trackText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              }
              else if (hasAlbum) {
                trackText += album;
                if (hasDate) {
                  Date d = DateParser.parse(date);
                  if (d != null) {
                    trackText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              }
              else if (hasDate) {
                Date d = DateParser.parse(date);
                if (d != null) {
                  trackText += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }

              trackText += ")";
            }

            text = trackText + " ";

            text += currentItem.uri;
          }
        }
        else {
          // Without a playlist the activity title is shared; with a playlist but no item at
          // trackIndex the text stays empty.
          text = subject;
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The text is wrapped in the listening_to string and sent as plain text, so the system
        // lets the user pick the target app.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
        startActivity(sharingIntent);
      }
      return true;

      case R.id.stop:
        // Stop only goes to the service when it holds this playlist, whichever of its tracks is
        // playing.
        if (isPlayingFromPlaylist()) {
          Intent stopIntent = new Intent(
              "com.mivorio.dev245803.app672575.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);

          startService(stopIntent);
        }
        return true;

      // The toolbar download never autoplays: false in the service call and in the intent
      // fallback.
      case R.id.download:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFileUrl(), false, false);
        } else {
          Intent downloadIntent = new Intent(
              "com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFileUrl());
          downloadIntent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        return true;

      case R.id.cancel_download:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileUrl());
        }
        return true;

      // Jumps to the playlist's current index; -1 means nothing is current and a toast says so.
      case R.id.goto_current_track:
        if (playlist != null) {
          int pIndex = playlist.getCurrentIndex();
          if (pIndex != -1) {
            showTrack(pIndex);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;

      case R.id.rewind:
        if (isPlayingFromPlaylist()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem cItem = playlist.getCurrentItem();
            if (cItem != null) {
              audioCacheService.setProgress(cItem.uri, 0);
            }
          }
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;

      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentFileUrl());
        } else {
          Intent deleteIntent = new Intent(
              "com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null,
              this.getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", this.getCurrentFileUrl());
          this.startService(deleteIntent);
        }
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * Runs whenever the menu is shown or invalidated and sets every toggled item again, so the
   * values set by the update methods are overwritten here. Unlike updateDownloadMenuItems, cancel
   * is also shown for QUEUED, and downloadEnabled must be true for any cache item to appear.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (gotoTrackItem != null) {
      if (playlist != null && audioService != null) {
        Playlist otherPlaylist = audioService.getPlaylist();
        boolean matches = playlist.isSamePlaylist(otherPlaylist);
        int currentIndex = playlist.getCurrentIndex();
        // A currentIndex of -1 or equal to the shown track hides go-to-track.
        boolean canBeVisible = matches && currentIndex != -1 && currentIndex != trackIndex;
        gotoTrackItem.setVisible(canBeVisible);
      }
      else {
        gotoTrackItem.setVisible(false);
      }
    }
    if (downloadEnabled && audioCacheService != null && playlist != null) {
      String url = getCurrentFileUrl();
      AudioItem item = playlist.getItem(trackIndex);
      boolean canBeVisible = item != null &&
          item.isRemote() &&
          !audioCacheService.isCached(url);

      if (downloadItem != null) {
        downloadItem.setVisible(canBeVisible && isDownloadable(url));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(canBeVisible && isQueuedOrDownloading(url));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUrl()));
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

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Only the index is saved; the playlist itself is fetched again from the playlist manager in
    // onStart.
    savedInstanceState.putInt("Track", this.trackIndex);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The playlist is fetched only when none is held, so an adopted service playlist is kept
    // across stop and start.
    if (playlist == null) {
      this.playlist = Podcast26303_PlaylistManager.getCurrentPlaylist();
      this.playlist = Podcast26303_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      // The restored or current index wins over the intent's TRACK_INDEX, which is only used when
      // no track has been shown yet.
      if (trackIndex != -1) {
        showTrack(trackIndex);
      }
      else {
        Intent intent = getIntent();
        if (intent != null) {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1) {
            showTrack(index);
          }
        }
      }
    }

    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    // Binds with the START action and player type 2; BIND_AUTO_CREATE creates the service if it is
    // not running. The flag stops a second bind before the connection arrives.
    if (!audioServiceBound && !audioServiceStartRequested) {
      audioServiceStartRequested = true;

      Intent startIntent = new Intent(
          "com.mivorio.dev245803.app672575.audio.action.START", null,
          getApplicationContext(), AudioService.class);
      startIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Same guard for the cache service, which loads its cache file in the connection callback.
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent startIntent = new Intent(
          "com.mivorio.dev245803.app672575.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      this.bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    IntentFilter iFilter;

    // Receivers are created and registered here and unregistered in onStop, so broadcasts only
    // reach this screen between those two calls, and the null checks keep them from being
    // registered twice.
    if (audioServiceReceiver == null) {
      iFilter = new IntentFilter("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
      iFilter.addAction("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iFilter.addAction("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
      iFilter.addAction("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
      iFilter.addAction("com.mivorio.dev245803.app672575.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, iFilter);
      }
    }
    if (fileDownloaderReceiver == null) {
      iFilter = new IntentFilter("com.mivorio.dev245803.app672575.FileDownloader.broadcast.DOWNLOADED");
      iFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS");
      iFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED");
      iFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);

      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null) {
        registerReceiver(fileDownloaderReceiver, iFilter);
      }
    }
    if (audioCacheServiceReceiver == null) {
      iFilter = new IntentFilter("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
      iFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
      iFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
      iFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING");
      iFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
      iFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
      iFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
      iFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver != null) {
        registerReceiver(audioCacheServiceReceiver, iFilter);
      }
    }

    // Usually runs before the services connect, so with no audioService it does nothing;
    // audioConnection calls it again once bound.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The cache is saved under the same file name that requestCache loads, through the service
    // when bound or through a SAVE_CACHE intent otherwise.
    if (audioCacheService != null) {
      audioCacheService.saveCache("Podcast26303_cache.dat");
    } else {
      Intent intent = new Intent(
          "com.mivorio.dev245803.app672575.AudioCache.action.SAVE_CACHE", null,
          this.getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", "Podcast26303_cache.dat");
      this.startService(intent);
    }

    // Unbinds when a bind is pending or complete and clears the flags, so the next onStart binds
    // again.
    if (audioServiceBound || audioServiceStartRequested) {
      unbindService(audioConnection);
      audioServiceBound = false;
      audioServiceStartRequested = false;
      audioService = null;
    }
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (fileDownloaderReceiver != null) {
      unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (audioCacheServiceReceiver != null) {
      unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // Cleared so onStart looks the views up again; with seekBar null, a pending seekUpdater
    // returns at its first check.
    statusText = null;
    seekBar = null;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // The parent screen counts as reachable according to the shared helper's check for this
    // activity and "material".
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarSwatch, int titleSwatch) {
    // -1 means no toolbar swatch; then only the accent color is updated.
    if (toolbarSwatch != -1) {
      toolbarColor = toolbarSwatch;

      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
      LinearLayout linearLayout = (LinearLayout)findViewById(R.id.episode_header);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(toolbarColor);
      }
    }

    // titleSwatch may also be -1, in which case applyAccentColor falls back to the toolbar theme's
    // color.
    applyAccentColor(titleSwatch);
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent class names come from the activity_000_classes string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    // Supplies the episode layout whose view ids every lookup in this class relies on.
    setContentView(R.layout.audio_episode_main);
  }
}
