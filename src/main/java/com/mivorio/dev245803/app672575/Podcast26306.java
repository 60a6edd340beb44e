/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService and
 * local downloads through a bound AudioCacheService. The playlist is built directly from resource
 * arrays, or, when it is expandable, comes from the Podcast26306_PlaylistManager service, which
 * loads, expands and saves it and reports back through broadcasts. onStart binds both services and
 * registers four broadcast receivers, and onStop undoes all of it, so every service reference may
 * be null at any moment. A CacheSyncTask reconciles cache statuses with what the audio service is
 * playing. Context menu actions carry the list position as the menu item id and the action as the
 * group id. Ringtone-style actions go through write-settings and storage permission steps, with
 * pendingGroup and pendingItemId carrying the request between callbacks.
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

import com.mivorio.dev245803.app672575.AudioService.PlaybackState;
import com.mivorio.dev245803.app672575.CacheItem.CacheStatus;
import com.mivorio.dev245803.app672575.Playlist.LoadMode;
import com.mivorio.dev245803.app672575.Playlist.RepeatMode;
import com.mivorio.dev245803.app672575.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row click and row
 * context-menu listener, so all user input is routed through the methods below.
 */
public class Podcast26306 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	/**
	 * Static flag read in onCreateItemContextMenu: the "download and play" and "download only"
	 * options are added only while it is true.
	 */
	private static boolean downloadsEnabled = false;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread; the track-info callbacks use it to get off the background task threads.
	 */
	private final Handler handler = new Handler();
	/**
	 * Holds the display rotation captured at the end of onCreate; -1 means it has not been read.
	 */
	private int displayRotation = -1;
	/**
	 * -1 means unresolved; onCreate fills it from AppInfo.getActivityId, and the share fallbacks
	 * pass it to AppInfo.getAppName.
	 */
	int themeIndex = -1;
	/**
	 * These four flags gate the matching context menu actions in onContextItemSelected; while a
	 * flag is false, selecting that group does nothing. shareEnabled also decides whether
	 * onCreateItemContextMenu adds the share entry.
	 */
	private boolean alarmEnabled = false;
	private boolean notificationEnabled = false;
	private boolean ringtoneEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * pendingGroup and pendingItemId hold the menu group (GROUP_RINGTONE, GROUP_NOTIFICATION or
	 * GROUP_ALARM) and the list position of a ringtone request while it waits on a dialog, the
	 * permission prompt or the write-settings screen; -1 in either means nothing is pending, and
	 * each terminal path resets both.
	 */
	private int pendingGroup = -1;
	private int pendingItemId = -1;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
	 * item from the menu.
	 */
	private boolean showShareAction = false;
	/**
	 * Second permission step of setting a ringtone, notification or alarm sound. If storage write
	 * access is missing it asks for it, with the group id as the request code so
	 * onRequestPermissionsResult can tell which sound type to set; if access is already granted it
	 * maps the group to a RingtoneManager type and calls setAsRingtone at once. The pending fields
	 * are stored first because the asynchronous paths read them back later.
	 */
	private void requestStoragePermissionAndSave(final int group, final int itemId) {
		pendingGroup = group;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The same listener serves both buttons of the confirm dialog, so the switch on
				// the button constant tells OK from Cancel.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingGroup = -1;
								pendingItemId = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingGroup (1, 2 or 3) becomes the request code; pendingItemId
								// is left set so onRequestPermissionsResult knows which list
								// position to use.
								ActivityCompat.requestPermissions(Podcast26306.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingGroup);
								break;
							}
							// Any other button value is treated like Cancel and clears the pending
							// request.
							default: {
								pendingGroup = -1;
								pendingItemId = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					// Dismissing the dialog with Back or by touching outside also abandons the
					// request.
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGroup = -1;
						pendingItemId = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						group);
			}
		} else {
			// Permission has already been granted
			switch (group) {
				// Example: a request with group GROUP_NOTIFICATION (2) and item 4 sets the fifth
				// track as the notification sound with RingtoneManager.TYPE_NOTIFICATION.
				case GROUP_RINGTONE:
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case GROUP_NOTIFICATION:
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case GROUP_ALARM:
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after the synchronous path as well, so a later onActivityResult cannot
			// replay this request.
			pendingGroup = -1;
			pendingItemId = -1;
		}
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * The possible parent activities come from the activity_000_classes string array resource
	 * rather than from code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * Reachability is decided by the shared static helper, keyed by the string "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * PLAYER_STATE, LIST_INDEX and "currentTrack" live in this activity's own preferences
	 * (getPreferences), whereas REPEAT_MODE lives in the named AUDIO_PREFERENCES file, so the
	 * repeat setting is stored in a different file from the list state.
	 */
	private final static String PLAYER_STATE = "playerState";
	private final static String LIST_INDEX = "listIndex";
	private final static String REPEAT_MODE = "REPEAT_MODE";
	private final static String AUDIO_PREFERENCES = "com.mivorio.dev245803.app672575.SoundBoardActivity";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; passed as the maximum playlist age to
	 * loadPlaylistIfStale.
	 */
	private final static long MILLISECS_PER_DAY = 86400000L;

	// Dialog ids
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; it differs from 1–3, which are used as
	 * permission request codes, so onActivityResult cannot mistake one for the other.
	 */
	private final static int REQUEST_PERMISSION_SETTINGS = 50;

	// Context menu groups
	private final static int GROUP_RINGTONE = 1;
	private final static int GROUP_NOTIFICATION = 2;
	private final static int GROUP_ALARM = 3;
	private final static int GROUP_SHARE = 4;
	private final static int GROUP_INFORMATION = 6;
	private final static int GROUP_DOWNLOAD_AND_PLAY = 11;
	private final static int GROUP_DOWNLOAD_ONLY = 12;
	private final static int GROUP_CANCEL_DOWNLOAD = 13;
	private final static int GROUP_STREAM_ONLY = 14;
	private final static int GROUP_PLAY = 15;
	private final static int GROUP_PAUSE = 16;
	private final static int GROUP_STOP = 17;
	private final static int GROUP_REWIND = 18;
	private final static int GROUP_DELETE = 19;

	// Other Instance vars
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused by setRepeatMode so that quick repeated taps replace its text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * audioBindPending is set before bindService and audioBound once the connection arrives;
	 * together they stop startAudioService from binding twice, and onStop unbinds if either is
	 * set.
	 */
	private boolean audioBound = false; // was the audioservice successfully
										// bound?
	private boolean audioBindPending = false; // was audioservice bind
												// requested?
	private AudioService audioService; // audio service
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Links this activity with the audio service. If the service already holds a non-empty queue
	 * for the same playlist, the activity adopts the service's playlist object so both share one
	 * current index and state; if the queue is empty, the service takes the activity's playlist. A
	 * different non-empty playlist in the service is left alone. Either way a cache sync starts,
	 * and a deferred play request starts track 0.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist queuePlaylist = audioService.getPlaylist();
				// A null queue counts as empty, so the service is given this activity's playlist.
				boolean queueIsEmpty = queuePlaylist != null ? queuePlaylist.size() == 0 : true;
				if (!queueIsEmpty) {
					if (playlist.isSamePlaylist(queuePlaylist)) {
						// take over the audio service's playlist
						playlist = queuePlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						// The adapter must be pointed at the adopted object too, or rows would
						// show the old copy's current index and state.
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(queuePlaylist);
						}
					}
				} else {
					// Set queue playlist to the current one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				// start background cache sync thread
				syncTask = new CacheSyncTask();
				if (syncTask != null) {
					syncTask.execute();
				}
				// Start playing if we are waiting
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// The "go to current track" item depends on audioService (see onPrepareOptionsMenu),
			// so the menu is prepared again now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};
	private boolean cacheBound;
	private boolean cacheBindPending; // was cache service bind requested?
	private AudioCacheService audioCacheService; // audio cache service
	/**
	 * Links this activity with the cache service. The cache file load it requests finishes
	 * asynchronously, and the LOADED broadcast for "Podcast26306_cache.dat" in
	 * AudioCacheServiceReceiver then runs another sync and redraws the list.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Load the last saved cache for the app, in background
			audioCacheService.requestCache("Podcast26306_cache.dat");
			// Autoplay is switched back on only when the service is already playing this same
			// playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}
			// Handing the cache to the adapter lets each row show download and progress state.
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			// start background cache sync thread
			syncTask = new CacheSyncTask();
			if (syncTask != null) {
				syncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the cached playlist source and detaches the adapter's cache; the cast to
			// CacheSnapshot selects that overload of setCache for a null argument.
			cacheBound = false;
			playlistSource = null;
			// unlink adapter from the cache
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Null until it is built from resources or delivered by the playlist manager; it may later be
	 * replaced by the audio service's own playlist object in audioConnection.
	 */
	private Playlist playlist; // The playlist
	private CacheSnapshot playlistSource;
	private CacheSyncTask syncTask;	// task to do cache sync
	// They are used in onOptionsItemSelected() and onClick()
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(REPEAT_MODE, repeatMode.name());
				e.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	/**
	 * Each tick of the blink timer shows or hides the current-time label. blinkVisible holds the
	 * state to apply on the next tick: it starts false, so the first tick hides the label, the
	 * second shows it, and so on.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// toggle it
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Copies the service's playback position into the seek bar and the time label, then reposts
	 * itself every 1000 ms for as long as the service reports isPlaying, so the updates stop by
	 * themselves once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has no position; the bar still receives
					// -1 and the label shows "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
						}
					} else {
						seekBar.setProgress(seekPosition);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	private int unusedFlagsA = -536870913;
	private int unusedFlagsB = -536870913;
	/**
	 * Runs off the main thread and brings the cache service's per-track flags in line with the
	 * files on disk and with what the audio service is playing. It reads the playlist and service
	 * fields of the activity directly. A new task is started when either service connects and when
	 * the cache file finishes loading, and onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onCancelled() {
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// Set whenever the loop writes to the cache, so onPostExecute redraws the list only if
			// something changed.
			boolean valueChanged = false;
			if (playlist != null && audioCacheService != null) {
				boolean reuseLocalFiles = CachePreferences.isExternalStorageAvailable();
				boolean streamAutomatically = CachePreferences.isAutoDownloadEnabled();
				// Update cache with playing status
				AudioService audioService = Podcast26306.this.audioService;
				if (audioService != null) {
					// Track statuses can only match a playing track when the service queue is this
					// playlist; otherwise nowPlaying is an empty item, which matches no track.
					boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem nowPlaying = servicePlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int playsize = playlist.size();
					for (int i = 0; i < playsize; i++) {
						// Checked before each item so that cancel(true) from onStop ends the loop
						// early.
						if (isCancelled()) {
							break;
						}
						AudioItem audioToCheck = playlist.getItem(i);
						if (audioToCheck != null) {
							String uri = audioToCheck.uri;
							boolean changeMe = audioToCheck.isSameTrack(nowPlaying);
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// Use or don't use local files from cache
								if (cacheItem.complete && !((reuseLocalFiles && isLocalFileAvailable(uri)))) {
									audioCacheService.setComplete(uri, false);
									valueChanged = true;
								}
								CacheStatus state = cacheItem.status;
								// With auto-download on, queued remote tracks that are not live
								// streams start a download without playback; the last argument
								// false matches the "download only" menu action.
								if (streamAutomatically && state == CacheStatus.QUEUED) {
									// Download queued files
									if (audioToCheck.isRemote() && !audioToCheck.trackType.isLiveStream()) {
										audioCacheService.download(audioToCheck.uri, false, false);	// download only
									}
								} else if ((state == CacheStatus.PLAYING || state == CacheStatus.STREAMING)) {
									if (!servicePlaying || !changeMe) {
										audioCacheService.setStatus(uri, CacheStatus.STOPPED);
										valueChanged = true;
									}
								}
							}
							// Set correct playing status for now
							if (servicePlaying && changeMe) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheStatus.STREAMING);
										valueChanged = true;
									} else {
										audioCacheService.setStatus(uri, CacheStatus.PLAYING);
										valueChanged = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheStatus.PAUSED);
									valueChanged = true;
								}
							}
						}
					}
				} else {
					// audio service not started so streaming can't be
					// detected
					// just delete obsolete local copies, if setting enabled
					int playsize = playlist.size();
					for (int i = 0; i < playsize; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioToCheck = playlist.getItem(i);
						if (audioToCheck != null) {
							String uri = audioToCheck.uri;
							if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).complete
									&& !((reuseLocalFiles && isLocalFileAvailable(uri)))) {
								audioCacheService.setComplete(uri, false);
								valueChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(valueChanged);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			boolean valueChanged = result.booleanValue();
			if (!isCancelled() && valueChanged && recycler != null) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	TextView timeCurrentView;
	TextView trackTitleView;
	private String statusText;
	/**
	 * Persists the list position and playback state so bindAdapter can scroll back. The first
	 * fully visible row is stored, with NO_POSITION (nothing fully visible) stored as 0. The
	 * playback state is stored as its enum name along with the current index. Nothing is saved
	 * while layoutManager is null.
	 */
	private void savePlaylistState() {
		// save current playlist state to shared preferences
		if (layoutManager != null) {
			int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (offset == RecyclerView.NO_POSITION) {
				offset = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, offset);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * True only when both objects exist and the service's queue is the same playlist as this
	 * activity's.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * True only when the cache is bound, the uri is non-empty and a file exists at the path the
	 * cache assigns to that uri.
	 */
	private boolean isLocalFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	/**
	 * Builds the sharing line from title, album, artist and date, then appends the uri. Example:
	 * title "Ep 1", album "Shows", no artist and a date gives "Ep 1 (Shows, <formatted date>)
	 * <uri>"; a track with no title gives just the uri. The result is then inserted into the
	 * listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasYear = item.date != null && item.date.length() > 0;
				// The parenthesised part lists album, artist and date in that order,
				// comma-separated, including only the fields that are present.
				if (hasAlbum || hasArtist || hasYear) {
					result = title + " (";
					if (hasAlbum) {
						result += item.album;
						if (hasArtist) {
							result += ", " + item.artist;
						}
						if (hasYear) {
							result += ", "
									+ DateUtils.formatDateTime(this,
											DateParser.parse(item.date).getTime(),
											DateUtils.FORMAT_ABBREV_ALL
											| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasArtist) {
						result += item.artist;
						if (hasYear) {
							result += ", "
									+ DateUtils.formatDateTime(this,
											DateParser.parse(item.date).getTime(),
											DateUtils.FORMAT_ABBREV_ALL
											| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						result += DateUtils.formatDateTime(this,
								DateParser.parse(item.date).getTime(),
								DateUtils.FORMAT_ABBREV_ALL
								| DateUtils.FORMAT_SHOW_DATE);
					}
					result = result + ")";
				} else {
					result = title;
				}
				// Add Url
				if (result.length() > 0) {
					result += " ";
				}
				result += item.uri;
			} else if (item.uri != null && item.uri.length() > 0) {
				result = item.uri;
			}
		}
		return getString(R.string.listening_to, result);
	}
	private SeekBar seekBar;
	/**
	 * Updated by onToolbarSwatchReady except when the swatch is -1.
	 */
	private int toolbarSwatch;	// Color from AppBar swatch
	/**
	 * refreshPending defers a play-from-start request until the service is ready.
	 * refreshInProgress records a progress request made before the refresh menu item existed.
	 * needRefreshAction decides whether the refresh item stays in the menu. playlistExpandable
	 * selects the playlist-manager path over the static one.
	 */
	private boolean refreshPending;
	private boolean playlistExpandable;
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	private View trackInfoView;
	/**
	 * The track-info dialog's content and scroll offset, kept in fields so onSaveInstanceState can
	 * save them and onPrepareDialog can redraw them after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched; non-null while the "getting track info" dialog is
	 * active and saved across recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Play hands the current playlist to the service and asks it to start at the playlist's
	 * current index. Pause and stop go to the service as intents. Previous and next go through the
	 * service only when it is playing this playlist; otherwise they just move the playlist's
	 * current index and redraw the rows, and nothing is played.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts from the playlist's current index, or 0 when there is no playlist.
					int initialTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", initialTrack);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.TrackAdvance.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between shuffle and sequential; any mode other than SEQUENTIAL turns
				// shuffle off. The new mode is stored only on the playlist object.
				ShuffleMode curMode = currentShuffleMode();
				ShuffleMode newMode;
				String message;
				if (curMode == ShuffleMode.SEQUENTIAL) {
					newMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.shuffleMode = newMode;
				}
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the mode counts as
				// OFF, so the first tap selects ONE_TRACK.
				RepeatMode curMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (curMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Both flags are checked so that repeated calls from onStart or from the cache receiver bind
	 * only once; BIND_AUTO_CREATE creates the service if it is not running.
	 */
	private void startAudioService() {
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}
	/**
	 * The playlist's mode takes priority, then the service's, then SEQUENTIAL when neither exists.
	 */
	private ShuffleMode currentShuffleMode() {
		ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * Reads the mode stored by setRepeatMode; a missing or unrecognised name falls back to OFF.
	 */
	private RepeatMode savedRepeatMode() {
		RepeatMode mode = RepeatMode.OFF;
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString(REPEAT_MODE, null);
			if (name != null) {
				try {
					mode = RepeatMode.valueOf(name);
				} catch (IllegalArgumentException e) {
					mode = RepeatMode.OFF;
				}
			}
		}
		return mode;
	}
	/**
	 * Keeps the text so onSaveInstanceState can save it; the view is looked up lazily because
	 * onStop and playTrack clear the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	/**
	 * Opens the episode screen for a row. The Intent carries only the index, so the playlist
	 * itself is handed over through the manager's static setCurrentPlaylist; the launch goes
	 * through AdLoader.launch wrapping an ActivityLauncher.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			// Show page for selected item
			Intent intent = new Intent(this, Podcast26306_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast26306_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.launch(this, new ActivityLauncher(this, intent));
		}
	}
	/**
	 * Builds the row menu. Each entry's item id is the position, which onContextItemSelected reads
	 * back. Remote, not-local, uncached items get download, cancel and stream options chosen by
	 * their cache status; other items get play, pause, stop, rewind and delete options chosen by
	 * playback state. Pause, stop and rewind of the live player appear only for the service's
	 * current track of this playlist.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		boolean isCurrentTrack = true;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
					if (downloadsEnabled) {
						// Check for duplicate states
						CacheStatus state = audioCacheService.getStatus(item.uri);
						// Both download options are hidden while the status is QUEUED,
						// DOWNLOADING, DOWNLOADED or PLAYING; "download and play" is also hidden
						// while STREAMING.
						boolean needOptDownload = state != CacheStatus.QUEUED
								&& state != CacheStatus.DOWNLOADING
								&& state != CacheStatus.DOWNLOADED
								&& state != CacheStatus.PLAYING;
						if (needOptDownload) {
							// Don't show this option if the item is already streaming
							if (audioCacheService.getStatus(item.uri) != CacheStatus.STREAMING) {
								menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getStatus(item.uri) == CacheStatus.DOWNLOADING) {
						menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					CacheStatus streamState = audioCacheService.getStatus(item.uri);
					boolean needOptStreamOnly = streamState != CacheStatus.STREAMING
							&& streamState != CacheStatus.DOWNLOADING
							&& streamState != CacheStatus.DOWNLOADED
							&& streamState != CacheStatus.PLAYING;
					if (needOptStreamOnly) {
						menu.add(GROUP_STREAM_ONLY, position, 0, R.string.audio_context_menu_stream);
					}
					// Short-circuit evaluation means audioService is non-null whenever
					// isCurrentTrack stays true, which the later isPlaying and isPaused calls rely
					// on.
					if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())
							|| !playlist.isCurrent(position)) {
						isCurrentTrack = false;
					}
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())
							|| !playlist.isCurrent(position)) {
						isCurrentTrack = false;
					}
					// This branch uses the playlist's own playbackState rather than asking the
					// service.
					PlaybackState state = playlist.playbackState;
					if (!isCurrentTrack || state != PlaybackState.Playing) {
						menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
							menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != PlaybackState.Stopped) {
							menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						// a stopped track keeps its saved position in the cache
						menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isCached(item.uri)) {
						// Delete from cache option
						menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Carries out a row menu action: the item id is the position and the group id is the action.
	 * Entries with id -1 and unknown groups go to the superclass. Handled groups return true even
	 * when a guard skips the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case GROUP_SHARE:
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioitem = playlist.getItem(position);
							if (audioitem != null) {
								String message = buildNowPlayingText(audioitem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
								}
								Intent action = new Intent(Intent.ACTION_SEND);
								action.setType("text/plain");
								action.putExtra(Intent.EXTRA_TEXT, message);
								startActivity(action);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Setting a sound needs two grants: on Android M and later, write-settings access
				// (requestWriteSettingsPermission, continued in onActivityResult), then storage
				// access in requestStoragePermissionAndSave.
				case GROUP_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSave(GROUP_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(GROUP_RINGTONE, position);
						}
					}
					break;
				case GROUP_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSave(GROUP_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(GROUP_NOTIFICATION, position);
						}
					}
					break;
				case GROUP_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSave(GROUP_ALARM, position);
						} else {
							requestWriteSettingsPermission(GROUP_ALARM, position);
						}
					}
					break;
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// actual fetch.
				case GROUP_INFORMATION:
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(position);
						if (audioitem != null) {
							audioitem.trackType.isLiveStream();
							pendingItem = audioitem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(position);
						if (audioitem != null && audioitem.isRemote() && !audioitem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								// The third argument is true here and false for "download only";
								// without a bound cache the same choice travels as the AUTOPLAY
								// extra, which the DOWNLOADED broadcast carries back to
								// AudioCacheServiceReceiver to start playback.
								audioCacheService.download(audioitem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", audioitem.uri);
								intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case GROUP_DOWNLOAD_ONLY:
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(position);
						if (audioitem != null && audioitem.isRemote() && !audioitem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioitem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", audioitem.uri);
								intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioitem = playlist.getItem(position);
						if (audioitem != null) {
							audioCacheService.cancelDownload(audioitem.uri);
						}
					}
					break;
				// Stream-only and play both go through playTrack, which also resumes from any
				// progress saved in the cache.
				case GROUP_STREAM_ONLY:
					playTrack(position);
					break;
				case GROUP_PLAY:
					playTrack(position);
					break;
				// Pause and stop act only when the chosen row is the service's current track of
				// this playlist.
				case GROUP_PAUSE:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(position)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case GROUP_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(position)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// For the service's current track this seeks playback to 0 and clears the saved
				// progress. For any other track it only sets the saved progress to 0, so the next
				// playTrack sends a seek to 0.
				case GROUP_REWIND:
					if (audioService != null && playlist != null) {
						boolean refreshList = false;
						boolean playable = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playable && playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							refreshList = true;
						} else if (audioCacheService != null) {
							// rewind offline file
							audioCacheService.setProgress(playlist.getUri(position), 0);
							refreshList = true;
						}
						if (refreshList) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case GROUP_DELETE:
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(position);
						if (audioitem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioitem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", audioitem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Restores saved view state, then picks the playlist source. When the manager is not already
	 * loading, an expandable playlist is requested from the manager and a static one is built from
	 * resource arrays and bound at once. When the manager is loading, for example after recreation
	 * during a load, only the flags are recomputed and a running expansion shows progress; the
	 * result then arrives by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		/* Create the activity */
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast26306_activity_title);
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = AppInfo.getActivityId(this);
		}
		// Handle track info
		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			if (showingTrackInfo) {
				showTrackInfo = true;
			}
			// The keys read here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}	// end restore view state
		refreshPending = false;
		if (!Podcast26306_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26306_track_types, R.array.Podcast26306_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: when a track-info dialog is being restored the maximum age is 0;
				// otherwise it is 86,400,000 ms (one day).
				long maxAgeInMillisecs = showTrackInfo ? 0L : MILLISECS_PER_DAY;
				loadPlaylistIfStale(maxAgeInMillisecs);
			} else {	// load static xml
				// Create playlist without a playlist manager
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Podcast26306/podcast_playlist_672575_245803_26306";
				builder = builder.addTracks(this, R.array.Podcast26306_track_files, R.array.Podcast26306_track_titles, R.array.Podcast26306_track_descriptions, R.array.Podcast26306_track_types);
				builder.loadMode = LoadMode.MANUAL;	//No playlist manager
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.activityClassName = "com.mivorio.dev245803.app672575.Podcast26306_Episode";
				playlist = builder.build();
				bindAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26306_track_types, R.array.Podcast26306_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast26306_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	/**
	 * Builds the two managed dialogs. The info dialog's inflated view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach its fields, and dismissing it clears
	 * showingTrackInfo. Cancelling the progress dialog cancels a running fetch and removes the
	 * dialog, so the next showDialog builds and prepares a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	/**
	 * The share item is either pinned to the toolbar or removed. The refresh item is kept only
	 * when needRefreshAction is set, and a progress request recorded before the item existed is
	 * applied now. The call finishes with the superclass's three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			// remove it
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	/**
	 * The info task is cancelled after super.onDestroy, and the service reference is dropped so
	 * later callbacks see null.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}
	/**
	 * Handles the toolbar menu and falls back to the superclass only for items left unhandled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean messageHandled = false;
		switch (item.getItemId()) {
			case R.id.preferences: {
				Intent intent = new Intent(this,
						PodcastPreferences.class);
				startActivity(intent);
				messageHandled = true;
				break;
			}
			case R.id.share: {
				String shareText = "";
				// if audio service is alive and playing, just send results
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
				}
				// Now share the track
				Intent action = new Intent(Intent.ACTION_SEND);
				action.setType("text/plain");
				action.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(action);
				messageHandled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				messageHandled = true;
				break;
			// Saves the list position first, then forces the manager to download and expand the
			// playlist again.
			case R.id.refresh:
				// force download & expansion of a remote playlist
				savePlaylistState();
				expandPlaylist();
				messageHandled = true;
				break;
			// Without a playlist these items report unhandled, so the superclass gets to handle
			// them.
			case R.id.shuffle_mode_on: {
				ShuffleMode mode = ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = mode;
					messageHandled = true;
				} else {
					messageHandled = false;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				ShuffleMode mode = ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = mode;
					messageHandled = true;
				} else {
					messageHandled = false;
				}
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					messageHandled = true;
				} else {
					messageHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					messageHandled = true;
				} else {
					messageHandled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					messageHandled = true;
				} else {
					messageHandled = false;
				}
				break;
			// Opens the episode screen only when the service is playing this playlist and it has a
			// current index; otherwise a toast says there is no current track.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean playable = playlist.isSamePlaylist(audioService.getPlaylist());
					int position = playlist.getCurrentIndex();
					if (playable && position != -1) {
						// Show page for selected item
						Intent intent = new Intent(this, Podcast26306_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", position);
						Podcast26306_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				messageHandled = true;
				break;
			default:
				messageHandled = false;
		}
		return messageHandled || super.onOptionsItemSelected(item);
	}
	/**
	 * Saves the list position on each pause, and resets the flag that
	 * onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Save the state of the page
		savePlaylistState();
		retainingInstance = false;
	}
	private boolean retainingInstance;
	/**
	 * Refreshes a managed dialog on every showDialog. For the info dialog, each section's heading,
	 * divider and text are shown when the stored text is non-empty and hidden otherwise. For the
	 * progress dialog the fetcher is chosen: a live stream whose uri differs from lastBadHtml uses
	 * Downloader, a live stream matching it shows empty info at once, an asset uses AssetInfoTask
	 * on the asset's file descriptor, and any other track uses StreamInfoTask. Each fetcher
	 * reports to showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll applies after the new text is laid out; the
							// restored offset refers to the laid-out content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									int x = 0;
									int y = trackInfoScrollY;
									scrollView.scrollTo(x, y);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem current = pendingItem;
			if (current != null) {
				if (current.trackType.isLiveStream()) {
					if (isNewHtml(current.uri)) {
						pendingItem = current;
						TrackInfoListener l = new TrackInfoListener() {
							@Override
							public void trackInfoRetrieved(AudioItem item,
									StreamInfo streamInfo) {
								showTrackInfo(current, streamInfo);
							}
						};
						Downloader task = new Downloader(l);
						infoTask = task;
						task.execute(current.uri);
					} else {
						showTrackInfo(current, StreamInfo.empty());
					}
				} else {
					pendingItem = current;
					TrackInfoListener l = new TrackInfoListener() {
						@Override
						public void trackInfoRetrieved(AudioItem item,
								StreamInfo streamInfo) {
							showTrackInfo(current, streamInfo);
						}
					};
					if (current.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(l);
						infoTask = task;
						try {
							String audioFile = current.uri;
							// Example: folder "audio" and uri "ep1.mp3" give asset
							// "audio/ep1.mp3"; a null or empty folder uses the uri alone.
							String audioFolder = playlist.folder;
							String assetFile;
							if (audioFolder != null && !"".equals(audioFolder)) {
								assetFile = audioFolder + "/" + audioFile;
							} else {
								assetFile = audioFile;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetFile);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Podcast26306.this, "Unable to get track info: " + current.title,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						// known stream of unknown type
						StreamInfoTask task = new StreamInfoTask(l);
						infoTask = task;
						task.execute(current.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Podcast26306.this, "Unable to get track info: No track",
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	/**
	 * "Go to current track" is visible only when the service is playing this playlist and the
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean playable = playlist.isSamePlaylist(audioService.getPlaylist());
				int position = playlist.getCurrentIndex();
				item.setVisible(playable && position != -1);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Request codes 1–3 are the ringtone groups from requestStoragePermissionAndSave, and the
	 * stored pendingItemId supplies the position. An empty result array (an interrupted request)
	 * or a denial sets nothing, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case GROUP_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case GROUP_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case GROUP_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingGroup = -1;
		pendingItemId = -1;
	}
	/**
	 * For expandable playlists only: if the manager reports EXPANDED the playlist is expanded
	 * again, and if it reports SAVED it is reloaded when older than one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Podcast26306_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(MILLISECS_PER_DAY);
			}
		}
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
	 * Marks that a configuration change is retaining this instance; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Writes the state read back in onCreate under the same keys. The dialog's scroll offset is
	 * read only while the info dialog is showing; otherwise the stored field value is saved as it
	 * is.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Binds the audio and cache services and registers the four receivers. Each step is guarded by
	 * its flag or by a null receiver field, so a second onStart without an onStop does not bind or
	 * register twice; onStop releases all of them in the same way.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Update player type from preferences
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Bind the audioService
		startAudioService();
		// Bind the audio Cache service
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Register listener to receive cache broadcasts
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		// Register listener to receive player broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		// Register listener to receive ringtone broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev245803.app672575.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		// Register listener to receive playlist manager broadcasts
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}
	/**
	 * Mirrors onStart. It saves an expandable playlist unless the manager is already saving,
	 * cancels the cache sync, unbinds both services when they are bound or a bind is pending,
	 * unregisters the receivers, drops the cached views and clears any refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save the current playlist to disk
		if (playlistExpandable && !Podcast26306_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// Stop any cache sync
		if (syncTask != null) {
			// cancel(true) makes the sync loop stop at its next isCancelled check.
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbind audio service
		if (audioBound || audioBindPending) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
		}
		// The cache is detached from the adapter before the cache service is unbound, so rows stop
		// reading it.
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		// Unbind the cache service
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Unregister listener to receive ringtone broadcasts
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// Unregister listener to receive playlist manager broadcasts
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	/**
	 * A swatch of -1 is ignored and the previous colour kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int themeIndex) {
		if (swatch != -1) {
			toolbarSwatch = swatch;
		}
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Plays a list position through the service. The position becomes the playlist's current
	 * index, and the row's item comes from the adapter. Nothing is sent unless the item exists and
	 * the service is bound. A cached progress of 0 or more is sent as SEEK_TO, so playback resumes
	 * there. Example: saved progress 120000 makes playback start at 120000 ms, while a negative
	 * value sends no seek. If the service is not bound, the same intent is also used to bind it.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				int seekPos = audioCacheService.getProgress(item.uri);
				if (seekPos >= 0) {
					intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPos);
				}
			}
			startService(intent);
			trackTitleView = null;
			if (!audioBound) {
				audioBindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	/**
	 * Below Android M (API 23) writing system settings needs no runtime grant, so this returns
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean allowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}
	/**
	 * First permission step for setting sounds. It explains the need, and OK opens the system
	 * write-settings screen for this package; the answer returns in onActivityResult under
	 * REQUEST_PERMISSION_SETTINGS, with the pending fields still set.
	 */
	private void requestWriteSettingsPermission(final int group,
			final int itemId) {
		pendingGroup = group;
		pendingItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingGroup = -1;
						pendingItemId = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						// Open the app's write settings page
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev245803.app672575"));
						startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
						break;
					}
					default: {
						pendingGroup = -1;
						pendingItemId = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingGroup = -1;
				pendingItemId = -1;
			}
		});
	}
	/**
	 * The settings screen's result code does not carry the grant, so the permission is checked
	 * again; if it is granted, the stored request moves on to the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		if (requestCode == REQUEST_PERMISSION_SETTINGS) {
			boolean allowed = canWriteSettings();
			if (allowed) {
				// permission granted - try to set the ringtone again
				if (pendingGroup != -1 && pendingItemId != -1) {
					requestStoragePermissionAndSave(pendingGroup, pendingItemId);
				}
			} else {
				pendingGroup = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends the selected track to SetRingtoneService as a ringtone, notification or alarm sound.
	 * It requires mounted external storage, a valid index and a track that is not a live stream.
	 * The ringtone type is refused on a device whose phone type is NONE, while notification and
	 * alarm sounds are still allowed there. A null TelephonyManager is treated as a phone-capable
	 * device.
	 */
	private void setAsRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioitem = null;
				if (playlist.isValidIndex(position)) {
					audioitem = playlist.getItem(position);
				}
				if (audioitem != null) {
					if (audioitem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// A ringtone can't be set on a device without phone
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						boolean canSetAsRingtone = tm != null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
						if (!canSetAsRingtone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_ITEM", audioitem);
							intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String storage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
			Toast.makeText(this, storage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the display name for a RingtoneManager type; any type other than the three handled
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		String result = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}
	/**
	 * When the refresh item exists, its action view becomes an indeterminate progress spinner;
	 * otherwise the request is recorded in refreshInProgress so onCreateOptionsMenu can apply it
	 * later.
	 */
	private void showRefreshProgress() {
		// show progress in place of the refresh action
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	/**
	 * Restores the normal refresh icon and clears any progress request still waiting for the menu.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshInProgress = false;
	}
	/**
	 * The Intent carries only the filename, so the playlist itself is handed to the manager
	 * through setCurrentPlaylist just before the service starts; the filename matches the one used
	 * by load and expand.
	 */
	private void savePlaylist() {
		// Set up the intent to save the playlist in the service
		Intent intent = new Intent("com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.action.SAVE", null,
				this, Podcast26306_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26306_playlist.json");
		Podcast26306_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Gives the manager an empty template with the same path and settings as the static playlist,
	 * plus the resource ids of the track arrays it needs to fill it. SAVE_AFTER_EXPANDING asks the
	 * manager to save the result, and completion arrives as PLAYLIST_EXPANDED, which hides the
	 * progress started here.
	 */
	private void expandPlaylist() {
		// Set up the intent to expand the playlist in the service
		Intent intent = new Intent("com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast26306_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Podcast26306/podcast_playlist_672575_245803_26306";
		builder.loadMode = LoadMode.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev245803.app672575.Podcast26306_Episode";
		Podcast26306_PlaylistManager.setCurrentPlaylist(builder.build());
		// Specify the string arrays that hold the track data
		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26306_track_files);
		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26306_track_titles);
		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26306_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26306_track_types);
		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26306_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}
	/**
	 * The first call creates the adapter; later calls give the existing adapter the current
	 * playlist, and the cache when it is bound. The list then scrolls to the position saved by
	 * savePlaylistState. A pending play request starts track 0 if the service is stopped, or
	 * paused on a different playlist.
	 */
	private void bindAdapter() {
		// Attach adapter to source data
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast26306));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}
			// load last saved index
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean matchesServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}
	/**
	 * The manager compares the saved file's age with maxAgeInMillisecs and answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver expand the playlist
	 * instead.
	 */
	private void loadPlaylistIfStale(long maxAgeInMillisecs) {
		// Set up the intent to load the playlist in the service
		Intent intent = new Intent("com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.action.LOAD", null,
				this, Podcast26306_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26306_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		startService(intent);
	}

	/**
	 * Clears the fetch task and its pending item in one step.
	 */
	void clearTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}
	/**
	 * Resets the info dialog's saved scroll so the next display starts at the top.
	 */
	void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}
	void showTrackInfoDialog() {
	}
	/**
	 * Receives a fetch result, possibly on a background thread. The tracker fields are cleared at
	 * once, and the dialog work is posted to the main thread. With stream info, the title becomes
	 * the track title, two line breaks and the stream title, and the status section lists online
	 * state (status != 0 means online), listener counts, peak, maximum and bitrate. Year, album
	 * and artist are cleared, so onPrepareDialog hides those sections.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// reset tracker
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// StreamInfo.empty() is compared by identity, so only that exact object takes
					// the no-info branch.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (streamInfo.getTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + streamInfo.getTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String shoutcastInfo = streamInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						shoutcastInfo += newLine;
						shoutcastInfo += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
						shoutcastInfo += newLine;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
						shoutcastInfo += newLine;
						shoutcastInfo += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
						shoutcastInfo += newLine;
						shoutcastInfo += getString(R.string.metadata_bitrate, streamInfo.bitrate);
						trackInfoShoutcast = shoutcastInfo;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoYear = "";
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	/**
	 * Volatile because fetch callbacks may read it off the main thread; saved under "LastBad7Html"
	 * across recreation. isNewHtml is true for any non-null uri that differs from it.
	 */
	volatile String lastBadHtml;
	private boolean isNewHtml(String htmlCode) {
		return htmlCode != null && !htmlCode.equals(lastBadHtml);
	}
	/**
	 * One listener serves both buttons, and the cancel listener covers Back and outside touches,
	 * so callers must handle every path.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	// Bring the audio service's playlist in line with a newly loaded one
	private void syncServicePlaylist(Playlist newlist) {
		if (audioService != null && newlist != null) {
			Playlist audioServiceList = audioService.getPlaylist();
			if (audioServiceList != null) {
				if (!audioServiceList.equals(playlist)) {
					if (!audioServiceList.isSamePlaylist(newlist)) {
						return;
					}
					int oldPosition = audioServiceList.getCurrentIndex();
					if (oldPosition == -1 || !AudioItem.areSameTrack(audioServiceList.getItem(oldPosition), audioService.getCurrentItem())) {
						// look up the playing track in the new playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							oldPosition = newlist.indexOf(item);
							if (oldPosition == -1) {
								oldPosition = newlist.indexOfUri(item.uri);
							}
						} else {
							oldPosition = -1;
						}
					}
					if (newlist.isValidIndex(oldPosition)) {
						newlist.setCurrentIndex(oldPosition);
					}
				}
				newlist.playbackState = audioService.getPlaybackState();	// copy state from old list
			}
			audioService.setPlaylist(newlist);
			audioService.playerType = 2;
		}
	}
	/**
	 * Applies the playlist manager's results. On LOADED and EXPANDED the new playlist takes the
	 * saved repeat mode and the current shuffle mode, then the service is synced and the adapter
	 * rebound. The service also receives the list when it had no playlist or the same one before.
	 * LOADED also saves the list back. EXPANDED and the ERROR_EXPANDING status hide refresh
	 * progress, and NOT_LOADED triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean servicePlaying = false;
			if ("com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Determine playing state before changing anything
				servicePlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = savedRepeatMode();
				// Read while playlist still holds the old list, so the shuffle choice carries over
				// to the new one.
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newlist = Podcast26306_PlaylistManager.getCurrentPlaylist();
				if (newlist != null) {
					playlist = newlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					bindAdapter();
					savePlaylist();
					if (servicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// manager did not load the playlist from disk, so download it now
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				servicePlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = savedRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newlist = Podcast26306_PlaylistManager.getCurrentPlaylist();
				if (newlist != null) {
					playlist = newlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					bindAdapter();
					if (servicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus fileStatus = PlaylistStatus.valueOf(status);
					switch (fileStatus) {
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
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev245803.app672575.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Ignores player broadcasts unless the service is playing this playlist. A state change
	 * redraws the rows, a position change moves the seek bar and time label (defaulting to 0), and
	 * an error message replaces the track title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// only react to broadcasts for this playlist
			boolean isPlaying = isPlayingThisPlaylist();
			String state;
			if (isPlaying) {
				if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) {
					state = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
					int player = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
						}
					}
				} else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}
	/**
	 * Reacts to cache broadcasts. A status change redraws the rows. A download that finished or
	 * was already cached starts playback only when its uri is in this playlist and AUTOPLAY was
	 * requested. A deletion toasts only for this playlist's tracks. Loading of this activity's
	 * cache file starts a sync and a redraw, and a cache error is shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// optionally start playing a downloaded item
				String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int position = -1;
					if (playlist != null) {
						position = playlist.indexOfUri(uri);
					}
					if (position != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
						}
						// Playback is started through an explicit PLAY intent, so it works even
						// before the service is bound; startAudioService then binds it if needed.
						Intent playIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
								Podcast26306.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
						startService(playIntent);
						startAudioService();
					}
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int position = -1;
					if (playlist != null) {
						position = playlist.indexOfUri(uri);
					}
					if (position != -1) {
						Toast.makeText(Podcast26306.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
				if (cacheFile != null && cacheFile.equals("Podcast26306_cache.dat")) {
					// start background cache sync thread
					syncTask = new CacheSyncTask();
					if (syncTask != null) {
						syncTask.execute();
					}
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();// Update view now that cache is available
					}
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast26306.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/**
	 * The running track-info fetch, or null when none is running. It is set in onPrepareDialog and
	 * cleared by showTrackInfo, clearTrackInfo, the progress dialog's cancel and onDestroy; it is
	 * volatile because fetch callbacks clear it from other threads.
	 */
	private volatile TrackInfoTask infoTask;
}
