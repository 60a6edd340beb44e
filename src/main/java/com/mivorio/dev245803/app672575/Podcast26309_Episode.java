/*
 * Shows one podcast episode taken from the playlist that Podcast26309_PlaylistManager holds, and
 * lets the user play, pause, seek, download, cancel, delete and share it. onStart loads the
 * playlist, shows the track at trackIndex, binds AudioService for playback and AudioCacheService
 * for cache status and saved positions, and registers three broadcast receivers. onStop undoes all
 * of that and saves the cache file. Play and pause go to AudioService as intents, while the bound
 * references are read directly to draw state. showTrack, syncPlayerState and updateMenuItems are
 * the shared refresh paths that the service connections, the receivers and the menu handlers all
 * call.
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

public class Podcast26309_Episode extends MivorioActivity {
	/**
	 * Gates the download entries in the context menu and the download, cancel and delete items in
	 * onPrepareOptionsMenu; while it is false those options items are hidden there.
	 */
	private static boolean downloadsEnabled = false;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	/**
	 * -1 means not yet resolved; onCreate looks it up from the activity id when it still holds -1.
	 */
	int sectionId = -1;
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown. showTrack sets it
	 * only after the item lookup succeeds, and getCurrentFile and every "is this the current
	 * track" check read it.
	 */
	private int trackIndex = -1;
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop; the bound
	 * audioService reference is used only while this holds.
	 */
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called, before the connection arrives. It stops onStart from
	 * binding twice and makes onStop unbind a connection that has not connected yet.
	 */
	private boolean serviceBinding;
	/**
	 * Set in the cache connection callback even when the service reference comes back null, so
	 * onStop still unbinds.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private boolean shareEnabled = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	/**
	 * Default play mode; onStart overwrites it from PodcastPreferences each time, and the play
	 * button and the Play context item pass it to playTrack.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Used only to restore the cache status label a few seconds after the "deleted" message is
	 * shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * Replaced by applyToolbarColor with either the theme's toolbar color or the text color from
	 * the toolbar swatch.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarSwatchColor;
	/**
	 * The four options menu items below are looked up in onCreateOptionsMenu and stay null until
	 * the menu exists, which is why every update method checks them for null first.
	 */
	private MenuItem goToCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Single instances, so updatePlayButtons can swap the click target of the buttons container
	 * between them without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Tints the play and pause icons and colors the time, status, track and date texts. A barColor
	 * of -1 means "use the theme's toolbar color". If that theme attribute resolves to 0,
	 * toolbarColor keeps its previous value and that value is applied instead.
	 */
	private void applyToolbarColor(int barColor) {
		if (barColor == -1) {
			// Get default theme color
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				barColor = ThemeUtils.toColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarColor = barColor;
			}
		} else
			toolbarColor = barColor;

		// SRC_IN keeps each icon's shape and alpha and replaces its pixels with toolbarColor; a
		// view missing from the layout is skipped.
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
			currentTimeTextView.setTextColor(toolbarColor);

		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(toolbarColor);

		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null)
			totalTimeTextView.setTextColor(toolbarColor);

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null)
			trackTextView.setTextColor(toolbarColor);

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null)
			dateTextView.setTextColor(toolbarColor);
	}

	/**
	 * Context menus are rebuilt on every long press and super may already have added entries, so
	 * an id is added only when no item with it exists yet. This avoids duplicate entries with the
	 * same id.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, titleId);
	}

	/**
	 * Returns the URI of the shown item, or an empty string when there is no playlist or
	 * trackIndex has no item. Callers use this as the key for cache status and saved progress.
	 */
	private String getCurrentFile() {
		String url = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				url = item.uri;
		}
		return url;
	}

	/**
	 * Position of the seek bar in milliseconds, or 0 when the bar is missing. playTrack sends it
	 * as SEEK_TO so playback starts where the bar shows.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	/**
	 * Looks the bar up lazily because onStop clears the field; the next call finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * An empty or null URL never counts as current, so broadcasts that carry no file cannot match
	 * the empty string getCurrentFile returns when nothing is shown.
	 */
	private boolean isCurrentFile(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentFile());
	}

	/**
	 * A download is offered only when the cache service is bound and the file is not already
	 * queued, downloading, downloaded or playing. For example, NONE, PAUSED or CANCELLED give
	 * true, and an unbound service gives false.
	 */
	private boolean canDownload(String url) {
		boolean canDownload = false;
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(url);
			canDownload = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING &&
					status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
		}
		return canDownload;
	}

	/**
	 * True only for QUEUED or DOWNLOADING; this decides whether a cancel action is offered.
	 */
	private boolean isQueuedOrDownloading(String url) {
		boolean isQueued = false;
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(url);
			isQueued = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}
		return isQueued;
	}

	/**
	 * Means the service holds this same playlist and is positioned on the shown track; it does not
	 * check whether audio is running, so callers pair it with isPlaying or isPaused.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Weaker than isCurrentTrackPlaying: any track of this playlist may be the one loaded in the
	 * service.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Acts only when the service is on the shown track, so pausing from this screen cannot stop
	 * another episode. The cache entry is marked PAUSED before the PAUSE intent is sent so the
	 * status label agrees once the state broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null
				&& (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
			if (cacheService != null)
				cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * The parameter shadows the field of the same name, so in the uncached branch below the
	 * stream-or-download choice follows the caller's argument. The Stream context item passes
	 * STREAM, while the play button passes the preference value.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// The playlist is handed to the bound service before the PLAY intent, so the TRACK_INDEX
		// extra refers to this playlist. The same player type value 2 is later required by the
		// state receiver before it updates this screen.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		// Assets and local files need no cache, so this branch plays them even while the cache
		// service is unbound.
		if (item.isAsset() || item.isLocal()) {
			Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

			// The start position is also stored as the file's progress, so restoreProgress and
			// syncPlayerState show the same point if playback does not start.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPosition);
			if (cacheService != null)
				cacheService.setProgress(item.uri, seekPosition);

			showCacheStatus(CacheStatus.PLAYING);

			startAudioService(intent);
		} else if (item.trackType.isLiveStream() || !item.isRemote())
			return;

		else if (cacheService != null) {
			// A cached copy exists. The label reads STREAMING only when the service is already
			// streaming this same file, and PLAYING otherwise.
			if (cacheService.isCached(item.uri)) {
				Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPosition);
				cacheService.setProgress(item.uri, seekPosition);

				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
					showCacheStatus(CacheStatus.STREAMING);
				else
					showCacheStatus(CacheStatus.PLAYING);

				startAudioService(intent);
			} else if (playerType == PlayerType.STREAM) {
				Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPosition);
				cacheService.setProgress(item.uri, seekPosition);

				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
						&& audioService.isPlayingCachedFile())
					showCacheStatus(CacheStatus.PLAYING);
				else
					showCacheStatus(CacheStatus.STREAMING);

				startAudioService(intent);
			} else if (canDownload(item.uri)) {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					if (CachePreferences.isExternalStorageAvailable()) {
						// Saves the seek position under the URL before the download starts, so it
						// can be restored for this file afterwards.
						cacheService.setProgress(item.uri, getSeekPosition());
						boolean started = cacheService.download(url, false, true);
						// download returns false when it could not start, and the user is told
						// with a toast.
						if (!started) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		} else {
			// Reached for a remote item when the cache service is not bound, since every remote
			// path above needs it.
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only a positive saved position is shown; 0 leaves the bar and time text as they are. Nothing
	 * happens while the cache service is unbound.
	 */
	private void restoreProgress(String url) {
		if (cacheService != null) {
			int seekPosition = cacheService.getProgress(url);
			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatMillis(seekPosition));
			}
		}
	}

	/**
	 * Puts the bar at 0 and the time text at "0:00"; used when playback stops or the service is on
	 * a different track.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(time);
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
	 * STOPPED and READY clear the status line instead of showing a label, so an idle episode shows
	 * no status text.
	 */
	private void showCacheStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	/**
	 * An index with no item returns before trackIndex changes, so the previous episode stays on
	 * screen. Otherwise this fills the title, position, date and description, then cache status,
	 * duration, saved progress, menus and playback state, in that order.
	 */
	private void showTrack(int index) {
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		trackIndex = index;

		String title = item.title;
		String description = item.description;
		String dateString = "";
		// A parsable date is shown as a span relative to now, with minute resolution and
		// abbreviated units and month. An unparsable date is shown as its raw string, and an empty
		// or missing date hides the date view.
		if (item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null) {
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
						.toString();
			} else {
				dateString = item.date;
			}
		}

		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(title);
		}

		String trackString = "";
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The position is shown one-based, so trackIndex 2 in a playlist of 10 passes 3 and 10
			// to the x_of_y format.
			trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

			if (trackTextView != null) {
				trackTextView.setText(trackString);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else if (trackTextView != null) {
			trackTextView.setVisibility(View.GONE);
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(dateString);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else if (dateTextView != null) {
			dateTextView.setVisibility(View.GONE);
		}

		TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			// A null description shows the no_description placeholder rather than leaving text
			// from the previous episode.
			if (description != null) {
				descriptionTextView.setText(description);
			} else {
				descriptionTextView.setText(getString(R.string.no_description));
			}
		}

		String artistText = "";
		TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);
		if (artistText.length() > 0) {
			if (artistHeadingTextView != null)
				artistHeadingTextView.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistTextView != null) {
				artistTextView.setText(artistText);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingTextView != null)
				artistHeadingTextView.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistTextView != null)
				artistTextView.setVisibility(View.GONE);
		}

		// Shows the stored cache status first; the playback-state block further down may replace
		// it with PLAYING, PAUSED or buffering.
		refreshCacheStatus(item.uri);

		// Item durations are in seconds and the seek bar works in milliseconds, so 90 seconds
		// gives a max of 90000. Zero or a negative duration leaves the previous max and total time
		// in place.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));

			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Runs after the max is set, because SeekBar clamps progress to its max and a saved
		// position past the old max would be cut short.
		restoreProgress(item.uri);

		updateGoToCurrentItem();
		updateMenuItems();

		// Mirrors the STATE_CHANGED handling in AudioServiceReceiver, so a freshly shown track
		// matches the service without waiting for the next broadcast.
		if (audioService != null) {
			updatePlayButtons(audioService.isPlaying());
			PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == PlaybackState.Playing) {
				syncPlayerState();
				startBlinking();
				showCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
			} else if (playbackState == PlaybackState.Paused) {
				stopBlinking();
				showCacheStatus(CacheStatus.PAUSED);
			} else if (playbackState == PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				showCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
			} else if (playbackState == PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote()
							&& (cacheService == null || !cacheService.isCached(currentItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}

		new StringBuilder("Podcast (").append(AppInfo.getAppName(this, sectionId)).append(")");
	}

	/**
	 * The "go to current" item is shown when the service holds this playlist and the playlist's
	 * current index differs from the shown track. The menu is invalidated only when visibility
	 * actually changes, to avoid rebuilding it on every refresh.
	 */
	private void updateGoToCurrentItem() {
		if (goToCurrentItem != null) {
			boolean wasVisible = goToCurrentItem.isVisible();
			boolean isVisible = (audioService != null && trackIndex != -1) && isPlaylistPlaying() &&
					!(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (wasVisible != isVisible) {
				goToCurrentItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Works out the download, cancel and delete items from the cache state of the shown file, and
	 * invalidates the menu only when something changed. Invalidating makes onPrepareOptionsMenu
	 * run, which recomputes the same items and there also applies downloadsEnabled.
	 */
	private void updateMenuItems() {
		if (cacheService != null && playlist != null) {
			boolean changed = false;
			boolean canDownload = false;
			String url = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote()) {
				if (!cacheService.isCached(url))
					canDownload = true;
			}
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = canDownload && canDownload(url);
				if (wasVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				// Here cancel needs DOWNLOADING only, while onPrepareOptionsMenu also shows it for
				// QUEUED.
				boolean isVisible = canDownload && (cacheService != null && cacheService.getStatus(url) == CacheStatus.DOWNLOADING);
				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				// Delete needs a remote item with a cached copy; local and asset items never offer
				// it.
				boolean isVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentFile());
				if (wasVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					changed = true;
				}
			}
			if (changed)
				supportInvalidateOptionsMenu();
		} else {
			// Without a bound cache service or a playlist, all three items are hidden, and the
			// menu is rebuilt only if one of them was visible.
			boolean changed = false;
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
			if (changed)
				supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Prefers the cache's own status and falls back to the given one when the cache knows nothing
	 * or is unbound. For example, PLAYING with cache status NONE shows PLAYING, but with
	 * DOWNLOADED it shows the DOWNLOADED label.
	 */
	private CacheStatus resolveCacheState(String url, CacheStatus defaultStatus) {
		CacheStatus status = cacheService != null ? cacheService.getStatus(url) : CacheStatus.NONE;
		return status == CacheStatus.NONE ? defaultStatus : status;
	}

	/**
	 * Re-reads the seek bar from the layout and draws position and duration. It returns early
	 * until the audio service is bound, so it has effect only once onServiceConnected has run.
	 */
	private void syncPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isCurrent = playlistMatches && audioService.currentTrackIndex == trackIndex;
		// Live values are used only when the service is prepared and on the shown track; both
		// position and duration are in milliseconds.
		if (audioService.isPrepared() && isCurrent) {
			seekBar.setMax(audioService.getDuration());

			int seekPosition = audioService.getPosition();
			if (seekPosition > 0) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatMillis(seekPosition));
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

			// Starts the once-a-second position loop only while audio is actually playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(seekUpdater, 1000);
		} else {
			// Any other case shows the position saved in the cache for this file, or 0 when none
			// is saved or the cache is unbound.
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}
			if (cacheService != null && item != null) {
				int currentPosition = cacheService.getProgress(item.uri);
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatMillis(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		// Installed on every sync and replaces the previous listener. Only drags by the user
		// count, so the setProgress calls in this class do not trigger a seek.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrent = playlistMatches && audioService.currentTrackIndex == trackIndex;
					if (isCurrent) {
						// The service seeks only when it is on this track. Otherwise the new
						// position is only stored, and it becomes SEEK_TO when the user next
						// presses play.
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatMillis(progress));
					if (cacheService != null) {
						cacheService.setProgress(getCurrentFile(), progress);
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// The play and pause buttons show "playing" only when the service is playing this exact
		// track.
		updatePlayButtons(audioService.isPlaying() && isCurrent);
	}

	/**
	 * Moves the bar to the live position each second and posts itself again while playing. The
	 * loop ends once playback stops, the service unbinds, or onStop clears seekBar.
	 */
	private Runnable seekUpdater = new Runnable() {
		public void run() {
			if (seekBar != null) {
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					// Get seek position from bound service
					boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrent = playlistMatches && audioService.currentTrackIndex == trackIndex;
					if (isCurrent) {
						int seekPosition = audioService.getPosition();
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormatter.formatMillis(seekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Handles the audio service connection. After binding it draws the player state and works out
	 * which playlist the service and this screen should share.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; if that reference yields null,
			// nothing below runs and serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService != null) {
				serviceBound = true;

				syncPlayerState();

				// With an idle or empty service, this playlist is given to it. With the same
				// playlist, this screen adopts the service's instance so both see the same current
				// index and state. With a different playlist that is preparing, playing or paused,
				// the service keeps it.
				if (playlist != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
					} else if (currentPlaylist.playbackState != PlaybackState.Preparing &&
							currentPlaylist.playbackState != PlaybackState.Playing &&
							currentPlaylist.playbackState != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
					if (audioService != null) {
						// When the service is paused on the shown track, the time text stops
						// blinking so the paused position stays steady.
						if (playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null && item.isSameTrack(audioService.getCurrentItem()))
								stopBlinking();
						}
					}
				} else {
					// No playlist here yet: the service's playlist is adopted only when it was
					// created by this activity class. The check uses the exact class name or a
					// fragment of it, and the track to show is the playlist's current index.
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null && currentPlaylist.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							String poiName = Podcast26309_Episode.this.getClass().getName();
							if (poiName.equals(currentPlaylist.activityClassName) ||
									poiName.contains(currentPlaylist.classNameFragment)) {
								playlist = currentPlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		// Called when the service process goes away; clearing the reference makes every method
		// fall back to its unbound path.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			// requestCache loads the named cache file; its LOADED broadcast for the same file name
			// later triggers updateMenuItems.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			if (cacheService != null) {
				cacheService.requestCache("Podcast26309_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);
						if (audioService != null) {
							boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrent = playlistMatches && audioService.currentTrackIndex == trackIndex;
							// When the service is on this track, syncPlayerState already shows the
							// live position, so the saved one is restored only for other tracks.
							if (!isCurrent)
								restoreProgress(item.uri);
						} else {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Starting the service before binding keeps it running after this screen unbinds in onStop. A
	 * bound service is resynced at once, while an unbound one resyncs in onServiceConnected.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlayerState();
		}
	}

	private void stopBlinking() {
		if (blinker != null)
			blinker.stop();
	}

	private boolean blinkVisible;

	/**
	 * Does nothing until setCurrentTime has looked up currentTimeText. Making the text visible
	 * first means the blink does not start from a hidden state.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Toggles the visibility of the current time text on each tick
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Besides showing either the play or the pause button, this points the tap target of the whole
	 * buttons container at the matching listener, so a tap there always does the opposite of the
	 * current state.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			if (isPlaying) {
				buttonsView.setOnClickListener(pauseClickListener);
			} else {
				buttonsView.setOnClickListener(playClickListener);
			}
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private final class PlayClickListener implements View.OnClickListener {
		public void onClick(View view) {
			playTrack(playerType);
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Shows the cache's status for the URI; nothing changes while the cache service is unbound.
	 */
	private void refreshCacheStatus(String uri) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			showCacheStatus(status);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up here after super.onCreate, which is expected to set the layout
		// through setContentView().
		setToolbarTitle(R.string.Podcast26309_activity_title);

		// Wire up play/pause buttons
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play, pause or buttons views opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (sectionId == -1)
			sectionId = AppInfo.getActivityId(this, "com.mivorio.dev245803.app672575.Podcast26309");

		// Restores the shown index saved under "Track"; Bundle.getInt returns 0 when the key is
		// absent. When the playlist is not yet loaded, onStart shows the restored index instead.
		if (savedInstanceState != null) {
			int index = savedInstanceState.getInt("Track");
			trackIndex = index;
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Runs only when a playlist is present and no track was restored. The index comes from the
		// launching intent and the playlist is read again from the manager.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast26309_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream while this screen is in front, even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyToolbarColor for the theme's toolbar color until the toolbar swatch reports
		// a text color.
		applyToolbarColor(-1);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch is available, so the controls and header keep their layout
		// backgrounds; the text color is still passed on, and -1 there falls back to the theme
		// color.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
			LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null)
				episodeHeaderLayout.setBackgroundColor(toolbarSwatchColor);
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// Remote episodes with no cached copy get download, cancel and stream choices.
				// Cached, local or asset items fall to the play, pause and stop branches below.
				if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFile())) {
					if (downloadsEnabled && canDownload(getCurrentFile())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					// Streaming is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused.
					String url = getCurrentFile();
					boolean canStream = false;
					if (cacheService != null) {
						CacheStatus status = cacheService.getStatus(url);
						canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING &&
								status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING &&
								status != CacheStatus.PAUSED;
					}
					if (canStream)
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);

					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					// Stop appears for the shown track whether it is playing or paused, while
					// pause appears only while it plays.
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				} else if (audioService != null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				} else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// Rewind is offered once the bar has moved past 0; this reads the field directly,
				// which is null after onStop until a lookup sets it again.
				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

				if (cacheService.isCached(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11: // download and play
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false, true);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
					startService(intent);
				}
				return true;

			case 12: // download
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			// Cancelling needs the bound cache service and otherwise does nothing.
			case 13: // cancel download
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;

			// Stream forces PlayerType.STREAM, while Play below uses the preferred mode from
			// onStart.
			case 14: // stream
				playTrack(PlayerType.STREAM);
				return true;

			case 15: // play
				playTrack(playerType);
				return true;

			case 16: // pause
				// Re-checked on selection because playback may have moved to another track while
				// the menu was open.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;

			case 17: // stop
				if (isPlaylistPlaying()) {
					Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18: // rewind
				// Seeks the service to 0 and clears the saved progress of the playlist's current
				// item, which need not be the shown track. The bar is reset only when the service
				// is on the shown track.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							cacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case 19: // delete
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentItem = menu.findItem(R.id.goto_current_track);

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
			// With sharing off, the share item is removed so it shows neither in the toolbar nor
			// in the overflow.
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Same rule as updateGoToCurrentItem, except that a current index of -1 also hides the
		// item.
		if (goToCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean moreVisible = playlistMatches && currentIndex != -1 && currentIndex != trackIndex;
				goToCurrentItem.setVisible(moreVisible);
			} else
				goToCurrentItem.setVisible(false);
		}

		// Download items are computed only when downloads are enabled, the cache is bound and a
		// playlist exists; otherwise all three are hidden.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			boolean canDownload = false;
			String url = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote())
				if (!cacheService.isCached(url))
					canDownload = true;
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(url));
			}
			if (cancelDownloadItem != null) {
				// Cancel covers both QUEUED and DOWNLOADING here.
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFile()));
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.share:
				// Builds text of the form "title (artist, album, date) uri". For title T, artist
				// A, no album and a parsable date D, the text is "T (A, D) uri". Missing parts and
				// their commas are dropped, and an unparsable date is left out.
				String status = "";
				String detail = getTitle().toString();

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						status = currentItem.title;
						String artist = currentItem.artist;
						String albumName = currentItem.album;
						String date = currentItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = albumName != null && albumName.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							status += " (";
							if (hasArtist) {
								status += artist;
								if (hasAlbum) status += ", " + albumName;
								if (hasDate) {
									Date releaseDate = DateParser.parse(date);
									if (releaseDate != null) {
										status += ", ";
										status += DateUtils.formatDateTime(this, releaseDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								status += albumName;
								if (hasDate) {
									Date releaseDate = DateParser.parse(date);
									if (releaseDate != null) {
										status += ", ";
										status += DateUtils.formatDateTime(this, releaseDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date releaseDate = DateParser.parse(date);
								if (releaseDate != null) {
									status += DateUtils.formatDateTime(this, releaseDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							status += ")";
						}
						status += " ";
						status += currentItem.uri;
					}
				} else {
					// Without a playlist, the activity's title is shared instead of episode
					// details.
					status = detail;
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The episode text is placed in the listening_to string before being sent to any
				// app that accepts plain text.
				String text = getString(R.string.listening_to, status);
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				return true;

			// Same as the Download context item: download without autoplay, with an intent
			// fallback when the cache is unbound.
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			case R.id.goto_current_track:
				// Jumps the screen to the playlist's current track; -1 means there is none, and
				// the user is told with a toast.
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.rewind:
				// Same behavior as the Rewind context item.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							cacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case R.id.preferences:
				// onStart reads the default play mode again when this screen returns, so a change
				// made in preferences applies to the next play.
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				return true;

			case R.id.stop:
				// STOP is sent only when the service holds this playlist, so episodes from another
				// playlist are not stopped from here.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast26309_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				showTrack(index);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate under the same key; -1 is saved when no track is shown.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast26309_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast26309_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A restored or previously shown index wins over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						showTrack(index);
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding is asynchronous, so the serviceBinding flag keeps a second onStart before the
		// callback from binding twice. The START intent carries the same player type value 2 used
		// everywhere in this class.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent service = new Intent("com.mivorio.dev245803.app672575.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			service.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the service if it is not running; the connection then
			// arrives in audioConnection.
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent service = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(service, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field doubles as the "registered" flag; onStop unregisters and clears it
		// so the next onStart registers a fresh receiver.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app672575.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app672575.FileDownloader.broadcast.DOWNLOADED");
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
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		// audioService is still null here because onStop cleared it and binding has not yet
		// connected, so this returns early. onServiceConnected calls it again once the service is
		// bound.
		syncPlayerState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The cache is saved before unbinding while the reference is still valid; when unbound, a
		// SAVE_CACHE intent with the same file name does the job.
		if (cacheService != null) {
			cacheService.saveCache("Podcast26309_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", "Podcast26309_cache.dat");
			startService(intent);
		}
		// Unbinding also covers a bind that has not connected yet; leaving it bound would keep the
		// connection registered after this screen stops.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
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

		// The views are looked up again on next use, since the layout may be rebuilt before the
		// screen is shown again.
		statusText = null;
		seekBar = null;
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
	protected void onDestroy() {
		super.onDestroy();
	}

	// Audio Receiver
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app672575.extra.CURRENT_ITEM");
				// Updates apply only for player type 2, when the playlist's current index is the
				// shown track and the broadcast item is that same track; anything else resets this
				// screen to not playing.
				if (playerType == 2 && playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex && currentItem.isSameTrack(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant, since
					// valueOf throws for any other name and for null.
					AudioService.PlaybackState playbackState = PlaybackState.valueOf(stateString);
					updatePlayButtons(playbackState == PlaybackState.Playing);
					if (playbackState == PlaybackState.Playing) {
						syncPlayerState();
						startBlinking();
						showCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						stopBlinking();
						showCacheStatus(CacheStatus.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						showCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem currentPlaylistItem = playlist.getItem(trackIndex);
							if (currentPlaylistItem != null && currentPlaylistItem.isRemote()
									&& (cacheService == null || !cacheService.isCached(currentPlaylistItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// The go-to-current item is refreshed only on Playing, as that is when the
					// service's current index can have moved away from the shown track.
					if (AudioService.PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
						updateGoToCurrentItem();
					}
				} else {
					// Another player or track took over, so this episode is shown as not playing,
					// with its time reset to zero and blinking.
					resetProgress();
					updatePlayButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions in milliseconds for the shown file move the bar and are saved as its
				// progress, so reopening the episode resumes there.
				String url = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
				if (isCurrentFile(url)) {
					int position = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (cacheService != null) {
						cacheService.setProgress(url, position);
					}
				}
			} else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update here
			} else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)) {
				// Track has been changed in the service, update position
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", -1);
				// Follows the service to its new track; an index equal to the shown one causes no
				// redraw.
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action)) {
				// Shows an error label only while bound, so errors broadcast before this screen
				// connected are ignored.
				if (audioService != null) {
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	// Downloader Receiver
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows "x of y" and the progress bar fills in
					// units from toProgressUnits; the bar hides once progress reaches the total.
					// With an unknown total of 0, only the byte count is shown.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, total,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressBytes = TimeFormatter.toProgressUnits(progress);
						int totalBytes = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(totalBytes);
							downloadProgress.setProgress(progressBytes);
							downloadProgress.setVisibility(progressBytes < totalBytes ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatProgress(context, progress,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					// A cancelled download hides the progress bar and refreshes the menu, so the
					// download item can reappear.
					showCacheStatus(CacheStatus.CANCELLED);
					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
					// A non-empty error message from the downloader is shown inside error_message;
					// otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}
					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
		}
	}

	// Cache Service Receiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
				// Only the load of this screen's own cache file refreshes the menu; loads of other
				// cache files are ignored.
				if (cacheFile != null && cacheFile.equals("Podcast26309_cache.dat")) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFile())) {
					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();

					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
					// Autoplay was requested by download-and-play or by playTrack's download path,
					// so the file is played now that it is cached.
					if (autoPlay) {
						Intent playIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						showCacheStatus(CacheStatus.PLAYING);
						if (fromUrl != null && cacheService != null && playlist != null) {
							// The service's current position is stored with the new status when
							// the audio service is bound; otherwise only the status is set.
							int position = audioService != null ? audioService.getPosition() : -1;
							if (position != -1) {
								cacheService.setStatusWithProgress(fromUrl, position, CacheStatus.PLAYING);
							} else {
								cacheService.setStatus(fromUrl, CacheStatus.PLAYING);
							}
						}
						// The play intent carries the shown track but no SEEK_TO, so the service
						// decides the start position.
						playIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
						startAudioService(playIntent);
					} else {
						showCacheStatus(CacheStatus.DOWNLOADED);
						if (fromUrl != null && cacheService != null && playlist != null) {
							int position = audioService != null ? audioService.getPosition() : -1;
							if (position != -1) {
								cacheService.setStatusWithProgress(fromUrl, position, CacheStatus.DOWNLOADED);
							} else {
								cacheService.setStatus(fromUrl, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The "deleted" text stays for 4.5 seconds, after which the status goes
						// back to playing, paused or the cache's status for the file, and the menu
						// is refreshed.
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										showCacheStatus(CacheStatus.PLAYING);
									else if (audioService.isPaused())
										showCacheStatus(CacheStatus.PAUSED);
									else if (cacheService != null)
										showCacheStatus(cacheService.getStatus(getCurrentFile()));
								} else if (cacheService != null) {
									showCacheStatus(cacheService.getStatus(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					// The toast shows at once, while the status line waits for the delayed
					// runnable.
					Toast.makeText(Podcast26309_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					// A cancel from the cache service gets the same label and menu refresh as one
					// from the downloader.
					showCacheStatus(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					// The STATUS extra must be the name of a CacheStatus constant; valueOf throws
					// otherwise, while a missing extra is skipped by the null check.
					String statusString = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATUS");
					if (statusString != null) {
						CacheStatus status = CacheStatus.valueOf(statusString);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}
}
