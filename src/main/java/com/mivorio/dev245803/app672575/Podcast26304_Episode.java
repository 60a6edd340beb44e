/*
 * A detail screen for one podcast episode in a shared playlist. It shows the episode's title, its
 * place in the list, a relative date and the description, and lets the user play, pause, stream,
 * download, cancel, rewind, delete or share it. Playback goes through a bound AudioService and
 * caching through a bound AudioCacheService; onStart binds both and registers three broadcast
 * receivers, and onStop saves the cache, unbinds and unregisters them. The playlist comes from
 * Podcast26304_PlaylistManager and trackIndex picks the episode; showTrack fills the views, and
 * most other methods reach the same track again through getCurrentFile. Broadcasts from the audio
 * service, the file downloader and the cache service keep the seek bar, status text, blinking time
 * and menu items in step with playback and download state.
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

public class Podcast26304_Episode extends MivorioActivity
{
	/**
	 * Gates the download entries: the context menu adds download and download-and-play only when
	 * this is true, and onPrepareOptionsMenu hides the download, cancel and delete options items
	 * whenever it is false.
	 */
	private static boolean downloadEnabled = false;

	/**
	 * -1 marks "not yet resolved"; onCreate fills it from AppInfo.getActivityId, and showTrack
	 * later passes it to AppInfo.getAppName.
	 */
	int themeColor = -1;

	/**
	 * Group and item ids for the long-press menu built in onCreateContextMenu and dispatched in
	 * onContextItemSelected. The item ids must stay distinct from one another, because the switch
	 * matches on them and addMenuItem skips any id already in the menu.
	 */
	private static final int menuGroup = 0;
	private static final int menuItemPlay = 15;
	private static final int menuItemStream = 14;
	private static final int menuItemDownloadAndPlay = 11;
	private static final int menuItemDownload = 12;
	private static final int menuItemCancel = 13;
	private static final int menuItemPause = 16;
	private static final int menuItemStop = 17;
	private static final int menuItemRewind = 18;
	private static final int menuItemDelete = 19;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Last palette colour from onToolbarSwatchReady, used as the background of the episode header
	 * and the music controls.
	 */
	private int toolbarSwatch;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int innerSwatch, int outerSwatch)
	{
		// -1 means the palette gave no inner colour; the header and controls then keep the
		// background from the layout.
		if (innerSwatch != -1)
		{
			toolbarSwatch = innerSwatch;

			final LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(toolbarSwatch);
			}

			final LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);

			if (episodeHeaderLayout != null)
			{
				episodeHeaderLayout.setBackgroundColor(toolbarSwatch);
			}
		}

		// Runs even without an inner swatch, so the icons and texts are always recoloured; an
		// outerSwatch of -1 makes applyToolbarColor fall back to the theme's toolbar colour.
		applyToolbarColor(outerSwatch);

	}

	private ProgressBar downloadProgress;

	/**
	 * Default play mode, replaced in onStart by updatePreferences. playTrack uses it only for an
	 * uncached remote track: STREAM plays it from the network, anything else queues a download
	 * instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;

	/**
	 * Finds the seek bar lazily and caches it; onStop clears the field, so the next call after a
	 * restart looks it up again.
	 */
	private SeekBar getSeekBar()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		return this.seekBar;
	}
	/**
	 * Set from the binder in audioServiceConnection and cleared on disconnect or in onStop. The
	 * bind completes after onStart returns, so many paths check it for null before use.
	 */
	private AudioService audioService;
	/**
	 * audioServiceBinding is raised before bindService so onStart and startAudio do not bind twice
	 * while a connection is pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBinding;

	/**
	 * The episode list shown here; it may be swapped for the service's own instance when
	 * isSamePlaylist says they match, so both see the same current index and state.
	 */
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen; -1 means none yet. It is saved under "Track"
	 * in onSaveInstanceState and restored in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean shareOnToolbar = false;

	/**
	 * Kept as fields so updatePlayPauseButtons can swap the buttons area's click handler between
	 * these two instances.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		finish();

		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast26304_activity_title);

		// Each button is looked up once and cached; it gets a click handler and is registered for
		// the context menu, so a long press opens the play and download menu.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this.playClickListener);
			this.registerForContextMenu(this.playButton);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			this.registerForContextMenu(this.pauseButton);
		}

		// The container of both buttons also opens the context menu; its click handler is set
		// later by updatePlayPauseButtons according to playback state.
		if (this.buttonsView == null)
		{
			this.buttonsView = this.findViewById(R.id.buttons);
		}

		if (this.buttonsView != null)
		{
			this.registerForContextMenu(this.buttonsView);
		}

		// Only resolved while still at its -1 sentinel, so a value set earlier in this instance is
		// kept.
		if (this.themeColor == -1)
		{
			themeColor = AppInfo.getActivityId(this, "com.mivorio.dev245803.app672575.Podcast26304");
		}

		// Restores the index saved under "Track"; the track is shown here only if a playlist is
		// already present, otherwise onStart shows it once it has loaded the playlist.
		if (savedInstanceState != null)
		{
			this.trackIndex = savedInstanceState.getInt("Track");

			if (this.playlist != null)
			{
				if (this.trackIndex != -1)
				{
					this.showTrack(this.trackIndex);
				}
			}
		}

		// With a playlist but no restored index, the TRACK_INDEX extra of the launching intent
		// picks the episode; showTrack does nothing when the playlist has no item at that index.
		if (this.playlist != null)
		{
			if (this.trackIndex == -1)
			{
				final Intent intent = this.getIntent();

				if (intent != null)
				{
					final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					this.playlist = Podcast26304_PlaylistManager.getCurrentPlaylist();
					this.showTrack(trackIndex);
				}
			}
		}

		AdLoader.load(
				this,
				(LinearLayout)findViewById(R.id.contentAdLayout)
				);

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Tints the controls with the theme's toolbar colour right away; onToolbarSwatchReady may
		// recolour them later with a palette colour.
		applyToolbarColor(-1);
	}

	/**
	 * Chooses the colour for the controls: -1 means "use the theme", read from the toolbar_theme
	 * attribute through a themed context; if that attribute resolves to 0 the previous
	 * toolbarColor is kept. The colour tints the play and pause icons with SRC_IN, so only their
	 * shapes keep and every opaque pixel takes the colour, and it is applied to the five time,
	 * status, track and date texts.
	 */
	private void applyToolbarColor(int outerSwatch)
	{
		if (outerSwatch == -1)
		{
			int resourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (resourceId != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, resourceId);

				toolbarColor = ThemeUtils.toColor(themedContext);
			}
		}
		else
		{
			toolbarColor = outerSwatch;
		}

		final ImageView bPlay = (ImageView)findViewById(R.id.play);

		if (bPlay != null)
		{
			bPlay.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView bPause = (ImageView)findViewById(R.id.pause);

		if (bPause != null)
		{
			bPause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView currentTime = (TextView)findViewById(R.id.time_current);

		if (currentTime != null)
		{
			currentTime.setTextColor(toolbarColor);
		}

		final TextView statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null)
		{
			statusText.setTextColor(toolbarColor);
		}

		final TextView totalTime = (TextView)findViewById(R.id.time_total);

		if (totalTime != null)
		{
			totalTime.setTextColor(toolbarColor);
		}

		final TextView trackText = (TextView)findViewById(R.id.track_text);

		if (trackText != null)
		{
			trackText.setTextColor(toolbarColor);
		}

		final TextView dateText = (TextView)findViewById(R.id.date_text);

		if (dateText != null)
		{
			dateText.setTextColor(toolbarColor);
		}

	}

	/**
	 * Starts the episode at trackIndex, choosing the path by where its audio lives. Local or asset
	 * tracks and already cached remote tracks play at once; an uncached remote track streams when
	 * playerType is STREAM and is otherwise queued for download with autoplay; live streams and
	 * other non-remote items do nothing. Each play path sends a PLAY intent carrying the track
	 * index, player type 2 and the seek bar position, so playback starts where the bar shows.
	 */
	private void playTrack(PlayerType playerType)
	{

		if (this.playlist != null)
		{
			if (this.playlist.isValidIndex(this.trackIndex))
			{
				// When bound, the service receives this playlist, player type 2 and autoplay
				// before the PLAY intent goes out; when not yet bound, only the intent is sent and
				// startAudio binds afterwards.
				if (audioService != null)
				{
					audioService.setPlaylist(this.playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}

				final AudioItem track = playlist.getItem(this.trackIndex);

				if (track != null)
				{
					if (track.isLocal() || track.isAsset())
					{
						final Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", this.trackIndex);
						intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

						// The bar's progress is in milliseconds (showTrack sets its max to
						// duration × 1000), so a bar at 90000 asks the service to start 1:30 into
						// the episode.
						final int position = this.getSeekPosition();
						intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", position);

						if (this.audioCacheService != null)
						{
							this.audioCacheService.setProgress(track.uri, position);
						}

						// The label is set before the service starts, so the user sees feedback
						// even while the bind is still pending.
						setCacheStatusText(CacheStatus.PLAYING);

						this.startAudio(intent);
					}
					else if (track.trackType.isLiveStream() || !track.isRemote())
					{
						// not a remote file that can be cached
					}
					else
					{
						// A remote track needs the cache service to decide between cached,
						// streamed or downloaded playback; without it the user only gets the toast
						// below.
						if (this.audioCacheService != null)
						{
							if (this.audioCacheService.isCached(track.uri))
							{
								final Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", this.trackIndex);
								intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

								final int position = this.getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", position);

								// Stores the starting position so the cache entry and the seek bar
								// agree before playback begins.
								this.audioCacheService.setProgress(track.uri, position);

								// The label reflects what the service is already doing with this
								// file: STREAMING when it is the service's current item and being
								// streamed, PLAYING otherwise.
								if (audioService != null && this.isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
								{
									setCacheStatusText(CacheStatus.STREAMING);
								}
								else
								{
									setCacheStatusText(CacheStatus.PLAYING);
								}

								this.startAudio(intent);
							}
							else if (playerType == PlayerType.STREAM)
							{
								final Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", this.trackIndex);
								intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

								final int position = this.getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", position);

								// audioCacheService is non-null here, guaranteed by the enclosing
								// check.
								this.audioCacheService.setProgress(track.uri, position);

								// The reverse case of the branch above: if the service is already
								// playing the cached copy of this file, the label says PLAYING
								// rather than STREAMING.
								if (audioService != null && this.isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile())
								{
									setCacheStatusText(CacheStatus.PLAYING);
								}
								else
								{
									setCacheStatusText(CacheStatus.STREAMING);
								}

								this.startAudio(intent);
							}
							else
							{
								// Queues the download only when the file's cache status is outside
								// QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, its uri is
								// non-empty and external storage is available. The third argument
								// is true, as in the download-and-play menu item, so a finished
								// download can start playback in the cache receiver.
								if (isDownloadable(track.uri))
								{
									if (track.uri != null && track.uri.length() > 0)
									{
										if (CachePreferences.isExternalStorageAvailable())
										{
											// Records the bar position on the cache entry before
											// the download starts, so the position is kept while
											// the file is fetched.
											this.audioCacheService.setProgress(track.uri, this.getSeekPosition());

											if (!audioCacheService.download(track.uri, false, true))
											{
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else
										{
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
						else
						{
							// Remote tracks cannot be handled without the cache service, so the
							// user is told instead of nothing happening.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of play or pause and points a click anywhere in the buttons area at the
	 * matching action: it pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.buttonsView == null)
		{
			this.buttonsView = this.findViewById(R.id.buttons);
		}

		if (this.buttonsView != null)
		{
			this.buttonsView.setOnClickListener(isPlaying == true ? pauseClickListener : playClickListener);
		}

		if (this.playButton != null)
		{
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton != null)
		{
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * True only when the cache service is bound and the file's status is none of QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING; for example NONE, CANCELLED or ERROR give true, while an
	 * unbound service gives false.
	 */
	private boolean isDownloadable(String filename)
	{
		boolean downloadable = false;

		if (this.audioCacheService != null)
		{
			CacheItem.CacheStatus status = this.audioCacheService.getStatus(filename);

			if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING)
			{
				downloadable = true;
			}
		}

		return downloadable;
	}

	/**
	 * Makes trackIndex point at the given item and refreshes every view from it; an index for
	 * which the playlist returns no item leaves trackIndex and the screen unchanged.
	 */
	private void showTrack(int trackIndex)
	{
		if (this.playlist != null)
		{
			final AudioItem track = this.playlist.getItem(trackIndex);

			if (track != null)
			{
				this.trackIndex = trackIndex;

				final String trackName = track.title;
				final String description = track.description;
				final String artistName =  "";
				String date = "";

				// A parsable date becomes a relative phrase measured against now, to the minute
				// and with abbreviated months; an unparsable one is shown as its raw string, and a
				// null or empty one hides the date view.
				if (track.date != null && track.date.length() > 0)
				{
					final Date publishDate = DateParser.parse(track.date);
					final Date currentDate = new Date();

					if (publishDate != null)
					{
						final CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
								publishDate.getTime(),
								currentDate.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE
								);

						date = relativeDate.toString();
					}
					else
					{
						date = track.date;
					}
				}

				final TextView trackNameText = (TextView) this.findViewById(R.id.title_text);

				if (trackNameText != null)
				{
					trackNameText.setText(trackName);
				}

				final TextView trackNumberText = (TextView) this.findViewById(R.id.track_text);

				final String trackNumberString;

				// The counter starts at 1: index 0 of a 12-item playlist is formatted with the
				// arguments 1 and 12.
				if (this.trackIndex != -1 && this.playlist != null)
				{
					trackNumberString =
							this.getString(
									R.string.x_of_y,
									this.trackIndex + 1,
									this.playlist.size()
									);

					if (trackNumberText != null)
					{
						trackNumberText.setText(trackNumberString);
						trackNumberText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackNumberText != null)
					{
						trackNumberText.setVisibility(View.GONE);
					}
				}

				final TextView dateText = (TextView) this.findViewById(R.id.date_text);

				if (date != null && date.length() > 0)
				{
					if (dateText != null)
					{
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateText != null)
					{
						dateText.setVisibility(View.GONE);
					}
				}

				final TextView descriptionText = (TextView)this.findViewById(R.id.description_text);

				if (descriptionText != null)
				{
					// A missing description shows the no_description string instead of leaving the
					// text from the previous episode.
					if (description != null)
					{
						descriptionText.setText(description);
					}
					else
					{
						descriptionText.setText(this.getString(R.string.no_description));
					}
				}

				final TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
				final View artistLine = this.findViewById(R.id.artist_line);
				final TextView artistNameText = (TextView) this.findViewById(R.id.artist_text);

				// The artist heading, divider line and name are shown or hidden together,
				// depending on whether artistName is non-empty.
				if (artistName.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistNameText != null)
					{
						artistNameText.setText(artistName);
						artistNameText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistNameText != null)
					{
						artistNameText.setVisibility(View.GONE);
					}
				}

				// Cache status and stored progress are applied first; if the service is bound, the
				// state block below may overwrite both.
				this.refreshCacheStatus(track.uri);
				this.showCachedProgress(track.uri);

				// Duration is in seconds while the bar counts milliseconds: an 1800-second episode
				// gets a max of 1800000 and a total label of formatSeconds(1800). A duration of 0
				// leaves the previous max and total in place.
				if (track.duration > 0)
				{
					this.setTotalTimeText(TimeFormatter.formatSeconds(track.duration));

					final SeekBar seekBar = this.getSeekBar();

					if (seekBar != null)
					{
						seekBar.setMax(track.duration * 1000);
					}
				}

				// The goto item and the download items depend on which track is shown, so both are
				// recomputed after each change of episode.
				this.updateGotoItem();
				this.refreshCacheMenu();

				// When bound, buttons, blinking and status follow the service's playback state;
				// AudioServiceReceiver repeats this same mapping when a STATE_CHANGED broadcast
				// arrives.
				if (audioService != null)
				{
					final boolean isPlaying = audioService.isPlaying();

					this.updatePlayPauseButtons(isPlaying);

					final PlaybackState state = audioService.getPlaybackState();

					if (state == PlaybackState.Playing)
					{
						this.updateProgressDisplay();
						this.stopBlink();
						// A non-NONE cache status such as DOWNLOADED wins over PLAYING; see
						// resolveStatus.
						this.setCacheStatusText(this.resolveStatus(this.getCurrentFile(), CacheStatus.PLAYING));
					}
					else if (state == PlaybackState.Paused)
					{
						// A paused track makes the current time blink so it reads as paused; the
						// status text says PAUSED.
						this.startBlink();
						this.setCacheStatusText(CacheStatus.PAUSED);
					}
					else if (state == PlaybackState.Stopped)
					{
						this.resetSeekBar();
						this.stopBlink();
						this.setCacheStatusText(this.resolveStatus(this.getCurrentFile(), CacheStatus.STOPPED));
					}
					else if (state == PlaybackState.Preparing)
					{
						// While preparing, "buffering" is shown only for a remote track without a
						// cached copy, since local and cached files load without network waits.
						this.stopBlink();

						if (this.playlist != null)
						{
							AudioItem trackInfo = this.playlist.getItem(this.trackIndex);

							if (trackInfo != null)
							{
								boolean localFile = false;

								if (!trackInfo.isRemote())
								{
									localFile = true;
								}
								else
								{
									if (this.audioCacheService != null)
									{
										localFile = this.audioCacheService.isCached(trackInfo.uri);
									}
								}

								if (!localFile)
								{
									this.setStatusText(this.getString(R.string.buffering));
								}
							}
						}
					}
				}

				final StringBuilder sb = new StringBuilder("Podcast (");

				sb.append(AppInfo.getAppName(this, this.themeColor));
				sb.append(")");
			}
		}
	}

	/**
	 * True when the service is bound and holds the same playlist as this screen according to
	 * isSamePlaylist, whatever its playback state and whichever track it is on.
	 */
	private boolean isOurPlaylistPlaying()
	{
		boolean isPlaying = false;

		if (audioService != null && this.playlist != null)
		{
			final Playlist audioPlaylist = audioService.getPlaylist();

			isPlaying =
					(
							this.playlist.isSamePlaylist(audioPlaylist)
							)
					;
		}

		return isPlaying;
	}

	/**
	 * Pauses only when the service's current track is this screen's episode in the same playlist;
	 * the cache entry is marked PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		boolean currentTrack = false;

		if (audioService != null && this.playlist != null)
		{
			final Playlist audioPlaylist = audioService.getPlaylist();

			if (
					(
							this.playlist.isSamePlaylist(audioPlaylist) &&
									audioService.currentTrackIndex == this.trackIndex
							)
					)
			{
				currentTrack = true;
			}
		}

		if (currentTrack)
		{

			if (this.audioCacheService != null)
			{
				this.audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			}

			final Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);

			this.startService(intent);
		}
	}

	/**
	 * Receives the service from the binder's reference; if that reference is already cleared,
	 * nothing else happens and audioServiceBound stays false.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder) service;

			Podcast26304_Episode.this.audioService = (AudioService) binder.serviceRef.get();

			if (Podcast26304_Episode.this.audioService != null)
			{
				Podcast26304_Episode.this.audioServiceBound = true;

				// Runs now that the service is known, since the call in onStart found no service
				// and did nothing.
				Podcast26304_Episode.this.updateProgressDisplay();

				// With a playlist of its own, the screen adopts the service's instance when they
				// are the same playlist, so both share one current index and state. It pushes its
				// own playlist to the service only when the service has none, an empty one, or a
				// different one that is not preparing, playing or paused.
				if (Podcast26304_Episode.this.playlist != null)
				{
					final Playlist audioPlaylist = audioService.getPlaylist();

					boolean newPlaylist = false;

					if (audioPlaylist == null || audioPlaylist.size() == 0)
					{
						newPlaylist = true;
					}
					else
					{
						if (Podcast26304_Episode.this.playlist.isSamePlaylist(audioPlaylist))
						{
							Podcast26304_Episode.this.playlist = audioPlaylist;
						}
						else if (audioPlaylist.playbackState != PlaybackState.Preparing &&
								audioPlaylist.playbackState != PlaybackState.Playing &&
								audioPlaylist.playbackState != PlaybackState.Paused)
						{
							// only replace the service's playlist when it is idle
							newPlaylist = true;
						}
					}

					if (newPlaylist)
					{
						Podcast26304_Episode.this.audioService.setPlaylist(Podcast26304_Episode.this.playlist);
						Podcast26304_Episode.this.audioService.playerType = 2;
					}

					// The goto item depends on the service's playlist, so the options menu is
					// rebuilt now that the service is known.
					Podcast26304_Episode.this.supportInvalidateOptionsMenu();

					// Blink the time display if this track is the paused one

					if (Podcast26304_Episode.this.audioService != null &&
						Podcast26304_Episode.this.playlist.getCurrentIndex() == Podcast26304_Episode.this.trackIndex &&
						audioService.playbackState == PlaybackState.Paused)
					{
						// Blinking starts only when the playlist's current item is also the track
						// the service reports, so a paused but different episode does not blink
						// here.
						AudioItem audioItem = Podcast26304_Episode.this.playlist.getCurrentItem();

						if (audioItem != null)
						{
							if (audioItem.isSameTrack(audioService.getCurrentItem()))
							{
								Podcast26304_Episode.this.startBlink();
							}
						}
					}
				}
				else
				{
					// Without a playlist of its own, the screen adopts the service's playlist if
					// it belongs to player type 2 and names this activity, either by full class
					// name or by the class name fragment, and then shows the service's current
					// track.
					final Playlist audioPlaylist = audioService.getPlaylist();

					if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2)
					{
						final String playlistName = Podcast26304_Episode.this.getClass().getName();

						if (playlistName.equals(audioPlaylist.activityClassName) || playlistName.contains(audioPlaylist.classNameFragment))
						{
							Podcast26304_Episode.this.playlist = audioPlaylist;

							Podcast26304_Episode.this.showTrack(Podcast26304_Episode.this.playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Podcast26304_Episode.this.audioServiceBound = false;
			Podcast26304_Episode.this.audioService = null;
		}
	};

	/**
	 * Binds the cache service and loads the cache file under the same name onStop saves it with.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder) service;

			Podcast26304_Episode.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
			Podcast26304_Episode.this.cacheBound = true;

			if (Podcast26304_Episode.this.audioCacheService != null)
			{
				// The same file name is checked by the LOADED broadcast in
				// AudioCacheServiceReceiver and written by saveCache in onStop.
				Podcast26304_Episode.this.audioCacheService.requestCache("Podcast26304_cache.dat");

				if (Podcast26304_Episode.this.playlist != null)
				{
					AudioItem track = Podcast26304_Episode.this.playlist.getItem(Podcast26304_Episode.this.trackIndex);

					if (track != null)
					{
						// Stored progress is shown only when this episode is not the service's
						// current track; otherwise the live position written by
						// updateProgressDisplay would be overwritten by the older stored one.
						Podcast26304_Episode.this.refreshCacheStatus(track.uri);
						boolean isCurrent = false;

						if (audioService != null)
						{
							Playlist audioPlaylist = audioService.getPlaylist();

							if (Podcast26304_Episode.this.playlist.isSamePlaylist(audioPlaylist) && audioService.currentTrackIndex == Podcast26304_Episode.this.trackIndex)
							{
								isCurrent = true;
							}

							if (! isCurrent)
							{
								Podcast26304_Episode.this.showCachedProgress(track.uri);
							}
						}
						else
						{
							Podcast26304_Episode.this.showCachedProgress(track.uri);
						}

					}

					// Download, cancel and delete items depend on the cache service, which has
					// just become available.
					Podcast26304_Episode.this.refreshCacheMenu();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Podcast26304_Episode.this.cacheBound = false;
			Podcast26304_Episode.this.audioCacheService = null;
		}
	};

	/**
	 * Starting the service with the intent lets it keep playing after onStop unbinds; binding with
	 * the same intent follows only when not bound. When already bound, updateProgressDisplay
	 * restarts the one-second position polling.
	 */
	private void startAudio(Intent intent)
	{
		startService(intent);

		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateProgressDisplay();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Current seek bar progress in milliseconds, or 0 when the bar is not in the layout, so
	 * playback then starts at the beginning.
	 */
	private int getSeekPosition()
	{
		final SeekBar podcast26304_seekBar = this.getSeekBar();

		final int currentPosition;

		if (podcast26304_seekBar != null)
		{
			currentPosition = podcast26304_seekBar.getProgress();
		}
		else
		{
			currentPosition = 0;
		}

		return currentPosition;
	}

	/**
	 * Writes free text to the status view, caching the view the first time; setCacheStatusText
	 * writes to the same view, so the last caller wins.
	 */
	private void setStatusText(String s)
	{
		if (this.statusText == null)
		{
			this.statusText = (TextView)this.findViewById(R.id.status_text);
		}

		if (this.statusText != null)
		{
			this.statusText.setText(s);
		}
	}

	/**
	 * Bound to the pause button and, while playing, to the whole buttons area.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			Podcast26304_Episode.this.pausePlayback();
		}
	}

	/**
	 * Starts playback using the play mode read from preferences in onStart.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			Podcast26304_Episode.this.playTrack(Podcast26304_Episode.this.playerType);
		}
	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as the delayed
	 * status restore after a delete, can touch views.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onStop()
	{
		// Saves the cache through the bound service, or sends a SAVE_CACHE intent with the same
		// file name when not bound, so the cache is saved in either case.
		super.onStop();

		if (this.audioCacheService != null)
		{
			this.audioCacheService.saveCache("Podcast26304_cache.dat");
		}
		else
		{
			final Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", "Podcast26304_cache.dat");
			this.startService(intent);
		}

		// Unbinds even while binding is still pending, since bindService was already called;
		// clearing both flags lets the next onStart bind again.
		if (audioServiceBound || audioServiceBinding)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheBinding)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		// Receivers are registered in onStart; nulling each one after unregistering lets onStart
		// register a fresh instance.
		if (this.audioServiceReceiver != null)
		{
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.fileDownloaderReceiver != null)
		{
			unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}

		if (this.audioCacheServiceReceiver != null)
		{
			unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}

		// Dropping cached views makes the next access look them up again; progressUpdater reads
		// the seekBar field, so its polling stops here.
		this.statusText = null;
		this.seekBar = null;
	}

	/**
	 * Colour for the icons and texts until applyToolbarColor resolves one from the theme or the
	 * palette.
	 */
	private int toolbarColor = 0xdfffffff;

	private TextView statusText;
	private ImageButton playButton, pauseButton;
	private View buttonsView;

	/**
	 * Puts the last stored position, in milliseconds, on the bar and time text; a stored 65000
	 * sets progress 65000 and formatMillis(65000). Zero or less leaves both unchanged.
	 */
	private void showCachedProgress(String filename)
	{
		if (this.audioCacheService != null)
		{
			int progress = this.audioCacheService.getProgress(filename);

			if (progress > 0)
			{
				SeekBar seekBar = this.getSeekBar();

				if (seekBar != null)
				{
					seekBar.setProgress(progress);
					this.setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	/**
	 * STOPPED and READY clear the text so an idle episode shows no status; every other status
	 * shows its label.
	 */
	private void setCacheStatusText(CacheStatus cacheStatus)
	{
		if (this.statusText == null)
		{
			this.statusText = (TextView) this.findViewById(R.id.status_text);
		}

		if (this.statusText != null)
		{
			if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY)
			{
				this.statusText.setText("");
			}
			else
			{
				this.statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Prefers the cache service's status for the file and falls back to altStatus when the service
	 * is unbound or reports NONE; for example, a downloaded file that is playing shows DOWNLOADED
	 * rather than PLAYING.
	 */
	private CacheStatus resolveStatus(String filename, CacheStatus altStatus)
	{
		CacheStatus status = CacheStatus.NONE;

		if (this.audioCacheService != null)
		{
			status = this.audioCacheService.getStatus(filename);
		}

		if (status == CacheStatus.NONE)
		{
			status = altStatus;
		}

		return status;
	}

	/**
	 * Does nothing while the cache service is unbound; cacheServiceConnection calls it again once
	 * the service connects.
	 */
	private void refreshCacheStatus(String filename)
	{
		if (this.audioCacheService != null)
		{
			final CacheItem.CacheStatus status = this.audioCacheService.getStatus(filename);
			this.setCacheStatusText(status);
		}
	}

	/**
	 * Puts the bar and the time label back to the start, as used when playback stops or the
	 * service moves to another track.
	 */
	private void resetSeekBar()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * Each tick toggles the current time between visible and invisible; blinkVisible holds the
	 * state for the next tick. Nothing happens until setCurrentTimeText has found the time view.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlink()
	{
		if (this.blinkTimer != null)
		{
			this.blinkTimer.start();
		}
	}

	/**
	 * Besides stopping the timer, forces the time visible so it is not left hidden in the middle
	 * of a blink.
	 */
	private void stopBlink()
	{
		if (this.blinkTimer != null && this.currentTimeView != null)
		{
			this.blinkTimer.stop();

			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean cacheBound;
	private boolean cacheBinding;
	private boolean blinkVisible;

	/**
	 * Read in onStart so a play mode changed on the preferences screen applies when the user
	 * returns.
	 */
	private void updatePreferences()
	{
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
	}

	private AudioCacheService audioCacheService;

	private TextView currentTimeView, totalTimeView;
	/**
	 * These menu items are captured in onCreateOptionsMenu and stay null until the options menu is
	 * created, so every user checks for null.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Recomputes visibility of the download, cancel and delete items and invalidates the menu only
	 * when one of them changed, so frequent callers such as the download progress receiver do not
	 * rebuild it on each broadcast. The rebuild runs onPrepareOptionsMenu, which applies the final
	 * rules, including the downloadEnabled gate.
	 */
	private void refreshCacheMenu()
	{
		boolean showOnMenu;
		boolean changed = false;

		if (this.audioCacheService != null && this.playlist != null)
		{
			String filename = this.getCurrentFile();

			boolean downloadable = false;

			AudioItem track = this.playlist.getItem(this.trackIndex);

			if (track != null)
			{
				// Only a remote track without a cached copy can be downloaded or cancelled.
				if (track.isRemote() && !this.audioCacheService.isCached(filename))
				{
					downloadable = true;
				}
			}

			if (this.downloadItem != null)
			{
				showOnMenu = this.downloadItem.isVisible();
				boolean showItem = downloadable && this.isDownloadable(filename);

				if (showOnMenu != showItem)
				{
					this.downloadItem.setVisible(showItem);
					changed = true;
				}
			}

			if (this.cancelDownloadItem != null)
			{
				showOnMenu = this.cancelDownloadItem.isVisible();
				boolean showItem = false;

				if (downloadable)
				{
					if (this.audioCacheService != null)
					{
						// Cancel is offered only while DOWNLOADING, not while QUEUED, unlike
						// isDownloading, which counts both.
						showItem = this.audioCacheService.getStatus(filename) == CacheStatus.DOWNLOADING;
					}
				}

				if (showOnMenu != showItem)
				{
					this.cancelDownloadItem.setVisible(showItem);
					changed = true;
				}
			}

			if (this.deleteItem != null)
			{
				showOnMenu = this.deleteItem.isVisible();
				boolean showItem = false;

				// Delete applies only to a remote track that has a cached copy.
				if (track != null && track.isRemote())
				{
					if (this.audioCacheService.isCached(this.getCurrentFile()))
					{
						showItem = true;
					}
				}

				if (showOnMenu != showItem)
				{
					this.deleteItem.setVisible(showItem);
					changed = true;
				}
			}
		}
		else
		{
			// With no cache service or no playlist, all three items are hidden.
			if (this.downloadItem != null)
			{
				showOnMenu = this.downloadItem.isVisible();

				if (showOnMenu)
				{
					this.downloadItem.setVisible(false);
					changed = true;
				}
			}

			if (this.cancelDownloadItem != null)
			{
				showOnMenu = this.cancelDownloadItem.isVisible();

				if (showOnMenu)
				{
					this.cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}

			if (this.deleteItem != null)
			{
				showOnMenu = this.deleteItem.isVisible();

				if (showOnMenu)
				{
					this.deleteItem.setVisible(false);
					changed = true;
				}
			}
		}

		if (changed)
		{
			this.supportInvalidateOptionsMenu();
		}
	}

	private void setTotalTimeText(String totalTimeString)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(totalTimeString);
		}
	}

	private void setCurrentTimeText(String currentTimeString)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(currentTimeString);
		}
	}

	/**
	 * Null or empty never matches, so a broadcast without a file cannot match the empty string
	 * getCurrentFile returns when no episode is shown.
	 */
	private boolean isCurrentFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(this.getCurrentFile());
	}

	/**
	 * True when the service is bound, holds this screen's playlist and is on this screen's track;
	 * the null check on audioService lets callers call its methods afterwards.
	 */
	private boolean isCurrentTrack()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Uri of the shown episode, or an empty string when there is no playlist or no item at
	 * trackIndex; the receivers compare broadcast uris against this value.
	 */
	private String getCurrentFile()
	{
		final AudioItem item = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;

		return item != null ? item.uri : "";
	}

	/**
	 * True while the file is QUEUED or DOWNLOADING; false when the cache service is unbound.
	 */
	private boolean isDownloading(String file)
	{
		boolean downloading = false;

		if (this.audioCacheService != null)
		{
			CacheItem.CacheStatus status = this.audioCacheService.getStatus(file);

			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
			{
				downloading = true;
			}
		}

		return downloading;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
		// Plays with the preferred mode, as a tap on the play button does.
		case menuItemPlay:
		{
			this.playTrack(this.playerType);
			break;
		}
		case menuItemPause:
		{
			// Pauses only if this episode is the service's current track.
			if (this.isCurrentTrack())
			{
				this.pausePlayback();
			}

			break;
		}
		case menuItemStop:
		{
			// Stops whenever the service holds this playlist, even if it is playing another
			// episode from it.
			if (this.isOurPlaylistPlaying())
			{
				final Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);

				this.startService(intent);
			}

			break;
		}
		case menuItemRewind:
		{
			// Seeks the service to 0 and clears the stored progress of the playlist's current
			// item, which may differ from the shown episode; the bar is reset only when the shown
			// episode is the current track.
			if (this.isOurPlaylistPlaying())
			{
				this.audioService.seekTo(0);

				if (this.audioCacheService != null)
				{
					if (playlist != null)
					{
						AudioItem track = this.playlist.getCurrentItem();
						if (track != null)
						{
							this.audioCacheService.setProgress(track.uri, 0);
						}
					}
				}

				final SeekBar seekBar = this.getSeekBar();

				if (seekBar != null && this.isCurrentTrack())
				{
					seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
			}
			break;
		}

		case menuItemStream:
		{
			// Streams regardless of the preferred play mode.
			this.playTrack(PlayerType.STREAM);
			break;
		}
		case menuItemCancel:
		{
			// Cancelling needs the bound service; without it the choice does nothing.
			if (this.audioCacheService != null)
			{
				this.audioCacheService.cancelDownload(this.getCurrentFile());
			}

			break;
		}
		case menuItemDownloadAndPlay:
		{
			// Downloads with autoplay; when the cache service is unbound, a DOWNLOAD intent with
			// AUTOPLAY true carries the same request.
			if (this.audioCacheService != null)
			{
				this.audioCacheService.download(this.getCurrentFile(), false, true);
			}
			else
			{
				final Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", this.getCurrentFile());
				intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
				this.startService(intent);
			}

			break;
		}
		case menuItemDownload:
		{
			// The same as download-and-play, but with autoplay false, so the file is only cached.
			if (this.audioCacheService != null)
			{
				this.audioCacheService.download(this.getCurrentFile(), false, false);
			}
			else
			{
				final Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", this.getCurrentFile());
				intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
				this.startService(intent);
			}

			break;
		}
		case menuItemDelete:
		{
			// Deletes the cached copy directly, or through a DELETE intent when the cache service
			// is unbound.
			if (this.audioCacheService != null)
			{
				this.audioCacheService.deleteCachedFile(this.getCurrentFile());
			}
			else
			{
				final Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", this.getCurrentFile());
				this.startService(intent);
			}

			break;
		}
		default:
		{
			handled = super.onContextItemSelected(item);

			break;
		}
		}

		return handled;
	}

	/**
	 * Adds the item only if its id is not already in the menu, so adding one id twice leaves a
	 * single entry.
	 */
	private static void addMenuItem(final ContextMenu menu, final int id, final int labelResource)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(menuGroup, id, 0, labelResource);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Besides the header, nothing is added until the cache service is bound and a playlist is
		// present.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (this.audioCacheService != null && this.playlist != null)
			{
				final AudioItem track = this.playlist.getItem(this.trackIndex);

				// This branch covers a remote episode without a cached copy, where downloading and
				// streaming are possible.
				if (track != null && track.isRemote() && !this.audioCacheService.isCached(this.getCurrentFile()))
				{
					final boolean downloadAllowed = Podcast26304_Episode.downloadEnabled && this.isDownloadable(this.getCurrentFile());

					if (downloadAllowed)
					{
						addMenuItem(menu, Podcast26304_Episode.menuItemDownloadAndPlay, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, Podcast26304_Episode.menuItemDownload, R.string.audio_context_menu_download);
					}

					if (this.isDownloading(this.getCurrentFile()))
					{
						addMenuItem(menu, Podcast26304_Episode.menuItemCancel, R.string.audio_context_menu_cancel_download);
					}

					final boolean allowStream;
					final String filename = this.getCurrentFile();
					if (this.audioCacheService != null)
					{
						final CacheItem.CacheStatus status = this.audioCacheService.getStatus(filename);

						// Stream is offered only when the status is none of STREAMING,
						// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED, for example NONE or
						// CANCELLED.
						if (
								status == CacheItem.CacheStatus.STREAMING ||
								status == CacheItem.CacheStatus.DOWNLOADING ||
								status == CacheItem.CacheStatus.DOWNLOADED ||
								status == CacheItem.CacheStatus.PLAYING ||
								status == CacheItem.CacheStatus.PAUSED
								)
						{
							allowStream = false;
						}
						else
						{
							allowStream = true;
						}
					}
					else
					{
						allowStream = false;
					}

					if (allowStream)
					{
						addMenuItem(menu, Podcast26304_Episode.menuItemStream, R.string.audio_context_menu_stream);
					}

					// isCurrentTrack already checks audioService for null, so isPlaying and
					// isPaused are reached only with a bound service.
					if (this.isCurrentTrack() && this.audioService.isPlaying())
					{
						addMenuItem(menu, Podcast26304_Episode.menuItemPause, R.string.audio_context_menu_pause);
					}

					if (this.isCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused()))
					{
						addMenuItem(menu, Podcast26304_Episode.menuItemStop, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// Local or cached episodes can always be played directly, so Play replaces the
					// stream and download choices.
					if (audioService != null)
					{
						if (!this.isCurrentTrack() || !audioService.isPlaying())
						{
							addMenuItem(menu, Podcast26304_Episode.menuItemPlay, R.string.audio_context_menu_play);
						}

						if (this.isCurrentTrack() && audioService.isPlaying())
						{
							addMenuItem(menu, Podcast26304_Episode.menuItemPause, R.string.audio_context_menu_pause);
						}

						if (this.isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						{
							addMenuItem(menu, Podcast26304_Episode.menuItemStop, R.string.audio_context_menu_stop);
						}
					}
					else
					{
						// Here audioService is null, so isCurrentTrack is false and the condition
						// short-circuits: Play is always added and isPlaying is never called.
						if (!this.isCurrentTrack() || !audioService.isPlaying())
						{
							addMenuItem(menu, Podcast26304_Episode.menuItemPlay, R.string.audio_context_menu_play);
						}
					}
				}

				// Rewind appears only when the bar is past 0; it reads the seekBar field, which is
				// null after onStop until a lookup refills it.
				if (this.seekBar != null)
				{
					if (this.seekBar.getProgress() > 0)
					{
						addMenuItem(menu, Podcast26304_Episode.menuItemRewind, R.string.audio_context_menu_rewind);
					}
				}

				// Delete is offered for any episode that has a cached copy.
				if (this.audioCacheService.isCached(this.getCurrentFile()))
				{
					addMenuItem(menu, Podcast26304_Episode.menuItemDelete, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Created and registered in onStart, unregistered and nulled in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	@Override
	protected void onStart()
	{
		// Undoes onStop: loads the playlist, shows the episode, reads preferences, binds both
		// services, registers the receivers and syncs the progress display.
		super.onStart();

		if (this.playlist == null)
		{
			this.playlist = Podcast26304_PlaylistManager.getCurrentPlaylist();

			this.playlist = Podcast26304_PlaylistManager.getCurrentPlaylist();
		}

		if (this.playlist != null)
		{
			// An index already held, from onCreate's restore or an earlier start, wins over the
			// intent's TRACK_INDEX extra.
			if (this.trackIndex != -1)
			{
				// Update here if we already have a trackIndex value
				this.showTrack(this.trackIndex);
			}
			else
			{
				final Intent intent = this.getIntent();

				if (intent != null)
				{
					final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (trackIndex != -1)
					{
						this.showTrack(trackIndex);
					}
				}
			}
		}

		this.updatePreferences();

		// Binds with a START intent tagged with player type 2; the two flags prevent a second bind
		// while one is bound or pending.
		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;

			final Intent serviceIntent =
					new Intent("com.mivorio.dev245803.app672575.audio.action.START", null, this.getApplicationContext(), AudioService.class)
					;

			serviceIntent.putExtra(
					"com.mivorio.dev245803.app672575.extra.PLAYER_TYPE",
					2
					);

			this.bindService(
					serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE
					);
		}

		// Binding the cache service leads to cacheServiceConnection, which loads the cache file
		// and refreshes cache status and menu.
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;

			final Intent cacheServiceIntent =
					new Intent(
							"com.mivorio.dev245803.app672575.AudioCache.action.START",
							null,
							this.getApplicationContext(),
							AudioCacheService.class
							)
					;

			this.bindService(
					cacheServiceIntent,
					this.cacheServiceConnection,
					Context.BIND_AUTO_CREATE)
					;
		}

		// Audio service broadcasts for state, now-playing text, position, track change and errors;
		// each filter also requires the DEFAULT category.
		if (this.audioServiceReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null)
			{
				this.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		// Downloader broadcasts drive the byte progress bar and status text during downloads.
		if (this.fileDownloaderReceiver == null)
		{
			final IntentFilter fileDownloaderReceiverIntentFilter = new IntentFilter();

			fileDownloaderReceiverIntentFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderReceiverIntentFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS");
			fileDownloaderReceiverIntentFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED");
			fileDownloaderReceiverIntentFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR");

			fileDownloaderReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.fileDownloaderReceiver = new FileDownloaderReceiver();

			if (this.fileDownloaderReceiver != null)
			{
				this.registerReceiver(this.fileDownloaderReceiver, fileDownloaderReceiverIntentFilter);
			}
		}

		// Cache service broadcasts report loading, download state, deletion, cancellation, errors
		// and status changes for cached files.
		if (this.audioCacheServiceReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();

			if (this.audioCacheServiceReceiver != null)
			{
				this.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
			}
		}

		// Acts only if the service is already set; after a restart it is null, and
		// onServiceConnected calls updateProgressDisplay once bound.
		this.updateProgressDisplay();
	}

	/**
	 * Shows "go to current track" only when the service holds this playlist and the playlist's
	 * current index differs from trackIndex; the menu is invalidated only when visibility changes.
	 */
	private void updateGotoItem()
	{
		if (this.gotoCurrentTrackItem != null)
		{
			boolean currentlyVisible = this.gotoCurrentTrackItem.isVisible();
			boolean showItem = false;

			if (this.audioService != null)
			{
				if (this.trackIndex != -1)
				{
					if (this.isOurPlaylistPlaying())
					{
						if (!(this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex))
						{
							showItem = true;
						}
					}
				}
			}

			if (currentlyVisible != showItem)
			{
				this.gotoCurrentTrackItem.setVisible(showItem);
				this.supportInvalidateOptionsMenu();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Replaces the stored intent so later getIntent calls read the new extras.
			this.setIntent(intent);

			// The playlist is replaced only when the manager has one, so a null result keeps the
			// current list.
			final Playlist newPlaylist = Podcast26304_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				this.playlist = newPlaylist;
			}

			// -1 means the new intent named no episode, and the shown track stays.
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (trackIndex != -1)
			{
				this.showTrack(trackIndex);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
		case R.id.stop:
		{
			// Stops whenever the service holds this playlist, as the context menu's stop does.
			if (this.isOurPlaylistPlaying())
			{
				final Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);

				this.startService(intent);
			}

			break;
		}
		case R.id.rewind:
		{
			// The same rewind as the context menu: service to 0, stored progress of the playlist's
			// current item to 0, bar reset only for the current track.
			if (this.isOurPlaylistPlaying())
			{
				this.audioService.seekTo(0);

				if (this.audioCacheService != null)
				{
					if (playlist != null)
					{
						AudioItem track = this.playlist.getCurrentItem();
						if (track != null)
						{
							this.audioCacheService.setProgress(track.uri, 0);
						}
					}
				}

				final SeekBar seekBar = this.getSeekBar();

				if (seekBar != null && this.isCurrentTrack())
				{
					seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
			}
			break;
		}
		case R.id.goto_current_track:
		{
			if (this.playlist != null)
			{
				// Jumps to the playlist's current index; -1 means nothing is current, and the user
				// gets a toast.
				final int currentTrackIndex = this.playlist.getCurrentIndex();

				if (currentTrackIndex != -1)
				{
					this.showTrack(currentTrackIndex);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			break;
		}
		case R.id.preferences:
		{
			final Intent intent = new Intent(this, PodcastPreferences.class);

			this.startActivity(intent);

			handled = true;

			break;
		}
		case R.id.share:
		{
			String name = "";

			// The window title is the shared text only when there is no playlist; with a playlist
			// but no item at trackIndex the name stays empty.
			String currentTitle = this.getTitle().toString();

			if (playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(this.trackIndex);

				if (audioItem != null)
				{
					String trackName = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;

					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasDate = (date != null && date.length() > 0);

					// Builds "title (details) uri": with artist A, no album and a parsable date
					// the result is "title (A, date) uri", and with no details it is "title uri".
					// A date that does not parse is left out.
					if (hasArtist || hasAlbum || hasDate)
					{
						trackName += " (";

						if (hasArtist)
						{
							trackName += artist;
							if (hasAlbum)
							{
								trackName += (", " + album);
							}

							if (hasDate)
							{
								Date publishDate = DateParser.parse(date);
								if (publishDate != null)
								{
									trackName += (", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						}
						else
						{
							if (hasAlbum)
							{
								trackName += album;
								if (hasDate)
								{
									Date publishDate = DateParser.parse(date);
									if (publishDate != null)
									{
										trackName += (", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							}
						}

						// the date alone, when neither artist nor album added it
						if (!hasArtist && !hasAlbum && hasDate)
						{
							// Here the date is the only detail, so it follows the opening
							// parenthesis without a comma.
							Date publishDate = DateParser.parse(date);
							if (publishDate != null)
							{
								trackName += DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						trackName += ")";
					}

					trackName += " ";
					trackName += audioItem.uri;

					name = trackName;
				}
			}
			else
			{
				name = currentTitle;
			}

			// A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, name));

			startActivity(emailIntent);

			handled = true;

			break;
		}
		case R.id.download:
		{
			// A plain download without autoplay, the same as the context menu's download item.
			if (this.audioCacheService != null)
			{
				this.audioCacheService.download(this.getCurrentFile(), false, false);
			}
			else
			{
				final Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", this.getCurrentFile());
				intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
				this.startService(intent);
			}

			handled = true;

			break;
		}
		case R.id.cancel_download:
		{
			// Cancelling needs the bound service; without it the item does nothing.
			if (this.audioCacheService != null)
			{
				this.audioCacheService.cancelDownload(this.getCurrentFile());
			}

			handled = true;

			break;
		}
		case R.id.delete:
		{
			if (this.audioCacheService != null)
			{
				this.audioCacheService.deleteCachedFile(this.getCurrentFile());
			}
			else
			{
				final Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", this.getCurrentFile());
				this.startService(intent);
			}

			handled = true;

			break;
		}
		default:
		{
			handled = super.onOptionsItemSelected(item);
		}
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = this.getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These items are captured so refreshCacheMenu, updateGotoItem and onPrepareOptionsMenu
		// can change their visibility later.
		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		// With shareOnToolbar the share item is pinned to the toolbar with its icon; otherwise it
		// is removed from the menu.
		if (this.shareOnToolbar)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		boolean res = super.onCreateOptionsMenu(inflater, menu, true);

		return res;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The goto item is visible only when the service holds this playlist and its current index
		// is set and differs from trackIndex; playing index 3 while showing 5 makes it visible.
		if (this.gotoCurrentTrackItem != null)
		{
			if (this.playlist != null && audioService != null)
			{
				boolean isCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());

				int currentIndex = this.playlist.getCurrentIndex();

				if (isCurrentPlaylist && currentIndex != -1)
				{
					this.gotoCurrentTrackItem.setVisible(this.trackIndex != currentIndex);
				}
				else
				{
					this.gotoCurrentTrackItem.setVisible(false);
				}
			}
			else
			{
				this.gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Download, cancel and delete items follow the same rules as refreshCacheMenu, but they
		// all stay hidden unless downloadEnabled is set and the cache service and playlist are
		// present.
		if (Podcast26304_Episode.downloadEnabled &&
			this.audioCacheService != null && this.playlist != null)
		{
			String filename = this.getCurrentFile();

			boolean downloadable = false;

			AudioItem track = this.playlist.getItem(this.trackIndex);

			if (track != null)
			{
				if (track.isRemote() && !this.audioCacheService.isCached(filename))
				{
					downloadable = true;
				}
			}

			if (this.downloadItem != null)
			{
				this.downloadItem.setVisible(downloadable && this.isDownloadable(filename));
			}

			if (this.cancelDownloadItem != null)
			{
				this.cancelDownloadItem.setVisible(downloadable && this.isDownloading(filename));
			}

			if (this.deleteItem != null)
			{
				this.deleteItem.setVisible(track != null && track.isRemote() && this.audioCacheService.isCached(this.getCurrentFile()));
			}
		}
		else
		{
			if (this.downloadItem != null)
			{
				this.downloadItem.setVisible(false);
			}

			if (this.cancelDownloadItem != null)
			{
				this.cancelDownloadItem.setVisible(false);
			}

			if (this.deleteItem != null)
			{
				this.deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Read back under the same "Track" key in onCreate.
		savedInstanceState.putInt("Track", this.trackIndex);
	}

	/**
	 * Polls the service once a second: the bar and time are updated only when this screen's
	 * episode is the service's current track in the same playlist, and the next tick is posted
	 * only while the service is playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads the field rather than getSeekBar, so once onStop clears it the next tick does
			// nothing and polling ends.
			SeekBar seekBar = Podcast26304_Episode.this.seekBar;

			if (seekBar != null)
			{
				if (audioService != null)
				{
					if (audioService.isPlaying() || audioService.isPaused())
					{
						boolean isCurrent = false;

						if (playlist != null)
						{
							Playlist audioPlaylist = audioService.getPlaylist();
							if (playlist.isSamePlaylist(audioPlaylist))
							{
								isCurrent = true;
							}
						}

						if (isCurrent)
						{
							if (audioService.currentTrackIndex != trackIndex)
							{
								isCurrent = false;
							}
						}

						if (isCurrent)
						{
							int currentPosition = audioService.getPosition();

							if (currentPosition > 0)
							{
								seekBar.setProgress(currentPosition);
								Podcast26304_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
							}
							else
							{
								seekBar.setProgress(0);
								Podcast26304_Episode.this.setCurrentTimeText("0:00");
							}
						}

						// Set up the next update
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(Podcast26304_Episode.this.progressUpdater, 1000);
						}
					}
				}
			}
		}
	};

	private void updateProgressDisplay()
	{
		// Refreshes the cached seek bar field from the layout on every call, so progressUpdater
		// and the rest see the current view.
		final SeekBar seekBar = this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

		if (seekBar != null && this.audioService != null)
		{
			boolean isCurrentPlaylist = false;

			if (this.playlist != null)
			{
				Playlist audioPlaylist = this.audioService.getPlaylist();

				if (this.playlist.isSamePlaylist(audioPlaylist))
				{
					isCurrentPlaylist = true;
				}
			}

			boolean isCurrentTrack = false;

			if (isCurrentPlaylist)
			{
				if (this.audioService.currentTrackIndex == this.trackIndex)
				{
					isCurrentTrack = true;
				}
			}

			// Only a prepared service playing this screen's track supplies live values; anything
			// else falls back to the stored cache position.
			if (this.audioService.isPrepared() && isCurrentTrack)
			{
				// The service's duration is in milliseconds and replaces the max that showTrack
				// derived from the item's seconds.
				seekBar.setMax(this.audioService.getDuration());

				int currentPosition = this.audioService.getPosition();

				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					this.setCurrentTimeText(
							TimeFormatter.formatMillis(currentPosition)
							)
							;
				}
				else
				{
					seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}

				int totalDuration = this.audioService.getDuration();

				if (totalDuration > 0)
				{
					this.setTotalTimeText(TimeFormatter.formatMillis(totalDuration));
				}
				else
				{
					this.setTotalTimeText("0:00");
				}

				if (this.audioService.isPlaying())
				{
					// Starts the one-second polling; progressUpdater keeps posting itself while
					// playing.
					seekBar.postDelayed(this.progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem track = null;

				if (this.playlist != null)
				{
					track = this.playlist.getItem(this.trackIndex);
				}

				// Without the cache service or a track, the bar returns to 0 and the time label
				// keeps its text.
				if (this.audioCacheService != null && track != null)
				{
					int progress = this.audioCacheService.getProgress(track.uri);

					if (progress > 0)
					{
						seekBar.setProgress(progress);
						this.setCurrentTimeText(TimeFormatter.formatMillis(progress));
					}
					else
					{
						seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// Reacts only to user drags: the service seeks only when this episode is its current
			// track, but the position is always stored in the cache, so the next play starts from
			// the dragged point through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && Podcast26304_Episode.this.audioService != null)
					{
						boolean isCurrentPlaylist = false;

						if (Podcast26304_Episode.this.playlist != null)
						{
							Playlist audioPlaylist = Podcast26304_Episode.this.audioService.getPlaylist();

							if (Podcast26304_Episode.this.playlist.isSamePlaylist(audioPlaylist))
							{
								isCurrentPlaylist = true;
							}
						}

						if (isCurrentPlaylist)
						{
							if (Podcast26304_Episode.this.audioService.currentTrackIndex == Podcast26304_Episode.this.trackIndex)
							{
								isCurrentPlaylist = true;
							}
							else
							{
								isCurrentPlaylist = false;
							}
						}

						if (isCurrentPlaylist)
						{
							Podcast26304_Episode.this.audioService.seekTo(progress);
						}

						Podcast26304_Episode.this.setCurrentTimeText(
								TimeFormatter.formatMillis(progress)
								)
								;

						if (Podcast26304_Episode.this.audioCacheService != null)
						{
							Podcast26304_Episode.this.audioCacheService.setProgress(
									Podcast26304_Episode.this.getCurrentFile(),
									progress
									)
									;
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Pause is shown only when the service is playing this screen's track; any other state
			// shows play.
			boolean showPauseButton;

			if (this.audioService.isPlaying() && isCurrentTrack)
			{
				showPauseButton = true;
			}
			else
			{
				showPauseButton = false;
			}

			this.updatePlayPauseButtons(showPauseButton);
		}
	}

	/**
	 * Applies cache service broadcasts that concern the shown episode, matched by comparing the
	 * FROM_URI or FILE extra with getCurrentFile; LOADED is matched by the cache file name
	 * instead.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");

				// Only a load of this screen's cache file affects the menu.
				if (filename != null && filename.equals("Podcast26304_cache.dat"))
				{
					Podcast26304_Episode.this.refreshCacheMenu();
				}
			}

			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(Podcast26304_Episode.this.getCurrentFile()))
					{
						refreshCacheMenu();
					}
				}
			}

			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(Podcast26304_Episode.this.getCurrentFile()))
					{
						// A finished or already cached download hides the byte progress bar.
						if (Podcast26304_Episode.this.downloadProgress == null)
						{
							Podcast26304_Episode.this.downloadProgress = (ProgressBar) Podcast26304_Episode.this.findViewById(R.id.download_progress);
						}

						if (Podcast26304_Episode.this.downloadProgress != null)
						{
							Podcast26304_Episode.this.downloadProgress.setVisibility(View.GONE);
						}

						Podcast26304_Episode.this.refreshCacheMenu();

						// AUTOPLAY true, as set by download-and-play, starts playback at once;
						// otherwise the episode is only marked DOWNLOADED.
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);

						if (autoplay)
						{
							final Intent playIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null, Podcast26304_Episode.this.getApplicationContext(), AudioService.class);
							setCacheStatusText(CacheStatus.PLAYING);

							if (fromUri != null && Podcast26304_Episode.this.audioCacheService != null && Podcast26304_Episode.this.playlist != null)
							{
								int currentPosition;

								if (Podcast26304_Episode.this.audioService != null)
								{
									currentPosition = Podcast26304_Episode.this.audioService.getPosition();
								}
								else
								{
									// -1 marks an unbound audio service; the status is then set
									// without a position.
									currentPosition = -1;
								}

								if (currentPosition != -1)
								{
									Podcast26304_Episode.this.audioCacheService.setStatusWithProgress(
											fromUri,
											currentPosition,
											CacheStatus.PLAYING
											)
											;
								}
								else
								{
									Podcast26304_Episode.this.audioCacheService.setStatus(
											fromUri,
											CacheStatus.PLAYING
											)
											;
								}
							}

							// Plays the shown episode by index as player type 2 through
							// startAudio, which binds if needed.
							playIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", Podcast26304_Episode.this.trackIndex);
							playIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
							startAudio(playIntent);
						}
						else
						{
							setCacheStatusText(CacheStatus.DOWNLOADED);

							if (fromUri != null && Podcast26304_Episode.this.audioCacheService != null && Podcast26304_Episode.this.playlist != null)
							{
								int currentPosition;

								if (Podcast26304_Episode.this.audioService != null)
								{
									currentPosition = Podcast26304_Episode.this.audioService.getPosition();
								}
								else
								{
									currentPosition = -1;
								}

								if (currentPosition != -1)
								{
									Podcast26304_Episode.this.audioCacheService.setStatusWithProgress(
											fromUri,
											currentPosition,
											CacheStatus.DOWNLOADED
											)
											;
								}
								else
								{
									Podcast26304_Episode.this.audioCacheService.setStatus(
											fromUri,
											CacheStatus.DOWNLOADED
											)
											;
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(Podcast26304_Episode.this.getCurrentFile()))
					{
						// "Deleted" is shown for 4500 ms, then the status is restored from the
						// service's playing or paused state or from the cache, and the menu is
						// refreshed.
						Podcast26304_Episode.this.setStatusText(context.getString(R.string.status_deleted));

						if (Podcast26304_Episode.this.handler != null)
						{
							Podcast26304_Episode.this.handler.postDelayed(
									new Runnable()
									{
										@Override
										public void run()
										{
											if (Podcast26304_Episode.this.audioService != null)
											{
												if (Podcast26304_Episode.this.audioService.isPlaying())
												{
													Podcast26304_Episode.this.setCacheStatusText(CacheStatus.PLAYING);
												}
												else if (Podcast26304_Episode.this.audioService.isPaused())
												{
													Podcast26304_Episode.this.setCacheStatusText(CacheStatus.PAUSED);
												}
												else if (Podcast26304_Episode.this.audioCacheService != null)
												{
													CacheStatus status = Podcast26304_Episode.this.audioCacheService.getStatus(Podcast26304_Episode.this.getCurrentFile());

													Podcast26304_Episode.this.setCacheStatusText(status);
												}
											}
											else if (Podcast26304_Episode.this.audioCacheService != null)
											{
												final CacheItem.CacheStatus status = Podcast26304_Episode.this.audioCacheService.getStatus(getCurrentFile());

												Podcast26304_Episode.this.setCacheStatusText(status);
											}

											Podcast26304_Episode.this.refreshCacheMenu();
										}
									},
									4500
									);
						}

						// The toast confirms the deletion alongside the temporary status text.
						Toast.makeText(Podcast26304_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(Podcast26304_Episode.this.getCurrentFile()))
					{
						// Marks the download cancelled and refreshes the menu so download is
						// offered again.
						Podcast26304_Episode.this.setCacheStatusText(CacheStatus.CANCELLED);
						Podcast26304_Episode.this.refreshCacheMenu();
					}
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(Podcast26304_Episode.this.getCurrentFile()))
					{
						// A non-empty message from the broadcast is shown formatted; otherwise the
						// generic ERROR label is used.
						String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");

						if (errorMessage != null && errorMessage.length() > 0)
						{
							Podcast26304_Episode.this.setStatusText(
									context.getString(
											R.string.error_message,
											errorMessage
											)
									)
									;
						}
						else
						{
							Podcast26304_Episode.this.setCacheStatusText(CacheStatus.ERROR);
						}
						Podcast26304_Episode.this.refreshCacheMenu();
					}
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");

				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(Podcast26304_Episode.this.getCurrentFile()))
					{
						String statusString = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATUS");

						if (statusString != null)
						{
							// The STATUS extra must be the name of a CacheStatus constant, since
							// valueOf throws IllegalArgumentException for any other string.
							final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);

							Podcast26304_Episode.this.setCacheStatusText(status);
							Podcast26304_Episode.this.refreshCacheMenu();
						}
					}
				}
			}
		}
	}

	/**
	 * Applies downloader broadcasts for the shown episode: byte progress, cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(Podcast26304_Episode.this.getCurrentFile()))
					{
						long progressSize = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.PROGRESS_BYTES", 0);
						long totalSize = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.TOTAL_BYTES", 0);

						// A positive total gives "x of y" text and a determinate bar; a total of 0
						// means the size is unknown, so only the byte count is shown and the bar
						// is left as it is.
						if (totalSize > 0)
						{
							Podcast26304_Episode.this.setStatusText(
									TimeFormatter.formatProgress(
											context,
											progressSize,
											totalSize,
											context.getString(R.string.downloading_x_of_y_bytesize)
											)
									)
									;

							// Both byte counts go through toProgressUnits before reaching the
							// int-based ProgressBar; the bar hides once progress reaches the
							// total.
							int progressLong = TimeFormatter.toProgressUnits(progressSize);
							int totalLong = TimeFormatter.toProgressUnits(totalSize);

							if (Podcast26304_Episode.this.downloadProgress == null)
							{
								Podcast26304_Episode.this.downloadProgress = (ProgressBar) Podcast26304_Episode.this.findViewById(R.id.download_progress);
							}

							if (Podcast26304_Episode.this.downloadProgress != null)
							{
								Podcast26304_Episode.this.downloadProgress.setMax(totalLong);
								Podcast26304_Episode.this.downloadProgress.setProgress(progressLong);

								if (progressLong < totalLong)
								{
									Podcast26304_Episode.this.downloadProgress.setVisibility(View.VISIBLE);
								}
								else
								{
									Podcast26304_Episode.this.downloadProgress.setVisibility(View.GONE);
								}
							}
						}
						else
						{
							Podcast26304_Episode.this.setStatusText(
									TimeFormatter.formatProgress(
											context,
											progressSize,
											context.getString(R.string.downloading_x_bytesize)
											)
									)
									;
						}

						// Download progress may change which items apply; refreshCacheMenu
						// rebuilds the menu only when visibility actually changes.
						Podcast26304_Episode.this.refreshCacheMenu();
					}
				}
			}
			else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(Podcast26304_Episode.this.getCurrentFile()))
					{
						// A cancelled download shows CANCELLED and hides the byte progress bar.
						Podcast26304_Episode.this.setCacheStatusText(CacheStatus.CANCELLED);

						if (Podcast26304_Episode.this.downloadProgress == null)
						{
							Podcast26304_Episode.this.downloadProgress = (ProgressBar) Podcast26304_Episode.this.findViewById(R.id.download_progress);
						}

						if (Podcast26304_Episode.this.downloadProgress != null)
						{
							Podcast26304_Episode.this.downloadProgress.setVisibility(View.GONE);
						}

						Podcast26304_Episode.this.refreshCacheMenu();
					}
				}
			}
			else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(Podcast26304_Episode.this.getCurrentFile()))
					{
						// A non-empty message from the broadcast is shown formatted; otherwise the
						// generic ERROR label appears, and the byte progress bar is hidden.
						String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");

						if (errorMessage != null && errorMessage.length() > 0)
						{
							Podcast26304_Episode.this.setStatusText(
									context.getString(
											R.string.error_message,
											errorMessage
											)
									)
									;
						}
						else
						{
							Podcast26304_Episode.this.setCacheStatusText(CacheStatus.ERROR);
						}

						if (Podcast26304_Episode.this.downloadProgress == null)
						{
							Podcast26304_Episode.this.downloadProgress = (ProgressBar) Podcast26304_Episode.this.findViewById(R.id.download_progress);
						}

						if (Podcast26304_Episode.this.downloadProgress != null)
						{
							Podcast26304_Episode.this.downloadProgress.setVisibility(View.GONE);
						}

						Podcast26304_Episode.this.refreshCacheMenu();
					}
				}
			}
		}
	}

	/**
	 * Applies audio service broadcasts: playback state, position and track changes, and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackStateString = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev245803.app672575.extra.CURRENT_ITEM");

				boolean currentPlaylist = false;

				// A state change counts for this screen only for player type 2, when the
				// playlist's current index equals trackIndex and the broadcast's item is the same
				// track as the playlist's current item.
				if (playerType == 2)
				{
					if (Podcast26304_Episode.this.playlist != null && audioItem != null)
					{
						if (Podcast26304_Episode.this.playlist.getCurrentIndex() == Podcast26304_Episode.this.trackIndex)
						{
							if (audioItem.isSameTrack(Podcast26304_Episode.this.playlist.getCurrentItem()))
							{
								currentPlaylist = true;
							}
						}
					}
				}

				if (currentPlaylist)
				{
					// The STATE extra must be the name of a PlaybackState constant, since valueOf
					// throws IllegalArgumentException otherwise.
					PlaybackState currentPlaybackState = AudioService.PlaybackState.valueOf(playbackStateString);

					Podcast26304_Episode.this.updatePlayPauseButtons(currentPlaybackState == PlaybackState.Playing);

					if (currentPlaybackState == PlaybackState.Playing)
					{
						Podcast26304_Episode.this.updateProgressDisplay();
						Podcast26304_Episode.this.stopBlink();
						Podcast26304_Episode.this.setCacheStatusText(Podcast26304_Episode.this.resolveStatus(Podcast26304_Episode.this.getCurrentFile(), CacheStatus.PLAYING));
					}
					else if (currentPlaybackState == PlaybackState.Paused)
					{
						Podcast26304_Episode.this.startBlink();
						Podcast26304_Episode.this.setCacheStatusText(CacheStatus.PAUSED);
					}
					else if (currentPlaybackState == PlaybackState.Stopped)
					{
						Podcast26304_Episode.this.resetSeekBar();
						Podcast26304_Episode.this.stopBlink();
						Podcast26304_Episode.this.setCacheStatusText(Podcast26304_Episode.this.resolveStatus(Podcast26304_Episode.this.getCurrentFile(), CacheStatus.STOPPED));
					}
					else if (currentPlaybackState == PlaybackState.Preparing)
					{
						Podcast26304_Episode.this.stopBlink();

						if (Podcast26304_Episode.this.playlist != null)
						{
							AudioItem trackInfo = Podcast26304_Episode.this.playlist.getItem(Podcast26304_Episode.this.trackIndex);

							if (trackInfo != null)
							{
								boolean localFile = false;

								if (!trackInfo.isRemote())
								{
									localFile = true;
								}
								else
								{
									if (Podcast26304_Episode.this.audioCacheService != null)
									{
										localFile = Podcast26304_Episode.this.audioCacheService.isCached(trackInfo.uri);
									}
								}

								if (!localFile)
								{
									Podcast26304_Episode.this.setStatusText(Podcast26304_Episode.this.getString(R.string.buffering));
								}
							}
						}
					}

					// Once playing, the goto item may need to hide or show, since the current
					// index may have moved.
					if (currentPlaybackState == PlaybackState.Playing)
					{
						Podcast26304_Episode.this.updateGotoItem();
					}
				}
				else
				{
					// A state change for another track or player type resets the bar, shows play
					// and stops blinking on this screen.
					Podcast26304_Episode.this.resetSeekBar();
					Podcast26304_Episode.this.updatePlayPauseButtons(false);
					Podcast26304_Episode.this.stopBlink();
				}
			}

			else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action))
			{
				String currentFile = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");

				// Only positions for the shown episode's file move the bar; each is also stored as
				// the cache progress for that file.
				if (Podcast26304_Episode.this.isCurrentFile(currentFile))
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);

					SeekBar seekBar = Podcast26304_Episode.this.getSeekBar();
					if (seekBar != null)
					{
						seekBar.setProgress(seekPosition);
						Podcast26304_Episode.this.setCurrentTimeText(
								TimeFormatter.formatMillis(seekPosition)
								)
								;
					}

					if (Podcast26304_Episode.this.audioCacheService != null)
					{
						Podcast26304_Episode.this.audioCacheService.setProgress(
								currentFile,
								seekPosition
								)
								;
					}
				}
			}

			else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// now-playing text is not shown on this screen
			}

			else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action))
			{
				int nextTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", -1);

				// Follows the service to its new track; an index with no item in the playlist
				// leaves the screen unchanged, as in showTrack.
				if (nextTrackIndex != Podcast26304_Episode.this.trackIndex)
				{
					Podcast26304_Episode.this.showTrack(nextTrackIndex);
				}
			}

			else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action))
			{
				// The ERROR label is shown only while the audio service is bound.
				if (Podcast26304_Episode.this.audioService != null)
				{
					Podcast26304_Episode.this.setCacheStatusText(CacheStatus.ERROR);
				}
			}
		}
	}
}
