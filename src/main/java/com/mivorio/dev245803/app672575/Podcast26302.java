/*
 * Shows one podcast's episode list and drives playback, downloads and ringtone export for it. It
 * controls a bound AudioService and AudioCacheService mostly by sending them action intents. The
 * playlist comes from Podcast26302_PlaylistManager: either loaded from a saved JSON file or
 * expanded from resource arrays, and handed back through a static getter after a broadcast.
 * Receivers registered in onStart and removed in onStop redraw the list as playback and cache
 * state change. Track-info dialogs fetch stream or file metadata on async tasks and reappear after
 * recreation from the saved bundle.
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

/*
* playlist is copied from the playlist manager after PLAYLIST_LOADED or
* PLAYLIST_EXPANDED event
*/
public class Podcast26302 extends MivorioActivity
                          implements View.OnClickListener,
										 PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{

	/**
	 * While false, onCreateItemContextMenu adds neither the download nor the download-and-play
	 * entry, so groups 11 and 12 cannot be chosen from the menu.
	 */
	private static boolean downloadMenuEnabled = false;
	
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached under the "material" key.
	 */
	private static MivorioActivity.ActivityHelper activityHelper =
		new MivorioActivity.ActivityHelper();

	/**
	 * Set when audioConnection connects and dropped in onDestroy; every command path checks it for
	 * null and does nothing when unbound.
	 */
	private AudioService audioService;
	/**
	 * Set by audioCacheConnection; the adapter gets the same reference through setCache, and many
	 * context-menu actions fall back to start-service intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * -1 means not yet read; onCreate fills it from AppInfo.getActivityId and it is later passed
	 * to AppInfo.getAppName for the default share text.
	 */
	int themeColor = -1;
	
	/**
	 * Remember a ringtone/notification/alarm request (types 1, 2, 3) and its track index across
	 * the write-settings screen and the runtime permission dialog; -1 in either means nothing is
	 * pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * playlistExpandable selects the load/expand path, needsRefresh keeps the refresh menu item,
	 * and progressPending asks for the spinner once that item exists. The first, second and last
	 * of these survive recreation through the saved bundle.
	 */
	private boolean
		playlistExpandable,
		refreshPending,
		needsRefresh,
		retainingConfig,
		progressPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	private Playlist playlist;	
	private CacheSnapshot trackSource;

	/**
	 * Cleared in onStop and found again lazily, so the activity holds no view references while
	 * stopped.
	 */
	private SeekBar seekBar;
	private TextView timeView, titleView;
	
	/**
	 * Last text put in the title view, saved so onCreate can show it again after recreation.
	 */
	private String statusText;
	
	/**
	 * One toast reused by setRepeatMode, so repeated taps replace its text instead of queueing a
	 * new toast each time.
	 */
	private Toast toast = null;
	
	/**
	 * Each receiver is created and registered in onStart only while null, and unregistered and
	 * nulled in onStop, so a stop/start cycle never registers twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	private int lastPosition = -536870913;
	private int lastDuration = -536870913;
	
	/**
	 * audioBinding marks a bind request that has not connected yet; onStop unbinds when either
	 * audioBound or audioBinding is set, then clears both.
	 */
	private boolean
		audioBound = false,
		audioBinding = false,
		audioCacheConnected,
		audioCacheBindRequested,
		ringtoneAllowed = false,
		notificationAllowed = false,
		alarmAllowed = false,
		shareAllowed = false,
		shareActionVisible = false,
		blinkVisible = false;
		
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run
	 * where views and dialogs may be touched.
	 */
	private final Handler uiHandler = new Handler();
	
	private int displayRotation = -1;
	
	/**
	 * Each run flips timeView between visible and hidden. blinkVisible starts false, so the first
	 * tick hides the time and the next one shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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
	
	// Updates the seek bar and elapsed time once a second while playing
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position; the bar still receives
					// -1 and the label is reset to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.formatMillis(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// The runnable reposts itself only while playing, so the updates stop by
					// themselves once playback pauses or stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast26302.this.seekUpdater, 1000L);
					}
				}
			}
		}
	};
	
	private CacheStatusTask cacheStatusTask;
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Builds share text in the form title (artist, album, date) uri, omitting parts that are
	 * empty. For example, title "Ep 1", artist "Ann" and no album or date gives "Ep 1 (Ann) "
	 * followed by the uri. Without a title only the uri is used. The result always passes through
	 * the listening_to format string.
	 */
	private String buildStatusText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				
				boolean
					haveArtist = artist != null && artist.length() > 0,
					haveAlbum = album != null && album.length() > 0,
					haveYear = year != null && year.length() > 0;
					
				// The parenthesis is opened only when at least one of artist, album or date is
				// present, and a comma is put before each later part.
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							// The stored date string is parsed and formatted for the device locale
							// as a date with an abbreviated month.
							long date = DateParser.parse(year).getTime();
							title += ", " + DateUtils.formatDateTime(this, 
								date, DateUtils.FORMAT_SHOW_DATE | 
									DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (haveAlbum) {
						title += album;
						if (haveYear) {
							long date = DateParser.parse(year).getTime();
							title += ", " + DateUtils.formatDateTime(this, 
								date, DateUtils.FORMAT_SHOW_DATE | 
									DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (haveYear) {
						long date = DateParser.parse(year).getTime();
						title += DateUtils.formatDateTime(this, date, 
							DateUtils.FORMAT_SHOW_DATE | 
								DateUtils.FORMAT_ABBREV_MONTH);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
				text = title;
			}
			else {
				// With no title, the text stays empty unless the item has a non-empty uri.
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data) {
		// Code 50 is the request code requestWriteSettings uses when it opens the system
		// WRITE_SETTINGS screen.
		switch (requestCode) {
		case 50: // Returned from the WRITE_SETTINGS screen
		{
			// If permission was granted there, the stored ringtone request continues with the
			// storage-permission step; otherwise the pending request is dropped.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestSavePermission(pendingPermissionType, 
						pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		default:
			break;
		}
		// Always forwarded so the base activity still handles its own request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or at 0 when there is no playlist. Each command is sent as an intent to the
			// service class rather than called directly.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent stopIntent = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
					stopIntent.putExtra(
						"com.mivorio.dev245803.app672575.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					stopIntent.putExtra(
						"com.mivorio.dev245803.app672575.extra.PLAYER_TYPE",
						2);
					startService(stopIntent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing a different list, prev and next only move this
				// list's own cursor and redraw the rows; otherwise the service's previous/next
				// action is sent.
				if (!isPlayingThisPlaylist()) {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG)
						.show();
					}
				}
				else {
					Intent prevIntent = new Intent(
						audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(prevIntent);
				}
			}
			else if (id == R.id.next) {
				if (!isPlayingThisPlaylist()) {
					if (playlist != null) {
						playlist.advance(Playlist.TrackAdvance.MANUAL);
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG)
						.show();
					}
				}
				else {
					Intent nextIntent = new Intent(
						audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(nextIntent);
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles SEQUENTIAL to SHUFFLE and any other mode back to SEQUENTIAL. Only the
				// local playlist is changed, and the toast appears even when there is no playlist.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist.ShuffleMode newMode;
				String message;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.shuffleMode = newMode;
				}
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
				// playlist or null mode counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * The menu item id carries the playlist index and the group id carries the action, as built in
	 * onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass; every known
	 * group reports the event as handled, even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		Intent intent;
		AudioItem audioItem;
		final int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
			{
				// On API 23+ the app needs WRITE_SETTINGS before storage permission is checked;
				// otherwise the user is sent through requestWriteSettings first and the request
				// resumes in onActivityResult.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSavePermission(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}
				break;
			}
			case 2:
			{
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSavePermission(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}
				break;
			}
			case 3:
			{
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSavePermission(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}
				break;
			}
			case 4: // Share status
			{
				// Shares the selected track's status text through ACTION_SEND; the app-name
				// message is used if the built text is empty.
				if (shareAllowed) {
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildStatusText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, 
									AppInfo.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG)
							.show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG)
						.show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6: // Info
			{
				// Only records the item and opens the progress dialog; the metadata fetch itself
				// starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case 11: // Download and play
			{
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Only remote tracks that are not live streams are downloaded. The bound
						// service is called directly; otherwise an intent starts the cache
						// service, whose AUTOPLAY extra matches the last argument of the direct
						// call.
						if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(
									audioItem.uri, false, true);
							}
							else {
								intent = new Intent(
									"com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), 
									AudioCacheService.class);
								intent.putExtra(
									"com.mivorio.dev245803.app672575.extra.FROM_URI", 
									audioItem.uri);
								intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", 
									true);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case 12: // Download
			{
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, 
									false, false);
							}
							else {
								intent = new Intent(
									"com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), 
									AudioCacheService.class);
								intent.putExtra(
									"com.mivorio.dev245803.app672575.extra.FROM_URI", 
									audioItem.uri);
								intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", 
									false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case 13: // Cancel download
			{
				// Cancelling needs the bound cache service; there is no intent fallback as there
				// is for download and delete.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14: // Stream
			{
				// Stream and Play both start the track through playTrack; the service decides how
				// to play it.
				playTrack(position);
				break;
			}
			case 15: // Play
			{
				playTrack(position);
				break;
			}
			case 16: // Pause
			{
				if (audioService != null) {
					if (playlist != null) {
						// Pause and Stop act only when the service holds this same playlist and
						// the chosen row is its current track.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							Intent pauseIntent = new Intent(
								audioService.getPauseAction(),
								null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				break;
			}
			case 17: // Stop
			{
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							Intent stopIntent = new Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;
			}
			case 18: // Rewind
			{
				if (audioService != null) {
					if (playlist != null) {
						// For the playing track, rewind seeks the service to 0 and clears the
						// saved progress. For any other track, only the saved progress is reset.
						// Either way the rows are redrawn so the progress display updates. Nothing
						// happens while the audio service is unbound.
						boolean refresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
									playlist.getUri(position), 0);
							}
							refresh = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(
								playlist.getUri(position), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			case 19: // Delete downloaded file
			{
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Deletes through the bound cache service or, while unbound, by
							// starting it with a DELETE intent for the same uri.
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							intent = new Intent(
								"com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
								"com.mivorio.dev245803.app672575.extra.FROM_URI", 
								audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	// Containing activity created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast26302_activity_title);
		// Set presentation layer content
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getActivityId(this);
		}
		
		boolean
			restoringShowingTrackInfo = false,
			restoringGettingTrackInfo = false;
		
		// Restore state
		if (savedInstanceState != null) {
			// Restores the track-info dialog state. A saved pendingItem means a metadata fetch was
			// in progress, and onPrepareDialog restarts it when the managed dialog is shown again.
			restoringShowingTrackInfo = showingTrackInfo =
				savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(
				STATE_LAST_BAD_7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(
				STATE_GETTING_TRACK_INFO);
			restoringGettingTrackInfo = pendingItem != null;
			
			trackInfoTitle = savedInstanceState.getString(
				STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(
				STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(
				STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(
				STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(
				STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(
				STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
				STATE_TRACK_INFO_SCROLL_Y, 0);
				
			statusText = savedInstanceState.getString(
				STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean(
				STATE_START_PROGRESS_WHEN_ACTION_READY);
			needsRefresh = savedInstanceState.getBoolean(
				STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(
				STATE_PLAYLIST_IS_EXPANDABLE);
		}

		// Cleared on every create.
		refreshPending = false;

		// Get the playlist
		if (!Podcast26302_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast26302_track_types,
				R.array.Podcast26302_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// The maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms. Zero is passed instead
				// while a track-info dialog is being restored.
				long maxAgeMillis = 1000L * 60L * 60L * 24L; // a day
				if (restoringShowingTrackInfo || restoringGettingTrackInfo) {
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			}
			else {
				Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);
				builder.path = "Podcast26302/podcast_playlist_672575_245803_26302";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
						R.array.Podcast26302_track_files,
						R.array.Podcast26302_track_titles,
						R.array.Podcast26302_track_descriptions,
						R.array.Podcast26302_track_types);
				// The built list uses manual load mode, the current shuffle mode and repeat OFF,
				// and opens episodes in Podcast26302_Episode.
				tracksBuilder.loadMode = Playlist.LoadMode.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.activityClassName = "com.mivorio.dev245803.app672575.Podcast26302_Episode";
				playlist = tracksBuilder.build();
				refreshList();
			}
		}
		else {
			// The manager is already busy. Only a fresh start recomputes expandability, because a
			// restore already read it from the bundle. The spinner is requested if an expansion is
			// running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast26302_track_types,
					R.array.Podcast26302_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Podcast26302_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}		
	}

	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState for
	 * the description scroll offset.
	 */
	private View trackInfoView;
	
	private static final int
		DIALOG_TRACK_INFO = 2,
		DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Managed dialogs: DIALOG_TRACK_INFO shows the gathered fields, and DIALOG_GETTING_TRACK_INFO
	 * is an indeterminate spinner shown while the fetch runs.
	 */
	@Override
	protected Dialog onCreateDialog(final int which) {
		Dialog dialog = 	null;
		ProgressDialog progressDialog = 	null;
		switch (which) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(
				R.layout.audio_track_info, null);
			AlertDialog.Builder builder = 
				new AlertDialog.Builder(this);
			dialog = builder
				.setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int button) {
				    	// Clearing the flag on OK or cancel keeps a dismissed dialog from being
				    	// restored after recreation.
				    	showingTrackInfo = false;
				    }
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
				    	showingTrackInfo = false;
				    }
				})
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the spinner stops the running fetch and forgets its item, so
						// a later restore does not restart it.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			break;
		default:
			dialog = super.onCreateDialog(which);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// When shareActionVisible is set, share is always shown in the toolbar with its icon;
		// otherwise the item is removed.
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for lists that need refreshing. Its reference lets
		// showProgress swap in a spinner, and a spinner requested before the menu was built is
		// applied here.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Finishes through the superclass overload that takes the inflater and a flag.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels an unfinished metadata fetch so its callback does not reach a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.preferences:
			Intent intent = new Intent(this, 
				PodcastPreferences.class);
			startActivity(intent);
			result = true;
			break;
		case R.id.share:
		{
			String text = "";
			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the current item's uri. Without an active service, it describes this
			// playlist's current item.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildStatusText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, 
					AppInfo.getAppName(this, themeColor));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			result = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
					audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;
		case R.id.refresh:
			// Saves the scroll position and current track before the playlist is rebuilt by
			// expansion.
			savePlaylistState();
			expandPlaylist();
			result = true;
			break;
		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null) {
				playlist.shuffleMode = newMode;
				result = true;
			}
			break;
		}
		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				playlist.shuffleMode = newMode;
				result = true;
			}
			break;
		}
		// A null message means setRepeatMode shows no toast for menu choices.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			// Opens the current track only when the service holds this playlist and it has a
			// current index. The playlist goes to the episode screen through the manager's static
			// slot, and CLEAR_TOP reuses an existing episode screen.
			if (playlist != null && audioService != null) {
				boolean isPlayThisPlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isPlayThisPlaylist && currentTrack != -1) {
					intent = new Intent(this, 
						Podcast26302_Episode.class);
					intent.addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(
						"TRACK_INDEX",
						currentTrack);
					Podcast26302_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, 
						Toast.LENGTH_LONG)
					.show();
				}
			}
			else {
				Toast.makeText(this, R.string.no_current_track, 
					Toast.LENGTH_LONG)
				.show();
			}
			result = true;
			break;
		default:
			result = false;
			break;
		}
		// The superclass is asked only for items not handled here, because || stops as soon as
		// result is true.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll position and playback state each time the screen leaves the
		// foreground.
		savePlaylistState();
		retainingConfig = false;
	}

	/**
	 * Values shown in the track-info dialog, saved and restored with the instance state.
	 */
	String trackInfoTitle, trackInfoAlbum,
		trackInfoArtist, trackInfoYear, trackInfoShoutcast,
		trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Compared with a live stream's uri by isNewBadHtml; volatile, so a value written on another
	 * thread is seen by the main thread.
	 */
	volatile String lastBadHtml;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Fills the dialog only while showingTrackInfo is set. The title falls back to
			// track_has_no_title, and each other section hides its heading, line and text when its
			// value is empty.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					
					TextView text;
					String value;
					
					{
						text = (TextView) trackInfoView
							.findViewById(R.id.title_text);
						if (text != null) {
							if (trackInfoTitle == null || 
								trackInfoTitle.length() == 0) {
								value = getString(R.string.track_has_no_title);
								text.setText(value);
							}
							else {
								text.setText(trackInfoTitle);
							}
						}
					}
					
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					headingView = 
						trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					headingView = 
						trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView;
							scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the description has been
								// laid out, putting back the offset saved in onSaveInstanceState.
								scrollView.post(new Runnable() { 
										@Override
										public void run() { 
											scrollView.scrollTo(0, trackInfoScrollY);
										} 
								}); 
							}
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				// Live streams are queried with Downloader unless their uri equals lastBadHtml; in
				// that case the dialog opens with empty stream info and no request is made.
				if (audioItem.trackType.isLiveStream()) {
					String current = audioItem.uri; 
					if (isNewBadHtml(current)) {
						pendingItem = audioItem;
						Podcast26302TrackDownloadListener listener = 
							new Podcast26302TrackDownloadListener(this, audioItem);
						Downloader downloader = new Downloader(listener);
						pendingTask = downloader;
						downloader.execute(new String[] { audioItem.uri });
					}
					else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				}
				else {
					pendingItem = audioItem;
					Podcast26302TrackInfoCallback listener = 
						new Podcast26302TrackInfoCallback(this, audioItem);
					// Bundled assets are read through a file descriptor by AssetInfoTask; any
					// other track goes to StreamInfoTask with its uri.
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						pendingTask = assetInfoTask;
						try {
							AssetFileDescriptor fileDescriptor;
							String filename = audioItem.uri;
							// The asset path is prefixed with the playlist folder when one is set;
							// for example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							fileDescriptor = getAssets().openFd(filename);
							assetInfoTask.execute(new AssetFileDescriptor[] { fileDescriptor });
						}
						catch (java.io.IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(
									new Podcast26302TrackInfoRunnable(this, audioItem));
							}
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			}
			else {
				// With no item to query, an error runnable is posted to the UI thread.
				if (uiHandler != null) {
					uiHandler.post(new Podcast26302TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/*
		Show link to the current track only when this playlist is the one
		loaded in the audio service and it has a current track
		*/
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				// The item stays hidden until the service is bound, and is shown only when the
				// service holds this playlist and it has a current index.
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				item.setVisible(isPlaying && currentTrack != -1);
			}
			else {
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, 
		String[] permissions, int[] grantResults) {
		// The request code equals the save type, so 1 sets a ringtone, 2 a notification sound, and
		// 3 maps to sound type 4, the alarm.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, 
				grantResults);
			break;
		}
		// The pending request is cleared after any result, granted or not.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists the manager's stored status decides the action: EXPANDED expands
		// again, SAVED reloads with a one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Podcast26302_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 1000L * 60L * 60L * 24L; // a day
				loadPlaylist(maxAgeMillis);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called when the activity is recreated for a configuration change; the flag records that
		// for the current instance.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
		
	/**
	 * Bundle keys for the instance state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String
		STATE_TRACK_INFO_TITLE = "TrackInfoTitle",
		STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum",
		STATE_TRACK_INFO_ARTIST = "TrackInfoArtist",
		STATE_TRACK_INFO_YEAR = "TrackInfoYear",
		STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
		STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
		STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY",
		
		STATE_GETTING_TRACK_INFO = "GettingTrackInfo",
		STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo",
		STATE_LAST_BAD_7_HTML = "LastBad7Html",
		
		STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady",
		STATE_NEED_REFRESH_ACTION = "NeedRefreshAction",
		STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable",
		
		STATE_STATUS_TEXT = "StatusText";

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The item is written only when a fetch is pending, so its presence in onCreate means the
		// fetch should resume.
		if (pendingItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO,
				pendingItem);
		}
		savedInstanceState.putString(STATE_LAST_BAD_7_HTML,
			lastBadHtml);
		
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO,
			showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the key is left out and onCreate reads 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE,
			trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM,
			trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST,
			trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR,
			trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST,
			trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION,
			trackInfoDescription);
			
		savedInstanceState.putBoolean(
			STATE_START_PROGRESS_WHEN_ACTION_READY,
			progressPending);
		savedInstanceState.putBoolean(
			STATE_NEED_REFRESH_ACTION,
			needsRefresh);
		savedInstanceState.putBoolean(
			STATE_PLAYLIST_IS_EXPANDABLE,
			playlistExpandable);
			
		savedInstanceState.putString(
			STATE_STATUS_TEXT,
			statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Bindings are requested on every start and released in onStop, so the services are held
		// only while the screen is visible.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();
		// The two flags stop a second bind request while one is outstanding or already connected.
		if (!audioCacheConnected && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			bindService(
				new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START",
					null, this, AudioCacheService.class),
				audioCacheConnection,
				Context.BIND_AUTO_CREATE);
		}

		// Cache broadcasts cover download finished, status change, already cached, deleted, cache
		// loaded, cancelled and error.
		if (cacheReceiver == null) {
			IntentFilter intentFilter;
	
			intentFilter = new IntentFilter(
				"com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
			intentFilter
				.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter
				.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter
				.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
			intentFilter
				.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
			intentFilter
				.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
			intentFilter
				.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Audio broadcasts cover state, now-playing text, position, track change and error;
		// AudioServiceReceiver ignores them unless this playlist is the one playing.
		if (audioReceiver == null) {
			IntentFilter intentFilter;
	
			intentFilter = new IntentFilter(
				"com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
			intentFilter
				.addAction("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
				.addAction("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
			intentFilter
				.addAction("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter;
	
			intentFilter = new IntentFilter(
				"com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET");
			intentFilter
				.addAction("com.mivorio.dev245803.app672575.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		// Manager broadcasts report the playlist as loaded, not loaded, saved, expanded, or an
		// error.
		if (playlistReceiver == null) {
			IntentFilter intentFilter;
	
			intentFilter = new IntentFilter(
				"com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
				.addAction("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
				.addAction("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
				.addAction("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
				.addAction("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the expandable playlist on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast26302_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		// The adapter lets go of the cache service before the cache binding is released, so rows
		// are not drawn from a disconnected service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		if (audioCacheConnected || audioCacheBindRequested) {
			unbindService(audioCacheConnection);
			audioCacheConnected = false;
			audioCacheBindRequested = false;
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
		// Views are dropped and the spinner cleared; both are found or requested again after
		// restart.
		titleView = null;
		seekBar = null;
		hideProgress();
	}

	private void setTrackTitle(String text) {
		// The text is stored before the view lookup, so it is saved even when the view is missing.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

// ----------------------------------------------------------------
// Utility methods
// ----------------------------------------------------------------
	
	private int toolbarColor;
	
	/**
	 * Builds an empty playlist with the list's path and modes, puts it in the manager's static
	 * slot, and asks the manager to fill it from the resource arrays and save it afterwards. The
	 * result arrives through PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Podcast26302_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Podcast26302/podcast_playlist_672575_245803_26302";
		builder.loadMode = Playlist.LoadMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev245803.app672575.Podcast26302_Episode";
		Playlist playlist = builder.build();
		Podcast26302_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(
			"com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Podcast26302_track_files);
		intent.putExtra(
			"com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Podcast26302_track_titles);
		intent.putExtra(
			"com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Podcast26302_track_descriptions);
		intent.putExtra(
			"com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Podcast26302_track_types);
		intent.putExtra(
			"com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", 
				"Podcast26302_playlist.json");		
		intent.putExtra(
			"com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		startService(intent);
		showProgress();
	}
	
	/**
	 * Asks the manager to read the saved JSON playlist if it is younger than maxAgeMillis.
	 * PLAYLIST_NOT_LOADED in reply makes the receiver expand the list instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
			"com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.action.LOAD", null,
			this, Podcast26302_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", 
				"Podcast26302_playlist.json");
		intent.putExtra(
			"com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use, possibly with a null cache service, and later only swaps
	 * in the playlist and cache. It then scrolls to the row saved by savePlaylistState.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast26302));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}

			// Scroll to item
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int position = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			
			// A pending refresh starts track 0 when the service is stopped, or paused on a
			// different list. The flag is cleared only once both playlist and service are
			// available.
			if (refreshPending) {
				if (playlist != null && audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlaying)) {
						playTrack(0);
					}
					refreshPending = false;
				}
			}
		}
	}

	/**
	 * Group ids here match the cases in onContextItemSelected, and each item id is the row index.
	 * Remote tracks that are not cached get download and stream choices; local or cached tracks
	 * get play controls and delete. Without a bound cache service, only the header and share are
	 * added.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
		
				if (audioCacheService != null) {
					if (audioItem != null && audioItem.isRemote() &&
						!audioItem.isLocal() &&
						!audioCacheService.isCached(audioItem.uri)) {
						if (downloadMenuEnabled) {
							CacheItem.CacheStatus downloadStatus =
								audioCacheService.getStatus(audioItem.uri);
							// Download choices are offered only when the track is not queued,
							// downloading, downloaded or playing. Download-and-play is also left
							// out while it streams.
							boolean canDownload =
								downloadStatus != CacheItem.CacheStatus.QUEUED &&
								downloadStatus != CacheItem.CacheStatus.DOWNLOADING &&
								downloadStatus != CacheItem.CacheStatus.DOWNLOADED &&
								downloadStatus != CacheItem.CacheStatus.PLAYING;
							if (canDownload) {
								CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
								if (status != CacheItem.CacheStatus.STREAMING) {
									menu.add(11, index, 0, 
										R.string.audio_context_menu_download_and_play);
								}
								menu.add(12, index, 0, 
									R.string.audio_context_menu_download);
							}
						}
						boolean isDownloading = audioCacheService != null &&
							audioCacheService.getStatus(audioItem.uri) ==
							CacheItem.CacheStatus.DOWNLOADING; 
						if (isDownloading) {
							menu.add(13, index, 0, 
								R.string.audio_context_menu_cancel_download);
						}
						CacheItem.CacheStatus streamStatus =
							audioCacheService.getStatus(audioItem.uri);
						// Streaming is offered unless the track is already streaming, downloading,
						// downloaded or playing.
						boolean canStream =
							streamStatus != CacheItem.CacheStatus.STREAMING &&
							streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
							streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
							streamStatus != CacheItem.CacheStatus.PLAYING;
						if (canStream) {
							menu.add(14, index, 0, 
								R.string.audio_context_menu_stream);
						}
						boolean isPlayThisPlaylist = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
						
						// Pause needs the service to be playing this track; Stop also appears
						// while paused; Rewind needs a position past 0.
						boolean isThisTrack = isPlayThisPlaylist && playlist.isCurrent(index);
						if (isThisTrack && audioService.isPlaying()) {
							menu.add(16, index, 0, 
								R.string.audio_context_menu_pause);
						}
						if (isThisTrack && (audioService.isPlaying() ||
							audioService.isPaused())) {
							menu.add(17, index, 0, 
								R.string.audio_context_menu_stop);
							if (audioService != null && 
								audioService.getPosition() > 0) {
								menu.add(18, index, 0, 
									R.string.audio_context_menu_rewind);
							}
						}										
						else if (audioCacheService.getProgress(audioItem.uri) > 0) {
							menu.add(18, index, 0, 
								R.string.audio_context_menu_rewind);
						}
					}
					else {
						boolean isPlayThisPlaylist = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
						// This branch checks the playlist's own playbackState, which
						// syncPlaylistToService copies from the service, instead of asking the
						// service.
						AudioService.PlaybackState playState = playlist.playbackState;
							
						boolean isThisTrack = isPlayThisPlaylist && playlist.isCurrent(index);
						if (!isThisTrack || playState != AudioService.PlaybackState.Playing) {
							menu.add(15, index, 0, R.string.audio_context_menu_play);
						}
						if (isThisTrack) {
							if (playState == AudioService.PlaybackState.Playing ||
								playState == AudioService.PlaybackState.Preparing) {
								menu.add(16, index, 0, R.string.audio_context_menu_pause);
							}
							if (playState != AudioService.PlaybackState.Stopped) {
								menu.add(17, index, 0, R.string.audio_context_menu_stop);
							}
							if (audioService != null && 
								audioService.getPosition() > 0) {
								menu.add(18, index, 0, R.string.audio_context_menu_rewind);
							}
						}
						else if (audioCacheService.getProgress(audioItem.uri) > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
						if (audioItem != null && 
							audioCacheService.isCached(audioItem.uri)) {
							menu.add(19, index, 0, R.string.audio_context_menu_delete);
						}
					}
				}
		
				if (shareAllowed) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	private void savePlaylistState() {
		if (layoutManager != null) {
			// Uses the first fully visible row, or 0 when none is fully visible (-1).
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPosition == -1) {
				scrollPosition = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, scrollPosition);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, 
							playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK,
							playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the activity
					// goes further.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Moves the local cursor even without a service, then hands the playlist to the service and
	 * plays the row, resuming at the cache's saved progress when that is 0 or more. A bind follows
	 * if the service is not bound yet.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter podcastAdapter;
		AudioItem audioItem;
		podcastAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (podcastAdapter != null) {
			audioItem = (AudioItem) podcastAdapter.getItem(index);
		}
		else {
			audioItem = null;
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent intent = new Intent(
				audioService.getPlayAction(), 
				null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int position = audioCacheService.getProgress(audioItem.uri);
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			// Dropping titleView makes the next setTrackTitle look the view up again.
			titleView = null;
			if (!audioBound) {
				audioBinding = true;
				bindService(intent, 
					audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Stores the request, then asks for storage permission if needed: with a rationale dialog when
	 * the platform suggests one, or directly, using the type as the request code. If permission is
	 * already held, the sound is set at once and the request cleared.
	 */
	private void requestSavePermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, 
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int button) {
							switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast26302.this,
									new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									},
									pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}					
					});
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					type);
			}
		}
		else {
			switch (type) {
			case 1:
				setAsSound(trackIndex, 1);
				break;
			case 2:
				setAsSound(trackIndex, 2);
				break;
			case 3:
				setAsSound(trackIndex, 4);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Requires mounted external storage. It refuses live streams, and refuses ringtones (type 1)
	 * on devices without a phone radio. Otherwise it starts SetRingtoneService with the item, the
	 * playlist folder and the type.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) :
					null;
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream,
							soundTypeName(type)), Toast.LENGTH_LONG)
						.show();
					}
					else {
						TelephonyManager telephonyManager =
							(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						boolean isPhoneEnabled = telephonyManager != null &&
							telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (!isPhoneEnabled && type == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
							.show();
						}
						else {
							Intent intent = new Intent(
								this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_ITEM",
								audioItem);
							intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							intent.putExtra(
								"com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG)
					.show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG)
				.show();
			}
		}
		else {
			Toast.makeText(this, getString(
				R.string.unable_to_set_no_external_storage,
				soundTypeName(type)), Toast.LENGTH_LONG)
			.show();
		}
	}
	
	/**
	 * Checks that the cache file for the uri exists; returns false for a null or empty uri or an
	 * unbound cache service. CacheStatusTask calls it off the main thread.
	 */
	private boolean hasCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 &&
			new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * True when the uri is non-null and differs from lastBadHtml; with lastBadHtml null, any
	 * non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String newValue) {
		return newValue != null && !newValue.equals(lastBadHtml);
	}
	
	/**
	 * Takes the playlist's mode first, then the service's, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private Playlist.RepeatMode getSavedRepeatMode() {
		// Reads the same preference file and key that setRepeatMode writes; a missing or unknown
		// name gives OFF.
		SharedPreferences preferences = getSharedPreferences(
			"com.mivorio.dev245803.app672575.SoundBoardActivity", Context.MODE_PRIVATE);
		String name = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
		if (name != null) {
			try {
				return Playlist.RepeatMode.valueOf(name);
			}
			catch (IllegalArgumentException e) {
				// an unknown name: repeat is off
			}
		}
		return Playlist.RepeatMode.OFF;
	}
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service through a reference that is read once here.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one receives this playlist. If it already
				// holds the same list, this screen adopts the service's instance, so both share
				// one current index and state.
				if (oldPlaylist == null || oldPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				else {
					if (playlist.isSamePlaylist(oldPlaylist)) {
						playlist = oldPlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						PlaylistAdapter podcastAdapter = 
							(PlaylistAdapter) recyclerView.getAdapter();
						if (podcastAdapter != null) {
							podcastAdapter.setPlaylist(oldPlaylist);
						}
					}
				}
				// Starts a cache reconciliation pass now that the playing track can be compared.
				cacheStatusTask = new CacheStatusTask();
				if (cacheStatusTask != null) {
					cacheStatusTask.execute(new Void[0]);
				}
				
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Rebuilds the menu so the go-to-current-track item reflects the new binding.
			supportInvalidateOptionsMenu();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioBound = false;
		}
	};
	
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = 
				(AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheConnected = true;
				
			// Asks the cache service for this list's cache file; its LOADED broadcast later
			// triggers another status pass in AudioCacheServiceReceiver.
			audioCacheService.requestCache("Podcast26302_cache.dat");

			if (audioService != null && playlist != null) {
				Playlist audioPlaylist =
					audioService.getPlaylist();
				if (playlist.isSamePlaylist(audioPlaylist)) {
					audioService.setAutoPlay(true);
				}
			}
			
			PlaylistAdapter podcastAdapter = 
				(PlaylistAdapter) recyclerView.getAdapter();
			if (podcastAdapter != null) {
				podcastAdapter.setCache(audioCacheService);
			}
			
			cacheStatusTask = new CacheStatusTask();
			if (cacheStatusTask != null) {
				cacheStatusTask.execute(new Void[0]);
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheConnected = false;
			trackSource = null;
			PlaylistAdapter podcastAdapter = 
				(PlaylistAdapter) recyclerView.getAdapter();
			if (podcastAdapter != null) {
				podcastAdapter.setCache(null);
			}
		}
	};
	
	private void startAudioService() {
		// The two flags stop a second bind while one is pending or connected. The bind uses the
		// START action with player type 2.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			final Intent intent = new Intent(
				"com.mivorio.dev245803.app672575.audio.action.START", 
				null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
			bindService(intent, 
				audioConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 no WRITE_SETTINGS grant is needed, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * Stores the request, then offers to open the system write-settings page for this package with
	 * request code 50; declining or cancelling clears the stored request.
	 */
	private void requestWriteSettings(final int type, final int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int button) {
					switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
							android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev245803.app672575"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}					
			});
	}
	
	private void showPermissionDialog(String message, 
		DialogInterface.OnClickListener okListener, 
		DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the button constant it
		// receives.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener).create()
			.show();
	}
	
	/**
	 * Accepts only the sound types 1, 2 and 4 and throws for any other, which is why the alarm
	 * menu type 3 is mapped to 4 before sound calls.
	 */
	private String soundTypeName(int type) {
		String name;
		switch (type) {
		case 1:
			name = getString(R.string.ringtone);
			break;
		case 2:
			name = getString(R.string.notification_sound);
			break;
		case 4:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**
	 * Applies the mode to the service and the playlist and stores its name, so lists loaded later
	 * start with it through getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences preferences = getSharedPreferences(
			"com.mivorio.dev245803.app672575.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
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
	
	// Proxy for audio service
	public class AudioServiceReceiver 
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist. A state change
			// redraws the rows, a position update moves the seek bar and time, and an error
			// message replaces the title.
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(
					action)) {
					String state = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 
						0);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(
					action)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						if (timeView == null) {
							timeView = (TextView) findViewById(R.id.time_current);
						}
						if (timeView != null) {
							timeView.setText(TimeFormatter.formatMillis(pos));
						}
					}
				}
				else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					action)) {
				}
				else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(
					action)) {
				}
				else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(
					action)) {
					String text = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}
	
	// Proxy for cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change redraws every row, because the adapter reads its state from the
			// cache service.
			if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action) || 
				"com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				// When a finished or already cached download asked for autoplay, the service gets
				// this playlist and a PLAY intent for the row with that uri. startAudioService
				// then binds if no binding exists yet.
				if (uri != null && uri.length() > 0) {
					int position = -1;
					if (playlist != null) {
						position = playlist.indexOfUri(uri);
					}
					if (position != -1) {
						boolean autoplay = intent.getBooleanExtra(
							"com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
						if (autoplay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setAutoPlay(true);
							}
							Intent play = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", 
								null, Podcast26302.this, AudioService.class);
							play.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", position);
							play.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
							startService(play);
							startAudioService();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// A deletion is announced only if the uri belongs to this list.
					if (playlist != null && 
						playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast26302.this, R.string.downloaded_file_deleted, 
							Toast.LENGTH_LONG)
						.show();
					}
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(
					"com.mivorio.dev245803.app672575.extra.FILENAME");
				if (filename != null) {
					// Only this list's cache file triggers a new status pass and a redraw.
					if (filename.equals("Podcast26302_cache.dat")) {
						cacheStatusTask = new CacheStatusTask();
						if (cacheStatusTask != null) {
							cacheStatusTask.execute(new Void[0]);
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast26302.this, message, Toast.LENGTH_LONG)
					.show();
				}
			}
		}
	}
	
	public class SetRingtoneReceiver 
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app672575.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	// Playlist creation
	public class PlaylistManagerReceiver 
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced: true when the service has no playlist or
				// holds the same list as the outgoing one, so the service is then switched to the
				// new instance.
				boolean oldPlaylistPlaying = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				// The loaded list receives the saved repeat mode and the current shuffle mode
				// before it is synced, shown and written back to its file.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast26302_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					refreshList();
					savePlaylistFile();
					if (oldPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as LOADED, except that the file is not written here, since expandPlaylist
				// asked the manager to save after expanding, and the spinner is hidden afterwards.
				boolean oldPlaylistPlaying = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast26302_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					refreshList();
					if (oldPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideProgress();
			}
			else if ("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = 
					intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					// Only an expansion error needs handling here: it clears the spinner that
					// expandPlaylist started.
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
	 * Shows the spinner on the refresh item if the menu exists; otherwise progressPending makes
	 * onCreateOptionsMenu show it later.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, 
				R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	private void hideProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	// Keeps the service's current track when the new playlist matches the playing one
	private void syncPlaylistToService(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service holds a different instance of the same list, the current track
				// is carried over. The service list's index is used if its item matches the
				// service's current item; otherwise the new list is searched by item, then by uri.
				// A different list returns early and leaves the service alone.
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(
						servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An invalid index (-1 or out of range) leaves the new list's cursor where it
					// was.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Copying the service's playback state lets onCreateItemContextMenu decide without
				// querying the service.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantTitleTextColor) {
		// -1 means no swatch color, so the previous toolbar color is kept.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	private void savePlaylistFile() {
		Intent intent = new Intent(
			"com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.action.SAVE", 
			null, this, Podcast26302_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", 
				"Podcast26302_playlist.json");
		// The playlist goes to the manager through its static slot before the SAVE intent, which
		// carries only the file name.
		Podcast26302_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored. The episode screen gets the index in an extra and the
		// playlist through the manager's static slot, and AdLoader performs the launch.
		if (index >= 0) {
			Intent detailIntent = null;
			detailIntent = new Intent(this, 
				Podcast26302_Episode.class);
			detailIntent.addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
			detailIntent.putExtra(
				"TRACK_INDEX",
				index);
			Podcast26302_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.launch(this, new ActivityLauncher(this, 
				detailIntent));
		}
	}

	void clearTrackInfo() {
		// Drops the references to the fetch and its item, so onSaveInstanceState does not store a
		// finished request.
		pendingTask = null;
		pendingItem = null;
	}

	void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}

	void showTrackInfoDialog() {
	}

	void showTrackInfo(final AudioItem audioItem,
		final StreamInfo result) {
		// The fetch is cleared at once; the dialog swap is posted, since callers may run off the
		// main thread.
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post( 
				new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						
						// Compared by reference with the shared empty instance. Real stream info
						// adds its title after a blank line and lists status, listeners, peak,
						// maximum and bitrate, each on its own line.
						if (result != null && result != 
							StreamInfo.empty()) {
							String lsep = System
								.getProperty("line.separator");
							if (result.getTitle().length() > 0) {
								trackInfoTitle = audioItem.title +
									lsep + lsep + result.getTitle();
							}
							else {
								trackInfoTitle = audioItem.title;
							}
							trackInfoShoutcast =
								(result.status != 0 ? 
									getString(
										R.string.metadata_status_online) :
									getString(
										R.string.metadata_status_offline))
								+ lsep
								+ getString(
									R.string.metadata_current_listeners,
									result.currentListeners, 
									result.uniqueListeners)
								+ lsep
								+ getString(
									R.string.metadata_peak_listeners,
									result.peakListeners)
								+ lsep
								+ getString(
									R.string.metadata_max_listeners,
									result.maxListeners)
								+ lsep
								+ getString(
									R.string.metadata_bitrate,
									result.bitrate);
						}
						else {
							trackInfoTitle = audioItem.title;
							trackInfoShoutcast = "";
						}
						// Artist, album and year are blanked, so onPrepareDialog hides those
						// sections for fetched info.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description; 
						trackInfoScrollY = 0;
						
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewBadHtml(audioItem.uri);
					}
				});
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Keys in this activity's private preferences, written by savePlaylistState and read by
	 * refreshList.
	 */
	private static final String
		PREF_LIST_INDEX = "listIndex", PREF_PLAYER_STATE = "playerState",
		PREF_CURRENT_TRACK = "currentTrack";

	// Reconciles cache states with the files on disk and the playing track
	final class CacheStatusTask extends AsyncTask {
		public CacheStatusTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			final Playlist playlist = Podcast26302.this.playlist;
			final AudioService audioService = Podcast26302.this.audioService;
			if (playlist != null && audioCacheService != null) {
				boolean storageMounted = CachePreferences.isExternalStorageAvailable();
				// Queued entries are downloaded only when auto-download is enabled in
				// CachePreferences.
				boolean networkAvailable = CachePreferences.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is playing another list, AudioItem.empty() is compared with
					// each item instead of the service's current item.
					AudioItem currentItem = isThisPlaylist ?
						audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A complete entry is marked incomplete when storage is unmounted
								// or its file is missing.
								if (cacheItem.complete &&
									!(storageMounted && hasCachedFile(uri))) {
									audioCacheService.setComplete(uri, false);
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
										audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING) &&
									(!isThisPlaylist || !isCurrent)) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current track is marked STREAMING, PLAYING or PAUSED on every
							// pass, so changed becomes true whenever it is playing or paused.
							if (isThisPlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										changed = true;
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the completeness check runs.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.contains(uri) &&
								audioCacheService.getItem(uri).complete &&
								!(storageMounted && hasCachedFile(uri))) {
								audioCacheService.setComplete(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				if (playlist != null) {
					AudioCacheService service = audioCacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
