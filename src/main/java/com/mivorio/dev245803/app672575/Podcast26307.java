/*
 * Shows one podcast playlist in a RecyclerView and lets the user play, download, share, inspect
 * and set tracks as ringtones from it. It binds to AudioService for playback and AudioCacheService
 * for downloaded files, and listens for broadcasts from both and from the playlist manager
 * service. CacheSyncTask reconciles cache entries with files on disk and with the player's state.
 * An expandable playlist is loaded or expanded through Podcast26307_PlaylistManager and shared
 * with it through a static current playlist; a fixed one is built straight from string-array
 * resources. onStart binds and registers and onStop undoes all of it, while list scroll position
 * and repeat mode persist in SharedPreferences.
 */
package com.mivorio.dev245803.app672575;

import android.app.Dialog;
import android.app.ProgressDialog;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so every row action lands in onItemClick,
 * onCreateItemContextMenu or onContextItemSelected below.
 */
public class Podcast26307 
	extends MivorioActivity 
	implements View.OnClickListener, 
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	// Playlist
	private Playlist playlist;
	/**
	 * When true, the next onServiceConnected or refreshAdapter call starts track 0 and clears the
	 * flag, so the automatic start happens at most once per setting.
	 */
	private boolean refreshPending;
	/**
	 * Restored from the saved bundle or computed from the track type and file arrays in onCreate;
	 * it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Action code (one of the MIVORIO_WRITE_STORAGE_* constants) held while a permission dialog or
	 * the system settings screen is open; -1 means nothing is pending, and every outcome path
	 * resets it.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist position that goes with pendingPermissionRequest, needed because the permission
	 * callbacks only carry a request code.
	 */
	private int pendingPermissionExtra = -1;

	/**
	 * Static, so one value is shared by every instance; onCreateItemContextMenu adds the download
	 * items only while it is true.
	 */
	private static boolean downloadsEnabled = false;
	private CacheSnapshot cacheSnapshot;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * cacheBound turns true only in onServiceConnected, while cacheBinding marks a bind that was
	 * requested; onStop unbinds when either is set so a bind still in flight is released too.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Replaced in each onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused, so quick taps on shuffle or repeat replace the shown
	 * text instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Static helper shared by all instances; isParentReachable asks it about the parent screen.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Keeps the last usable toolbar text colour; a -1 from onToolbarSwatchReady leaves the
	 * previous value.
	 */
	private int toolbarSwatch;
	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getActivityId and the share paths pass
	 * it to AppInfo.getAppName.
	 */
	int shareColor = -1;

	@Override
	protected String getActivityTypeForAnalytics(){
        return "Podcast";
    }

	@Override
	protected boolean getHandleCustomWindowColor(){
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int textColor, int bodyColor){
		// A textColor of -1 means no colour was found, so the earlier swatch is kept.
		if (textColor != -1) toolbarSwatch = textColor;
	}

	@Override
	protected boolean isDetailActivity(){
		return false;
	}

	@Override
	protected boolean isToolbarEnabled(){
        return true;
    }

	@Override
	public String[] getParentClassNamesArray(){
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable(){
		return activityHelper.isReachable(this, "material");
	}

    /**
     * Builds share text as title, then an optional bracketed part, then the uri, wrapped in the
     * listening_to string. Example: title "Intro", artist "Host", no album, a date → "Intro (Host,
     * <short date>) <uri>"; no title but a uri → just the uri; neither → an empty string inside
     * the format.
     */
    private String buildTitle(AudioItem item){
        String title;
        if (item != null && item.title != null && item.title.length() > 0){
            String trackArtist = item.artist;
            String trackAlbum = item.album;
            String trackDate = item.date;
            boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
            boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
            boolean haveDate = trackDate != null && trackDate.length() > 0;
            String titleText = item.title;
            // The bracket is added only when at least one of artist, album or date is present, and
            // the comma separators depend on which earlier parts exist.
            if (haveArtist || haveAlbum || haveDate){
                titleText += " ";
                titleText += "(";
                if (haveArtist){
                    titleText += trackArtist;
                    if (haveAlbum){
                        titleText += ", ";
                        titleText += trackAlbum;
                    }
                    if (haveDate){
                        // The stored date string is parsed and reformatted with the device locale
                        // as an abbreviated date without time.
                        Date date = DateParser.parse(trackDate);
                        String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        titleText += ", ";
                        titleText += dateText;
                    }
                }else if (haveAlbum){
                    titleText += trackAlbum;
                    if (haveDate){
                        Date date = DateParser.parse(trackDate);
                        String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        titleText += ", ";
                        titleText += dateText;
                    }
                }else if (haveDate){
                    Date date = DateParser.parse(trackDate);
                    String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    titleText += dateText;
                }
                titleText += ")";
            }
            title = titleText;
            // The title is non-empty on this path, so a space always separates it from the uri.
            if (title.length() > 0) title += " ";
            title += item.uri;
        }else if (item != null && item.uri != null && item.uri.length() > 0){
            title = item.uri;
        }else{
            title = "";
        }
        String message = getString(R.string.listening_to, title);
        return message;
    }

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside the dialog, which fire neither button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener){
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the action and position, then asks the user to allow system-settings writes. A
	 * positive answer opens the system screen and the result returns to onActivityResult with
	 * MIVORIO_WRITE_SETTINGS_REQUEST_CODE, which continues to requestStoragePermission; any other
	 * answer clears the pending values.
	 */
	private void requestSettingsPermission(int action, int position){
		pendingPermissionRequest = action;
		pendingPermissionExtra = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen is pointed at this app's own package entry
								// so the user lands on its toggle directly.
								i.setData(Uri.parse("package:com.mivorio.dev245803.app672575"));
								startActivityForResult(i, MIVORIO_WRITE_SETTINGS_REQUEST_CODE);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionExtra = -1;
								break;

							default:
								pendingPermissionRequest = -1;
								pendingPermissionExtra = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingPermissionExtra = -1;
					}
				});
	}

	/**
	 * Three paths: storage permission already granted runs the ringtone action at once; a needed
	 * rationale shows the dialog before asking; otherwise the system prompt appears directly. The
	 * action constant is used as the request code, so onRequestPermissionsResult can map the code
	 * back to a ringtone type.
	 */
	private void requestStoragePermission(int action, int position){
		pendingPermissionRequest = action;
		pendingPermissionExtra = position;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which){
									case DialogInterface.BUTTON_POSITIVE:
										// pendingPermissionRequest still holds the action set at
										// the top of this method, so the request code matches the
										// direct-request path.
										ActivityCompat.requestPermissions(Podcast26307.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingPermissionExtra = -1;
										break;

									default:
										pendingPermissionRequest = -1;
										pendingPermissionExtra = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionRequest = -1;
								pendingPermissionExtra = -1;
							}
						});
			}else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
			}
		}else{
            // Maps each action code to its RingtoneManager type; codes outside the three constants
            // do nothing here.
            switch (action) {
                case MIVORIO_WRITE_STORAGE_RINGTONE_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MIVORIO_WRITE_STORAGE_NOTIFICATION_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MIVORIO_WRITE_STORAGE_ALARM_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Pending values are cleared because the action completed without any callback.
            pendingPermissionRequest = -1;
            pendingPermissionExtra = -1;
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MIVORIO_WRITE_STORAGE_RINGTONE_PERMISSION:
				// Platform behaviour returns empty result arrays when the request is interrupted,
				// so the length check keeps that case from counting as a grant.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setRingtone(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MIVORIO_WRITE_STORAGE_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setRingtone(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MIVORIO_WRITE_STORAGE_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setRingtone(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionExtra = -1;
	}

	/**
	 * Every broadcast is ignored unless the bound service's playlist is the same playlist as this
	 * screen's, so another playlist's playback never moves this seek bar or status line.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
					int source = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);

					// A state change redraws every row so the row that shows the playing indicator
					// updates.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null){
						adapter.notifyDataSetChanged();
					}
				}else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates need the seek bar; the time label is looked up once and
					// cached in timeCurrentView.
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						if (timeCurrentView == null){
							timeCurrentView = (TextView)(findViewById(R.id.time_current));
						}
						if (timeCurrentView != null){
							// The seek position is in milliseconds and TimeFormatter turns it into
							// the displayed clock text.
							timeCurrentView.setText(TimeFormatter.formatMillis(seekPos));
						}
					}
				}else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){

				}else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)){

				}else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action)){
					String reason = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
					if (reason != null){
						// Player errors replace the status line via setStatusText, which also
						// stores the text for saving in onSaveInstanceState.
						setStatusText(reason);
					}
				}
			}
		}
	}

	/**
	 * Runs off the main thread and reconciles each of this playlist's cache entries with the files
	 * on disk and with the live player state, returning true when any entry changed so
	 * onPostExecute redraws the list. The activity's fields are copied into locals once at the
	 * start so later reassignments do not affect a run in progress.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... args){
			boolean changed = false;
			Playlist playlist = Podcast26307.this.playlist;
			AudioService audioService = Podcast26307.this.audioService;
			AudioCacheService audioCacheService = Podcast26307.this.audioCacheService;

			if (playlist != null && audioCacheService != null) {
				// When external storage is unavailable, autoCleanUp is false and no file check
				// runs, so every complete entry is marked incomplete; when available, a complete
				// entry stays complete only if its file exists.
				boolean autoCleanUp = CachePreferences.isExternalStorageAvailable();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// For another playlist an empty placeholder stands in for the current item;
					// the status updates further down also require currentPlaylistPlaying, so no
					// row here is marked playing in that case.
					AudioItem currentItem = currentPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

					int size = playlist.size();
					for (int i = 0; i < size; ++i) {
						// Checked once per item, so cancel(true) from onStop ends the loop between
						// items rather than mid-update.
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						boolean isCurrentTrack = item.isSameTrack(currentItem);
						// Only items that already have a cache entry get the completion, download
						// and stale-status checks.
						if (audioCacheService.contains(uri)) {
							boolean doStatusChange = false;
							boolean doCompletionChange = false;
							boolean doDownload = false;

							CacheItem cacheItem = audioCacheService.getItem(uri);
							boolean isComplete = cacheItem.complete;

							// a completed entry whose file can't be confirmed is marked incomplete
							if (isComplete) {
								boolean fileExists = false;
								if (autoCleanUp && audioCacheService != null) {
									if (uri != null && uri.length() > 0) {
										String fileName = audioCacheService.getFilePath(uri);
										File file = new File(fileName);
										if (file.exists()) {
											fileExists = true;
										}
									}
								}
								if (!fileExists) {
									doCompletionChange = true;
								}
							}

							if (doCompletionChange) {
								audioCacheService.setComplete(uri, false);
								changed = true;
							}

							CacheItem.CacheStatus status = cacheItem.status;
							// Queued items start downloading when auto-download is on, but only
							// remote non-live items; a PLAYING or STREAMING marker on any track
							// that is not the service's current track of this playlist is reset to
							// STOPPED.
							if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
								if (item.isRemote() && !item.trackType.isLiveStream()){
									doDownload = true;
								}
							} else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
								if (!currentPlaylistPlaying || !isCurrentTrack) {
									doStatusChange = true;
								}
							}

							if (doStatusChange) {
								audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}

							if (doDownload){
								audioCacheService.download(item.uri, false, false);
							}
						}

						// This runs whether or not the item has a cache entry. Example: the
						// current track is playing from the network → STREAMING; playing a local
						// file → PLAYING; paused → PAUSED; stopped → left as it is.
						if (currentPlaylistPlaying && isCurrentTrack) {
							String currentUri = uri;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(currentUri, CacheItem.CacheStatus.STREAMING);
									changed = true;
								} else {
									audioCacheService.setStatus(currentUri, CacheItem.CacheStatus.PLAYING);
									changed = true;
								}
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(currentUri, CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the completion check runs, since nothing
					// is known about what is playing.
					int size = playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						if (audioCacheService.contains(uri)) {
							boolean doCompletionChange = false;

							CacheItem cacheItem = audioCacheService.getItem(uri);
							boolean isComplete = cacheItem.complete;

							if (isComplete) {
								boolean fileExists = false;
								if (autoCleanUp && audioCacheService != null) {
									if (uri != null && uri.length() > 0) {
										String fileName = audioCacheService.getFilePath(uri);
										File file = new File(fileName);
										if (file.exists()) {
											fileExists = true;
										}
									}
								}
								if (!fileExists) {
									doCompletionChange = true;
								}
							}

							if (doCompletionChange) {
								audioCacheService.setComplete(uri, false);
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed){
			// A cancelled or no-change run leaves the list untouched.
			if (! isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled(){
		}

		public CacheSyncTask(){
			super();
		}
	}

	/**
	 * Reacts to the cache service: status changes redraw rows, finished downloads may start
	 * playback, deletions toast, and loading this screen's cache file starts a sync.
	 */
	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();

			if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)){
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
				String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (uri != null && uri.length() > 0){
					int index = -1;
					if (playlist != null){
						index = playlist.indexOfUri(uri);
					}
					if (index != -1){
					    boolean playNow = intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                        if (playNow) {
							if (audioService != null){
								// When the service is bound it is first given this playlist and
								// the same player-type and auto-play settings used by playTrack.
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setAutoPlay(true);
							}
                            Intent i = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null, Podcast26307.this, AudioService.class);
                            i.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", index);
                            i.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                            // The start intent delivers the play command with the track index;
                            // startAudioService then binds only if no bind is active or requested.
                            startService(i);
                            startAudioService();
                        }
                    }
				}
			}else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)){
				String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (uri != null && uri.length() > 0){
					boolean deleted = false;
					if (playlist != null){
						int index = playlist.indexOfUri(uri);
						if (index != -1) deleted = true;
					}
					// The deletion toast appears only when the deleted uri belongs to this
					// playlist.
					if (deleted) Toast.makeText(Podcast26307.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)){
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
				// Only the cache file requested in cacheConnection triggers a new sync and redraw;
				// loads of other files are ignored.
				if (fileName != null && fileName.equals("Podcast26307_cache.dat")){
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) cacheSyncTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null){
						adapter.notifyDataSetChanged();
					}
				}
			}else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)){

			}else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)){
				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0){
					Toast.makeText(Podcast26307.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();

			if ("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET".equals(action)){

			}else if ("com.mivorio.dev245803.app672575.SetRingtoneService.ERROR".equals(action)){

			}
		}
	}

	/**
	 * The trackInfo* fields hold the text shown in the track info dialog; they are saved in
	 * onSaveInstanceState and restored in onCreate so the dialog refills after the activity is
	 * recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null while the progress dialog should start or own a
	 * fetch, and saved in the bundle under "GettingTrackInfo".
	 */
	AudioItem pendingTrack;
	private View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Volatile so a write made on one thread is seen by others; isNewBadHtml compares a live
	 * stream uri against it.
	 */
	volatile String lastBadHtml;

	/**
	 * Makes the track current, then, if a row exists at that index and the service is bound, sends
	 * a play intent carrying the index and any saved progress as a seek offset. With no bound
	 * service only the playlist index changes.
	 */
	private void playTrack(int track){
		if (playlist != null) playlist.setCurrentIndex(track);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selected = null;
		if (adapter != null){
			selected = (AudioItem)adapter.getItem(track);
		}
		if (selected != null && audioService != null){
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", track);
			if (audioCacheService != null){
				int startPos = audioCacheService.getProgress(selected.uri);
				// getProgress returns a negative value when nothing is saved; 0 is still passed,
				// so a rewound track starts explicitly from the beginning.
				if (startPos >= 0){
					i.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", startPos);
				}
			}
			startService(i);
			// Clearing the cached view makes the next setStatusText look up the title view again.
			trackTitleView = null;
			if (! audioBound){
				audioBindRequested = true;
				// The play intent doubles as the bind intent when no bind is active.
				bindService(i, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands the item to SetRingtoneService after checks: external storage mounted, playlist
	 * present, valid index, not a live stream, and, for the phone ringtone only, a device with a
	 * phone radio. Example: a device whose phone type is NONE gets a toast for TYPE_RINGTONE but
	 * proceeds for TYPE_NOTIFICATION.
	 */
	private void setRingtone(int position, int type){
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			if (playlist != null){
				int index = position;

				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null){
					if (item.trackType.isLiveStream()){
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}else {
						TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// Defaults to true, so a missing TelephonyManager does not block the
						// ringtone.
						boolean onNetwork = true;
						if (manager != null){
							if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
								onNetwork = false;
							}

						}
						if (onNetwork || type != RingtoneManager.TYPE_RINGTONE) {
							Intent i = new Intent(this, com.mivorio.dev245803.app672575.SetRingtoneService.class);
							i.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_TYPE", type);
							startService(i);
						}else{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}else{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any type other than the three handled ones
	 * throws IllegalArgumentException, and the callers here only pass those three.
	 */
	private String ringtoneTypeName(int type){
		String typeName;
		switch (type){
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	@Override
	public void onItemClick(int position){
		if (position >= 0){
			Intent i = new Intent(this, Podcast26307_Episode.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("TRACK_INDEX", position);
			Podcast26307_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.launch(this, new ActivityLauncher(this, i));
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position){
		if (playlist != null && playlist.isValidIndex(position)){
			AudioItem item = playlist.getItem(position);
			if (item != null){
				menu.setHeaderTitle(item.title);
			}else{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null){
				boolean playable = false;
				// playable is true only for remote, non-local items not yet cached, and only while
				// the cache service is bound.
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)){
					playable = true;
				}
				if (playable) {
					if (downloadsEnabled){
						boolean canDownload = false;
						String uri = item.uri;
						if (audioCacheService != null){
							CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing; download-and-play additionally excludes
							// STREAMING.
							if (status != CacheItem.CacheStatus.QUEUED &&
									status != CacheItem.CacheStatus.DOWNLOADING &&
									status != CacheItem.CacheStatus.DOWNLOADED &&
									status != CacheItem.CacheStatus.PLAYING){
								canDownload = true;
							}
						}
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(MENU_GROUP_DOWNLOAD_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}

					CacheItem.CacheStatus status = null;
					boolean isCacheable = false;
					String uri = item.uri;
					if (audioCacheService != null) {
						status = audioCacheService.getStatus(uri);
						// Cancel appears only while the status is DOWNLOADING.
						if (status == CacheItem.CacheStatus.DOWNLOADING) {
							isCacheable = true;
						}
					}
					if (isCacheable) {
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean canPlay = false;
					uri = item.uri;
					if (audioCacheService != null){
						CacheItem.CacheStatus currentStatus = audioCacheService.getStatus(uri);
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						if (currentStatus != CacheItem.CacheStatus.STREAMING &&
								currentStatus != CacheItem.CacheStatus.DOWNLOADING &&
								currentStatus != CacheItem.CacheStatus.DOWNLOADED &&
								currentStatus != CacheItem.CacheStatus.PLAYING){
							canPlay = true;
						}
					}
					if (canPlay) {
						menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
					}

					boolean playlistMatches = false;
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())){
						playlistMatches = true;
					}

					boolean playing = false;
					if (playlistMatches){
						if (playlist.isCurrent(position)){
							playing = true;
						}
					}
					// Pause needs this row to be the service's current track and playing; stop
					// also accepts paused; rewind uses the live position for the current track and
					// the saved cache progress otherwise.
					if (playing && audioService.isPlaying()){
						menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}

					if (playing && (audioService.isPlaying() || audioService.isPaused())){
						menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0){
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}else{
						int startPos = audioCacheService.getProgress(item.uri);
						if (startPos > 0){
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
				}else{
					boolean playlistMatches = false;
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())){
						playlistMatches = true;
					}

					boolean playing = false;
					if (playlistMatches){
						if (playlist.isCurrent(position)){
							playing = true;
						}
					}
					// This branch reads playlist.playbackState instead of asking the service.
					// Example: current row with state Paused → Play and Stop are added, Pause is
					// not, and Rewind appears when the position is above 0.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!playing || state != AudioService.PlaybackState.Playing) {
						menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (playing){
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0){
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}else{
						int startPos = audioCacheService.getProgress(item.uri);
						if (startPos > 0){
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}

					// Delete is listed only for items whose file is cached.
					if (item != null && audioCacheService.isCached(item.uri)){
						menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item){
		boolean handled = false;
		Intent i = null;

		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case MENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled) {
						// Without the system-settings write permission the flow is
						// requestSettingsPermission → system screen → onActivityResult →
						// requestStoragePermission → onRequestPermissionsResult → setRingtone;
						// with it the first two steps are skipped.
						if (canWriteSettings()){
							requestStoragePermission(MIVORIO_WRITE_STORAGE_RINGTONE_PERMISSION, position);
						}else{
							requestSettingsPermission(MIVORIO_WRITE_STORAGE_RINGTONE_PERMISSION, position);
						}
					}
					handled = true;
					break;

				case MENU_GROUP_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()){
							requestStoragePermission(MIVORIO_WRITE_STORAGE_NOTIFICATION_PERMISSION, position);
						}else{
							requestSettingsPermission(MIVORIO_WRITE_STORAGE_NOTIFICATION_PERMISSION, position);
						}
					}
					handled = true;
					break;

				case MENU_GROUP_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()){
							requestStoragePermission(MIVORIO_WRITE_STORAGE_ALARM_PERMISSION, position);
						}else{
							requestSettingsPermission(MIVORIO_WRITE_STORAGE_ALARM_PERMISSION, position);
						}
					}
					handled = true;
					break;

				case MENU_GROUP_SHARE:
					if (shareEnabled) {
						String text;
						i = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								text = buildTitle(track);
								if (text.length() == 0) {
									// If the built title is empty, the share text falls back to
									// the app name inside the listening_to format.
									text = getString(R.string.listening_to, com.mivorio.dev245803.app672575.AppInfo.getAppName(this, shareColor));
								}
								i = new Intent(android.content.Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (i != null) startActivity(i);
					}
					handled = true;
					break;

				case MENU_GROUP_TRACK_INFO:
					if (playlist != null){
						AudioItem info = playlist.getItem(position);
						if (info != null){
							boolean gettingInfo = true;
							if (! info.trackType.isLiveStream()){
								gettingInfo = true;
							}
							// Only the track is stored and the progress dialog shown; the fetch
							// itself starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
							pendingTrack = info;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
				
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null){
						AudioItem selected = playlist.getItem(position);
						if (selected != null && selected.isRemote() && !selected.trackType.isLiveStream()){
							// With the cache service bound the download is started directly;
							// otherwise a start intent carries the uri and an AUTOPLAY extra of
							// false, and the download-and-play case below sends true.
							if (audioCacheService != null){
								audioCacheService.download(selected.uri, false, false);
							}else{
								i = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", selected.uri);
								i.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					handled = true;
					break;
				
				case MENU_GROUP_DOWNLOAD_PLAY:
					if (playlist != null){
						AudioItem selected = playlist.getItem(position);
						if (selected != null && selected.isRemote() && !selected.trackType.isLiveStream()){
							if (audioCacheService != null){
								audioCacheService.download(selected.uri, false, true);
							}else{
								i = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", selected.uri);
								i.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
								startService(i);
							}
						}
					}
					handled = true;
					break;
				
				case MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null){
						AudioItem selected = playlist.getItem(position);
						if (selected != null){
							audioCacheService.cancelDownload(selected.uri);
						}
					}
					handled = true;
					break;

				case MENU_GROUP_STREAM:
					// Stream and play both go through playTrack; the menu only decides which label
					// to show.
					playTrack(position);
					handled = true;
					break;

				case MENU_GROUP_PLAY:
					playTrack(position);
					handled = true;
					break;

				case MENU_GROUP_PAUSE:
					boolean playlistMatches = false;
					// Pause and stop act only when the row is the current track of the service's
					// playlist and that playlist is this one; other rows are consumed without
					// effect.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())){
						playlistMatches = true;
					}

					boolean playing = false;
					if (playlistMatches){
						if (playlist.isCurrent(position)){
							playing = true;
						}
					}
					if (playing){
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast26307.this, audioService.getClass());
						startService(pauseIntent);
					}
					handled = true;
					break;

				case MENU_GROUP_STOP:
					playlistMatches = false;
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())){
						playlistMatches = true;
					}

					playing = false;
					if (playlistMatches){
						if (playlist.isCurrent(position)){
							playing = true;
						}
					}
					if (playing){
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast26307.this, audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
					break;

				case MENU_GROUP_REWIND:
					if (audioService != null && playlist != null){
						playlistMatches = false;
						if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())){
							playlistMatches = true;
						}

						playing = false;
						if (playlistMatches){
							if (playlist.isCurrent(position)){
								playing = true;
							}
						}
						boolean doRefresh = false;
						// The current track seeks the player to 0 and resets its saved progress;
						// any other row only resets saved progress, which needs the cache service,
						// and the list is redrawn only if something changed.
						if (playing){
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							doRefresh = true;
						}else{
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								doRefresh = true;
							}
						}
						if (doRefresh){
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null){
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				
				case MENU_GROUP_DELETE:
					if (playlist != null){
						AudioItem selected = playlist.getItem(position);
						if (selected != null){
							// The bound service deletes directly; otherwise a DELETE start intent
							// carries the uri, and the result comes back as a DELETED broadcast.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(selected.uri);
							}else{
								i = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", selected.uri);
								startService(i);
							}
						}
					}
					handled = true;
					break;
			}
		}
		if (! handled){
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Returns true only for a non-null url that differs from lastBadHtml. Example: lastBadHtml
	 * null, url "x" → true; url equal to lastBadHtml → false; url null → false.
	 */
	private boolean isNewBadHtml(String url){
		boolean newHtml = false;
		if (url != null) {
			if (!url.equals(lastBadHtml)) {
				newHtml = true;
			}
		}
		return newHtml;
	}

	/**
	 * Called when a fetch finishes; clears the pending fetch and posts the dialog update to the
	 * handler created with the activity, so the dialog calls run on that handler's thread
	 * whichever thread the caller uses.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo){
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// With stream info, the title gains the stream's title after a blank line, and
					// the metadata block lists online or offline (status non-zero means online),
					// current and unique listeners, peak, maximum and bitrate, one per line.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String line = System.getProperty("line.separator");
						String metadata = "";
						if (streamInfo.getTitle().length() > 0) {
							trackInfoTitle = item.title + line + line + streamInfo.getTitle();
						}else{
							trackInfoTitle = item.title;
						}
                        metadata = (streamInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                        line +
                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + line +
                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + line +
                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + line +
                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
						trackInfoShoutcast = metadata;
					}else{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
                    // Artist, album and year are always emptied on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog creates the dialog through onCreateDialog only the first time,
					// then onPrepareDialog fills it on every show.
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			};
			handler.post(r);
		}
	}

	void clearTrackInfo(){
		pendingTask = null;
		pendingTrack = null;
	}

	void refreshTrackInfoView(){
		trackInfoScrollY = 0;
	}

	void showTrackInfoDialog(){
	}

	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Managed dialogs are created once per id and kept until removeDialog, which is why the
	 * progress dialog is removed after each fetch so the next request creates it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		android.support.v7.app.AlertDialog.Builder builder;
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its children later.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo, which stops
							// onPrepareDialog filling the view and onSaveInstanceState recording
							// its scroll position.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					                                   @Override
					                                   public void onCancel(DialogInterface dialogInterface) {
						                                   // Cancelling the progress dialog interrupts the
						                                   // running task and removes the dialog; when no task
						                                   // is stored the dialog is only dismissed by the
						                                   // cancel itself.
						                                   if (pendingTask != null) {
							                                   pendingTask.cancel(true);
							                                   pendingTask = null;
							                                   pendingTrack = null;
							                                   removeDialog(DIALOG_GETTING_TRACK_INFO);
						                                   }
					                                   }
				                                   }
				);
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO){
			if (showingTrackInfo && trackInfoView != null){
				TextView titleText = (TextView)(trackInfoView.findViewById(R.id.title_text));
				if (titleText != null){
					if (trackInfoTitle != null && trackInfoTitle.length() > 0){
						titleText.setText(trackInfoTitle);
					}else{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)(trackInfoView.findViewById(R.id.artist_text));
				if (trackInfoArtist != null && trackInfoArtist.length() > 0){
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null){
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}else{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)(trackInfoView.findViewById(R.id.album_text));
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null){
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}else{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)(trackInfoView.findViewById(R.id.year_text));
				if (trackInfoYear != null && trackInfoYear.length() > 0){
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}else{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}else{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)(trackInfoView.findViewById(R.id.description_text));
				if (trackInfoDescription != null && trackInfoDescription.length() > 0){
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null){
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll offset is applied in a posted runnable so it runs after the
						// new text has been laid out.
						final ScrollView scrollview = (ScrollView)(trackInfoView.findViewById(R.id.scrollview));
						if (scrollview != null){
							scrollview.post(new Runnable() {
								public void run(){
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}else{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}else if (id == DIALOG_GETTING_TRACK_INFO){
			if (pendingTrack != null){
				AudioItem track = pendingTrack;

				// Live streams are downloaded with Downloader unless the uri matches lastBadHtml,
				// in which case empty stream info is shown at once without a network request.
				if (track.trackType.isLiveStream()){
					if (isNewBadHtml(track.uri)) {
						pendingTrack = track;
						Podcast26307TrackDownloadListener listener = new Podcast26307TrackDownloadListener(this, track);
						Downloader downloader = new Downloader(listener);
						pendingTask = downloader;
						downloader.execute(new String[]{track.uri});
					}else{
						showTrackInfo(track, StreamInfo.empty());
					}
				}else {
					pendingTrack = track;
					Podcast26307TrackInfoCallback listener = new Podcast26307TrackInfoCallback(this, track);

					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String fileName = track.uri;
							String folder = playlist.folder;
							// Assets are opened relative to the playlist folder when one is set.
							// Example: folder "audio" and uri "a.mp3" → "audio/a.mp3".
							if (folder != null && !"".equals(folder)){
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException ioexcept) {
							ioexcept.printStackTrace();
							pendingTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Podcast26307TrackInfoRunnable(this, track));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(new String[]{track.uri});
					}
				}
			}else{
				// Reaching the progress dialog with no pending track posts the error runnable
				// instead of starting a fetch.
				if (handler != null){
					handler.post(new Podcast26307TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public void onClick(View view){
		if (view != null){
			int id = view.getId();
			if (id == R.id.play){
				if (audioService != null){
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) trackIndex = playlist.getCurrentIndex();
					playIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
					startService(playIntent);
				}
			}else if (id == R.id.pause){
				if (audioService != null){
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}else if (id == R.id.stop){
				if (audioService != null){
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}else if (id == R.id.prev){
				if (isPlayingThisPlaylist()) {
					Intent stopIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}else{
					if (playlist != null){
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null){
							adapter.notifyDataSetChanged();
						}
					}else{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}else if (id == R.id.next){
				if (isPlayingThisPlaylist()) {
					Intent stopIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}else{
					if (playlist != null){
						playlist.advance(Playlist.TrackAdvance.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null){
							adapter.notifyDataSetChanged();
						}
					}else{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}else if (id == R.id.indicator_shuffle){
				String message;
				Playlist.ShuffleMode shuffleMode;
				// Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, applies it to
				// the local playlist and, when the service holds this playlist, to the service's
				// instance too.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL){
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}else{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) playlist.shuffleMode = shuffleMode;
				if (isPlayingThisPlaylist()) audioService.getPlaylist().shuffleMode = shuffleMode;
				if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				toast.setText(message);
				toast.show();
			}else if (id == R.id.indicator_repeat){
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or a null repeat
				// mode counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, stores its enum name in a named
	 * preferences file, and shows a toast only for a non-empty message; the options menu passes
	 * null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message){
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app672575.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				// commit writes synchronously, so getSavedRepeatMode sees the value right away.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0){
			if (message != null && message.length() > 0){
				if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null){
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Reads the stored mode name with OFF as default; a name that no longer matches an enum
	 * constant makes valueOf throw IllegalArgumentException, which is caught and also yields OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode(){
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app672575.SoundBoardActivity", MODE_PRIVATE);
		String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
		try {
			return Playlist.RepeatMode.valueOf(name);
		} catch (IllegalArgumentException e) {
			return Playlist.RepeatMode.OFF;
		}
	}

	/**
	 * Cached lookup of the track title view; playTrack and onStop reset it so it is looked up
	 * again.
	 */
	private TextView trackTitleView;
	private String statusText;
	
	/**
	 * Stores the text for onSaveInstanceState even when the view cannot be found yet.
	 */
	private void setStatusText(String text){
		statusText = text;
		if (trackTitleView == null){
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null){
			trackTitleView.setText(text);
		}
	}

	/**
	 * True whenever the bound service holds the same playlist as this screen, whether or not it is
	 * currently playing.
	 */
	private boolean isPlayingThisPlaylist(){
		boolean same = false;
		if (audioService != null){
			if (playlist != null){
				if (playlist.isSamePlaylist(audioService.getPlaylist())){
					same = true;
				}
			}
		}
		return same;
	}

	/**
	 * audioBound turns true on connection and audioBindRequested on request; together they keep
	 * startAudioService from binding twice and tell onStop to unbind.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * On connection an empty service receives this playlist; a service already holding the same
	 * playlist lends its instance to the activity and adapter so both share the current index and
	 * state; a service holding another non-empty playlist is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;
			if (playlist != null && audioService != null){
				Playlist service = audioService.getPlaylist();
				if (service == null || service.size() == 0){
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}else {
					if (playlist.isSamePlaylist(service)) {
						// From here on this.playlist and the service refer to the same object.
						playlist = service;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null){
							adapter.setPlaylist(service);
						}
					}
				}

				// Each connection starts a fresh cache sync, now with the player state available.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) cacheSyncTask.execute();

				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// The options menu is rebuilt because the go-to-current-track item depends on the
			// service.
			supportInvalidateOptionsMenu();
		}

		public void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};

	/**
	 * On connection it asks the service to load this screen's cache file, whose LOADED broadcast
	 * starts another sync, gives the adapter the cache and runs an immediate sync; on disconnect
	 * the adapter loses the cache reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.requestCache("Podcast26307_cache.dat");
			if (audioService != null){
				if (playlist != null){
					if (playlist.isSamePlaylist(audioService.getPlaylist())){
						audioService.setAutoPlay(true);
					}
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null){
				adapter.setCache(audioCacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) cacheSyncTask.execute();
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null){
				adapter.setCache(null);
			}
		}
	};
	
	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread.
	 */
	private Handler handler=new Handler();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private boolean blinkVisible = false;
	/**
	 * Each run flips the time label's visibility. Example: blinkVisible starts false, so the first
	 * run hides the label and sets the flag, and the second run shows it again.
	 */
	private BlinkTimer progressRunnable = new BlinkTimer(new Runnable(){
		@Override
		public void run(){
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible ? true : false;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time label; a position of -1 shows "0:00".
	 * It reposts itself every 1000 ms only while the service is playing, so it stops after pause
	 * or stop.
	 */
	private Runnable positionUpdater=new Runnable(){
		@Override
		public void run(){
			if(audioService != null){
				if(seekBar != null){
					int position = audioService.getPosition();
					if(position != -1){
						seekBar.setProgress(position);
						if(timeCurrentView == null){
							timeCurrentView = (TextView)(findViewById(R.id.time_current));
						}
						if(timeCurrentView != null){
							timeCurrentView.setText(TimeFormatter.formatMillis(position));
						}
					}else{
						seekBar.setProgress(position);
						if(timeCurrentView == null){
							timeCurrentView = (TextView)(findViewById(R.id.time_current));
						}
						if(timeCurrentView != null){
							timeCurrentView.setText("0:00");
						}
					}
					if(audioService.isPlaying()){
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void setContentView(){

		setContentView(R.layout.audio_main);
	}

	@Override
    public void onCreate(android.os.Bundle bundle){
        super.onCreate(bundle);

		setToolbarTitle(R.string.Podcast26307_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareColor == -1){
		    shareColor = com.mivorio.dev245803.app672575.AppInfo.getActivityId(this);
        }

        boolean isStateSaved = false;
        if (bundle != null){
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrack = bundle.getParcelable("GettingTrackInfo");
			// A fetch that was in flight before recreation marks the state as saved, which changes
			// the load age below.
			if (pendingTrack != null) isStateSaved = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");
			if (statusText != null){
				setStatusText(statusText);
			}

			// Remembers that the refresh spinner was requested before the menu item existed, so
			// onCreateOptionsMenu can show it.
			progressInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		// While the manager is loading or expanding no second load starts; on a fresh start the
		// expandable flag is still computed, and the spinner shows during an expansion.
		if (Podcast26307_PlaylistManager.isLoadingOrExpanding(this)){
			if (bundle == null){
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26307_track_types, R.array.Podcast26307_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast26307_PlaylistManager.isExpanding(this)){
				showRefreshProgress();
			}
		}else{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26307_track_types, R.array.Podcast26307_track_files);
			if (playlistExpandable){
				needRefreshAction = true;
				long maxAgeMillis = 0;
				// Max age is 0 when the track info dialog was showing or a fetch was saved, and 24
				// × 60 × 60 × 1000 = 86,400,000 ms otherwise.
				if (showingTrackInfo || isStateSaved){
					maxAgeMillis = 0;
				}else{
					maxAgeMillis = 24 * 60 * 60 * 1000;
				}
				startPlaylistLoad(maxAgeMillis);
			}else {
				// The fixed playlist is built from the file, title, description and type arrays
				// with manual load mode, repeat OFF and the current shuffle mode, then handed to
				// the adapter.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Podcast26307/podcast_playlist_672575_245803_26307";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast26307_track_files, R.array.Podcast26307_track_titles, R.array.Podcast26307_track_descriptions, R.array.Podcast26307_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.activityClassName = "com.mivorio.dev245803.app672575.Podcast26307_Episode";
				this.playlist = tracksBuilder.build();
				refreshAdapter();
			}
		}

		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, bannerLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null){
			lastDisplayRotation = display.getRotation();
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file with the given maximum age; the
	 * result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMillis){
		Intent i = new Intent("com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.action.LOAD", null, this, Podcast26307_PlaylistManager.class);
		i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26307_playlist.json");
		i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * Binds with a START intent only when no bind is active or requested.
	 */
	private void startAudioService(){
		if (! audioBound && ! audioBindRequested){
			audioBindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
    protected void onStart(){
        super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		startAudioService();

        if (! cacheBound && ! cacheBinding){
			cacheBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(bindIntent, cacheConnection, BIND_AUTO_CREATE);
		}
		
		if (cacheReceiver == null){
			IntentFilter fileDownloadedFilter = new IntentFilter("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
			fileDownloadedFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
			fileDownloadedFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
			fileDownloadedFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
			fileDownloadedFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
			fileDownloadedFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
			fileDownloadedFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
			fileDownloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) registerReceiver(cacheReceiver, fileDownloadedFilter);
		}

		if (audioServiceReceiver == null){
			IntentFilter stateChangedFilter = new IntentFilter("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
			stateChangedFilter.addAction("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateChangedFilter.addAction("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
			stateChangedFilter.addAction("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
			stateChangedFilter.addAction("com.mivorio.dev245803.app672575.broadcast.ERROR");
			stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, stateChangedFilter);
		}

		if (ringtoneReceiver == null){
			IntentFilter ringtoneSet = new IntentFilter("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET");
			ringtoneSet.addAction("com.mivorio.dev245803.app672575.SetRingtoneService.ERROR");
			ringtoneSet.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, ringtoneSet);
		}

		if (playlistReceiver == null){
			IntentFilter playlistLoaded = new IntentFilter("com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistLoaded.addAction("com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistLoaded.addAction("com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistLoaded.addAction("com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistLoaded.addAction("com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.broadcast.ERROR");
			playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) registerReceiver(playlistReceiver, playlistLoaded);
		}
    }

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist and, when bound,
	 * the cache, then scrolls to the saved list index. A pending refresh plays track 0 when the
	 * service is stopped, or paused on another playlist.
	 */
	private void refreshAdapter(){
		if (recyclerView != null){
		    if (recyclerView.getAdapter() == null){
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        audioCacheService,
                        R.layout.podcast_list_row_podcast26307));
            }else{
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null){
                    ((PlaylistAdapter)adapter).setPlaylist(playlist);
                    if (audioCacheService != null){
                        ((PlaylistAdapter)adapter).setCache(audioCacheService);
                    }
                }
            }

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null){
				int inSaved = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null){
					layoutManager.scrollToPosition(inSaved);
				}
			}

			if (refreshPending && playlist != null && audioService != null) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)){
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Prefers the local playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode(){
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null){
			if (playlist != null){
				shuffleMode = playlist.shuffleMode;
			}else if (audioService != null){
				shuffleMode = audioService.getShuffleMode();
			}else{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

    @Override
    protected void onStop(){
        super.onStop();

		if (playlistExpandable && ! Podcast26307_PlaylistManager.isSavingOrExpanding(this)){
			savePlaylist();
		}
		
		if (cacheSyncTask != null){
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null){
            ((PlaylistAdapter)adapter).setCache(null);
        }

        if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (cacheReceiver != null){
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null){
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null){
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null){
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
		
		if (pendingTask != null){
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
    }

	@Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
    protected void onResume(){
		super.onResume();
	}

	@Override
	protected void onPause(){
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

    @Override
    protected void onRestart(){
        super.onRestart();

		if (playlistExpandable){
			AdLoader.resume();

			PlaylistStatus status = Podcast26307_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED){
				expandPlaylist();
			}else if (status == PlaylistStatus.SAVED){
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				startPlaylistLoad(maxAgeMillis);
			}
		}
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(android.os.Bundle outState){
		super.onSaveInstanceState(outState);
		
		if (pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null){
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

		outState.putBoolean("StartProgressWhenActionReady", progressInProgress);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean progressInProgress;

    /**
     * If the refresh item does not exist yet, the request is remembered in progressInProgress and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress(){
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressInProgress = false;
        }else{
            progressInProgress = true;
        }
    }

    private void hideRefreshProgress(){
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressInProgress = false;
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE intent starts,
     * so the service is handed the current instance.
     */
    private void savePlaylist(){
        Intent i = new Intent("com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.action.SAVE", null, this, Podcast26307_PlaylistManager.class);
        i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26307_playlist.json");
        Podcast26307_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Publishes a base playlist built with the same settings as the fixed one but without tracks,
     * passes the track resource ids and asks the service to save after expanding; the spinner
     * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist(){
        Intent i = new Intent("com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast26307_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast26307/podcast_playlist_672575_245803_26307";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev245803.app672575.Podcast26307_Episode";
        Playlist pl = builder.build();
        Podcast26307_PlaylistManager.setCurrentPlaylist(pl);
        i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26307_track_files);
        i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26307_track_titles);
        i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26307_track_descriptions);
        i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26307_track_types);
        i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26307_playlist.json");
        i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshProgress();
    }

	private boolean shareEnabled = false;
	private boolean showShareAction = false;

    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces the local one and
     * may be attached to the service, a missing one triggers expansion, and errors stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();
			

			if ("com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
				boolean isPlaying = false;
				// isPlaying is also true when the service has no playlist at all, so the new
				// playlist is handed over in that case too.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					isPlaying = true;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// getShuffleMode still reads the old playlist here, so the shuffle mode carries
				// over to the replacement, while the repeat mode comes from preferences.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updated = Podcast26307_PlaylistManager.getCurrentPlaylist();
				if (updated != null) {
					playlist = updated;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					if (audioService != null) {
						if (updated != null) {
							// the service keeps its own playlist unless it is this one or an equivalent one
							boolean attach = true;
							Playlist service = audioService.getPlaylist();
							if (service != null) {
								if (! service.equals(playlist)) {
									if (service.isSamePlaylist(updated)) {
										int i = service.getCurrentIndex();
										if (i == -1 || ! AudioItem.areSameTrack(service.getItem(i), audioService.getCurrentItem())) {
											AudioItem current = audioService.getCurrentItem();
											if (current != null) {
												i = updated.indexOf(current);
												if (i == -1) {
													i = updated.indexOfUri(current.uri);
												}
											} else {
												i = -1;
											}
										}
										if (updated.isValidIndex(i)) updated.setCurrentIndex(i);
									} else {
										attach = false;
									}
								}
								if (attach) updated.playbackState = audioService.getPlaybackState();
							}
							if (attach) {
								audioService.setPlaylist(updated);
								audioService.playerType = 2;
							}
						}
					}

					refreshAdapter();
					// The freshly loaded playlist is saved back through the manager straight away.
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}else if ("com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				// A playlist that could not be loaded is rebuilt by expansion instead.
				expandPlaylist();
			}else if ("com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
				boolean isPlaying = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					isPlaying = true;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updated = Podcast26307_PlaylistManager.getCurrentPlaylist();
				if (updated != null) {
					playlist = updated;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					if (audioService != null) {
						if (updated != null) {
							boolean attach = true;
							Playlist service = audioService.getPlaylist();
							if (service != null) {
								if (! service.equals(playlist)) {
									if (service.isSamePlaylist(updated)) {
										int i = service.getCurrentIndex();
										if (i == -1 || ! AudioItem.areSameTrack(service.getItem(i), audioService.getCurrentItem())) {
											AudioItem current = audioService.getCurrentItem();
											if (current != null) {
												i = updated.indexOf(current);
												if (i == -1) {
													i = updated.indexOfUri(current.uri);
												}
											} else {
												i = -1;
											}
										}
										if (updated.isValidIndex(i)) updated.setCurrentIndex(i);
									} else {
										attach = false;
									}
								}
								if (attach) updated.playbackState = audioService.getPlaybackState();
							}
							if (attach) {
								audioService.setPlaylist(updated);
								audioService.playerType = 2;
							}
						}
					}

					refreshAdapter();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			}else if ("com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){

			}else if ("com.mivorio.dev245803.app672575.Podcast26307.PlaylistManager.broadcast.ERROR".equals(action)){
				String statusString = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS");
				if (statusString != null){
					// Only an ERROR_EXPANDING status hides the spinner; other error statuses leave
					// the screen unchanged.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					if (status == PlaylistStatus.ERROR_EXPANDING){
						hideRefreshProgress();
					}
				}
			}
		}
	}

    /**
     * Context menu group ids; each names an action, while the item id carries the row position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

	/**
	 * These codes serve both as pending action values and as permission request codes; the
	 * settings screen uses a separate request code, 50, handled in onActivityResult.
	 */
	private static final int MIVORIO_WRITE_STORAGE_RINGTONE_PERMISSION = 1;
	private static final int MIVORIO_WRITE_STORAGE_NOTIFICATION_PERMISSION = 2;
	private static final int MIVORIO_WRITE_STORAGE_ALARM_PERMISSION = 3;
	private static final int MIVORIO_WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Before API 23 no special permission exists, so the method returns true; from 23 it asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings(){
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23){
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private int retainedSafeRegion = -536870913;
	private int retainedColorRegion = -536870913;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		if (requestCode == MIVORIO_WRITE_SETTINGS_REQUEST_CODE){
			if (canWriteSettings()){
				if (pendingPermissionRequest != -1 && pendingPermissionExtra != -1){
					requestStoragePermission(pendingPermissionRequest, pendingPermissionExtra);
				}
			}else{
				pendingPermissionRequest = -1;
				pendingPermissionExtra = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction){
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}else{
			menu.removeItem(R.id.share);
		}

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressInProgress) {
                showRefreshProgress();
            }
        }else{
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null){
			boolean enable = true;
			if (playlist != null && audioService != null){
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (!isCurrent || trackIndex == -1){
					enable = false;
				}
			}else{
				enable = false;
			}
			gotoItem.setVisible(enable);
		}
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
            	savePosition();
				expandPlaylist();
				break;

			case R.id.goto_current_track:
				if (playlist != null && audioService != null){
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (isCurrent && trackIndex != -1){
						Intent i = new Intent(this, Podcast26307_Episode.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("TRACK_INDEX", trackIndex);
						Podcast26307_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(i);
					}else{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }else{
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }else{
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }else{
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }else{
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
            break;

            case R.id.share:
                String message = "";
                // With an active service the message is the now-playing text, unless it equals the
                // no_track string, followed by the current uri; otherwise buildTitle of the
                // playlist's current item, and finally the app name.
                if (audioService != null && audioService.isActive()) {
                    String artist = audioService.getNowPlayingText();
                    if (artist != null && artist.length() > 0 && ! artist.equals(getString(R.string.no_track))) {
                        message += getString(R.string.listening_to, artist);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (message.length() > 0){
                            message += " ";
                        }
                        message += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message += buildTitle(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message += getString(R.string.listening_to, com.mivorio.dev245803.app672575.AppInfo.getAppName(this, shareColor));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(i);
                break;

			case R.id.stop:
				if (audioService != null){
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.preferences:
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				break;

			default:
				handled = false;
				break;
        }

        if (!handled){
        	handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

	private boolean retainingInstance;
	private int lastDisplayRotation = -1;

	/**
	 * Stores the first fully visible row, with -1 from an empty or partly scrolled list treated as
	 * 0, plus the playback state name and current track index, in this activity's own preferences
	 * file, which is separate from the named file used for repeat mode.
	 */
	private void savePosition(){
		if (layoutManager != null){
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) position = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null){
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null){
					editor.putInt(PREF_LIST_INDEX, position);
					if (playlist != null){
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Preference keys; PREF_LIST_INDEX is read back by refreshAdapter to restore the scroll
	 * position.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_TRACK_INDEX = "currentTrack";
}
