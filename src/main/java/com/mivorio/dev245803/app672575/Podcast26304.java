/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onStart binds both services and registers four
 * broadcast receivers, and onStop saves the playlist when it is expandable, cancels the cache
 * refresh task, unbinds both services and unregisters the receivers. The playlist is built
 * straight from string-array resources in onCreate, or, when those resources are expandable,
 * Podcast26304_PlaylistManager loads or expands it. The manager reports back by broadcast and
 * hands the result over through its static current playlist. Context-menu group ids select each
 * track action, and ringtone-style saves park their arguments in pendingFileGroup and
 * pendingFileType while storage or write-settings permission is requested. The playlist, both
 * service references and the bound and binding flags are shared by all of these callbacks, so most
 * methods check them for null first.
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
 * Listens for taps on the transport buttons (play, pause, stop, prev, next, shuffle, repeat), for
 * row taps and for row context menus raised by PlaylistAdapter.
 */
public class Podcast26304 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 * WRITE_SETTINGS_REQUEST is the request code that onActivityResult matches after the system
	 * write-settings screen returns.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;
	static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Passed to requestCache when the cache service connects, and compared with the FILENAME extra
	 * of the LOADED broadcast so that only this screen's cache triggers a refresh.
	 */
	private final static String CACHE_FILENAME = "Podcast26304_cache.dat";
	/**
	 * One file name serves the LOAD, SAVE and EXPAND requests, so a saved playlist is found again
	 * under the same name by a later load.
	 */
	private final static String PLAYLIST_FILENAME = "Podcast26304_playlist.json";
	/**
	 * Set as the mount path on both playlist builders (onCreate and expandPlaylist), so both
	 * sources produce playlists with the same path.
	 */
	private final static String PLAYLIST_PATH = "Podcast26304/podcast_playlist_672575_245803_26304";
	/**
	 * Set as the landing page on each playlist this screen builds.
	 */
	private final static String EPISODE_ACTIVITY = "com.mivorio.dev245803.app672575.Podcast26304_Episode";

	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();
	/**
	 * -1 means unset; onCreate replaces it with AppInfo.getActivityId, and the share fallback text
	 * passes it to AppInfo.getAppName.
	 */
	int themeColor = -1;

	/**
	 * Static flag that gates the Download and Download-and-Play context menu entries in
	 * onCreateItemContextMenu.
	 */
	private static boolean cacheEnabled = false;

	/**
	 * A save waiting on a permission: group 1, 2 or 3 selects ringtone, notification or alarm, and
	 * type holds the playlist position of the track. Both are -1 when nothing is pending.
	 */
	private int pendingFileGroup = -1;
	private int pendingFileType = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Null until it is built from resources in onCreate or delivered by a PlaylistManagerReceiver
	 * broadcast; it can also be swapped for the service's own instance when the audio service
	 * connects.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheAdapterSource;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Holds the most recently started task; each new start replaces the reference, and onStop
	 * cancels only the one held.
	 */
	private CacheRefreshTask refreshTask;

	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * A single Toast is reused so that quick repeated taps on shuffle or repeat replace the text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	private int lastSeekPosition = -536870913;
	private int lastDuration = -536870913;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast relies on the service's onBind returning a ServiceBinder whose serviceRef
			// yields the AudioService instance.
			ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>)service;
		     audioService = binder.serviceRef.get();
		     audioServiceBound = true;

			if (Podcast26304.this.playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();

				// Three cases: the service has no playlist, so it is given ours with autoplay; it
				// already holds the same playlist, so we adopt the service's instance so that its
				// current index and state show in the list; or it holds some other playlist, which
				// is left untouched.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(Podcast26304.this.playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					Podcast26304.this.playlist = svcPlaylist;
					audioService.playerType = 2;
					audioService.setAutoPlay(true);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(svcPlaylist);
				}

				// With the service now known, the cache statuses can be matched against what the
				// player is doing, so a fresh CacheRefreshTask runs.
				refreshTask = new CacheRefreshTask();
				if (refreshTask != null) refreshTask.execute();

				// A pending refresh request plays the first track once and then clears the flag,
				// so a later reconnect does not start it again.
				if (Podcast26304.this.needsRefresh) {
					playTrack(0);
					Podcast26304.this.needsRefresh = false;
				}
			}
			// Rebuilds the options menu so that the visibility of goto_current_track, which
			// depends on audioService, is recomputed.
			supportInvalidateOptionsMenu();
		}

		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder service) {
			@SuppressWarnings("unchecked")
			ServiceBinder<AudioCacheService> binder =
					(ServiceBinder<AudioCacheService>)service;
			audioCacheService = binder.serviceRef.get();
			cacheBound = true;
			// Asks the service to load this screen's cache file; the LOADED broadcast naming
			// CACHE_FILENAME then starts another refresh in AudioCacheServiceReceiver.
			audioCacheService.requestCache(CACHE_FILENAME);

			// If the service is already playing our playlist, autoplay is switched back on for it.
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			// The adapter reads cache statuses from the service to draw each row, so it gets the
			// service as soon as it connects.
			if (adapter != null) adapter.setCache(audioCacheService);

			refreshTask = new CacheRefreshTask();
			if (refreshTask != null) refreshTask.execute();
		}

		// The adapter is given a null cache so that rows stop querying a service that has gone
		// away.
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheAdapterSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setCache((CacheSnapshot) null);
		}
	};

	/**
	 * Binding is set when bindService is called and bound when the connection arrives; onStop
	 * unbinds if either is set, so a bind that is still in progress is released as well.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean cacheBound;
	private boolean cacheBinding;

	private Podcast26304.AudioServiceReceiver audioServiceReceiver;
	private Podcast26304.AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * When true, the first track is played once the service connects or the adapter refreshes,
	 * after which the flag is cleared.
	 */
	private boolean needsRefresh;
	/**
	 * True when the track resources must be expanded by the PlaylistManager instead of being built
	 * directly; it is kept across recreation in the saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * 86,400,000 ms, passed as the maximum age when loading a saved playlist.
	 */
	private static final int MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

	// Options options
	private boolean ringtoneOptionEnabled = false;
	/**
	 * Like the ringtone flag above, these gate context menu groups 1 to 4 and the toolbar share
	 * action; each is false here, so the matching actions are skipped.
	 */
	private boolean notificationOptionEnabled = false;
	private boolean alarmOptionEnabled = false;
	private boolean shareOptionEnabled = false;
	private boolean shareOnToolbar = false;

	// Current time flashing
	private boolean titleBlinkVisible = false;
	private TextView trackTitleView;
	/**
	 * Each run flips the current-time view between VISIBLE and INVISIBLE, so repeated runs make it
	 * blink; titleBlinkVisible holds the state to apply next.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}});

	// Updates the seek bar and the current time once a second while playing
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 from the service is shown as 0:00 instead of being
					// formatted.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// The updater reposts itself only while the service is playing, so it
						// stops by itself on pause or stop. Because onStop nulls seekBar, a run
						// that is already queued after stop does nothing and is not posted again.
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}};

	// Track menu
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before the menu item exists; onCreateOptionsMenu
	 * applies it once the item is created.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean refreshActionNeeded;

	// Track info
	private View trackInfoView;
	/**
	 * This flag and the trackInfo strings below are filled by showTrackInfo, saved and restored
	 * across recreation, and read by onPrepareDialog to lay out the info dialog.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY; // restore scroll position to this Y
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Uri of a stream whose info fetch already failed; hasNewBadHtml compares against it so that
	 * the same stream is not fetched again. It is volatile, so a write from another thread is seen
	 * by the UI thread.
	 */
	volatile String lastBadHtml;
	AudioItem pendingTrackItem;	// track we're getting station info for
	/**
	 * The background task fetching track info; it is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask pendingTrackTask;

	/**
	 * Created on the thread that builds the activity, so work posted from background callbacks
	 * such as showTrackInfo runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * The last text shown in the track title view, saved so onCreate can show it again after
	 * recreation.
	 */
	private String statusText;
	private int toolbarColor;

	/**
	 * Builds share text as the title, then album, artist and date in brackets, then the uri, each
	 * part omitted when empty. With title "Ep 1", artist "Ann", no album or date, and uri
	 * "ep1.mp3", the result is listening_to applied to "Ep 1 (Ann) ep1.mp3". With no title, only
	 * the uri is used.
	 */
	private String describeTrack(AudioItem track) {
		String trackDesc = "";

		if (track != null && track.title != null && track.title.length() > 0) {
			String album = track.album;
			String artist = track.artist;
			String date = track.date;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasDate = date != null && date.length() > 0;

			trackDesc = track.title;

			// The bracketed part appears only when at least one of album, artist or date is set,
			// and keeps the order album, artist, date, separated by commas.
			if (hasAlbum || hasArtist || hasDate) {
				trackDesc += " (";
				if (hasAlbum) {
					trackDesc += album;
					if (hasArtist) trackDesc += ", " + artist;
					// DateParser turns the stored date string into a Date, which is formatted as
					// an abbreviated date without a time.
					if (hasDate) trackDesc += ", " + DateUtils.formatDateTime(this,
							DateParser.parse(date).getTime(),
							DateUtils.FORMAT_ABBREV_ALL |
							DateUtils.FORMAT_SHOW_DATE);
				} else if (hasArtist) {
					trackDesc += artist;
					if (hasDate) trackDesc += ", " + DateUtils.formatDateTime(this,
							DateParser.parse(date).getTime(),
							DateUtils.FORMAT_ABBREV_ALL |
							DateUtils.FORMAT_SHOW_DATE);
				} else {
					trackDesc += DateUtils.formatDateTime(this,
							DateParser.parse(date).getTime(),
							DateUtils.FORMAT_ABBREV_ALL |
							DateUtils.FORMAT_SHOW_DATE);
				}
				trackDesc += ")";
			}

			if (trackDesc.length() > 0) trackDesc += " ";
			// The uri always follows the title and its bracketed details, after a space.
			trackDesc += track.uri;
		} else if (track != null) {
			if (track.uri != null && track.uri.length() > 0) {
				trackDesc = track.uri;
			}
		}

		// The description is always wrapped in the listening_to resource string, including when it
		// is empty.
		return getString(R.string.listening_to, trackDesc);
	}

	/**
	 * Records the group and position first so that the permission callbacks can resume the save
	 * later. With storage permission granted, it sets the sound at once and clears the pending
	 * values. Otherwise it shows a rationale dialog first when the system asks for one, and then
	 * requests the permission with the group number as the request code.
	 */
	private void startFileSave(int group, int type) {
		pendingFileGroup = group;
		pendingFileType = type;

		// Verify we have the necessary permissions.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// After an earlier denial the user sees why storage access is needed, and only an OK
			// leads to the system request; cancel and back clear the pending save.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request the permission
							ActivityCompat.requestPermissions(Podcast26304.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingFileGroup);
							// The request code is the group (1, 2 or 3), which
							// onRequestPermissionsResult maps back to the sound type.
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingFileGroup = -1;
							pendingFileType = -1;
							break;

						}
					}}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingFileGroup = -1;
							pendingFileType = -1;
					}});
			} else {
				ActivityCompat.requestPermissions(Podcast26304.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					group);
			}
		} else {
			// No permission needed, or it's already been granted.
			switch (group) {
			// The group selects the RingtoneManager type, and the type argument, which actually
			// carries the track position, is passed on as the position.
			case 1:
				setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(type, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared here because the save is finished and no permission callback will follow.
			pendingFileGroup = -1;
			pendingFileType = -1;
		}
	}

	/**
	 * Asks the PlaylistManager service to load the saved playlist file, passing the given maximum
	 * age. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled
	 * by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent(
			"com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.action.LOAD", null,
			this, Podcast26304_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

		startService(intent);
	}

	/**
	 * May be called off the UI thread by the info callbacks, so the pending markers are cleared at
	 * once and all dialog work is posted to the handler. With stream info, the title gains the
	 * stream title after two line breaks, and a status block lists online state, listeners and
	 * bitrate. Without it, only the item title and description are shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		pendingTrackTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// The test uses reference inequality, so only the exact object returned by
					// StreamInfo.empty() counts as no stream info.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						// We're getting station info, not song info

						String lineBreak = System.getProperty("line.separator");
						// An empty stream title leaves just the item title, without the trailing
						// blank lines.
						if (streamInfo.getTitle().length() > 0) {
							trackInfoTitle = item.title + lineBreak + lineBreak +
									streamInfo.getTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String isOnline;
						// Any non-zero status is reported as online and zero as offline.
						if (streamInfo.status != 0) {
							isOnline = getString(R.string.metadata_status_online);
						} else {
							isOnline = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = isOnline + lineBreak +
								getString(R.string.metadata_current_listeners,
										streamInfo.currentListeners,
										streamInfo.uniqueListeners) + lineBreak +
								getString(R.string.metadata_peak_listeners,
										streamInfo.peakListeners) + lineBreak +
								getString(R.string.metadata_max_listeners,
										streamInfo.maxListeners) + lineBreak +
								getString(R.string.metadata_bitrate,
										streamInfo.bitrate);
					} else {
						// We're getting info about the current Title
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// of the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New content starts scrolled to the top instead of at a stale restored
					// offset.
					trackInfoScrollY = 0;

					Podcast26304.this.showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, and stores its name under REPEAT_MODE
	 * in the preferences file named after SoundBoardActivity; getSavedRepeatMode reads it back
	 * whenever a playlist is loaded or expanded. commit writes synchronously. The toast appears
	 * only for a non-empty message, so the options menu passes null to change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) this.audioService.setRepeatMode(repeatMode);
		if (this.playlist != null) this.playlist.repeatMode = repeatMode;

		SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev245803.app672575.SoundBoardActivity",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	void clearTrackInfo() {
		pendingTrackTask = null;
		pendingTrackItem = null;
	}

	void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}

	void showTrackInfoDialog() {
	}

	/**
	 * Both buttons share one click listener that tells them apart by which; a dismissal by back or
	 * by touching outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.ok, listener);
			builder.setNegativeButton(android.R.string.cancel, listener);
			builder.setOnCancelListener(cancelListener);
			builder.create().show();
	}

	/**
	 * False when the cache service is unbound or the uri is empty; otherwise it checks whether the
	 * file at the path the cache service maps for the uri exists.
	 */
	private boolean isCachedFileOnDisk(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * True when the uri is non-null and differs from the last failed one; for example, with
	 * lastBadHtml null, any non-null uri counts as new.
	 */
	private boolean hasNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Sends the user to the system Manage Write Settings screen for this package; the result
	 * returns through onActivityResult with WRITE_SETTINGS_REQUEST, which checks the setting again
	 * and resumes startFileSave with the stored group and position.
	 */
	private void requestSettingsPermission(int group, int type) {
		// We do not have the special system setting. Ask for it.
		this.pendingFileGroup = group;
		this.pendingFileType = type;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Request the permission
					Intent writeSettings = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri opens the settings page for this app in particular, so it
					// must match the app's package name.
					writeSettings.setData(Uri.parse("package:com.mivorio.dev245803.app672575"));
					startActivityForResult(writeSettings,
							WRITE_SETTINGS_REQUEST);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingFileGroup = -1;
					pendingFileType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingFileGroup = -1;
				pendingFileType = -1;
			}
		});
	}

	/**
	 * Gives a newly loaded playlist to the service while keeping the track it is on. If the
	 * service holds a different object that is not the same playlist as the new one, the method
	 * returns and another playlist keeps playing. If the service's index no longer points at its
	 * current item, the item is looked up in the new playlist, first as an item and then by uri.
	 * For example, a service with index -1 whose current item is at position 5 of the new list
	 * leaves the new list at index 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();

			if (svcPlaylist != null) {
				if (!svcPlaylist.equals(this.playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int svcTrackNum = svcPlaylist.getCurrentIndex();
					if (svcTrackNum == -1 ||
							!AudioItem.areSameTrack(svcPlaylist.getItem(svcTrackNum), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							svcTrackNum = newPlaylist.indexOf(currentTrack);
							if (svcTrackNum == -1) {
								svcTrackNum = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							svcTrackNum = -1;
						}
					}

					// An index that was not found (-1) is not applied, so the new playlist keeps
					// its own current index.
					if (newPlaylist.isValidIndex(svcTrackNum)) {
						newPlaylist.setCurrentIndex(svcTrackNum);
					}
				}

				// The playback state is copied whenever the service has a playlist, including when
				// it is the same object as ours, so the list shows the service's real state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Keeps the text in statusText for the saved state and looks up the view lazily, because
	 * onStop and playTrack null the cached reference.
	 */
	private void showTrackTitle(String title) {
		statusText = title;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the playlist's current index, reads the item from the adapter at the same position, and
	 * starts the service's play action with that index. A saved cache position is added as the
	 * seek target. If the service is not bound yet, it is bound here so that the connection
	 * callback can reconcile the playlists.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null)?(AudioItem)adapter.getItem(position):null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", position);

			if (audioCacheService != null) {
				int seekTo = audioCacheService.getProgress(item.uri);
				// Any value of zero or more is sent, so a track rewound to 0 restarts from the
				// beginning, while a negative value means nothing is saved and no seek extra is
				// added.
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekTo);
				}
			}

			startService(intent);
			// Dropping the cached view makes the next showTrackTitle look it up again.
			trackTitleView = null;

			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The checks run in order: external storage is mounted, a playlist exists, the position is
	 * valid, the item is not a live stream, and a ringtone needs telephony. Each failed check
	 * shows a long toast and stops. If all pass, the item, playlist folder and type go to
	 * SetRingtoneService, which answers with RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsRingtone(int position, int type) {
		// Check whether we have a SD card.
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {

			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(position))?playlist.getItem(position):null;

				if ( item != null) {	// We have the selected AudioItem
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeLabel(type)),
										Toast.LENGTH_LONG).show();
					} else {

						// A ringtone can't be set on a device without telephony
						TelephonyManager manager =
								(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

						// A missing TelephonyManager counts as cellular support; only
						// PHONE_TYPE_NONE blocks, and only for TYPE_RINGTONE, so notification and
						// alarm sounds still work on such devices.
						boolean cellularSupported = true;
						if (manager != null &&
								manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							cellularSupported = false;
						}

						if (!cellularSupported && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {

							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_TYPE", type);

							startService(setRingtoneIntent);
							}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeLabel(type)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String ringtoneTypeLabel(int type) {
		String typeLabel;

		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeLabel;
	}

	/**
	 * Builds a playlist template holding only settings (path, manual load mode, current shuffle
	 * mode, repeat OFF and the landing activity) and publishes it through the manager's static
	 * current playlist. The EXPAND intent then carries the resource ids of the files, titles,
	 * descriptions and types, and asks for a save after expanding. The refresh spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(),
			Podcast26304_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Mount path
		builder.path = PLAYLIST_PATH;
		// getShuffleMode reads the current playlist, so the user's shuffle choice carries over to
		// the expanded playlist.
		builder.loadMode = Playlist.LoadMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// Landing page
		builder.activityClassName = EPISODE_ACTIVITY;

		Podcast26304_PlaylistManager.setCurrentPlaylist(
			builder.build());

		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast26304_track_files);

		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast26304_track_titles);

		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast26304_track_descriptions);

		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast26304_track_types);

		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and afterwards reuses it, giving it the new playlist
	 * and the cache. The scroll position saved by saveListPosition is then restored. A pending
	 * refresh plays track 0 only when the service is stopped, or is paused on some other playlist;
	 * the flag is cleared in every case.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// The activity is passed three times: as the context, as the row click listener
				// and as the context menu listener.
				recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast26304));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Reads the index saved under listIndex by saveListPosition, defaulting to the top
				// of the list.
				int pos = prefs.getInt("listIndex", 0);
				if ( layoutManager != null) layoutManager.scrollToPosition(pos);
			}

			if (needsRefresh && playlist != null && audioService != null) {
				boolean isOurPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isOurPlaylist)) {
					playTrack (0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * Takes the mode from the playlist, then from the service, and falls back to SEQUENTIAL when
	 * both are null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev245803.app672575.SoundBoardActivity",
						Context.MODE_PRIVATE);
		// With nothing stored, the name of OFF is the default; a stored string that is not a
		// constant name makes valueOf throw IllegalArgumentException.
		return Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION, as for an empty list or when no
			// row is fully visible, is stored as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) pos = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					// Playback state and current index are stored only when a playlist exists,
					// while listIndex is stored in any case.
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isOurPlaylistPlaying() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSystemSettings() {
		// Check the system settings permission, if necessary
		boolean writeOK = true;
		// Before API 23 (M) there is no runtime write-settings permission, so the result stays
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeOK = Settings.System.canWrite(this);
		}
		return writeOK;
	}

	/**
	 * Until onCreateOptionsMenu creates the refresh item there is nothing to attach the spinner
	 * to, so the request is remembered and applied there.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshProgressPending = false;
	}

	/**
	 * The playlist is published through the manager's static slot before the SAVE intent, because
	 * the intent carries only the file name; completion arrives as a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
	Intent intent = new Intent(
			"com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.action.SAVE",
			null, this, Podcast26304_PlaylistManager.class);
			intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

			Podcast26304_PlaylistManager.setCurrentPlaylist(playlist);
			startService(intent);
	}
	private void bindAudioService() {
		// The two flags guard against a second bind while one is connected or still pending.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev245803.app672575.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored. The playlist is published statically so the episode
		// screen can read it, and the launch goes through AdLoader.launch instead of
		// startActivity. CLEAR_TOP reuses an episode screen that is already on the stack.
		if( position >= 0) {
			Intent intent = new Intent(this, Podcast26304_Episode.class);
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast26304_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.launch(this, new ActivityLauncher(this, intent));
		}
	}


	/**
	 * Each entry's group id encodes the action and its item id is the row position, which
	 * onContextItemSelected reads back. Remote, uncached items get download, cancel and stream
	 * entries, and pause, stop or rewind based on the live service state. Other items get play,
	 * pause, stop, rewind and delete based on the playlist's stored state. All cache and playback
	 * entries need a bound cache service, so without it only the share entry, when enabled, can
	 * appear.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			// Add menu options

			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Cache status options
			if(audioCacheService != null) {
				if (item != null &&
						item.isRemote() &&
						!item.isLocal() &&
						!audioCacheService.isCached(item.uri)) {

					// Download
					if(cacheEnabled) {
						// Downloading is offered unless the item is already queued, downloading,
						// downloaded or playing; a streaming item still gets a plain Download but
						// not Download and Play.
						boolean isDownloadable = false;
						String uri = item.uri;
						if (audioCacheService != null) {
							CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
							if (status != CacheItem.CacheStatus.QUEUED &&
									status != CacheItem.CacheStatus.DOWNLOADING &&
									status != CacheItem.CacheStatus.DOWNLOADED &&
									status != CacheItem.CacheStatus.PLAYING) {
								isDownloadable = true;
							}
						}

						if (isDownloadable) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(
										11,
										position,
										Menu.NONE,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(
									12,
									position,
									Menu.NONE,
									R.string.audio_context_menu_download);
						}
					}

					// Cancel Download
					{
						// Cancel is offered only while the item's status is DOWNLOADING.
						boolean cancelDownloadActive = false;
						String uri = item.uri;
						if (audioCacheService != null) {
							CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
							if (status == CacheItem.CacheStatus.DOWNLOADING) {
								cancelDownloadActive = true;
							}
						}

						if (cancelDownloadActive) {
							menu.add(
									13,
									position,
									Menu.NONE,
									R.string.audio_context_menu_cancel_download);
						}
					}

					// Stream if active and not being downloaded!
					{
						// Streaming is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						boolean isStreamable = false;
						String uri = item.uri;
						if (audioCacheService != null) {
							CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
							if (status != CacheItem.CacheStatus.STREAMING &&
									status != CacheItem.CacheStatus.DOWNLOADING &&
									status != CacheItem.CacheStatus.DOWNLOADED &&
									status != CacheItem.CacheStatus.PLAYING) {
								isStreamable = true;
							}
						}

						if (isStreamable) {
							menu.add(
								14,
								position,
								Menu.NONE,
								R.string.audio_context_menu_stream);
						}
					}

					// The player can be controlled only when the service holds the same playlist,
					// and pause, stop and rewind apply only to the row that is its current track.
					boolean canControlPlayer =
							audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isActiveScheduleItem =
							canControlPlayer && playlist.isCurrent(position);

					// Pause
					if (isActiveScheduleItem && audioService.isPlaying()) {
						menu.add(
								16,
								position,
								Menu.NONE,
								R.string.audio_context_menu_pause);
					}

					// Stop and Rewind
					if (isActiveScheduleItem && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(
								17,
								position,
								Menu.NONE,
								R.string.audio_context_menu_stop);
						// Rewind appears for the active track once playback has moved past 0; for
						// any other track it appears when the cache service holds saved progress
						// above 0.
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(
									18,
									position,
									Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(
								18,
								position,
								Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean canControlPlayer =
							audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isActiveScheduleItem =
							canControlPlayer && playlist.isCurrent(position);

					AudioService.PlaybackState playState = playlist.playbackState;

					// Play is offered unless this row is the active track and the playlist's state
					// is already Playing.
					boolean canPlay = isActiveScheduleItem == false
							|| playState != AudioService.PlaybackState.Playing;
					if (canPlay) {
						menu.add(
							15,
							position,
							Menu.NONE,
							R.string.audio_context_menu_play);
				    }

					if (isActiveScheduleItem) {
						// Pause
						if ( playState == AudioService.PlaybackState.Playing ||
								playState == AudioService.PlaybackState.Preparing) {
							menu.add(
									16,
									position,
									Menu.NONE,
									R.string.audio_context_menu_pause);
						}

						// Stop
						if (playState != AudioService.PlaybackState.Stopped) {
							menu.add(
									17,
									position,
									Menu.NONE,
									R.string.audio_context_menu_stop);
						}

						// Rewind
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(
									18,
									position,
									Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(
								18,
								position,
								Menu.NONE,
								R.string.audio_context_menu_rewind);
					}

					// Delete
					if (item != null && audioCacheService.isCached(item.uri)) {
						// Delete is offered only when the cache service holds a cached copy of the
						// item.
						menu.add(
								19,
								position,
								Menu.NONE,
								R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added whenever it is enabled, whatever the cache or playback state of the
			// item.
			if (shareOptionEnabled) {
				// Share
				menu.add(
						4,
						position,
						Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
			return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
			return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Runs after the user returns from the write-settings screen. If the setting is now granted
	 * and a save is pending, the save resumes; otherwise the pending save is dropped. super is
	 * called for every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSystemSettings()) {
				if (pendingFileGroup != -1 &&
						pendingFileType != -1) {
					// We have the permissions. Complete the save.
					startFileSave(pendingFileGroup, pendingFileType);
				}
			} else {
				pendingFileGroup = -1;
				pendingFileType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
			super.onBackPressed();
	}

	/**
	 * Dispatches on the tapped view's id. Prev and next go to the service only when it holds our
	 * playlist; otherwise they move the playlist's own index and redraw the list. Shuffle changes
	 * only the playlist, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF through
	 * setRepeatMode.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) 				{

				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					// Playback starts at the playlist's current index, or at 0 when there is no
					// playlist.
					intent.putExtra(
							"com.mivorio.dev245803.app672575.extra.TRACK_INDEX",
							playlist != null?playlist.getCurrentIndex():0);

					intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

					startService(intent);
				}
			}
			else if(id == R.id.pause) 			{
				if (audioService != null) {
					startService(
						new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop) 			{
				if (audioService != null) {
					startService(
						new Intent(audioService.getStopAction(),
									null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.prev)				{
				if (isOurPlaylistPlaying()) {
					startService(
						new Intent(audioService.getPreviousAction(),
									null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)				{
				if (isOurPlaylistPlaying()) {
					startService(
						new Intent(audioService.getNextAction(),
									null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle) {
				// When the playlist is null the mode may come from the service, and then only the
				// toast appears because there is no playlist to change.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode =
							Playlist.ShuffleMode.SHUFFLE;

					String message = getString(R.string.audio_shuffle_is_on);
					if (playlist != null) playlist.shuffleMode = shuffleMode;
					if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
					toast.setText(message);
					toast.show();
				} else {
					Playlist.ShuffleMode shuffleMode =
							Playlist.ShuffleMode.SEQUENTIAL;

					String message = getString(R.string.audio_shuffle_is_off);
					if (playlist != null) playlist.shuffleMode = shuffleMode;
					if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
					toast.setText(message);
					toast.show();
				}
			} else if (id == R.id.indicator_repeat) {
				// A null playlist counts as OFF, so the first tap selects ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean processed;
		Intent intent = null;
		// The item id is the row position that onCreateItemContextMenu stored, not a menu resource
		// id.
		final int position = menuItem.getItemId();


		// -1 means no row, so such items go to super. Unknown groups also go to super through the
		// default branch, and every handled group reports true.
		if (position != -1) {
		switch(menuItem.getGroupId()) {
		case 1: // Ringtone
			if (ringtoneOptionEnabled) {
				if (canWriteSystemSettings()) {
					// The position is passed as startFileSave's type argument, which is where the
					// pending save keeps the track.
					startFileSave(1, position);
				} else {
					requestSettingsPermission(1, position);
				}
			}
			break;
		case 2: // Notification Sound
			if (notificationOptionEnabled) {
				if (canWriteSystemSettings()) {
					startFileSave(2, position);
				} else {
					requestSettingsPermission(2, position);
				}
			}
			break;
		case 3: // Alarm Sound
			if (alarmOptionEnabled) {
				if (canWriteSystemSettings()) {
					startFileSave(3, position);
				} else {
					requestSettingsPermission(3, position);
				}
			}
			break;
		case 4: // Share
			if (shareOptionEnabled) {
				if (playlist != null) {
					AudioItem item = 	playlist.getItem(position);
					if ( item != null) {// We have the selected AudioItem
						String trackDesc = describeTrack(item);
						if (trackDesc.length() == 0) {
							trackDesc = getString(R.string.listening_to,  AppInfo.getAppName(this, this.themeColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6: // Track info
			if( playlist != null) {
				AudioItem item = 	playlist.getItem(position);
				if ( item != null) {
					item.trackType.isLiveStream();
					pendingTrackItem = item;
					// Showing the dialog triggers onPrepareDialog, which starts the info fetch for
					// pendingTrackItem.
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;
		case 11:// Download and Play
			if(playlist != null) {
				AudioItem item = 	playlist.getItem(position);
				if ( item != null &&
					item.isRemote() &&
					!item.trackType.isLiveStream()) {
					// With the cache service bound it is called directly; otherwise a DOWNLOAD
					// intent starts it with AUTOPLAY true, and the DOWNLOADED broadcast later
					// starts playback in AudioCacheServiceReceiver. The third argument is true
					// here and false in the plain Download case.
					if( audioCacheService != null) {
						audioCacheService.download(
							item.uri, false, true);
						}else{
							// Make sure it is downloaded first!
							Context context = getApplicationContext();
							Intent dlIntent =
								new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
							dlIntent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", item.uri);
							dlIntent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
							startService(dlIntent);
						}
					}
				}
			break;
		case 12:// Download
			if( playlist != null) {
				AudioItem item = 	playlist.getItem(position);
				if ( item != null &&
					item.isRemote() &&
					!item.trackType.isLiveStream()) {
					// Download only
					if( audioCacheService != null) {
						audioCacheService.download(
							item.uri, false, false);
						}else{
							Context context = getApplicationContext();
							Intent dlIntent =
								new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD",
										   null,
										   context,
										   AudioCacheService.class);
							dlIntent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", item.uri);
							dlIntent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
							startService(dlIntent);
						}
					}
			}
			break;
		case 13:// Cancel Download
			if( playlist != null && audioCacheService != null) {
				AudioItem item = 	playlist.getItem(position);
				if ( item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		case 14:// Stream
			// Stream and Play share playTrack, which resumes from any saved cache progress.
			playTrack(position);
			break;
		case 15:// Play
			playTrack(position);
			break;
		case 16:// Pause
			// Pause and stop act only when the service holds our playlist and the row is its
			// current track.
			if(audioService != null && playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist()) &&
			   playlist.isCurrent(position)) {
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				startService(
					new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
			}
			break;
		case 17:// Stop
			if(audioService != null && playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist()) &&
			   playlist.isCurrent(position)) {
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				startService(
					new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
			}
			break;
		case 18:// Rewind
			// For the service's current track, playback seeks to 0; for any other track, only the
			// saved progress is reset. Either way the list is redrawn to show the cleared
			// progress.
			if(audioService != null && playlist != null) {
				boolean refresh = false;
				if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
				   playlist.isCurrent(position)) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					audioService.seekTo(0);
					if ( audioCacheService != null) {
						audioCacheService.setProgress(
							playlist.getUri(position), 0);
					}
					refresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(
						playlist.getUri(position), 0);
					refresh = true;
				}
				if (refresh) {
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:// Delete
			if( playlist != null) {
				AudioItem item = 	playlist.getItem(position);
				if ( item != null) {// We have the selected AudioItem
					if( audioCacheService != null) {
						audioCacheService.deleteCachedFile(item.uri);
					}else{
						Intent delIntent =
							new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						delIntent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", item.uri);
						startService(delIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
			processed = true;
		} else {
			processed = super.onContextItemSelected(menuItem);
		}
		return processed;
	}

	/**
	 * Sets up the list, restores the track-info and menu state, and then chooses the playlist
	 * source. If the manager is idle, an expandable playlist is loaded (with a one-day age, or 0
	 * when a track-info dialog or fetch is being restored) and any other playlist is built from
	 * resources. If the manager is busy, its result broadcast delivers the playlist once onStart
	 * registers the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast26304_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not alter the RecyclerView's own size, so layout passes can skip
		// measuring it.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager( layoutManager);

		if (themeColor == -1) {
			this.themeColor = AppInfo.getActivityId(this);
		}

		boolean isRetainedInstance = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress at recreation marks this as a retained instance, which changes
			// the maximum age used when loading the playlist below.
			if (pendingTrackItem != null) {
				isRetainedInstance = true;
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
				showTrackTitle(statusText);
			}

			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsRefresh = false;

		// A load or expansion may still be running from before recreation; starting another one
		// here would duplicate it.
		if (!Podcast26304_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Podcast26304_track_types,
					R.array.Podcast26304_track_files);

			if (playlistExpandable) {
				refreshActionNeeded = true;
				// A maximum age of 0 is used when track info was showing or being fetched, and one
				// day otherwise.
				loadPlaylist((!showingTrackInfo &&
						!isRetainedInstance) ?
							MILLISECS_PER_DAY: 0);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Mount path
				builder.path = PLAYLIST_PATH;
				// files, titles, descriptions, types
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
					this,
					R.array.Podcast26304_track_files,
					R.array.Podcast26304_track_titles,
					R.array.Podcast26304_track_descriptions,
					R.array.Podcast26304_track_types);
				// Manual load, the current shuffle mode and repeat OFF match the settings
				// expandPlaylist uses, so both sources produce playlists with the same behavior.
				trackBuilder.loadMode = Playlist.LoadMode.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// Landing page
				trackBuilder.activityClassName = EPISODE_ACTIVITY;

				playlist = trackBuilder.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start the saved flags are absent, so expandability is computed from the
			// resources; after recreation the restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
							R.array.Podcast26304_track_types,
							R.array.Podcast26304_track_files);
				refreshActionNeeded = playlistExpandable;
			}

			// Shows the spinner while an expansion started before recreation is still running; it
			// is hidden when the result broadcast arrives.
			if (Podcast26304_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// see if we need to preload and display any ads.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// AdLoader.load is given the content ad layout found in this activity's view.
		AdLoader.load(this, contentAdLayout);

	       // Get the current rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation at creation is recorded; it stays -1 if no display is returned.
        if (display != null) rotation = display.getRotation();

	}

	/**
	 * Builds the managed dialogs. The track-info dialog inflates a view kept in trackInfoView so
	 * that onPrepareDialog can fill it each time it is shown, and OK or cancel clear
	 * showingTrackInfo. The progress dialog is indeterminate, and cancelling it aborts the pending
	 * fetch and removes the dialog so that a fresh one is built next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}});
			dialog = builder.create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Only a running fetch is cancelled; removeDialog drops the managed
						// instance so that onPrepareDialog runs again on a new one.
						if (pendingTrackTask != null) {
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * The share action is shown on the toolbar only when shareOnToolbar is set, and is removed
	 * otherwise. The refresh item is kept only when refreshActionNeeded is set, and is stored so
	 * the spinner can attach to it; a spinner requested earlier is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareOnToolbar) {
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

		if (refreshActionNeeded) {
			MenuItem item = menu.findItem(R.id.refresh);
			this.refreshMenuItem = item;

			if (refreshProgressPending) showRefreshProgress();
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A fetch still running would call back into this activity after destruction, so it is
		// cancelled here.
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}

		pendingTrackItem = null;

		audioService = null;
	}

	/**
	 * Handles the options menu. Share describes the service's now-playing text and current uri
	 * when the service is active, otherwise the playlist's current item, and falls back to the app
	 * name. Refresh stores the list position before expanding so that refreshAdapter can restore
	 * it. Go to current track opens the episode screen only when the service holds our playlist
	 * and it has a current index.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		Intent intent;

		switch(item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this,
					PodcastPreferences.class));
			processed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(
					new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
			}
			processed = true;
			break;
		case R.id.share:
			{
				String trackDesc = "";

				if (audioService != null && audioService.isActive()) {
					String stationName = audioService.getNowPlayingText();
					// The no_track placeholder is left out, so the share text does not quote it as
					// a station name.
					if (stationName != null && stationName.length() > 0 &&
							!stationName.equals(this.getString(R.string.no_track))) {
						trackDesc = getString(R.string.listening_to, stationName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (trackDesc.length() > 0) {
							trackDesc = trackDesc + " ";
						}
						trackDesc = trackDesc + currentItem.uri;
					}
				} else {
					if(playlist != null &&
							playlist.getCurrentIndex() != -1) {
						trackDesc = describeTrack(playlist.getCurrentItem());
					}
				}

				if (trackDesc.length() == 0) {
					trackDesc = getString(R.string.listening_to,  AppInfo.getAppName(this, this.themeColor));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackDesc);

				startActivity(intent);
				processed = true;
				break;
			}
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			processed = true;
			break;
		case R.id.shuffle_mode_on: // Shuffle Mode on
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
					processed = true;
				}
				break;
			}
		case R.id.shuffle_mode_off: // Shuffle Mode off
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
					processed = true;
				}
				break;
			}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean isOurPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				int curTrack = playlist.getCurrentIndex();

				if (isOurPlaylist && curTrack != -1) {
					Intent landingPageIntent = new Intent(this, Podcast26304_Episode.class);
					landingPageIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
					landingPageIntent.putExtra("TRACK_INDEX", curTrack);
					Podcast26304_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(landingPageIntent);
				} else {
					Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			processed = true;
			break;
		default:
			break;
		}

		// Items not handled here are passed to the base class.
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position, playback state and current index each time the screen leaves
		// the foreground, for refreshAdapter to restore.
		saveListPosition();

		this.retainingInstance = false;
	}
	/**
	 * Fills the track-info dialog, showing each section only when its text is non-empty and
	 * restoring the description scroll. For the progress dialog it starts the matching fetch: a
	 * Downloader for live streams unless that uri already failed, an AssetInfoTask on a bundled
	 * asset's file descriptor, or a StreamInfoTask on any other uri. A failure to open the asset,
	 * or a missing item, posts a runnable to the handler instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				boolean hasDescription = trackInfoDescription != null &&
						trackInfoDescription.length() > 0;
				if (hasDescription) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									// The scroll is posted so that it runs after the new text is
									// laid out; scrolling before layout would be clamped to the
									// old content height.
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// Make sure we haven't already tried and failed!
					if (hasNewBadHtml(item.uri)) {
						// A stream that failed before skips the download and shows only the item's
						// own details, with empty stream info.
						pendingTrackItem = item;

						Podcast26304TrackDownloadListener callback = new Podcast26304TrackDownloadListener(this, item);
						Downloader task = new Downloader(callback);
						pendingTrackTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo (item, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					Podcast26304TrackInfoCallback callback = new Podcast26304TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTrackTask = task;
						try {
							String assetName = item.uri;
							String folder = playlist.folder;
							// The playlist folder prefixes the asset name, so folder "audio" with
							// uri "ep1.mp3" opens "audio/ep1.mp3".
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							task.execute(getAssets().openFd(assetName));
						} catch (IOException e) {
							e.printStackTrace();
							// The fetch never started, so the pending markers are cleared before
							// the fallback runnable is posted.
							pendingTrackTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Podcast26304TrackInfoRunnable(this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTrackTask = task;

						task.execute(item.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new Podcast26304TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item is shown only when the service holds our playlist and that playlist has a
		// current index.
		MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrack != null) {
			if (playlist != null && audioService != null) {
				boolean isOurPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				int curTrack = playlist.getCurrentIndex();

				gotoCurrentTrack.setVisible(isOurPlaylist && curTrack != -1);
			} else {
				gotoCurrentTrack.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the group passed by startFileSave. A grant sets the sound for the
	 * pending position, while a denial, or the empty arrays of a cancelled request, do nothing.
	 * The pending save is cleared for every request code, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:	// ringtone
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingFileType,
							RingtoneManager.TYPE_RINGTONE);

			}

			break;
		case 2:	// notification
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingFileType,
							RingtoneManager.TYPE_NOTIFICATION);

			}

			break;
		case 3:	// alarm
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingFileType,
							RingtoneManager.TYPE_ALARM);

			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingFileGroup = -1;
		pendingFileType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart: the manager's last status decides
		// whether to expand again (EXPANDED) or to load the saved copy with a one-day age (SAVED).
		if (playlistExpandable) {
			AdLoader.resume();

			PlaylistStatus playlistStatus =
					Podcast26304_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(MILLISECS_PER_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	// Boolean to hold if the activity is retaining its instance or not.
	private boolean retainingInstance;

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause resets the flag to false.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise the key is absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// The key must match the one read in onCreate.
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
		outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the default play mode, binds the audio and cache services, and registers four
	 * receivers: cache events, player events, ringtone results and playlist manager results. Each
	 * registration is skipped while the receiver field is non-null, so a repeated onStart does not
	 * register twice; onStop unregisters them and nulls the fields.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		bindAudioService();

		// The binding flag stops a second bind while the first connection is still pending.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;

			Intent intent = new Intent(
					"com.mivorio.dev245803.app672575.AudioCache.action.START", null,
					this, AudioCacheService.class);

			bindService(intent, cacheServiceConnection,
					BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
						"com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction(
					"com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction(
					"com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction(
					"com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
			intentFilter.addAction(
					"com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
			intentFilter.addAction(
					"com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction(
					"com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
			// The category is added to each filter; the actions listed are the only broadcasts
			// each receiver handles.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				this.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
					"com.mivorio.dev245803.app672575.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				this.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding, so two writes to
		// the same file are not started.
		if (playlistExpandable &&
				!Podcast26304_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// The connection is released even if it never connected, because bindService was already
		// called with it.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// The adapter drops the cache reference before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) adapter.setCache((CacheSnapshot) null);

		if (cacheBound || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (audioCacheServiceReceiver != null) {
			this.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			this.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are looked up again after restart, and the null seekBar stops any queued seek
		// update.
		trackTitleView = null;
		this.seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int iconColor) {
		// -1 means no swatch color, so the previous toolbar color is kept.
		if (color != -1) {
			this.toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Ignores every broadcast unless the service holds this screen's playlist. A state change
	 * redraws the list, a position change moves the seek bar and time label, and an error message
	 * replaces the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isOurPlaylistPlaying()) {
				if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) {
					String state =
							intent.getStringExtra ("com.mivorio.dev245803.app672575.extra.STATE");
					int currentType =
							intent.getIntExtra ("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();

				} else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position =
							intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
						// The seek position extra defaults to 0 when it is missing.
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatMillis(position));
					}
				} else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action)) {
					String errorMessage =
							intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						showTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts whether or not our playlist is playing. A status change
	 * redraws the list, and a finished or already-cached download with autoplay starts that track.
	 * A delete of one of our tracks shows a toast, a LOADED broadcast for our cache file starts a
	 * refresh, and an error shows its message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra( "com.mivorio.dev245803.app672575.extra.FROM_URI");
				if ( uri != null && uri.length() > 0) {
					// Only uris belonging to this playlist are acted on; -1 means the download was
					// for some other playlist.
					int startedTrackNo = playlist != null?
							playlist.indexOfUri(uri):-1;
					if( startedTrackNo != -1) {
						boolean autoplay =
						intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
						if( autoplay) {
							// setup audio service to play the local file
							if (audioService != null) {
								// The service gets our playlist first, so that the track index in
								// the play intent refers to this list.
								audioService.setPlaylist(Podcast26304.this.playlist);
								audioService.playerType = 2;
								audioService.setAutoPlay(true);
							}

							// The intent names the PLAY action and AudioService class directly,
							// since audioService can be null here, and binding afterwards attaches
							// this screen to the playing service.
							Intent playIntent =
								new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null, Podcast26304.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", startedTrackNo);
							playIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
							Podcast26304.this.startService(playIntent);
							bindAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)) {
				String uri =
					intent.getStringExtra( "com.mivorio.dev245803.app672575.extra.FROM_URI");
				if ( uri != null && uri.length() > 0) {
					if( playlist != null && playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast26304.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename =
					intent.getStringExtra ("com.mivorio.dev245803.app672575.extra.FILENAME");

				if ( cacheFilename != null &&
					 cacheFilename.equals(CACHE_FILENAME)) {
					// The cache for this screen has just been loaded, so statuses are reconciled
					// and the list is redrawn.
					refreshTask = new CacheRefreshTask();
					if (refreshTask != null) refreshTask.execute();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage =
					intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
				if ( errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText ( Podcast26304.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			} else if ("com.mivorio.dev245803.app672575.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
	}

	/**
	 * Applies PlaylistManager results. LOADED and EXPANDED adopt the manager's playlist with the
	 * saved repeat mode and the current shuffle mode, sync it to the service and refresh the list.
	 * LOADED also saves it again, and EXPANDED hides the spinner. NOT_LOADED triggers an
	 * expansion, and an ERROR with ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {

				// Computed before the playlist is replaced: the service's playlist is compared
				// with our old one, and a service without a playlist counts as ours.
				boolean isOurPlaylist =
						Podcast26304.this.audioService != null &&
						(Podcast26304.this.audioService.getPlaylist() == null ||
						Podcast26304.this.audioService.getPlaylist().isSamePlaylist(
								Podcast26304.this.playlist));

				Playlist.RepeatMode repeatMode = Podcast26304.this.getSavedRepeatMode();
				// Read from the old playlist before the swap, so the user's shuffle choice carries
				// over to the new one.
				Playlist.ShuffleMode shuffleMode = Podcast26304.this.getShuffleMode();

				Playlist playlist =
						Podcast26304_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Podcast26304.this.playlist = playlist;
					Podcast26304.this.playlist.repeatMode = repeatMode;
					Podcast26304.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Podcast26304.this.playlist);

					refreshAdapter();
					// Saving right after a load writes the adopted playlist, with its modes, back
					// to the file.
					savePlaylist();

					if (isOurPlaylist) {
						audioService.setPlaylist(Podcast26304.this.playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

			} else if ("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No saved playlist exists. Expand it now.
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean isOurPlaylist =
						Podcast26304.this.audioService != null &&
						(Podcast26304.this.audioService.getPlaylist() == null ||
						Podcast26304.this.audioService.getPlaylist().isSamePlaylist(
								Podcast26304.this.playlist));

				Playlist.RepeatMode repeatMode = Podcast26304.this.getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = Podcast26304.this.getShuffleMode();

				Playlist playlist =
						Podcast26304_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Podcast26304.this.playlist = playlist;
					Podcast26304.this.playlist.repeatMode = repeatMode;
					Podcast26304.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Podcast26304.this.playlist);

					refreshAdapter();

					if (isOurPlaylist) {
						audioService.setPlaylist(Podcast26304.this.playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			} else if ("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
			} else if ("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus =
					intent.getStringExtra(
						"com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS");
				if(playlistStatus != null) {
					// valueOf throws IllegalArgumentException if the status string is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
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

	/**
	 * Reconciles cache entries with the player on a background thread and returns a Boolean that
	 * says whether anything changed; onPostExecute redraws the list only for true and only if the
	 * task was not cancelled. It is restarted on each service connection and each cache LOADED
	 * broadcast, and onStop cancels it.
	 */
	final class CacheRefreshTask extends AsyncTask {
		public CacheRefreshTask() {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean needsRefresh = false;

		if ( Podcast26304.this.playlist != null && Podcast26304.this.audioCacheService != null) {
			// When external storage is unavailable, or the cached file is missing from disk, a
			// complete entry is marked incomplete.
			boolean reloadOversize =
					CachePreferences.isExternalStorageAvailable();
			// Auto-download decides whether entries left QUEUED are downloaded again.
			boolean resume = CachePreferences.isAutoDownloadEnabled();
			AudioService audioService = Podcast26304.this.audioService;
			if (audioService != null) {
				boolean playlistIsActive =
						playlist.isSamePlaylist(
								audioService.getPlaylist());
				// When our playlist is not the active one, a placeholder from AudioItem.empty()
				// stands in as the active item that each track is compared against.
				AudioItem activeItem = (playlistIsActive)? audioService.getCurrentItem(): AudioItem.empty();

				int trackNum = 0;
				int trackCount = playlist.size();
				// isCancelled is checked before each track, so a cancel from onStop ends the loop
				// early.
				while (trackNum < trackCount && !isCancelled()) {
					AudioItem item = Podcast26304.this.playlist.getItem(trackNum);
					// make sure the AudioItem is there!
					if (item != null) {
						String uri = item.uri;
						boolean itemIsActive = item.isSameTrack(activeItem);

						// Check for oversize files, stopped playback and
						// interrupted downloads
						if (Podcast26304.this.audioCacheService.contains(uri)) {
							CacheItem cacheItem =
									Podcast26304.this.audioCacheService.getItem(uri);

							// oversize?
							if (cacheItem.complete) {
								if (!reloadOversize || !isCachedFileOnDisk(uri)) {
									Podcast26304.this.audioCacheService.setComplete(uri, false);
									needsRefresh = true;
								}
							}


							CacheItem.CacheStatus status = cacheItem.status;

							// Queued entries are resumed only for remote, non-live items, as a
							// download without autoplay.
							if (resume && status == CacheItem.CacheStatus.QUEUED) {
								// queued and not active?
								if (item.isRemote() && !item.trackType.isLiveStream()) {
									Podcast26304.this.audioCacheService.download(
										item.uri, false, false);
								}
							} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
								// A PLAYING or STREAMING status belongs only to the track the
								// service is actually on; any other track with that status is set
								// back to STOPPED.
								if (playlistIsActive && itemIsActive) {
									// Streaming or playing. Keep.
								} else {
									Podcast26304.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									needsRefresh = true;
								}
							}
						}

						// The active track's status follows the service: STREAMING or PLAYING
						// while playing, and PAUSED while paused.
						if (playlistIsActive && itemIsActive) {
							if (audioService.isPlaying()) {
								// Same playlist. Same Track. Playing.
								if (audioService.isStreaming()) {
									Podcast26304.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									needsRefresh = true;
								} else {
									Podcast26304.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									needsRefresh = true;
								}
							} else if (audioService.isPaused()) {
								// Same playlist. Same Track. Paused.
								Podcast26304.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
								needsRefresh = true;
							}
						}
					}
					trackNum++;
				}

			} else {
				// Without the audio service only the missing-file check runs, and playback
				// statuses are left as they are.
				int trackNum = 0;
				int trackCount = playlist.size();
				while (trackNum < trackCount && !isCancelled()) {
					AudioItem item = Podcast26304.this.playlist.getItem(trackNum);

					// make sure the AudioItem is there!
					if (item != null) {
						String uri = item.uri;
						// Check for oversize files
						if (Podcast26304.this.audioCacheService.contains(uri)) {
							CacheItem cacheItem =
									Podcast26304.this.audioCacheService.getItem(uri);

							// oversize?
							if (cacheItem.complete) {
								if (!reloadOversize || !isCachedFileOnDisk(uri)) {
									Podcast26304.this.audioCacheService.setComplete(uri, false);
									needsRefresh = true;
								}
							}
						}
					}
					trackNum++;
				}
			}

		} else {
			if (Podcast26304.this.playlist != null) {
				AudioCacheService service = Podcast26304.this.audioCacheService;
			}
		}
			// The result is boxed as a Boolean, which onPostExecute unboxes.
			return needsRefresh ? true : false;
		}

		@Override
		protected void onPostExecute(Object result) {
			if(!isCancelled()) {
				// The list is redrawn only when the task changed at least one entry and the view
				// still exists.
				if (((Boolean)result).booleanValue() &&
					recyclerView != null) {
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
