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
 * Episode detail activity for displaying and playing a single podcast episode.
 */
public class Podcast26306_Episode extends MivorioActivity
{
	//region Fields
	
	private static ActivityHelper activityHelper = new ActivityHelper();
	int activityId = -1;
	private boolean shareEnabled = false;
	
	private Playlist playlist;
	private int trackIndex = -1;
	
	private static boolean downloadsEnabled = false;
	
	// Audio service
	private AudioService audioService;
	private boolean audioServiceBound;
	private boolean audioServiceBinding;
	
	// Audio cache
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	
	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	// UI elements
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	// Toolbar
	private int toolbarSwatch;
	private int toolbarTint = -0x20000001;
	
	private PlayerType playMode = PlayerType.STREAM;
	private boolean blinkOn;
	private final Handler handler = new Handler();
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			audioService = (AudioService) ((ServiceBinder) arg1).serviceRef.get();
			if (audioService != null) {
				audioServiceBound = true;
				syncWithService();
				
				if (playlist != null) {
					// Syncing with audio service
					Playlist sp = audioService.getPlaylist();
					if (sp == null || sp.size() == 0) {
						// This activity has the playlist, give it to the service
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (playlist.isSamePlaylist(sp)) {
						// Replace our copy of the playlist with the one from the service since it is
						// the same playlist
						playlist = sp;
					}
					else {
						// Service has a different playlist
						if (sp.playbackState != PlaybackState.Preparing
								&& sp.playbackState != PlaybackState.Playing
								&& sp.playbackState != PlaybackState.Paused) {
							// The playlist from the service is not being used, replace it
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					
					supportInvalidateOptionsMenu();
					if (audioService != null
							&& playlist.getCurrentIndex() == trackIndex
							&& audioService.playbackState == PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameTrack(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				}
				else {
					// Waking up from stopped state
					Playlist sp = audioService.getPlaylist();
					if (sp != null
							&& sp.size() > 0
							&& audioService.getPlayerType() == 2) {
						String activityType = getClass().getName();
						if (activityType.equals(sp.activityClassName)
								|| activityType.contains(sp.classNameFragment)) {
							playlist = sp;
							showTrack(playlist.getCurrentIndex());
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
	
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) arg1).serviceRef.get();
			cacheServiceBound = true;
			
			if (audioCacheService != null) {
				audioCacheService.requestCache("Podcast26306_cache.dat");
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						if (audioService != null) {
							// If the service is on this track, the seek bar already shows
							// the playback position
							boolean status = playlist.isSamePlaylist(audioService.getPlaylist())
									&& audioService.currentTrackIndex == trackIndex;
							if (!status) {
								updateDownloadProgress(item.uri);
							}
						}
						else {
							updateDownloadProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean status = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
						&& (audioService.currentTrackIndex == trackIndex);
				if (status) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					// Still playing, wait one second and update the
					// progress again
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};
	
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	//endregion
	
	//region Seek Bar and Time Display
	
	/**
	 * Gets the seek bar, initializing it if needed.
	 *
	 * @return the seek bar, or null if not found
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = ((SeekBar) findViewById(R.id.seekbar));
		}
		return seekBar;
	}
	
	//endregion
	
	//region Cache Status Helper
	
	/**
	 * Returns the cache status for the given URI, falling back to the
	 * provided default if the cache service reports {@link CacheStatus#NONE}.
	 *
	 * @param uri          the file URI to check
	 * @param defaultStatus the status to return when the cache service has no entry
	 * @return the resolved cache status
	 */
	private CacheStatus resolveCacheState(String uri, CacheStatus defaultStatus) {
		CacheStatus s = (audioCacheService != null ? audioCacheService
				.getStatus(uri) : CacheStatus.NONE);
		if (s == CacheStatus.NONE) {
			s = defaultStatus;
		}
		return s;
	}
	
	//endregion
	
	//region Toolbar
	
	/**
	 * Applies the toolbar tint to the play and pause buttons and related
	 * text views. If the given tint is -1, resolves the tint from the toolbar
	 * theme attribute.
	 *
	 * @param tint the explicit tint color to use, or -1 to use the theme
	 */
	private void applyToolbarTint(int tint) {
		// No explicit tint given, resolve from the theme attribute
		if (tint == -1) {
			int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				toolbarTint = ThemeUtils.toColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
			}
		}
		else {
			toolbarTint = tint;
		}
		ImageView playImage = ((ImageView) findViewById(R.id.play));
		if (playImage != null) {
			playImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = ((ImageView) findViewById(R.id.pause));
		if (pauseImage != null) {
			pauseImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeText = ((TextView) findViewById(R.id.time_current));
		if (timeText != null) {
			timeText.setTextColor(toolbarTint);
		}
		TextView statusText = ((TextView) findViewById(R.id.status_text));
		if (statusText != null) {
			statusText.setTextColor(toolbarTint);
		}
		TextView totalTimeText = ((TextView) findViewById(R.id.time_total));
		if (totalTimeText != null) {
			totalTimeText.setTextColor(toolbarTint);
		}
		TextView trackText = ((TextView) findViewById(R.id.track_text));
		if (trackText != null) {
			trackText.setTextColor(toolbarTint);
		}
		TextView dateText = ((TextView) findViewById(R.id.date_text));
		if (dateText != null) {
			dateText.setTextColor(toolbarTint);
		}
	}
	
	//endregion
	
	//region Action Bar and State Save/Restore
	
	/**
	 * Returns the activity type string for analytics tracking.
	 *
	 * @return the constant string "Podcast Episode"
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	/**
	 * Returns {@code false} so that the base class does not handle a custom
	 * window color.
	 *
	 * @return {@code false}
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Returns the resource array of parent class names used for navigation.
	 *
	 * @return a String[] of fully-qualified class names for the parent activity chain
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Returns whether this activity is a detail activity.
	 *
	 * @return {@code true} as this activity is an episode detail view
	 */
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	/**
	 * Returns whether this activity has a reachable parent in the navigation
	 * hierarchy. Delegates to {@link #activityHelper}.
	 *
	 * @return {@code true} if the parent activity is reachable, otherwise {@code false}
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	
	/**
	 * Returns whether the toolbar is enabled for this activity.
	 *
	 * @return {@code true} to enable the toolbar for this activity
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Handles context menu item selections.
	 *
	 * <p>Menu items include: Download & Play (11), Download (12),
	 * Cancel Download (13), Stream (14), Play (15), Pause (16), Stop (17),
	 * Rewind (18), and Delete (19). Download and delete operations go through
	 * the cache service when it is bound, otherwise intents are sent to it
	 * directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;
		switch (item.getItemId()) {
			case 16: // PAUSE - only if current media item is loaded in the service
			{
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				break;
			}
			case 14: // STREAM
			{
				playTrack(PlayerType.STREAM);
				break;
			}
			case 15: // PLAY
			{
				playTrack(playMode);
				break;
			}
			case 17: // STOP
			{
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev245803.app672575.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			case 18: // REWIND
			{
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			case 11: // DOWNLOAD_PLAY
			{
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false, true);
				}
				else {
					intent = new Intent(
							"com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
					// Play after download
					intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
					startService(intent);
				}
				break;
			}
			case 12: // DOWNLOAD
			{
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false, false);
				}
				else {
					intent = new Intent(
							"com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
					// Don't play after download
					intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			case 13: // CANCEL_DOWNLOAD
			{
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;
			}
			case 19: // DELETE_FROM_CACHE
			{
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					intent = new Intent(
							"com.mivorio.dev245803.app672575.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			}
			default:
				result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast26306_activity_title);
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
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
		if (activityId == -1) {
			activityId = AppInfo.getActivityId(this, "com.mivorio.dev245803.app672575.Podcast26306");
		}
		
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			
			// Be sure a playlist exists before trying to use it
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1) {
			
			Intent intent = getIntent();
			if (intent != null) {
				int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast26306_PlaylistManager.getCurrentPlaylist();
				showTrack(selectedTrackIndex);
			}
		}
		
		AdLoader.load(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		applyToolbarTint(-1);
	}
	
	/**
	 * Builds the context menu with playback, download, and management options.
	 * <p>
	 * Visible items depend on the current track's cache status and on the
	 * audio service state.
	 *
	 * @param menu     the context menu being built
	 * @param view     the view the menu is associated with
	 * @param menuInfo extra information about the item for which the menu should
	 *                 be shown
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null
					&& item.isRemote()
					&& !audioCacheService.isCached(getCurrentFile())) {
				// Remote file that is not in cache
				if (downloadsEnabled && isDownloadable(getCurrentFile())) {
					addMenuItemOnce(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemOnce(menu, 12, R.string.audio_context_menu_download);
				}
				if (isDownloadQueued(getCurrentFile())) {
					addMenuItemOnce(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean status;
				String currentFile = getCurrentFile();
				CacheStatus tempCacheStatus = CacheStatus.NONE;
				status = audioCacheService != null
						&& (tempCacheStatus = audioCacheService.getStatus(currentFile)) != CacheStatus.STREAMING
						&& tempCacheStatus != CacheStatus.DOWNLOADING
						&& tempCacheStatus != CacheStatus.DOWNLOADED
						&& tempCacheStatus != CacheStatus.PLAYING
						&& tempCacheStatus != CacheStatus.PAUSED;
				if (status) {
					addMenuItemOnce(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemOnce(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemOnce(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService != null) {
				// Local or cached file
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItemOnce(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemOnce(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemOnce(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				// No audio service
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItemOnce(menu, 15, R.string.audio_context_menu_play);
				}
			}
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemOnce(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItemOnce(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Creates the options menu by inflating the episode menu resource and caching
	 * references to key menu items (go to current track, download, cancel
	 * download, delete). The share item is shown or removed depending on
	 * {@link #shareEnabled}.
	 *
	 * @param menu the options menu in which items are placed
	 * @return the result of the base class menu creation
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Called when the activity is being destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Called when the activity receives a new intent.
	 *
	 * <p>Updates the intent and the playlist, and shows the track given in the
	 * intent, if any.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist plist = Podcast26306_PlaylistManager.getCurrentPlaylist();
			if (plist != null) {
				playlist = plist;
			}
			
			int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (selectedTrackIndex != -1) {
				showTrack(selectedTrackIndex);
			}
		}
	}
	
	/**
	 * Handles options menu item selections.
	 * <p>
	 * Menu items include: Stop (stop playback), Rewind (reset the playback
	 * position), Download (download the current track), Cancel Download (cancel
	 * the current download), Delete (delete the current cached file), Share
	 * (share the current track details via an implicit intent), Preferences
	 * (open {@link PodcastPreferences}), and Go To Current Track (show the
	 * currently playing track).
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.preferences: {
				// Preferences
				Intent intent = new Intent(
						this,
						PodcastPreferences.class);
				startActivity(intent);
				result = true;
				break;
			}
			case R.id.share: {
				// Share
				String itemDetails = "";
				String activityTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						itemDetails = trackItem.title;
						String artist = trackItem.artist;
						String album = trackItem.album;
						String date = trackItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							itemDetails += " (";
							if (hasArtist) {
								itemDetails += artist;
								if (hasAlbum) {
									itemDetails += (", " + album);
								}
								if (hasDate) {
									Date parsed = DateParser.parse(date);
									if (parsed != null) {
										itemDetails += (", " + DateUtils
												.formatDateTime(
														this,
														parsed.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							}
							else if (hasAlbum) {
								itemDetails += album;
								if (hasDate) {
									Date parsed = DateParser.parse(date);
									if (parsed != null) {
										itemDetails += (", " + DateUtils
												.formatDateTime(
														this,
														parsed.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							}
							else if (hasDate) {
								Date parsed = DateParser.parse(date);
								if (parsed != null) {
									itemDetails += (DateUtils.formatDateTime(
											this,
											parsed.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL));
								}
							}
							itemDetails += ")";
						}
						itemDetails += " ";
						itemDetails += trackItem.uri;
					}
				}
				else {
					itemDetails = activityTitle;
				}
				
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.listening_to, itemDetails));
				startActivity(sharingIntent);
				result = true;
				break;
			}
			case R.id.stop: {
				// Stop Playing
				if (isPlaylistActive()) {
					Intent intent = new Intent(
							"com.mivorio.dev245803.app672575.audio.action.STOP", null,
							getApplicationContext(),
							AudioService.class);
					startService(intent);
				}
				result = true;
				break;
			}
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false, false);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
					startService(intent);
				}
				
				result = true;
				break;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				result = true;
				break;
			}
			case R.id.goto_current_track: {
				if (playlist != null) {
					// Browsing to playing track
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					}
					else {
						Toast.makeText(this,
								R.string.no_current_track, Toast.LENGTH_LONG)
								.show();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				result = true;
				break;
			}
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					Intent intent = new Intent(
							"com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				result = true;
				break;
			}
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Called to pause activity, but playback continues.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Prepares the options menu for display.
	 *
	 * <p>Updates the visibility of the go-to-current-track, download,
	 * cancel-download, and delete menu items based on the current audio state,
	 * cache status, and {@link #downloadsEnabled}.
	 *
	 * @param menu the options menu as last shown or first initialized by
	 *             onCreateOptionsMenu()
	 * @return the result of the base class preparation
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoCurrentTrackItem.setVisible(false);
			}
			else {
				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				
				int currentIndex = playlist.getCurrentIndex();
				
				gotoCurrentTrackItem.setVisible(isCurrentList && currentIndex != -1
						&& currentIndex != trackIndex);
			}
		}
		if (!downloadsEnabled || audioCacheService == null || playlist == null) {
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
		else {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemoteUnaccessed = item != null
					&& item.isRemote() && !audioCacheService.isCached(currentFile);
			
			if (downloadItem != null) {
				downloadItem.setVisible(isRemoteUnaccessed && isDownloadable(currentFile));
			}
			
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isRemoteUnaccessed && isDownloadQueued(currentFile));
			}
			
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote()
						&& audioCacheService.isCached(getCurrentFile()));
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Called by the system to restore the activity after it has been destroyed by Android.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Called when the activity returns to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Stores the current track index so it can be restored when the activity is
	 * recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * Binds to the {@link AudioService} and {@link AudioCacheService},
	 * registers broadcast receivers for playback state changes, file downloads
	 * and cache events, and syncs the current UI state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast26306_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast26306_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}
		
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!audioServiceBound && !audioServiceBinding) {
			// Binding audio service...
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceBound && !cacheServiceBinding) {
			// Binding audio cache service...
			cacheServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			// Registering receiver...
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev245803.app672575.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			
			// Registering receiver...
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			
			// Registering receiver...
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}
		
		syncWithService();
	}
	
	/**
	 * Saves the audio cache index, unbinds from the {@link AudioService} and
	 * cache service, unregisters all broadcast receivers, and releases view
	 * references.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast26306_cache.dat");
		}
		else {
			Intent intent = new Intent(
					"com.mivorio.dev245803.app672575.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(),
					AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", "Podcast26306_cache.dat");
			startService(intent);
		}
		
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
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
		
		statusText = null;
		seekBar = null;
	}
	
	/**
	 * Called when the toolbar color swatch is ready.
	 *
	 * <p>Applies the toolbar background color to the music controls and episode
	 * header views, and sets the toolbar icon/text tint colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backColor, int titleTextColor) {
		if (backColor != -1) {
			toolbarSwatch = backColor;
			LinearLayout topLayout = ((LinearLayout) findViewById(R.id.music_controls));
			if (topLayout != null) {
				topLayout.setBackgroundColor(toolbarSwatch);
			}
			
			topLayout = ((LinearLayout) findViewById(R.id.episode_header));
			if (topLayout != null) {
				topLayout.setBackgroundColor(toolbarSwatch);
			}
		}
		
		applyToolbarTint(titleTextColor);
	}
	
	/**
	 * Sets the content view to the audio episode main layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	//endregion
	
	//region Menu and Context Menu
	
	/**
	 * Adds a menu item to the given context menu if not already present.
	 *
	 * @param menu   the context menu to add the item to
	 * @param id     the item ID
	 * @param stringId the string resource ID for the menu item title
	 */
	private static void addMenuItemOnce(ContextMenu menu, int id, int stringId) {
		if (menu.findItem(id) == null) {
			// Context menu item is not added already, add it
			menu.add(Menu.NONE, id, Menu.NONE, stringId);
		}
	}
	
	/**
	 * Sets the status bar text to reflect the given cache status.
	 *
	 * <p>Clears the status text for {@link CacheStatus#STOPPED} and
	 * {@link CacheStatus#READY}. For other statuses, displays the
	 * human-readable localized label.
	 *
	 * @param status the cache status to display
	 */
	private void updateStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = ((TextView) findViewById(R.id.status_text));
		}
		
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Shows or hides the play/pause buttons based on the playback state.
	 * <p>
	 * When playing is {@code false}, the play button is shown and the pause button is
	 * hidden. When {@code true}, the pause button is shown and the play button is
	 * hidden.
	 *
	 * @param playing {@code true} if audio is currently playing, {@code false} otherwise
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}
		if (playButton != null) {
			// If this file is playing, hide the play button and show the
			// pause button instead
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	//endregion
	
	//region Broadcast Receivers
	
	/**
	 * Receives playback broadcasts from the {@link AudioService} and updates
	 * the episode UI accordingly: play/pause buttons, time display, status
	 * text, seek bar position, and current-track navigation menu item.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles state changes, position changes, track changes and errors
		 * from the audio service.
		 *
		 * @param context the application context
		 * @param intent  the broadcast intent with action and optional extras
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);
				
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app672575.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameTrack(playlist.getCurrentItem())) {
					PlaybackState trackState = PlaybackState.valueOf(state);
					updatePlayPauseButtons(trackState == PlaybackState.Playing);
					
					if (trackState == PlaybackState.Playing) {
						syncWithService();
						startBlinking();
						updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
					}
					else if (trackState == PlaybackState.Paused) {
						stopBlinking();
						updateStatusText(CacheStatus.PAUSED);
					}
					else if (trackState == PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
					}
					else if (trackState == PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()
									&& (audioCacheService == null
									|| !audioCacheService.isCached(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateCurrentTrackItem();
					}
				}
				else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) {
				String mediaUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
				if (isCurrentFile(mediaUri)) {
					int position = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(mediaUri, position);
					}
				}
			}
			else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			}
			else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			}
			else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * Receives download event broadcasts from the file downloader and updates
	 * the episode UI accordingly: progress bar, status message, cancellation,
	 * and error display.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles download progress, cancellation and error broadcasts for the
		 * current file.
		 *
		 * @param context the application context
		 * @param intent  the broadcast intent with action and optional extras
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.TOTAL_BYTES", 0);
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter
								.formatProgress(
										context,
										progressBytes,
										totalBytes,
										context.getString(R.string.downloading_x_of_y_bytesize)));
						int scaledProgress = TimeFormatter
								.toProgressUnits(progressBytes);
						int scaledTotal = TimeFormatter
								.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(scaledTotal);
							downloadProgress.setProgress(scaledProgress);
							if (scaledProgress >= scaledTotal) {
								downloadProgress.setVisibility(View.GONE);
							}
							else {
								downloadProgress
										.setVisibility(View.VISIBLE);
							}
						}
					}
					else {
						setStatusMessage(TimeFormatter
								.formatProgress(
										context,
										progressBytes,
										context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					updateStatusText(CacheStatus.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					String message = intent
							.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context
								.getString(R.string.error_message, message));
					}
					else {
						updateStatusText(CacheStatus.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Restores the seek bar position and current time text from the progress
	 * stored in the cache service for the given URI, if it is greater than
	 * zero.
	 *
	 * @param uri the media file URI to check progress for
	 */
	private void updateDownloadProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}
	
	/**
	 * Updates the cache status text from the cache service for the given URI.
	 *
	 * @param uri the media file URI to check cache status for
	 */
	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			updateStatusText(audioCacheService.getStatus(uri));
		}
	}
	
	/**
	 * Broadcast receiver that handles events from {@link AudioCacheService}.
	 * Processes cache status changes, download completion and failures, file
	 * deletions, and cache loading, updating the status bar text and menu
	 * items accordingly.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles cache loaded, downloading, downloaded/already-in-cache,
		 * deleted (with a temporary "deleted" status and a deferred status
		 * reset), cancelled, error and status change broadcasts.
		 *
		 * @param context the application context
		 * @param intent  the broadcast intent with action and optional extras
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) {
				String loadedFileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
				if (loadedFileName != null && loadedFileName.equals("Podcast26306_cache.dat")) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					// Download complete, hide progress bar
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
					boolean autoplay = intent.getBooleanExtra(
							"com.mivorio.dev245803.app672575.extra.AUTOPLAY",
							false);
					if (autoplay) {
						Intent playIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class);
						updateStatusText(CacheStatus.PLAYING);
						if (fromUri != null && audioCacheService != null
								&& playlist != null) {
							int pos;
							if (audioService != null) {
								pos = audioService.getPosition();
							}
							else {
								pos = -1;
							}
							if (pos != -1) {
								audioCacheService.setStatusWithProgress(fromUri,
										pos,
										CacheStatus.PLAYING);
							}
							else {
								audioCacheService.setStatus(fromUri, CacheStatus.PLAYING);
							}
						}
						playIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
						playIntent
								.putExtra(
										"com.mivorio.dev245803.app672575.extra.PLAYER_TYPE",
										2);
						startPlayback(playIntent);
					}
					else {
						updateStatusText(CacheStatus.DOWNLOADED);
						if (fromUri != null && audioCacheService != null
								&& playlist != null) {
							int pos;
							if (audioService != null) {
								pos = audioService.getPosition();
							}
							else {
								pos = -1;
							}
							if (pos != -1) {
								audioCacheService.setStatusWithProgress(fromUri,
										pos,
										CacheStatus.DOWNLOADED);
							}
							else {
								audioCacheService.setStatus(fromUri,
										CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheStatus.PLAYING);
									}
									else if (audioService.isPaused()) {
										updateStatusText(CacheStatus.PAUSED);
									}
									else if (audioCacheService != null) {
										updateStatusText(audioCacheService
												.getStatus(getCurrentFile()));
									}
								}
								else if (audioCacheService != null) {
									updateStatusText(audioCacheService
											.getStatus(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast26306_Episode.this,
							context
									.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
							.show();
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					updateStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					String message = intent
							.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context
								.getString(R.string.error_message, message));
					}
					else {
						updateStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					String statusString = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATUS");
					if (statusString != null) {
						CacheStatus status = CacheStatus.valueOf(statusString);
						updateStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	//endregion
	
	//region Playlist and Track Management
	
	/**
	 * Returns whether the currently bound audio service holds the same
	 * playlist as this activity.
	 *
	 * @return {@code true} if the service has the same playlist, {@code false} otherwise
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Starts audio playback via an intent.
	 * <p>
	 * Starts the {@link AudioService} with the supplied intent. If not already
	 * bound, initiates binding with {@link Context#BIND_AUTO_CREATE}. If
	 * already bound, syncs the UI with the service state.
	 *
	 * @param intent the intent to start the audio service with
	 */
	private void startPlayback(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			syncWithService();
		}
	}
	
	/**
	 * Pauses playback if the service is on this track.
	 * <p>
	 * Checks that the current playlist matches the service's playlist and that
	 * the service is on this track. If so, updates the cache status to
	 * {@link CacheStatus#PAUSED} and sends a pause intent to the service.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent(
					"com.mivorio.dev245803.app672575.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Checks whether the service holds this activity's playlist and is on this
	 * activity's track.
	 *
	 * @return {@code true} if the service's current track is this activity's track
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * Checks whether the given URI matches the currently displayed track URI.
	 *
	 * @param uri the URI to compare, or {@code null}
	 * @return {@code true} if the URI matches the current track's URI, {@code false} otherwise
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
	}
	
	/**
	 * Starts playback of the displayed track. Local and bundled files and files
	 * already in the cache are played directly; other remote files are either
	 * streamed or downloaded and played, depending on the given mode.
	 *
	 * @param mode the play mode used for remote files that are not cached
	 */
	private void playTrack(PlayerType mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocal() && !item.isAsset()) {
					if (!item.trackType.isLiveStream() && item.isRemote()) {
						if (audioCacheService != null) {
							if (audioCacheService.isCached(item.uri)) {
								// Play the cached copy
								Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", position);
								audioCacheService.setProgress(item.uri, position);
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isStreaming()) {
									updateStatusText(CacheStatus.STREAMING);
								}
								else {
									updateStatusText(CacheStatus.PLAYING);
								}
								startPlayback(intent);
							}
							else if (mode == PlayerType.STREAM) {
								// Stream the remote file
								Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", position);
								audioCacheService.setProgress(item.uri, position);
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingCachedFile()) {
									updateStatusText(CacheStatus.PLAYING);
								}
								else {
									updateStatusText(CacheStatus.STREAMING);
								}
								startPlayback(intent);
							}
							else if (isDownloadable(item.uri)) {
								// Download first, then play
								String url = item.uri;
								if (url != null && url.length() > 0) {
									if (CachePreferences.isExternalStorageAvailable()) {
										audioCacheService.setProgress(item.uri, getSeekPosition());
										if (!audioCacheService.download(url, false, true)) {
											Toast.makeText(this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this,
												R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					// Local or bundled file, play it directly
					Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, position);
					}
					updateStatusText(CacheStatus.PLAYING);
					startPlayback(intent);
				}
			}
		}
	}
	
	/**
	 * Updates the visibility of the "Go To Current Track" menu item: it is shown
	 * when the service holds this playlist and is on a different track.
	 * Invalidates the options menu when the visibility changes.
	 */
	private void updateCurrentTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean newVisibility = audioService != null
					&& trackIndex != -1
					&& isPlaylistActive()
					&& (playlist == null || playlist.getCurrentIndex() != trackIndex);
			if (gotoCurrentTrackItem.isVisible() != newVisibility) {
				gotoCurrentTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Returns the current file URI for the playlist track, or an empty string
	 * if no playlist is available.
	 *
	 * @return the file URI of the current track, or empty string
	 */
	private String getCurrentFile() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}
	
	/**
	 * Returns the current seek position of the seek bar, or 0 if the seek bar
	 * is not available.
	 *
	 * @return the seek position in milliseconds
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}
	
	/**
	 * Shows the track at the given index and populates UI elements with metadata.
	 *
	 * <p>Updates the title, track number, date, description, and cache status
	 * views. Resets playback UI to reflect the current service state.
	 *
	 * @param newTrackIndex the index of the track in the playlist to display
	 * @see #setStatusMessage(String)
	 */
	private void showTrack(int newTrackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(newTrackIndex);
			if (item != null) {
				trackIndex = newTrackIndex;
				
				String title = item.title;
				String description = item.description;
				
				String date = "";
				if (item.date != null && item.date.length() > 0) {
					Date originalDate = DateParser.parse(item.date);
					Date now = new Date();
					if (originalDate != null) {
						date = DateUtils.getRelativeTimeSpanString(
								originalDate.getTime(),
								now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					}
					else {
						date = item.date;
					}
				}
				
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					String trackNum = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackNum);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
				
				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (date == null || date.length() <= 0) {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}
				else if (dateView != null) {
					dateView.setText(date);
					dateView.setVisibility(View.VISIBLE);
				}
				
				TextView descText = (TextView) findViewById(R.id.description_text);
				if (descText != null) {
					if (description != null) {
						descText.setText(description);
					}
					else {
						descText.setText(getString(R.string.no_description));
					}
				}
				
				String artist = "";
				
				TextView heading = (TextView) findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView body = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (body != null) {
						body.setText(artist);
						body.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (body != null) {
						body.setVisibility(View.GONE);
					}
				}
				updateCacheStatus(item.uri);
				updateDownloadProgress(item.uri);
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				updateCurrentTrackItem();
				updateMenuItems();
				
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					PlaybackState state = audioService.getPlaybackState();
					if (state == PlaybackState.Playing) {
						syncWithService();
						startBlinking();
						updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
					}
					else if (state == PlaybackState.Paused) {
						stopBlinking();
						updateStatusText(CacheStatus.PAUSED);
					}
					else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
					}
					else if (state == PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null && trackItem.isRemote()
									&& (audioCacheService == null
									|| !audioCacheService.isCached(trackItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				new StringBuilder("Podcast (")
						.append(AppInfo.getAppName(this, activityId))
						.append(")");
			}
		}
	}
	
	//endregion
	
	//region File Download and Cache Management
	
	/**
	 * Determines if the given URI can be downloaded to cache. A file is
	 * downloadable if it is not currently queued, downloading, downloaded,
	 * or playing. The cache service must be bound.
	 *
	 * @param uri the media URI to check
	 * @return {@code true} if the file can be downloaded, {@code false} otherwise
	 */
	private boolean isDownloadable(String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			result = status != CacheStatus.QUEUED
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING;
		}
		return result;
	}
	
	/**
	 * Determines whether the given URI is being queued or downloaded.
	 *
	 * @param uri the media URI to check
	 * @return {@code true} if the file is queued or downloading, {@code false} otherwise
	 */
	private boolean isDownloadQueued(String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			result = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}
		return result;
	}
	
	/**
	 * Updates the visibility of download/cancel/delete menu items based on cache status.
	 *
	 * <p>Checks whether the current track is remote and not cached, and its
	 * download state, then shows or hides the corresponding options. Invalidates
	 * the options menu if any visibility changed.
	 */
	private void updateMenuItems() {
		boolean needsNewMenu = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean remoteUnspooled = item != null && item.isRemote()
					&& !audioCacheService.isCached(uri);
			if (downloadItem != null) {
				boolean newVisibility = remoteUnspooled && isDownloadable(uri);
				if (downloadItem.isVisible() != newVisibility) {
					downloadItem.setVisible(newVisibility);
					needsNewMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean newVisibility = remoteUnspooled
						&& (audioCacheService != null
						&& audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING);
				if (cancelDownloadItem.isVisible() != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					needsNewMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean newVisibility = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile());
				if (deleteItem.isVisible() != newVisibility) {
					deleteItem.setVisible(newVisibility);
					needsNewMenu = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsNewMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsNewMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsNewMenu = true;
			}
		}
		if (needsNewMenu) {
			supportInvalidateOptionsMenu();
		}
	}
	
	//endregion
	
	//region UI Helpers
	
	/**
	 * Sets the current time text.
	 *
	 * @param time the formatted time string to display
	 */
	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}
	
	/**
	 * Sets the status bar text to the given message.
	 *
	 * @param message the text to display in the status bar
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = ((TextView) findViewById(R.id.status_text));
		}
		
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Resets the seek bar to 0 and sets the current time display to "0:00".
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Syncs activity UI state with the bound {@link AudioService}.
	 *
	 * <p>Updates the time display and seek bar from the service or from the
	 * stored progress, installs the seek bar listener, starts the position
	 * updater while playing, and updates the play/pause buttons.
	 */
	private void syncWithService() {
		// Setup listener and handler for seek bar
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar != null && audioService != null) {
			boolean status = (playlist != null && playlist
					.isSamePlaylist(audioService.getPlaylist()))
					&& (audioService.currentTrackIndex == trackIndex);
			if (audioService.isPrepared() && status) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter
							.formatMillis(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				position = audioService.getDuration();
				if (position > 0) {
					setTotalTime(TimeFormatter
							.formatMillis(position));
				}
				else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
			else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter
								.formatMillis(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBarArg, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean status = (playlist != null && playlist
								.isSamePlaylist(audioService.getPlaylist()))
								&& (audioService.currentTrackIndex == trackIndex);
						if (status) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter
								.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBarArg) {
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBarArg) {
				}
			});
			
			status = audioService.isPlaying()
					&& (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					&& (audioService.currentTrackIndex == trackIndex);
			updatePlayPauseButtons(status);
		}
	}
	
	/**
	 * Sets the total time display text.
	 *
	 * @param time the formatted total time string
	 */
	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = ((TextView) findViewById(R.id.time_total));
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}
	
	/**
	 * Calls {@link BlinkTimer#stop()} on the blink timer of the current time
	 * display.
	 */
	private void stopBlinking() {
		if (blinkController != null) {
			blinkController.stop();
		}
	}
	
	/**
	 * Calls {@link BlinkTimer#start()} on the blink timer and makes the
	 * current time display visible.
	 */
	private void startBlinking() {
		if (blinkController != null && currentTimeText != null) {
			blinkController.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	//endregion
	
	/**
	 * Listens for clicks on the pause button and pauses the current playback
	 * via {@link #pausePlayback()}.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 * Listens for clicks on the play button and starts playback using the
	 * current play mode.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			playTrack(playMode);
		}
	}
}
