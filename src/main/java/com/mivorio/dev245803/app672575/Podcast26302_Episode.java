/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * cancel, delete and share it. onStart takes the playlist from Podcast26302_PlaylistManager, loads
 * the track at trackIndex, binds AudioService and AudioCacheService, and registers three broadcast
 * receivers; onStop saves the cache file, unbinds and unregisters them, so service calls
 * throughout are guarded by null checks. Playback commands reach AudioService as intents or direct
 * calls, while cache status and saved seek positions are read from and written to
 * AudioCacheService keyed by the track's uri. Broadcasts from the services and the downloader then
 * refresh the seek bar, time labels, status text and menu visibility, but only when they refer to
 * the track this page shows.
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

public class Podcast26302_Episode extends MivorioActivity {
	/**
	 * Gates the download entries: onCreateContextMenu adds the download items and
	 * onPrepareOptionsMenu shows download, cancel and delete only while this is true; otherwise
	 * onPrepareOptionsMenu hides all three.
	 */
	private static boolean downloadEnabled = false;
	
	/**
	 * Shared by every instance of this activity; only isParentReachable uses it, with the
	 * "material" key.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	
	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource rather than from code.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Looks the seek bar up lazily because onStop clears the cached field, so the first call after
	 * a restart must find the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = ((SeekBar)findViewById(R.id.seekbar));
		}
		
		return seekBar;
	}

	/**
	 * -1 means not yet resolved; onCreate then looks the id up through AppInfo, and loadTrack
	 * passes it to AppInfo.getAppName.
	 */
	int podcastId = -1;

	/**
	 * Index into playlist of the episode shown, or -1 before one is loaded. It is saved as "Track"
	 * in the instance state and is compared with the service's currentTrackIndex to decide whether
	 * this page is showing the track the service is working on.
	 */
	private int trackIndex = -1;
	/**
	 * Set when a bind to AudioService has been issued but onServiceConnected has not yet arrived;
	 * with audioServiceBound it stops a second bind in onStart and tells onStop that an unbind is
	 * needed.
	 */
	private boolean serviceStartRequested;
	private boolean audioServiceBound;
	
	/**
	 * While false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean showShareAction = false;
	
	/**
	 * Starts as STREAM and is replaced in onStart by the preference value; startPlayback uses it
	 * to choose between streaming and download-then-play for a remote item that is not cached.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// Audio service bound to this activity
    private AudioService audioService;
    
    /**
     * Can be swapped for the service's own instance in onServiceConnected when both describe the
     * same playlist, so the current index and state read here match the service's.
     */
    private Playlist playlist;

    /**
     * Same pairing as serviceStartRequested and audioServiceBound, but for the cache service
     * binding.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;
	
	private ProgressBar downloadProgress;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoTrackItem;
	
	/**
	 * Used to post the delayed status update after a DELETED broadcast.
	 */
	private final Handler uiHandler = new Handler();
	
    private int toolbarSwatchColor;
	/**
	 * Default tint for the control icons and labels until applyTint replaces it.
	 */
	private int tintColor = 0xdfffffff;
	
    private PlayClickListener playClickListener = new PlayClickListener();
    
    /**
     * Attached to the play button, and to the buttons container while the pause button is hidden;
     * it starts playback in the preferred playerMode.
     */
    private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			startPlayback(playerMode);
		}
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Attached to the pause button, and to the buttons container while the pause button is shown.
     */
    private final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
    }
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * A swatch of -1 means no toolbar color was found, so the controls and header keep their
	 * layout background; the text color is passed on either way and applyTint handles its -1 case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {

		if (swatchColor != -1) {
			this.toolbarSwatchColor = swatchColor;

			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}

			LinearLayout header = (LinearLayout)this.findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarSwatchColor);
			}
		}

		// Runs even without a swatch so the icons and labels still get a tint that matches the
		// toolbar theme.
		this.applyTint(textColor);
	}
	
	/**
	 * With textColor -1 the tint comes from the toolbar theme attribute; when that attribute
	 * resolves to 0 the previous tintColor is kept. SRC_IN makes the icon's opaque pixels take the
	 * tint color while keeping the icon's alpha shape.
	 */
	private void applyTint(int textColor) {

		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.tintColor = ThemeUtils.toColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.tintColor = textColor;
		}

		ImageView play = (ImageView)this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)this.findViewById(R.id.time_current); 
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView)this.findViewById(R.id.status_text); 
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView)this.findViewById(R.id.time_total); 
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		
		tv = (TextView)this.findViewById(R.id.track_text); 
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		
		tv = (TextView)this.findViewById(R.id.date_text); 
		if (tv != null) {
			tv.setTextColor(tintColor);
		}			
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Asks the cache for the file's status and treats an unbound cache service or NONE as no
	 * information, returning the fallback. Example: a track playing with no cache entry gives
	 * NONE, so PLAYING is shown; a downloaded file playing gives DOWNLOADED, which wins over the
	 * fallback.
	 */
	private CacheStatus resolveCacheState(String fileName, CacheStatus fallback) {
		
		CacheStatus cacheStatus = (audioCacheService != null 
				? audioCacheService.getStatus(fileName) 
				: CacheStatus.NONE);

		if (cacheStatus == CacheStatus.NONE) {
			cacheStatus = fallback;
		}
		
		return cacheStatus;
	}

	/**
	 * Receives the AudioService instance, then reconciles this page's playlist with the one the
	 * service holds before any playback command is sent.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The binder carries a reference that can be empty, so everything after this runs only
			// when a service object came back.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			if (audioService != null) {

				audioServiceBound = true;

				// Refreshes the seek bar and buttons first, using whatever playlist this page
				// already has.
				updatePlaybackUi();

				// Four cases follow: the service has no playlist, so ours is handed over; it holds
				// the same playlist, so its instance is adopted; it holds a different one that is
				// not preparing, playing or paused, so ours replaces it; otherwise the service's
				// playlist is left alone and this page stays unlinked.
				if (playlist != null) {
						
					// Should we set the playlist?
				    Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						
						// No playlist, set our playlist
						audioService.setPlaylist(playlist);
						// Every intent and call in this class uses player type 2;
						// AudioServiceReceiver ignores state changes for any other type.
						audioService.playerType = 2;
						
					} else {

						// Same playlist, so use the service's copy
						if (playlist.isSamePlaylist(currentPlaylist)) {
							
							playlist = currentPlaylist;
							
						} else {
							// The playlists don't match and the playlist can not be changed while we are playing. See
							// if we are playing.
							if (currentPlaylist.playbackState != PlaybackState.Preparing &&
									currentPlaylist.playbackState != PlaybackState.Playing &&
									currentPlaylist.playbackState != PlaybackState.Paused) { 
							
								// This isn't a playing playlist so overwrite it
								audioService.setPlaylist(playlist);

								audioService.playerType = 2;
							}
						}
					}
					// The goto-track item depends on whether the playlists match, so the options
					// menu is prepared again.
					supportInvalidateOptionsMenu();

					// When the service is paused on this very track, stopBlink starts the blink
					// timer so the current time flashes as it does on a PAUSED broadcast.
					if (audioService != null) {
						if (playlist.getCurrentIndex() == trackIndex 
								&& audioService.playbackState == PlaybackState.Paused) {
							
							AudioItem currentItem = playlist.getCurrentItem();
							
							if (currentItem != null) {
								if (currentItem.isSameTrack(audioService.getCurrentItem())) {
									stopBlink();
								}
							}
						}
					}					
				} else {
					
					// With no playlist of its own the page adopts a non-empty service playlist,
					// but only for player type 2 and only when the playlist's stored activity
					// class name equals this class name or the stored fragment appears in it; the
					// service's current track is then loaded.
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null && 
							currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
						
						// There is a playing playlist. See if it is this podcast.
						String activityName = Podcast26302_Episode.this.getClass().getName();
						if (activityName.equals(currentPlaylist.activityClassName) ||
								activityName.contains(currentPlaylist.classNameFragment)) {
							playlist = currentPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
						
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// serviceStartRequested is left as it is, so onStart does not issue a new bind and
			// onStop still unbinds.
			audioServiceBound = false;
			audioService = null;
		}

	};
	
	/**
	 * Receives the cache service, loads this podcast's cache file, and then fills in status and
	 * saved progress for the shown track.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			// Marked bound even if the reference came back empty, so onStop still unbinds this
			// connection.
			cacheBound = true;
			
			if (audioCacheService != null) {

				// The LOADED broadcast for this same file name later refreshes the menu items.
				audioCacheService.requestCache("Podcast26302_cache.dat");
				
				if (playlist != null) {
					
					// Saved progress is restored only when this page is not the service's active
					// track; for the active track the live position from updatePlaybackUi and
					// progressUpdater takes precedence.
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
				
						// Get the current cache status.
						refreshCacheStatus(item.uri);
						
						// Update the seek position if we are not the active track
						if (audioService != null) {

							// Are we the active track, for this playlist?
							boolean isActiveTrack = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (audioService.currentTrackIndex == trackIndex) {
									isActiveTrack = true;
								}
							}
							
							if (!isActiveTrack) {
								restoreCachedProgress(item.uri);
							}
						} else {
							restoreCachedProgress(item.uri);
						}
					}
					
					// Menu visibility depends on cache state, which was unknown until this
					// connection arrived.
					refreshMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}

		
	};

	/**
	 * Handles cache service broadcasts. Apart from LOADED, which is matched by cache file name,
	 * each branch compares the file extra with getCurrentFile so broadcasts about other episodes
	 * are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
				
				if (filename != null && filename.equals("Podcast26302_cache.dat")) {
					refreshMenuItems();
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING".equals(action)) {

				// Update the menu and icon
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				// The non-empty check keeps an empty extra from matching the empty string
				// getCurrentFile returns when no track is loaded.
				if (fileName != null && fileName.length() > 0) {
					
					// See if it's our item
					if (fileName.equals(getCurrentFile())) {
						refreshMenuItems();
					}
				}
				
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					
					// See if it's our item
					if (fileName.equals(getCurrentFile())) {

						// Hide the progress bar
						if (downloadProgress == null) {
							// The progress bar is looked up on demand because
							// FileDownloaderReceiver may not have found it yet.
							downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						
						refreshMenuItems();
												
						// Set when the download was started as download-and-play: status becomes
						// PLAYING, the cache records that status, and a PLAY intent for this track
						// is sent through startAudioService.
						if (intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false)) {
							Intent audioIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY",
									null, 
									getApplicationContext(), 
									AudioService.class);

							setStatusText(CacheStatus.PLAYING);

							// Set the completion status.
							if (fileName != null && audioCacheService != null && playlist != null) {
								
								// -1 marks that no position was read; with an unbound service, or
								// if the service itself returns -1, only the status is stored and
								// the saved progress is left untouched.
								int seekPosition = -1;
								
								if (audioService != null) {
									seekPosition = audioService.getPosition();
								}
								
								if (seekPosition != -1) {
									audioCacheService.setStatusWithProgress(fileName, seekPosition, CacheStatus.PLAYING);
								} else {
									audioCacheService.setStatus(fileName, CacheStatus.PLAYING);
								}
							}

							audioIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
							audioIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
							startAudioService(audioIntent);
						} else {
							// Plain download finished: the status becomes DOWNLOADED, with the
							// service position stored alongside it when one can be read.
							setStatusText(CacheStatus.DOWNLOADED);

							// Set the completion status.
							if (fileName != null && audioCacheService != null && playlist != null) {
								
								int seekPosition = -1;
								
								if (audioService != null) {
									seekPosition = audioService.getPosition();
								}
								
								if (seekPosition != -1) {
									audioCacheService.setStatusWithProgress(fileName, seekPosition, CacheStatus.DOWNLOADED);
								} else {
									audioCacheService.setStatus(fileName, CacheStatus.DOWNLOADED);
								}
							}
							
						}
					}
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)) {
				
				// Update the icon
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					
					// See if it's our item
					if (fileName.equals(getCurrentFile())) {
						// The deleted message is shown at once and replaced 4500 ms later by the
						// live state: PLAYING or PAUSED from the audio service, otherwise the
						// cache status for the file.
						setStatusMessage(context.getString(R.string.status_deleted));
						
						// Change the message shortly
						if (uiHandler != null) {
							uiHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheStatus.PAUSED);
										} else {
											if (audioCacheService != null) {
												setStatusText(audioCacheService.getStatus(getCurrentFile()));
											}
											
										}
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}

									refreshMenuItems();
								}
								
							}, 4500);
						}
							
						// A long toast also reports the deletion, in addition to the status line.
						Toast errorToast = Toast.makeText(Podcast26302_Episode.this, 
								context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
						errorToast.show();
					}
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)) {
				
				// Update the menu icon
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					
					// See if it's our item
					if (fileName.equals(getCurrentFile())) {
						setStatusText(CacheStatus.CANCELLED);
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) {
				
				// Update the menu icon
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					
					// See if it's our item
					if (fileName.equals(getCurrentFile())) {
						// A non-empty message is shown inside the error_message format; otherwise
						// the generic ERROR label is used.
						String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
						
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheStatus.ERROR);
						}
							
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
					
				// This action names the file in the FILE extra rather than FROM_URI.
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					
					// Is it for us?
					if (fileName.equals(getCurrentFile())) {
						String status = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATUS");
						// The status arrives as an enum name; unknown or missing names give null
						// and the broadcast is ignored.
						CacheStatus cacheStatus = parseCacheStatus(status);
						if (cacheStatus != null) {
							setStatusText(cacheStatus);
							refreshMenuItems();
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Follows the file downloader's progress, cancel and error broadcasts for the current
	 * episode's uri, updating the status line, the progress bar and the menu.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS".equals(action)) {

				// Update the menu icon
				String url = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					
					// See if it's our item
					if (url.equals(getCurrentFile())) {
				
						// Missing extras default to 0; a total of 0 is treated as unknown size, so
						// only the bytes so far are shown and the progress bar is left unchanged.
						long progress = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.TOTAL_BYTES", 0);
						if (total > 0) {
							
							setStatusMessage(TimeFormatter.formatProgress(context, progress, total, 
									context.getString(R.string.downloading_x_of_y_bytesize)));
							
							// Both byte counts go through toProgressUnits because ProgressBar
							// takes int values; once progress reaches total the bar is hidden, for
							// example progress equal to total gives GONE.
							int progressInt = TimeFormatter.toProgressUnits(progress);
							int totalInt = TimeFormatter.toProgressUnits(total);
													
							if (downloadProgress == null) {
								downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalInt);
								downloadProgress.setProgress(progressInt);
								// Below the total the bar is shown, so the first PROGRESS
								// broadcast makes it appear.
								downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatProgress(context, progress, 
									context.getString(R.string.downloading_x_bytesize)));
						}
						
						refreshMenuItems();
					}
				}
				
			} else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED".equals(action)) {
				
				// Update the menu icon
				String url = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					
					// See if it's our item
					if (url.equals(getCurrentFile())) {
						setStatusText(CacheStatus.CANCELLED);
								
						if (downloadProgress == null) {
							downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}

						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR".equals(action)) {
				
				// Update the menu icon
				String url = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					
					// See if it's our item
					if (url.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheStatus.ERROR);
						}
								
						if (downloadProgress == null) {
							downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						
						refreshMenuItems();
					}
				}
			}
		}		
	}
	

	/**
	 * Alternates on each blink run; true means the next run shows the current-time label.
	 */
	private boolean statusBlink;
	
	/**
	 * Each run flips the current-time label between VISIBLE and INVISIBLE; INVISIBLE keeps its
	 * space so the layout does not shift while it flashes.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (statusBlink) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				
				statusBlink = !statusBlink;
			} 
		}
	});
	
	/**
	 * Enum valueOf throws IllegalArgumentException for an unknown name; this returns null instead
	 * so callers can skip bad broadcast values.
	 */
	private static CacheStatus parseCacheStatus(String value) {
		if (value == null) {
			return null;
		}
		try {
			return CacheStatus.valueOf(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Same pattern for playback state names in STATE_CHANGED broadcasts; null input and unknown
	 * names both give null.
	 */
	private static PlaybackState parsePlaybackState(String value) {
		if (value == null) {
			return null;
		}
		try {
			return PlaybackState.valueOf(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Adds the entry only when the id is absent, so building the context menu on top of base class
	 * items cannot list an action twice.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int id, int title) {

		if (contextMenu.findItem(id) == null) {
			contextMenu.add(Menu.NONE, id, Menu.NONE, title); 
		}
	}
	
	/**
	 * The label is cached; onStop does not clear it, unlike the status view and seek bar.
	 */
	private void setCurrentTime(String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = ((TextView) findViewById(R.id.time_current));
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		} 
	}
	
	/**
	 * Returns the seek bar and time label to the start without touching the service or the saved
	 * progress.
	 */
	private void resetProgress() {

		if (seekBar == null) {
			seekBar = ((SeekBar)findViewById(R.id.seekbar));
		}
		if (seekBar !=null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}

	/**
	 * Polls the service once a second. The seek bar moves only when the service is on this page's
	 * track and playlist, and the runnable reposts itself only while playing, so after a pause it
	 * runs once more and stops until updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying()
						|| audioService.isPaused()) {

					boolean isActiveTrack = false;
					
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (audioService.currentTrackIndex == trackIndex) {
							isActiveTrack = true;
						}
					}
					
					if (isActiveTrack) {
						int currentPosition = audioService.getPosition();
						// A position of 0 or less shows 0:00 rather than a formatted negative
						// time.
						if (currentPosition > 0) {
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormatter.formatMillis(currentPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}  
	};
	
	/**
	 * True when the service holds this playlist and is positioned on this track, whether or not it
	 * is playing; callers combine it with isPlaying or isPaused.
	 */
	private boolean isCurrentPlaying() {
		if (audioService == null) {
			return false;
		}
		
		if (playlist == null) {
			return false;
		}

		// Are we the active track, for this playlist?
		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
			if (audioService.currentTrackIndex == trackIndex) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Pauses only when the service is on this page's track, so pausing here cannot stop a
	 * different episode; PAUSED is stored in the cache before the PAUSE intent goes out.
	 */
	private void pausePlayback() {
		if (audioService != null) {
			// Is this track active/playing?
			if (playlist != null) {
				// Are we the active track, for this playlist?
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (audioService.currentTrackIndex == trackIndex) {

						if (audioCacheService != null) {
							audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
						}
						
						Intent audioIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.PAUSE", null, 
								getApplicationContext(), AudioService.class);
						startService(audioIntent);
					}
				}
			}
		}
	}

	/**
	 * Writes free text, such as download progress or error messages, bypassing the status labels.
	 */
	private void setStatusMessage(String message) {
		if (statusTextView == null) {
			statusTextView = ((TextView)findViewById(R.id.status_text));
		}
		if (statusTextView != null) {
			statusTextView.setText(message);
		}
	}
	
	/**
	 * STOPPED and READY show an empty line; every other status shows its label from getLabel.
	 */
	private void setStatusText(CacheStatus status) {
		
		if (statusTextView == null) {
			statusTextView = ((TextView)findViewById(R.id.status_text));
		}

		if (statusTextView != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * startService keeps the service running beyond this page's binding. If not yet bound, a bind
	 * is issued and onServiceConnected will refresh the UI; if already bound, no new connection
	 * callback comes, so the UI is refreshed here.
	 */
	private void startAudioService(Intent intent) {

		startService(intent);
		
		if (!audioServiceBound) {
			serviceStartRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}
	
	/**
	 * Recomputes download, cancel and delete visibility and invalidates the menu only when
	 * something changed. hasSource means a remote item not yet cached; cancel here needs
	 * DOWNLOADING, while onPrepareOptionsMenu also counts QUEUED. The invalidate makes the
	 * framework call onPrepareOptionsMenu, which applies its own rules to the same items.
	 */
	private void refreshMenuItems() {
		boolean redraw = false;
		
		if (audioCacheService != null && playlist != null) {
			String fileName = getCurrentFile();
			
			AudioItem item = playlist.getItem(trackIndex);
			boolean hasSource = (item != null && item.isRemote() && !audioCacheService.isCached(fileName));
			
			// Set the menu status
			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = (hasSource && isDownloadable(fileName));
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					redraw = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = (hasSource 
						&& audioCacheService != null 
						&& audioCacheService.getStatus(fileName) == CacheStatus.DOWNLOADING);
				
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					redraw = true;
				}
			}
			
			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = (item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));

				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					redraw = true;
				}
			}
		} else {
			// Without the cache service or a playlist the cache state is unknown, so all three
			// items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				redraw = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				redraw = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				redraw = true;
			}
		}
		
		if (redraw) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Built when the play button, pause button or buttons container is long-pressed; ids 11 to 19
	 * are matched in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				boolean hasSource = (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile()));
				
				// Remote and not yet cached: offer download, cancel, stream and transport actions.
				// The else branch covers local, asset and already cached items.
				if (hasSource) {
					
					if (downloadEnabled && isDownloadable(getCurrentFile())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					
					if (isDownloading(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					
					String fileName = getCurrentFile();
					CacheStatus status;
					
					// Add the stream option if we are not already streaming
					boolean playable = true;

					// Stream is left out while the cache reports the file as streaming,
					// downloading, downloaded, playing or paused, since playback or a local copy
					// already applies.
					if (audioCacheService != null) {
						status = audioCacheService.getStatus(fileName);
						if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING
								|| status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING
								|| status == CacheStatus.PAUSED) {
							playable = false;
						}
					}
					
					if (playable) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					// Play, Pause, Stop
					if (isCurrentPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentPlaying() && 
							(audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					
					if (audioService != null) {
						if (!isCurrentPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isCurrentPlaying() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isCurrentPlaying() && 
								(audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
						
					} else {
						// Reached only when audioService is null, so isCurrentPlaying is false and
						// the negation short-circuits before audioService is used.
						if (!isCurrentPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				
				// Rewind is offered only once the seek bar has moved past the start.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				
				if (audioCacheService.isCached(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				} 
			}
		}
	}
	
	/**
	 * False while the cache service is unbound; otherwise any status outside QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING allows a download, so CANCELLED or ERROR lets the user retry.
	 */
	private boolean isDownloadable(String fileName) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(fileName);
			return (status != CacheStatus.QUEUED
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING);
		}
		
		return false;
	}
	
	/**
	 * Queued and active downloads both count, so cancel is offered before the transfer starts.
	 */
	private boolean isDownloading(String fileName) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(fileName);
			return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
		}
		
		return false;
	}
	
	/**
	 * Ids are the literals given to addMenuItem in onCreateContextMenu; unknown ids go to the base
	 * class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
	    switch (item.getItemId()) {

	    case 11:  // Download and Play
	    	// When bound the cache service is called directly with true as the last argument,
	    	// mirroring the AUTOPLAY extra the intent fallback sets; the later DOWNLOADED
	    	// broadcast carries AUTOPLAY and starts playback.
	    	if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false, true);
	    	} else {
	    		// Launch the download service
				Intent cacheIntent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD",
						null, 
						getApplicationContext(), 
						AudioCacheService.class);
				cacheIntent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
				cacheIntent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);

				startService(cacheIntent);
	    	}
	    	return true;
	    	
	    case 12:  // Download
	    	if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false, false);
	    	} else {
	    		// Launch the download service
				Intent cacheIntent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD",
						null, 
						getApplicationContext(), 
						AudioCacheService.class);
				cacheIntent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
				cacheIntent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);

				startService(cacheIntent);
	    	}
	    	return true;
	    	
	    // Cancel needs a bound cache service; there is no intent fallback.
	    case 13:  // Cancel download
	    	if (audioCacheService != null) {
	    		audioCacheService.cancelDownload(getCurrentFile());
	    	}

	    	return true;
	    	
	    case 14:  // Stream single
			// Streams even when the preferred mode would download first.
			startPlayback(PlayerType.STREAM);
	    	return true;

	    case 15:  // Play
	    	startPlayback(playerMode);
	    	return true;
	    	
	    case 16: // Pause
	    	if (isCurrentPlaying()) {
		    	pausePlayback();
	    	}
	    	return true;
	    	
	    case 17: // Stop
	    	// Checks only that the service holds this playlist, so STOP is sent even when the
	    	// service is on another track of it.
	    	if (isPlaylistActive()) {
				Intent audioIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.STOP", null, 
						getApplicationContext(), AudioService.class);
				startService(audioIntent);
	    	}
	    	return true;
	    	
	    case 18: // Rewind
	    	if (isPlaylistActive()) {
	    		// The service's position goes to 0 and the saved progress of the playlist's
	    		// current item, the service-side track, is cleared; this page's seek bar is reset
	    		// only when it shows that active track.
	    		audioService.seekTo(0);
	    		
				if (audioCacheService != null && playlist != null) {
					
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}

	    		if (getSeekBar() != null && isCurrentPlaying()) {
		    		seekBar.setProgress(0);
					setCurrentTime("0:00");
	    		}
	    	}
			return true;
	    	
	    case 19: // Delete
	    	
	    	if (audioCacheService != null) {
	    		// Bound: delete directly; otherwise the cache service is started with a DELETE
	    		// intent, and its DELETED broadcast updates this page.
	    		audioCacheService.deleteCachedFile(getCurrentFile());
	    	} else { // Use the intent service to do it.
	    		Intent cacheIntent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE",
						null, 
						getApplicationContext(), 
						AudioCacheService.class);
				cacheIntent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
	    		startService(cacheIntent);
	    	}
	    	return true;
	    	

		default:
	    	// Call the base class handler since it may have additional options
	    	return super.onContextItemSelected(item);
	    }
	}

	/**
	 * Returns the seek bar position in milliseconds, or 0 with no seek bar; startPlayback sends it
	 * as the SEEK_TO start point.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		
		return 0;
	}
	
	/**
	 * Used for playing, stopped and preparing states: the blink timer is stopped and the time
	 * label forced visible, since the blink may have left it hidden. Does nothing until
	 * setCurrentTime has cached the label.
	 */
	private void startBlink() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			
			// Be sure it's shown. It may have been hidden if the service was paused.
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Used for the paused state: starts the blink timer so the current time flashes.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The track's uri is the key for cache status, saved progress and broadcast matching; an empty
	 * string means no track is loaded.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		
		return "";
	}

	/**
	 * Null or empty names never match, even though getCurrentFile returns an empty string when
	 * nothing is loaded.
	 */
	private boolean isCurrentFile(String compareFileName) {
		
		if (compareFileName != null && compareFileName.length() > 0) {
			return compareFileName.equals(getCurrentFile());
		}
		
		return false;
	}
	
	/**
	 * Fills the page for the track at index, then syncs status, seek position, menus and buttons
	 * with the services. An index with no item returns before trackIndex changes, so a missing
	 * TRACK_CHANGED extra leaves the page as it was.
	 */
	private void loadTrack(int index) {

		if (playlist == null) {
			return;
		}
		
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			trackIndex = index;
		} else {
			return;
		}
		
		String title = item.title;
		String content = item.description;

		String dateText = "";
		
		if (item.date != null && item.date.length() > 0) {
			// A parsable date becomes an abbreviated relative span at minute resolution, for
			// example a few hours ago; an unparsable one is shown as the raw string.
			Date pubDate = DateParser.parse(item.date);
		
			Date currentDate = new Date();
	        if (pubDate != null) {
	        	dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), 
	        			currentDate.getTime(),
	        			DateUtils.MINUTE_IN_MILLIS,
	        			DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	        } else {
	        	dateText = item.date;
	        }        
		}
		
		TextView tv = (TextView)this.findViewById(R.id.title_text);
		if (tv != null) {
			tv.setText(title);
		}

		tv = (TextView)this.findViewById(R.id.track_text); 
		if (tv != null) { 
			if (trackIndex != -1 && playlist != null) {
				// Display numbering is one-based: trackIndex 0 in a 12-item playlist passes 1 and
				// 12 to the x_of_y format.
				String trackText = this.getString(R.string.x_of_y, trackIndex+1, playlist.size());
				if (tv != null) {
					tv.setText(trackText);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				tv.setVisibility(View.GONE);
			}
		}
			
		tv = (TextView)this.findViewById(R.id.date_text); 
		if (dateText != null && dateText.length() > 0) {
			if (tv != null) {
				tv.setText(dateText);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		
		tv = (TextView)this.findViewById(R.id.description_text); 
		if (tv != null) {
			if (content != null) {
				tv.setText(content);
			} else {
				tv.setText(this.getString(R.string.no_description));
			}
		}

		TextView artistHeadingView = (TextView)this.findViewById(R.id.artist_heading);
		View artistLineView = this.findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)this.findViewById(R.id.artist_text);

		String artist = "";
		if (artist.length() > 0) {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}
		
		// Get the status
		refreshCacheStatus(item.uri);
		
		// Duration is in seconds while the seek bar works in milliseconds: 1800 s gives a max of
		// 1,800,000. A duration of 0 keeps the previous max and total time.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		
		// Set the current seek position
		restoreCachedProgress(item.uri);
		
		refreshGotoItem();
		refreshMenuItems();

		if (audioService != null) {
			
			// Update the ui
			updatePlayPauseButtons(audioService.isPlaying());
			
			// Update the ui if playing
			PlaybackState state = audioService.getPlaybackState();

			// Same state handling as AudioServiceReceiver's STATE_CHANGED branch, applied once
			// when a track is loaded.
			if (state == PlaybackState.Playing) {
				updatePlaybackUi();
				startBlink();
				setStatusText(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
			} else if (state == PlaybackState.Paused) {
				stopBlink();
				setStatusText(CacheStatus.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				setStatusText(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				startBlink();
				
				// Set the buffering status if we are going to stream
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// Buffering is shown only for a remote item with no cached copy, or when
						// the cache cannot be asked.
						if (currentItem.isRemote() && 
								(audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
			
		new StringBuilder("Podcast (").append(AppInfo.getAppName(this, podcastId)).append(")");	
	}

	/*
	 * Life Cycle
	 */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the items whose visibility later changes in refreshMenuItems,
        // refreshGotoItem and onPrepareOptionsMenu.
        MenuInflater inflater = this.getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// The share item is pinned to the action bar with its icon only when showShareAction is
		// set; otherwise it is removed from the menu.
		if (showShareAction) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Runs on each menu invalidation. Goto is visible when the service holds this playlist, the
	 * playlist has a current track, and that track is not the one shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				
				gotoTrackItem.setVisible(playlistMatch && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Same visibility rules as refreshMenuItems, plus the downloadEnabled gate; cancel also
		// counts queued downloads here.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fileName = getCurrentFile();
			
			AudioItem item = playlist.getItem(trackIndex);
			boolean hasSource = (item != null && item.isRemote() && !audioCacheService.isCached(fileName));
			
			if (downloadItem != null) {
				downloadItem.setVisible(hasSource && isDownloadable(fileName));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(hasSource && isDownloading(fileName));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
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
	
	/**
	 * Options menu counterpart of the context menu actions, plus goto, share and preferences.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.download:

			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false, false);
			} else {
	    		// Launch the download service
				Intent cacheIntent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD",
						null, 
						getApplicationContext(), 
						AudioCacheService.class);
				cacheIntent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
				cacheIntent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);

				startService(cacheIntent);
			}
	        return true;
	        
	    case R.id.cancel_download:
	        
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
	        return true;
	        
	    case R.id.delete:
			
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
	    		// Let the cache service delete it

				Intent cacheIntent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE",
						null, 
						getApplicationContext(), 
						AudioCacheService.class);
				cacheIntent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
	    	
				startService(cacheIntent);
			}
			return true;
			
	    case R.id.goto_current_track:
	    	
	    	if (playlist != null) {
		    	// -1 means the playlist has no current track, so a toast is shown instead of
		    	// loading.
		    	int track = playlist.getCurrentIndex();
		    	if (track != -1) {
		    		loadTrack(track);
		    	} else {
		    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    	}
	    	} else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
	    	
	    	return true;
	    	
	    case R.id.rewind:
	    	
	    	// Same rewind steps as context menu id 18.
	    	if (isPlaylistActive()) {
	    		audioService.seekTo(0);
	    		
				if (audioCacheService != null && playlist != null) {
					
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}

	    		if (getSeekBar() != null && isCurrentPlaying()) {
		    		seekBar.setProgress(0);
					setCurrentTime("0:00");
	    		}
	    	}
	    	return true;
	    	
		case R.id.stop:
	    	
	    	if (isPlaylistActive()) {
				Intent audioIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.STOP", null, 
						getApplicationContext(), AudioService.class);
				startService(audioIntent);
	    	}
			
			return true;
			
		// Shares text of the form title (artist, album, date) uri, taking artist and album from
		// the item's fields. Example: title "Ep 5", artist "MP3", album "45:00" and a parsable
		// date give "Ep 5 (MP3, 45:00, <formatted date>) <uri>". An unparsable date is dropped
		// while its brackets stay; without a playlist the activity title is used.
		case R.id.share:

			String title = "";
			String activityTitle = this.getTitle().toString();
			
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					title = currentItem.title;
					
					// Add the date to the title
					String format = currentItem.artist;
					String duration = currentItem.album;
					String pubDate = currentItem.date;

					boolean hasFormat = (format != null && format.length() > 0);
					boolean hasDuration = (duration != null && duration.length() > 0);
					boolean hasDate = (pubDate != null && pubDate.length() > 0);
					
					if (hasFormat || hasDuration || hasDate) {
						title += " (";
						
						if (hasFormat) {
							title += format;
							
							if (hasDuration) {
								title += ", " + duration;
							}

							if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasDuration) {
							title += duration;
							
							if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasDate) {
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						
						title += ")";
					}
					
					title += " ";
					title += currentItem.uri;
				}
			} else {
				title = activityTitle;
			}
			
	        Intent sendIntent = new Intent();
	        sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // The composed text is wrapped in the listening_to string before the chooser sees it.
            sendIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));
            startActivity(sendIntent);
			
            return true;
			
		case R.id.preferences:
			
			startActivity(new Intent(this, PodcastPreferences.class));
            
			return true;
			
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * True when the service is bound and holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		boolean result = (audioService != null 
				&& playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
		
		return result;
	}

	/**
	 * Hands this playlist to the service with auto-play on, then picks by item type: local or
	 * asset plays at once; live streams and non-remote items do nothing; a cached remote item
	 * plays the local copy; an uncached one streams in STREAM mode or otherwise starts a
	 * download-and-play, whose AUTOPLAY broadcast later sends the PLAY intent.
	 */
	private void startPlayback(PlayerType playerMode) {

		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					audioService.setAutoPlay(true);
				}

				// Play the track
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {

					if (item.isLocal() || item.isAsset()) {
						Intent audioIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null, 
								getApplicationContext(), AudioService.class);
						audioIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
						audioIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
						
						// The seek bar position is also written to the cache, so
						// restoreCachedProgress shows the same point if playback does not start.
						int seekPosition = getSeekPosition();
						audioIntent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPosition);

						if (audioCacheService != null) {
							audioCacheService.setProgress(item.uri, seekPosition);
						}

						setStatusText(CacheStatus.PLAYING);
						startAudioService(audioIntent);
					} else if (item.trackType.isLiveStream() || !item.isRemote()) {
						// Nothing to play for this item
					} else {
						if (item.isRemote()) {
							
							if (audioCacheService != null) {
								
								if (audioCacheService.isCached(item.uri)) {
									Intent audioIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null, 
											getApplicationContext(), AudioService.class);
									audioIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
									audioIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
									
									int seekPosition = getSeekPosition();
									audioIntent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPosition);

									audioCacheService.setProgress(item.uri, seekPosition);

									// Shows STREAMING when the service is already streaming this
									// same file, otherwise PLAYING.
									if (audioService != null 
											&& isCurrentFile(audioService.getCurrentItem().uri)
											&& audioService.isStreaming()) {
										setStatusText(CacheStatus.STREAMING);
									} else {
										setStatusText(CacheStatus.PLAYING);
									}
									
									startAudioService(audioIntent);
								} else { 
									if (playerMode == PlayerType.STREAM) {
										
										Intent audioIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null, 
												getApplicationContext(), AudioService.class);
										audioIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
										audioIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
										
										int seekPosition = getSeekPosition();
										audioIntent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPosition);

										audioCacheService.setProgress(item.uri, seekPosition);
										
										// Shows PLAYING when the service is already playing this
										// file from its cached copy, otherwise STREAMING.
										if (audioService != null 
												&& isCurrentFile(audioService.getCurrentItem().uri)
												&& audioService.isPlayingCachedFile()) {
											setStatusText(CacheStatus.PLAYING);
										} else {
											setStatusText(CacheStatus.STREAMING);
										}
										
										startAudioService(audioIntent);
									} else {
										
										if (isDownloadable(item.uri)) {
											String url = item.uri;
											if (url != null && url.length() > 0) {
												if (CachePreferences.isExternalStorageAvailable()) {

													// Be sure to save the changes so they don't lose their progress.
													audioCacheService.setProgress(item.uri, getSeekPosition());
													
													// A false return from download means it could not be
													// started, reported with a long toast.
													if (!audioCacheService.download(url, false, true)) {
											    		Toast errorToast = Toast.makeText(this, 
											    				R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
											    		errorToast.show();
													}
												} else {
										    		Toast errorToast = Toast.makeText(this, 
										    				R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
										    		errorToast.show();
													
												}
											}

										}
									}
								}
							} else {
					    		// Remote playback needs the cache service to know whether a local
					    		// copy exists; while it is unbound, only this toast is shown.
					    		Toast errorToast = Toast.makeText(this, 
					    				R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
					    		errorToast.show();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call. For this page's active track with a prepared
	 * player it shows live duration and position and starts progressUpdater while playing;
	 * otherwise it shows the cache's saved position. Does nothing while audioService is null.
	 */
	private void updatePlaybackUi() {

		seekBar = ((SeekBar)findViewById(R.id.seekbar));
		if (seekBar != null && audioService != null) {
			boolean isActiveTrack = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (audioService.currentTrackIndex == trackIndex) {
					isActiveTrack = true;
				}
			}
			
			if (audioService.isPrepared() && isActiveTrack) {
				// Live duration from the player, in milliseconds, replaces the max set from the
				// item's duration in loadTrack.
				seekBar.setMax(audioService.getDuration());
			
				// Set the progress
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatMillis(currentPosition));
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
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				
				if (audioCacheService != null && currentItem != null) {

					// Saved progress from the cache, in milliseconds; 0 or less resets to the
					// start.
					int position = audioCacheService.getProgress(currentItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			
			// Replaced on every call. User drags seek the service only when this page is its
			// active track, but the new position is always saved to the cache, so a non-active
			// episode resumes from where it was dragged. Nothing happens while audioService is
			// null.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {

							boolean isActiveTrack = false;
							if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (audioService.currentTrackIndex == trackIndex) {
									isActiveTrack = true;
								}
							}
							
							if (isActiveTrack) {
								audioService.seekTo(progress);
							}
							
							setCurrentTime(TimeFormatter.formatMillis(progress));

							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
			});
			
			// Show the pause button only while this track is playing.
			updatePlayPauseButtons(audioService.isPlaying() && isActiveTrack);
		}
	}
	
	/**
	 * A true argument shows the pause button, hides the play button and makes a tap on the buttons
	 * container pause; false does the reverse.
	 */
	private void updatePlayPauseButtons(boolean showPlayButton) {
		
		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(showPlayButton ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(showPlayButton ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPlayButton ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Handles AudioService broadcasts. STATE_CHANGED is applied only for player type 2, when this
	 * playlist's current index is trackIndex and the broadcast item is the same track as its
	 * current item; any other state change resets this page's progress display and shows the play
	 * button.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) {

				String stateValue = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
				PlaybackState state = parsePlaybackState(stateValue);
				// Unknown or missing state names are ignored entirely.
				if (state == null) {
					return;
				}
				
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);
				
				// Get the item the service is working on
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app672575.extra.CURRENT_ITEM");
				
				// Only update the view if we are from the active playlist and active item
				if (playerType == 2 
						&& playlist != null 
						&& item != null && playlist.getCurrentIndex() == trackIndex && item.isSameTrack(playlist.getCurrentItem())) {

					updatePlayPauseButtons(state == PlaybackState.Playing);

					if (state == PlaybackState.Playing) {
						updatePlaybackUi();
						startBlink();
						setStatusText(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopBlink();
						setStatusText(CacheStatus.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						setStatusText(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						startBlink();
						
						// Set the buffering status if we are going to stream
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null) {
								if (currentItem.isRemote() && 
										(audioCacheService == null 
										|| !audioCacheService.isCached(currentItem.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					
					// Update the goto item once playing
					if (state == PlaybackState.Playing) {
						// The goto item is refreshed only on Playing, as the service's current
						// track can then differ from the one shown.
						refreshGotoItem();
					}
					
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();
				}
			} else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) {

				String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
				// Positions are matched by file uri, so updates for other episodes do not move
				// this seek bar.
				if (isCurrentFile(fileName)) { // Then process this because it's ours
					int position = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					
					if (audioCacheService != null) {
						// Each position report is also saved to the cache, so reopening the
						// episode resumes there.
						audioCacheService.setProgress(fileName, position);
					}
				}
			} else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text changes are ignored.
				
			} else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)) {
				
				int changedTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", -1);
				// A missing extra gives -1; loadTrack returns early when the playlist has no item
				// at that index.
				if (changedTrackIndex != trackIndex) {
					loadTrack(changedTrackIndex);
				}
			} else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action)) {
				// Set the status to an error.
				
				if (audioService != null) {
					// Shown only while the service is bound, since the broadcast carries no file
					// to match.
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (timeTotalView == null) {
			timeTotalView = ((TextView)findViewById(R.id.time_total));
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	/**
	 * Visible when the service is bound, a track is loaded, the service holds this playlist and
	 * its current index differs from trackIndex; the menu is invalidated only when visibility
	 * changes.
	 */
	private void refreshGotoItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean wantVisible = (audioService != null 
					&& trackIndex != -1
					&& isPlaylistActive() 
					&& (playlist == null || playlist.getCurrentIndex() != trackIndex));

			if (visible != wantVisible) {
				gotoTrackItem.setVisible(wantVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Leaves the status text unchanged while the cache service is unbound.
	 */
	private void refreshCacheStatus(String fileName) {
		// Set the current cached state
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(fileName));
		}
	}
	
	/**
	 * Only positive saved positions are applied, so 0 leaves the seek bar where it was.
	 */
	private void restoreCachedProgress(String fileName) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileName);
			
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}
	
	/**
	 * Actions must match the strings compared in AudioServiceReceiver; an action missing here is
	 * never delivered.
	 */
	private IntentFilter getAudioServiceIntentFilter() {
		IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
		filter.addAction("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
		filter.addAction("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
		filter.addAction("com.mivorio.dev245803.app672575.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		
		return filter;
	}
	
	/**
	 * Action list for FileDownloaderReceiver.
	 */
	private IntentFilter getFileDownloaderServiceIntentFilter(){
		IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app672575.FileDownloader.broadcast.DOWNLOADED");
		filter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED");
		filter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		
		return filter;
	}
	
	/**
	 * Action list for AudioCacheServiceReceiver.
	 */
	private IntentFilter getAudioCacheServiceIntentFilter() {
		IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
		filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING");
		filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
		filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
		filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		
		return filter;
	}
	
	/**
	 * Sets up controls and long-press menus, resolves podcastId and the starting track index;
	 * services and receivers are attached later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the main title
        this.setToolbarTitle(R.string.Podcast26302_activity_title);

		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}

        if (playButton != null) {
        	playButton.setOnClickListener(playClickListener);

        	// Long-pressing the play button opens the context menu built in onCreateContextMenu.
        	registerForContextMenu(playButton);
        }

		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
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
    	
		if (podcastId == -1) {
			podcastId = AppInfo.getActivityId(this, "com.mivorio.dev245803.app672575.Podcast26302");
		}
		
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when the key is absent.
			trackIndex = savedInstanceState.getInt("Track");
            
            // While playlist is still null, onStart fetches it and loads trackIndex there.
            if (playlist != null && trackIndex != -1) {
				// Load the saved track if the playlist is already available.
				loadTrack(trackIndex);
			}
		}
		
		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = this.getIntent();
	            if (intent != null) {
	            	// The launching intent's index is used only when neither saved state nor an
	            	// earlier load set trackIndex.
	            	int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

	            	playlist = Podcast26302_PlaylistManager.getCurrentPlaylist();
		            loadTrack(intentTrackIndex);
	            }
			}
		}
		
		// load the advertisement
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));		

		// Handle the volume
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Make sure our appearance is consistent with the page colors.
		this.applyTint(-1);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Read back in onCreate to reopen on the same episode.
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Loads the track from trackIndex or the intent, reads the play mode preference, then binds
	 * both services once per start and stop cycle using the request flags, and registers each
	 * receiver once; onStop undoes all of it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast26302_PlaylistManager.getCurrentPlaylist();
			
			playlist = Podcast26302_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = this.getIntent();
	            if (intent != null) {
	            	// This local shadows the field; loadTrack stores it into trackIndex when the
	            	// playlist has an item there.
	            	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	            	
	            	if (trackIndex != -1) {
	            		loadTrack(trackIndex);
	            	}
	            }
			}
		}

		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!audioServiceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			
			// Start the service
			Intent serviceIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.START",
					null, 
					getApplicationContext(), 
					AudioService.class);
    		serviceIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

			// Bound rather than started: BIND_AUTO_CREATE creates the service if needed, and the
			// START action and player type travel in the intent.
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			
			Intent serviceIntent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START",
					null, 
					getApplicationContext(), 
					AudioCacheService.class);
			
			bindService(serviceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, getAudioServiceIntentFilter());
			}
		}
		
		if (fileDownloaderReceiver == null) {
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, getFileDownloaderServiceIntentFilter());
			}
		}

		if (audioCacheServiceReceiver == null) {
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, getAudioCacheServiceIntentFilter());
			}
		}

		// Has effect only when audioService is already set; otherwise onServiceConnected calls it
		// once the connection arrives.
		updatePlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Saves this podcast's cache file, directly or through a SAVE_CACHE intent, then undoes
	 * everything onStart set up. Unbinding also covers binds still pending, and the flags are
	 * reset so the next onStart binds again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the cache when we leave
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast26302_cache.dat");
		} else {

			Intent cacheIntent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.SAVE_CACHE",
					null, 
					getApplicationContext(),
					AudioCacheService.class);
			cacheIntent.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", "Podcast26302_cache.dat");
			startService(cacheIntent);
		}

		// Unbind from the audio service
		if (audioServiceBound || serviceStartRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			serviceStartRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(audioCacheServiceConnection);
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
		
    	// Cleared so the lazy lookups find the views again after a restart.
    	statusTextView = null;
    	seekBar = null;
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * The new intent replaces getIntent. The newest playlist from the manager replaces the current
	 * one when available, and a present TRACK_INDEX loads that track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		
		if (intent != null) {
			this.setIntent(intent);

			Playlist newPlaylist = Podcast26302_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

        	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Label this activity reports as its type for analytics.
		return "Podcast Episode";
	}
}
