/*
 * Shows one podcast episode from the current playlist and controls its playback and offline
 * caching. In onStart the activity binds to AudioService and AudioCacheService and registers three
 * broadcast receivers. In onStop it unbinds and unregisters them all. Between those calls,
 * service, cache and downloader broadcasts update the seek bar, status text, play/pause buttons
 * and menu visibility. Buttons, the context menu and the options menu either call a bound service
 * directly or, when it is not bound, start it with an intent action. _playlist and _trackIndex
 * identify the displayed episode, and most checks compare them with the service's playlist and
 * currentTrackIndex to decide whether live playback state belongs to this screen.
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

public class Podcast26307_Episode extends MivorioActivity
{	
	/**
	 * Context menu item ids, dispatched in onContextItemSelected. They must stay distinct from
	 * each other because addMenuItem skips an id that is already in the menu.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static ActivityHelper _parentChecker = new ActivityHelper();
	/**
	 * Gates the download entries in both the context menu and onPrepareOptionsMenu. While it is
	 * false, those paths never show Download, Cancel or Delete, even for downloadable items.
	 */
	private static boolean downloadsEnabled = false;
	int _activityId = -1;
	private Playlist _playlist;
	/**
	 * Position of the displayed episode in _playlist, where -1 means no episode has been shown
	 * yet. Only showTrack assigns a valid index, and only when the playlist has an item there.
	 */
	private int _trackIndex = -1;	
	private boolean _showShareAction = false;
	private PlayerType _playerMode = PlayerType.STREAM;
	/**
	 * _audioBound becomes true only in onServiceConnected. _audioBindRequested is set as soon as
	 * bindService is called, so a second onStart or startAudioService during the pending bind does
	 * not bind twice. onStop clears both.
	 */
	private boolean _audioBound;
	private boolean _audioBindRequested;
	private AudioService _audioService;	
	private AudioServiceReceiver _audioReceiver;
	private AudioCacheService _audioCache;
	private AudioCacheServiceReceiver _audioCacheReceiver;
	private boolean _audioCacheBound;
	private boolean _audioCacheBindRequested;
	private FileDownloaderReceiver _fileDownloaderReceiver;
	/**
	 * Runs the delayed status restore that follows a DELETED cache broadcast.
	 */
	private final Handler _handler = new Handler();
	
	private int _iconColorValue = 0xdfffffff;
	/**
	 * Options menu items captured in onCreateOptionsMenu so their visibility can be toggled later
	 * without looking them up again. They stay null until the menu is inflated, so every user
	 * checks for null.
	 */
	private MenuItem _cancelDownloadItem;
	private MenuItem _deleteItem;
	private MenuItem _downloadItem;
	private MenuItem _gotoCurrentTrackItem;
	private ProgressBar _downloadProgress;
	private SeekBar _seekBar;
	private TextView _statusText;
	private TextView _currentTimeText;
	private TextView _totalTimeText;
	private ImageButton _playButton;
	private ImageButton _pauseButton;
	private View _buttonsView;
	/**
	 * Last palette colour passed to onToolbarSwatchReady. It is only assigned when a swatch is
	 * available.
	 */
	private int _toolbarSwatchColor;
	/**
	 * Phase flag for the blink timer: each tick applies the current value to the time text and
	 * then flips it.
	 */
	private boolean _blinkVisible;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast26307_activity_title);
		
		// Registering the play, pause and container views for a context menu lets a long press
		// open the audio menu built in onCreateContextMenu.
		_playButton = (ImageButton)findViewById(R.id.play);
		if (_playButton != null)
		{
			_playButton.setOnClickListener(_playClickListener);		
			registerForContextMenu(_playButton);
		}	
		
		_pauseButton = (ImageButton)findViewById(R.id.pause);
		if (_pauseButton != null)
		{
			_pauseButton.setOnClickListener(_pauseClickListener);		
			registerForContextMenu(_pauseButton);
		}			
		
		_buttonsView = findViewById(R.id.buttons);
		if (_buttonsView != null)
		{
			registerForContextMenu(_buttonsView);		
		}
		
		// The id lookup happens only once per instance and is later used for the activity name in
		// showTrack.
		if (_activityId == -1)
		{
			_activityId = AppInfo.getActivityId(this, "com.mivorio.dev245803.app672575.Podcast26307");
		}
	
		// _playlist is still null at this point, so the restored index is only recorded here;
		// onStart fetches the playlist and calls showTrack with it.
		if (savedInstanceState != null)
		{		
			// Restore the state of the activity from a previously stored instance.
			_trackIndex = savedInstanceState.getInt("Track");
			if (_playlist != null && _trackIndex != -1)
			{
				showTrack(_trackIndex);
			}
		}
		
		if (_playlist != null)
		{
			if (_trackIndex == -1)
			{
				Intent intent = getIntent();

				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					_playlist = Podcast26307_PlaylistManager.getCurrentPlaylist();

					showTrack(trackIndex);
				}
			}
		}

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
		
		// Let the volume keys control the media stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Apply the theme's default color to fixed UI elements.
		applyToolbarColor(-1);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{ 
		return getResources().getStringArray(R.array.activity_000_classes); 
	}

	@Override
	protected boolean isParentReachable()
	{
		return _parentChecker.isReachable(this, "material"); 
	}	
	
	/**
	 * finish is called before the superclass handler, so the activity closes even if the toolbar's
	 * parent navigation would otherwise handle back.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Every branch except default reports the item as handled. Actions that need a bound cache
	 * call it directly; otherwise they fall back to starting AudioCacheService with an intent that
	 * carries the file uri.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		
		switch (item.getItemId())
		{
			case CONTEXT_MENU_PLAY:
				playEpisode(_playerMode);
				break;

			case CONTEXT_MENU_STREAM:
				playEpisode(PlayerType.STREAM);
				break;

			case CONTEXT_MENU_PAUSE:
				if (isCurrentTrackActive())
				{
					pausePlayback();
				}
				break;

			// STOP is sent only when the service holds this activity's playlist, so pressing stop
			// here cannot stop audio started from another screen.
			case CONTEXT_MENU_STOP:
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(
						"com.mivorio.dev245803.app672575.audio.action.STOP", 
						null, 
						getApplicationContext(), 
						AudioService.class);
							
					startService(intent);
				}
				break;

			// Rewind resets the service position and the cached resume point of the service's
			// current item. The seek bar and time text are reset only if the displayed episode is
			// that item.
			case CONTEXT_MENU_REWIND:
				if (isPlaylistPlaying())
				{
					_audioService.seekTo(0);		
					if (_audioCache != null)
					{
						if (_playlist != null)
						{
							AudioItem ai = _playlist.getCurrentItem();
							if (ai != null)
							{
								_audioCache.setProgress(ai.uri, 0);
							}
						}
					}

					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							_seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;

			// Delete and download target the displayed episode's uri. When the cache is not bound,
			// the intent path lets AudioCacheService perform the request after it starts.
			case CONTEXT_MENU_DELETE:
				if (_audioCache != null)
				{
					_audioCache.deleteCachedFile(getCurrentFile());
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
					
					startService(intent);  
				}
				break;

			case CONTEXT_MENU_DOWNLOAD:
				if (_audioCache != null)
				{
					_audioCache.download(getCurrentFile(), false, false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);  
					
					startService(intent);    			   
				}
				break;				

			// Same as Download, but AUTOPLAY is true. When the DOWNLOADED broadcast for this uri
			// later arrives, AudioCacheServiceReceiver sends a PLAY intent for the displayed
			// track.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (_audioCache != null)
				{
					_audioCache.download(getCurrentFile(), false, true);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);  
					
					startService(intent);    			   
				}
				break;

			// Cancelling requires a bound cache; when it is unbound, this item does nothing.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (_audioCache != null)
				{
					_audioCache.cancelDownload(getCurrentFile());
				}
				break;

			default:
				result = super.onContextItemSelected(item);
		}

		return result;
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null) 
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// No entries are added unless the cache is bound and a playlist is loaded, so in that
			// state the menu shows only its header.
			if (_audioCache != null && _playlist != null)
			{
				AudioItem ai = _playlist.getItem(_trackIndex);
				// Downloadable episodes that are not yet cached get the download, cancel and
				// stream choices. Cached or non-downloadable episodes fall through to the plain
				// play/pause/stop branches below.
				if (ai != null && ai.isRemote() && !_audioCache.isCached(getCurrentFile()))
				{
					// Download entries need downloadsEnabled and a cache status other than QUEUED,
					// DOWNLOADING, DOWNLOADED or PLAYING. For example, an ERROR or CANCELLED
					// status makes them appear again.
					if (downloadsEnabled && canDownload(getCurrentFile()))
					{
						addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentFile()))
					{
						addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					boolean allowStreamingMode;

					CacheStatus status = null;

					String f = getCurrentFile();		  		  	
					if (_audioCache != null)
					{
						status = _audioCache.getStatus(f);
					}		  				

					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused. A NONE or QUEUED status therefore still shows
					// Stream.
					allowStreamingMode = false;
					if (_audioCache != null)
					{
						if (status != CacheStatus.STREAMING &&
							status != CacheStatus.DOWNLOADING &&
							status != CacheStatus.DOWNLOADED &&
							status != CacheStatus.PLAYING &&
							status != CacheStatus.PAUSED)
						{
							allowStreamingMode = true;
						}
					}

					if (allowStreamingMode)
					{
						addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
					}

					// Pause needs the service to be on this exact track and playing; Stop also
					// accepts a paused service.
					if (isCurrentTrackActive() && _audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (_audioService.isPlaying() || _audioService.isPaused()))
					{
						addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}		        	
				}
				else if (_audioService != null)
				{
					// Play is hidden only while the displayed track itself is playing, so another
					// track playing in the service still allows Play here.
					if (!isCurrentTrackActive() || !_audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackActive() && _audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (_audioService.isPlaying() || _audioService.isPaused()))
					{
						addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}		        	
				}
				else
				{
					// Here _audioService is null, so isCurrentTrackActive returns false and the
					// negation short-circuits before isPlaying is reached; Play is therefore
					// always added.
					if (!isCurrentTrackActive() || !_audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}		        	
				}

				// Rewind appears only when the bar shows a position past zero, whether that comes
				// from live playback or a restored cached position.
				if (_seekBar != null && _seekBar.getProgress() > 0)
				{
					addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
				}		  

				if (_audioCache.isCached(getCurrentFile()))
				{
					addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
				}		  
			}
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		// Menu item references are taken right after inflation; onPrepareOptionsMenu and
		// updateCacheMenuItems depend on them.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);  	

		_gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		_downloadItem = menu.findItem(R.id.download);
		_cancelDownloadItem = menu.findItem(R.id.cancel_download);
		_deleteItem = menu.findItem(R.id.delete);

		// When sharing is disabled, the share item is removed from the menu instead of being
		// hidden, so onOptionsItemSelected never receives R.id.share.
		if (_showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) 
			{
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);  

				if (shareItem != null)
				{
					shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);  
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}    	
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);  
	}	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * A re-delivered intent replaces the stored one. The manager's playlist is adopted only when
	 * it is non-null, and an index of -1 leaves the current display unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent) 
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist playlist = Podcast26307_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				_playlist = playlist;
			}
			
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId()) 
		{
			case R.id.preferences:
				Intent i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				return true;	

			// Jumps to the service's current track. The Toasts distinguish between no playlist and
			// a playlist with no current index of -1.
			case R.id.goto_current_track:
				if (_playlist != null)
				{
					int trackIndex = _playlist.getCurrentIndex();
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
					}
					else
					{
						Toast.makeText(Podcast26307_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Podcast26307_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.stop:
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(
						"com.mivorio.dev245803.app672575.audio.action.STOP", 
						null, 
						getApplicationContext(), 
						AudioService.class);
							
					startService(intent);
				}  	  
				return true;    

			case R.id.rewind:
				if (isPlaylistPlaying())
				{
					_audioService.seekTo(0);
					if (_audioCache != null)
					{
						if (_playlist != null)
						{
							AudioItem ai = _playlist.getCurrentItem();
							if (ai != null)
							{
								_audioCache.setProgress(ai.uri, 0);
							}
						}
					}

					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							_seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}  	  
				return true;    

			case R.id.delete:
				if (_audioCache != null)
				{
					_audioCache.deleteCachedFile(getCurrentFile());
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
					
					startService(intent);  
				}
				return true;    

			case R.id.download:
				if (_audioCache != null)
				{
					_audioCache.download(getCurrentFile(), false, false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);  
					
					startService(intent);    			   
				}
				return true;

			case R.id.cancel_download:
				if (_audioCache != null)
				{
					_audioCache.cancelDownload(getCurrentFile());
				}
				return true;    

			// Builds "title (artist, album, date) uri", leaving out missing parts. For example,
			// artist A and album B with an unparseable date gives "T (A, B) uri". Only a parseable
			// date gives "T (date) uri", and with none of the three the result is "T uri". Without
			// a playlist the activity title is used; with a playlist but no item at _trackIndex
			// the title stays empty.
			case R.id.share:
				String title = "";

				String defaultTitle = getTitle().toString();
				if (_playlist != null)
				{

					AudioItem ai = _playlist.getItem(_trackIndex);
					if (ai != null)
					{
						String t = ai.title;
						String artist = ai.artist;
						String album = ai.album;
						String date = ai.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						// The opening parenthesis is added as soon as any field is non-empty. If
						// the only field is a date that fails to parse, the result is "T ()".
						if (hasArtist || hasAlbum || hasDate)
						{
							t += " (";

							if (hasArtist)
							{
								t += artist;

								if (hasAlbum)
								{
									t += ", " + album;
								}

								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
									{
										t += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								t += album;

								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
									{
										t += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date d = DateParser.parse(date);
								if (d != null)
								{
									t += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							t += ")";
						}

						title = t + " " + ai.uri;
					}
				}
				else
				{
					title = defaultTitle;
				}

				String shareText = getString(R.string.listening_to, title);

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);    
				startActivity(shareIntent);

				return true;	    
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}	
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}	
	
	/**
	 * Called before each menu display and after every supportInvalidateOptionsMenu, so
	 * visibilities set here override the incremental updates from updateGotoItem and
	 * updateCacheMenuItems.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (_gotoCurrentTrackItem != null)
		{
			if (_playlist != null && _audioService != null)
			{
				boolean playlistMatches = _playlist.isSamePlaylist(_audioService.getPlaylist());
				int index = _playlist.getCurrentIndex();

				// If we're currently playing the playlist, and the current track
				// is other than the one being displayed, show the "go to current track" item.
				boolean show = false;
				// Go-to is shown only when the service holds this playlist, has a current index
				// and that index differs from the displayed one. For example, with the service on
				// index 3 and _trackIndex 5, it is shown.
				if (playlistMatches && index != -1)
				{
					if (index != _trackIndex)
					{
						show = true;
					}
				}

				_gotoCurrentTrackItem.setVisible(show);
			}
			else
			{
				_gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Cancel here accepts QUEUED or DOWNLOADING, while updateCacheMenuItems accepts only
		// DOWNLOADING.
		if (downloadsEnabled && _audioCache != null && _playlist != null)
		{
			String currentFile = getCurrentFile();	  

			boolean isDownloadable = false;
			AudioItem ai = _playlist.getItem(_trackIndex);
			if (ai != null)
			{
				isDownloadable = ai.isRemote() && !_audioCache.isCached(currentFile);
			}  		

			if (_downloadItem != null)
			{
				_downloadItem.setVisible(isDownloadable && canDownload(currentFile));
			}

			if (_cancelDownloadItem != null)
			{
				_cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
			}

			if (_deleteItem != null)
			{
				_deleteItem.setVisible(_audioCache.isCached(currentFile));
			}
		}
		else
		{
			if (_downloadItem != null)
			{
				_downloadItem.setVisible(false);
			}

			if (_cancelDownloadItem != null)
			{
				_cancelDownloadItem.setVisible(false);
			}

			if (_deleteItem != null)
			{
				_deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu); 
	}    
  
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();    
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(outState);
		// Stored under the same "Track" key that onCreate reads when the activity is recreated.
		outState.putInt("Track", _trackIndex);
	}   	
	
	@Override
	protected void onStart()
	{
		super.onStart();

		// The activity is about to become visible.
		if (_playlist == null)
		{
			// The playlist comes from the manager only when none is held, so a playlist adopted
			// from the service in onServiceConnected survives a stop/start cycle.
			_playlist = Podcast26307_PlaylistManager.getCurrentPlaylist();
			_playlist = Podcast26307_PlaylistManager.getCurrentPlaylist();
		}

		if (_playlist != null)
		{
			// An index kept from before takes priority over the launching intent's TRACK_INDEX, so
			// returning to the activity redisplays the episode that was last shown.
			if (_trackIndex != -1)
			{
				showTrack(_trackIndex);
			}
			else
			{
				// Inspect the contents of the intent that was used to start this activity,
				// and display the track specified.
				Intent intent = getIntent();

				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}

		// The default play mode is re-read on every start, so a change made in PodcastPreferences
		// takes effect when the user returns.
		_playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the AudioService unless already bound or binding.
		if (!_audioBound && !_audioBindRequested)
		{
			// The flag is set before bindService so that, until onServiceConnected runs, neither a
			// repeated onStart nor startAudioService issues a duplicate bind. The intent also
			// carries the player type that the service reads.
			_audioBindRequested = true;
			
			Intent intent = new Intent(
				"com.mivorio.dev245803.app672575.audio.action.START", 
				null, 
				getApplicationContext(), 
				AudioService.class);

			intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

			bindService(intent, _audioConnection, Context.BIND_AUTO_CREATE); 
		}    

		if (!_audioCacheBound && !_audioCacheBindRequested)
		{
			_audioCacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			bindService(intent, _audioCacheConnection, Context.BIND_AUTO_CREATE);
		}    

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// and nulls it, so registrations stay paired with onStop.
		if (_audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			_audioReceiver = new AudioServiceReceiver();

			if (_audioReceiver != null)
			{
				registerReceiver(_audioReceiver, intentFilter);
			}
		}

		if (_fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app672575.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS");		
			intentFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			_fileDownloaderReceiver = new FileDownloaderReceiver();

			if (_fileDownloaderReceiver != null)
			{
				registerReceiver(_fileDownloaderReceiver, intentFilter);
			}
		}

		if (_audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");		
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");		
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			_audioCacheReceiver = new AudioCacheServiceReceiver();

			if (_audioCacheReceiver != null)
			{
				registerReceiver(_audioCacheReceiver, intentFilter);
			}
		}

		// On a first start the services are usually not bound yet, so this call does nothing; the
		// onServiceConnected callback calls it again with a live service.
		syncProgressUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The cache is saved under the same filename that requestCache loads. If the cache service
		// is unbound, a SAVE_CACHE intent starts it to perform the save.
		if (_audioCache != null)
		{
			_audioCache.saveCache("Podcast26307_cache.dat");
		}
		else
		{
			Intent intent = new Intent(
				"com.mivorio.dev245803.app672575.AudioCache.action.SAVE_CACHE",
				null,
				getApplicationContext(),
				AudioCacheService.class);

			intent.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", "Podcast26307_cache.dat");

			startService(intent);
		}

		// Unbinding clears both bind flags and the service reference, so the next onStart binds
		// again and no method uses a stale service while the activity is stopped.
		if (_audioBound || _audioBindRequested)
		{
			unbindService(_audioConnection);
			_audioBound = false;
			_audioBindRequested = false;
			_audioService = null;
		}    	

		if (_audioCacheBound || _audioCacheBindRequested)
		{
			unbindService(_audioCacheConnection);
			_audioCacheBound = false;
			_audioCacheBindRequested = false;
			_audioCache = null;
		}    	

		if (_audioReceiver != null)
		{
			unregisterReceiver(_audioReceiver);
			_audioReceiver = null;
		}    

		if (_fileDownloaderReceiver != null)
		{
			unregisterReceiver(_fileDownloaderReceiver);
			_fileDownloaderReceiver = null;
		}    

		if (_audioCacheReceiver != null)
		{
			unregisterReceiver(_audioCacheReceiver);
			_audioCacheReceiver = null;
		}    

		// Set cached views to null so they get looked up again when the activity is restarted.
		_statusText = null;
		// The seek bar and status views are looked up again lazily by getSeekBar, setStatusText
		// and syncProgressUi.
		_seekBar = null;
	}    

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int toolbar_theme_color)
    {
		// A swatch of -1 means no palette colour; the controls and header then keep their layout
		// background, and only the icon and text colour are applied.
		if (swatchRGB != -1)
		{
			_toolbarSwatchColor = swatchRGB;

			{
				LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
				if (musicControls != null)
				{
					musicControls.setBackgroundColor(_toolbarSwatchColor);
				}
			}

			{
				LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
				if (episodeHeader != null)
				{
					episodeHeader.setBackgroundColor(_toolbarSwatchColor);
				}
			}
		}		
		
		applyToolbarColor(toolbar_theme_color);		
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }	
  	
	/**
	 * Named listener instances let updatePlayPauseButtons swap the container's click action
	 * between play and pause without creating new objects.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			playEpisode(_playerMode);
		}
	}
	
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}	

	private final PlayClickListener _playClickListener = new PlayClickListener();
	private final PauseClickListener _pauseClickListener = new PauseClickListener();

	private ServiceConnection _audioConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			// The binder holds a reference to the service, which can be null. In that case the
			// activity stays unbound and none of the synchronisation below runs.
			ServiceBinder binder = (ServiceBinder)service;
			_audioService = (AudioService)binder.serviceRef.get();

			if (_audioService != null)
			{        		
				_audioBound = true;

				syncProgressUi();

				// Now that the service is received, check if it has a different playlist
				// than the one this activity received as an intent parameter.
				if (_playlist != null)
				{
					// Determine if the playlists match
					Playlist currentPlaylist = _audioService.getPlaylist();
					// A null or empty service playlist counts as idle, so the activity's playlist
					// is pushed to it together with player type 2.
					if (currentPlaylist != null && currentPlaylist.size() != 0)
					{
						// On a match the service's own instance replaces the local one, so
						// getCurrentIndex and playbackState read afterwards reflect live service
						// state.
						if (_playlist.isSamePlaylist(currentPlaylist))
						{
							// Make the service's playlist the current one
							_playlist = currentPlaylist;
						}
						else
						{
							// The service has a different playlist; replace it only if it's idle.
							if (currentPlaylist.playbackState == PlaybackState.Preparing ||
								currentPlaylist.playbackState == PlaybackState.Playing ||
								currentPlaylist.playbackState == PlaybackState.Paused)
							{
								// Don't do anything
							}
							else
							{
								// Enforce our playlist on the service.
								_audioService.setPlaylist(_playlist);
								// A different playlist is replaced only when it is not Preparing,
								// Playing or Paused; otherwise audio from another screen continues
								// and this activity keeps its own playlist.
								_audioService.playerType = 2;
							}
						}
					}
					else
					{
						// Enforce our playlist on the service.
						_audioService.setPlaylist(_playlist);
						_audioService.playerType = 2;
					}

					// The menu is rebuilt because the go-to and download entries depend on the
					// playlist and service state settled above.
					supportInvalidateOptionsMenu();

					if (_audioService != null)
					{
						// Handle the case where the audio service was already paused on
						// the displayed track when this activity was started.
						if (_playlist.getCurrentIndex() == _trackIndex && 
							_audioService.playbackState == PlaybackState.Paused)
						{
							// If the service is already paused on the displayed episode, blinking
							// is stopped so the time text does not flash while the screen first
							// shows the paused position.
							AudioItem currentAi = _playlist.getCurrentItem();
							if (currentAi != null && currentAi.isSameTrack(_audioService.getCurrentItem()))
							{
								stopBlinking();
							}
						}
					}
				}
				else
				{
					// With no playlist of its own, the activity adopts the service's playlist only
					// when it is non-empty, has player type 2 and names this activity class. The
					// class name must equal activityClassName or contain activityClassSuffix.
					Playlist currentPlaylist = _audioService.getPlaylist();

					if (currentPlaylist != null)
					{
						if (currentPlaylist.size() > 0)
						{
							if (_audioService.getPlayerType() == 2)
							{
								// Adopt the service's podcast playlist if it belongs to this activity.
								String className = getClass().getName();
								if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.classNameFragment))
								{
									_playlist = currentPlaylist;

									showTrack(_playlist.getCurrentIndex());
								}
							}
						}
					}
				}        
			}       
		}

		// Only the bound flag and reference are cleared; _audioBindRequested stays as it was until
		// onStop.
		public void onServiceDisconnected(ComponentName className) 
		{
			_audioBound = false;
			_audioService = null;
		}
	};  	
	
	// Connection to the AudioCacheService
	private ServiceConnection _audioCacheConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			ServiceBinder binder = (ServiceBinder)service;
			// _audioCacheBound is set even when the reference resolves to null, but every cache
			// use below also checks _audioCache itself.
			_audioCache = (AudioCacheService)binder.serviceRef.get();
			_audioCacheBound = true;

			if (_audioCache != null)
			{
				// Loads the cache file that onStop saves, then refreshes status and menu items for
				// the displayed episode.
				_audioCache.requestCache("Podcast26307_cache.dat");
				if (_playlist != null)
				{
					AudioItem ai = _playlist.getItem(_trackIndex);
					if (ai != null)
					{
						updateStatusForFile(ai.uri);
						// When the service is on this exact track, its live position is applied by
						// syncProgressUi, so the cached position is restored only when the track
						// is not the active one.
						boolean match = false;

						if (_audioService != null)
						{
							match = _playlist.isSamePlaylist(_audioService.getPlaylist());
							if (match)
							{
								if (_audioService.currentTrackIndex != _trackIndex)
								{
									match = false;
								}
							}
						}

						if (!match)
						{
							// Update seek bar progress
							restoreCachedProgress(ai.uri);
						}
					}

					updateCacheMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			_audioCacheBound = false;
			_audioCache = null;
		}
	};  	

	// Blinks the current time text
	private BlinkTimer _statusBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick applies the current phase and then flips it, so with a steady timer the time
		// text alternates between visible and invisible.
		public void run()
		{
			if (_currentTimeText != null)
			{
				if (_blinkVisible)
				{
					_currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{                    
					_currentTimeText.setVisibility(View.INVISIBLE);
				}

				_blinkVisible = !_blinkVisible;
			}
		}
	});	

	// Updates the seek bar and current time once a second while playing
	private Runnable _positionUpdater = new Runnable()
	{
		// The updater stops rescheduling itself when playback pauses or stops, and does nothing
		// once the seek bar has been cleared in onStop.
		public void run()
		{
			if (_seekBar != null && _audioService != null && (_audioService.isPlaying() || _audioService.isPaused()))
			{
				// Positions are applied only while the service is on the displayed episode; for
				// any other episode the bar keeps its cached position while the loop continues.
				if (_playlist != null && _playlist.isSamePlaylist(_audioService.getPlaylist()) && _audioService.currentTrackIndex == _trackIndex)
				{
					int currentPosition = _audioService.getPosition();
					if (currentPosition > 0)
					{
						_seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatMillis(currentPosition));
					}
					else
					{
						_seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Reposting every 1000 ms through the seek bar keeps the loop running only while
				// isPlaying is true.
				if (_audioService.isPlaying())
				{
					_seekBar.postDelayed(_positionUpdater, 1000);
				}
			}
		}
	};

	/**
	 * A context menu can be built while the same item id is already present, so the lookup
	 * prevents duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId)
	{
		// Don't attempt to add the same item more than once.
		MenuItem item = menu.findItem(itemId);
		if (item == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}

	/**
	 * A colour of -1 means the theme's toolbar colour is used. If that attribute does not resolve
	 * (ref is 0), the previous _iconColorValue is kept. The play and pause icons are tinted with
	 * SRC_IN, and the time, status, track and date texts get the same colour.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			// Get the text color defined by the current theme
			int ref = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (ref != 0)
			{
				_iconColorValue = ThemeUtils.toColor(ThemeUtils.getThemedContext(this, ref));
			}
		}
		else
		{
			_iconColorValue = color;
		}

		// Update the action color
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(_iconColorValue, PorterDuff.Mode.SRC_IN);
		}		

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(_iconColorValue, PorterDuff.Mode.SRC_IN);
		}		

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(_iconColorValue);
		}

		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
		{
			statusView.setTextColor(_iconColorValue);
		}

		timeView = (TextView)findViewById(R.id.time_total);
		if (timeView != null)
		{
			timeView.setTextColor(_iconColorValue);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(_iconColorValue);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(_iconColorValue);
		}
	}  

	/**
	 * Returns false whenever the cache is unbound. Otherwise any status other than QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING allows a new download; for example NONE, CANCELLED or
	 * ERROR all return true.
	 */
	private boolean canDownload(String currentFile)
	{
		boolean downloadable = false;
		if (_audioCache != null)
		{
			CacheStatus status = _audioCache.getStatus(currentFile);
			downloadable = 
				status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING;
		}
		return downloadable;
	}

	/**
	 * Starts the playback of a stream - or a download and then playback -
	 * of the track currently being displayed.
	 * @param mode Whether to stream or download the file if it isn't cached.
	 */
	private void playEpisode(PlayerType mode)
	{
		// Nothing happens unless the displayed index exists in the playlist. When the service is
		// bound, it receives the playlist with autoplay on before any PLAY intent is sent.
		if (_playlist != null && _playlist.isValidIndex(_trackIndex))
		{
			if (_audioService != null)
			{
				_audioService.setPlaylist(_playlist);	
				_audioService.playerType = 2;
				_audioService.setAutoPlay(true);
			}

			AudioItem ai = _playlist.getItem(_trackIndex);
			if (ai != null)
			{
				// Local and stream-only items go straight to the service. Non-local items need to
				// be uncached and downloadable to reach the cache branch; any other item stops
				// after the playlist hand-off above.
				if (ai.isLocal() || ai.isAsset())
				{
					// Play a local or stream-only file.
					Intent intent = new Intent(
						"com.mivorio.dev245803.app672575.audio.action.PLAY", 
						null, 
						getApplicationContext(), 
						AudioService.class);

					intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", _trackIndex);
					intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

					// The seek bar position is sent as SEEK_TO and also stored as the cache
					// progress for this uri, so playback resumes where the bar shows. For example,
					// a bar at 45000 starts at 45000.
					int seekPos = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPos);
					if (_audioCache != null)
					{
						_audioCache.setProgress(ai.uri, seekPos);
					}

					showStatus(CacheStatus.PLAYING);

					startAudioService(intent);
				}
				else if (!ai.trackType.isLiveStream() && ai.isRemote())
				{
					if (_audioCache != null)
					{
						// A file that is already in the cache is played through the service. The
						// status label says STREAMING only if the service is currently streaming
						// this same file, and PLAYING otherwise.
						if (_audioCache.isCached(ai.uri))
						{
							// Playback will get handled in audio service code.
							Intent intent = new Intent(
								"com.mivorio.dev245803.app672575.audio.action.PLAY", 
								null, 
								getApplicationContext(), 
								AudioService.class);

							intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", _trackIndex);
							intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

							int seekPos = getSeekPosition();
							intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPos);
							_audioCache.setProgress(ai.uri, seekPos);

							if (_audioService != null && isCurrentFile(_audioService.getCurrentItem().uri) && _audioService.isStreaming())
							{
								showStatus(CacheStatus.STREAMING);
							}
							else
							{
								showStatus(CacheStatus.PLAYING);
							}

							startAudioService(intent);
						}
						else
						{
							// An uncached file in stream mode is played over the network. It is
							// labelled PLAYING only if the service already reports cached playback
							// of this file.
							if (mode == PlayerType.STREAM)
							{
								// Stream the file.
								Intent intent = new Intent(
									"com.mivorio.dev245803.app672575.audio.action.PLAY", 
									null, 
									getApplicationContext(), 
									AudioService.class);

								intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", _trackIndex);
								intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

								int seekPos = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPos);
								_audioCache.setProgress(ai.uri, seekPos);

								if (_audioService != null && isCurrentFile(_audioService.getCurrentItem().uri) && _audioService.isPlayingCachedFile())
								{
									showStatus(CacheStatus.PLAYING);
								}
								else
								{
									showStatus(CacheStatus.STREAMING);
								}

								startAudioService(intent);
							}
							else
							{
								// Download the file, then play it.
								if (canDownload(ai.uri))
								{
									String uri = ai.uri;
									if (uri != null && uri.length() > 0)
									{
										// The resume position is recorded before the download is
										// queued with autoplay. The DOWNLOADED broadcast then
										// starts playback, and a false return from download shows
										// an error Toast.
										if (CachePreferences.isExternalStorageAvailable())
										{
											_audioCache.setProgress(ai.uri, getSeekPosition());

											if (!_audioCache.download(uri, false, true))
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
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Asks the AudioService to pause if it is playing the displayed track.
	 */
	private void pausePlayback()
	{
		if (_audioService != null)
		{
			boolean update = false;
			if (_playlist != null)
			{
				// Check if playlist instances match
				if (_playlist.isSamePlaylist(_audioService.getPlaylist()))
				{
					// Check if current track instance matches
					if (_audioService.currentTrackIndex == _trackIndex)
					{
						update = true;
					}
				}
			}

			// The PAUSE intent is sent only when the service is on the displayed track. The cache
			// status becomes PAUSED first, so cache-driven status updates show the paused state.
			if (update)
			{
				if (_audioCache != null)
				{
					_audioCache.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				}

				Intent intent = new Intent(
					"com.mivorio.dev245803.app672575.audio.action.PAUSE", 
					null, 
					getApplicationContext(), 
					AudioService.class);

				startService(intent);
			}
		}
	}
	
	/**
	 * Sets the contents of the status text view on the UI. The text view
	 * will be read from the layout on-the-fly if it's null.
	 * @param statusString A string, such as "Download cancelled".
	 */
	private void setStatusText(String statusString)
	{
		// The view is looked up again if it was cleared in onStop or not yet found.
		if (_statusText == null)
		{
			_statusText = (TextView)findViewById(R.id.status_text);
		}
		if (_statusText != null)
		{
			_statusText.setText(statusString);
		}
	}
	
	private void showStatus(CacheStatus status)
	{
		if (_statusText == null)
		{
			_statusText = (TextView)findViewById(R.id.status_text);
		}

		if (_statusText != null)
		{
			// STOPPED and READY clear the text rather than showing a label; any other status shows
			// its own label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
			{
				_statusText.setText("");
			}
			else
			{
				_statusText.setText(status.getLabel(this));
			}
		}
	}   
  
	private void showProgress(int position, int totalItems)
	{
		if (_downloadProgress == null)
		{
			_downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (_downloadProgress != null)
		{
			_downloadProgress.setMax(totalItems);
			_downloadProgress.setProgress(position);
			// The bar is shown only while position is below the total. For example, 40 of 100
			// stays visible, and 100 of 100 hides it.
			_downloadProgress.setVisibility(position < totalItems ? View.VISIBLE : View.GONE);
		}
	}
  
	/**
	 * Sends the intent to the AudioService and binds to it if not already bound.
	 * @param intent An intent containing the proper playerType and trackIndex extras.
	 */
	private void startAudioService(Intent intent)
	{
		// The intent is always started, so the action runs even before binding. When already
		// bound, the UI syncs at once; otherwise onServiceConnected syncs it after the bind
		// completes.
		startService(intent);
		
		if (!_audioBound)
		{
			_audioBindRequested = true;
			bindService(intent, _audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			syncProgressUi();
		}
	}
	
	/**
	 * Updates the user interface presenting information about an episode (which may
	 * be the current track, although this is not guaranteed).
	 * @param index The trackIndex of the episode to display.
	 */
	private void showTrack(int index)
	{
		if (_playlist != null)
		{
			AudioItem ai = _playlist.getItem(index);
			if (ai != null)
			{
				// _trackIndex changes only when the playlist has an item at index, so an invalid
				// index leaves the previous episode and its state unchanged.
				_trackIndex = index;

				String title = ai.title;
				String description = ai.description;
				String dateString = "";

				// A parsed date shows relative to now at minute granularity; a date that fails to
				// parse is shown as raw text; an empty pubDate hides the date view.
				if (ai.date != null && ai.date.length() > 0)
				{
					Date date = DateParser.parse(ai.date);
					Date currentDate = new Date(); 

					if (date != null)
					{
						// Relative time, such as "30 minutes ago"
						dateString = DateUtils.getRelativeTimeSpanString(
							date.getTime(), 
							currentDate.getTime(), 
							DateUtils.MINUTE_IN_MILLIS, 
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						// Failed to parse but show the date anyway
						dateString = ai.date;
					}
				}

				// Track title
				TextView titleTextView = (TextView)findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					titleTextView.setText(title);
				}

				TextView trackTextView = (TextView)findViewById(R.id.track_text);
				if (_trackIndex != -1)
				{
					if (_playlist != null)
					{
						// 8 of 32
						String trackPrefix = getString(R.string.x_of_y, _trackIndex + 1, _playlist.size());
						// The index is zero-based, so _trackIndex 7 in a playlist of 32 items
						// displays as "8 of 32".
						if (trackTextView != null)
						{
							trackTextView.setText(trackPrefix);
							trackTextView.setVisibility(View.VISIBLE);
						}
					}
				}
				else
				{
					if (trackTextView != null)
					{
						trackTextView.setVisibility(View.GONE);
					}
				}

				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(dateString);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null)
					{
						dateTextView.setVisibility(View.GONE);
					}
				}    	

				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					if (description != null)
					{
						descriptionText.setText(description);
					}
					else
					{
						descriptionText.setText(getString(R.string.no_description));
					}
				}

				// Show or hide the artist group.
				TextView artistText = (TextView)findViewById(R.id.artist_heading);
				View artistLine = (View)findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);         

				// The artist views are shown only for a non-empty string. With the string empty,
				// the else branch runs and all three views are hidden.
				String string = "";
				if (string != null && string.length() > 0)
				{
					// Show the artist group.
					if (artistText != null)
					{
						artistText.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null)
					{
						artistTextView.setText(string);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide the artist group.
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}         

				// The cache status is applied before the duration sets the bar maximum, and the
				// resume position after it.
				updateStatusForFile(ai.uri);       	
				// The seek bar maximum is the item duration times 1000, so a duration of 90 sets a
				// maximum of 90000. A duration of 0 leaves both the maximum and the total time
				// unchanged.
				if (ai.duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(ai.duration));

					if (getSeekBar() != null)
					{
						_seekBar.setMax(ai.duration * 1000);
					}
				}

				restoreCachedProgress(ai.uri);

				updateGotoItem();
				updateCacheMenuItems();

				if (_audioService != null)
				{
					boolean playing = _audioService.isPlaying();

					updatePlayPauseButtons(playing);

					// The service's global state picks the blink and status behaviour. Playing and
					// Stopped prefer the cache's own status through resolveCacheState. Preparing
					// shows buffering only for a downloadable file that is not cached.
					PlaybackState s = _audioService.getPlaybackState();
					if (s == PlaybackState.Playing)
					{
						syncProgressUi();
						startBlinking();
						showStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
					}
					else if (s == PlaybackState.Paused)
					{
						stopBlinking();
						showStatus(CacheStatus.PAUSED);
					}
					else if (s == PlaybackState.Stopped)
					{
						resetProgress();
						startBlinking();
						showStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
					}
					else if (s == PlaybackState.Preparing)
					{
						startBlinking();
						
						if (_playlist != null)
						{
							ai = _playlist.getItem(_trackIndex);
							if (ai != null)
							{
								if (ai.isRemote() && (_audioCache == null || !_audioCache.isCached(ai.uri)))
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}

				String activityTypeName = "Podcast (" + AppInfo.getAppName(this, _activityId) + ")";
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		if (_playButton == null)
		{
			_playButton = (ImageButton)findViewById(R.id.play);
		}
		if (_pauseButton == null)
		{
			_pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		// A click on the buttons container toggles playback.
		if (_buttonsView == null)
		{
			_buttonsView = findViewById(R.id.buttons);
		}
		if (_buttonsView != null)
		{
			// This owns the 2 buttons
			_buttonsView.setOnClickListener(playing ? _pauseClickListener : _playClickListener);    
		}

		// Exactly one of the two buttons is visible, and the container's click listener performs
		// the action of whichever button is visible.
		if (_playButton != null)
		{    	  
			_playButton.setVisibility(playing ? View.GONE : View.VISIBLE);    	  
		}

		if (_pauseButton != null)
		{    	  
			_pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);    	  
		}
	}
	
	/**
	 * Determines whether the playlist currently being displayed is the one
	 * loaded in the AudioService.
	 * @return True if the AudioService is bound and has the current playlist.
	 */
	private boolean isPlaylistPlaying()
	{
		// Compares playlists only, so this returns true even when the service is on a different
		// track of the same playlist.
		boolean playing = false;

		if (_audioService != null)
		{
			if (_playlist != null)
			{
				playing = _playlist.isSamePlaylist(_audioService.getPlaylist());
			}
		}

		return playing;
	}  
	
	/**
	 * Returns false when the cache is unbound; otherwise true only for QUEUED or DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String currentFile)
	{
		boolean queuedOrDownloading = false;
		if (_audioCache != null)
		{
			CacheStatus status = _audioCache.getStatus(currentFile);
			queuedOrDownloading = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}
		return queuedOrDownloading;
	}

	/**
	 * Determines whether the track currently being displayed is the current track
	 * of the AudioService.
	 * @return True if the AudioService is bound, has the current playlist,
	 * and its current track is the one being displayed.
	 */
	private boolean isCurrentTrackActive()
	{
		boolean playing = false;

		if (_audioService != null)
		{
			if (_playlist != null)
			{
				boolean playlistMatches = _playlist.isSamePlaylist(_audioService.getPlaylist());

				if (playlistMatches)
				{
					// The playlist itself is loaded. Now we need to
					// determine whether the *track* being displayed is active.
					if (_audioService.currentTrackIndex == _trackIndex)
					{
						playing = true;
					}
				}
			}
		}

		return playing;
	}  
	
	private boolean isCurrentFile(String f)
	{
		// A null or empty uri never matches, so broadcasts without a FILE extra are ignored.
		boolean currentFile = false;

		if (f != null && f.length() > 0)
		{
			if (f.equals(getCurrentFile()))
			{
				currentFile = true;
			}
		}

		return currentFile;
	}  
	
	private CacheStatus resolveCacheState(String uri, CacheStatus unresolvedStatus)
	{
		CacheStatus status;
		if (_audioCache != null)
		{
			status = _audioCache.getStatus(uri);
		}
		else
		{
			status = CacheStatus.NONE;
		}

		// The cache's status wins unless it is NONE or the cache is unbound. For example, a
		// DOWNLOADED file shows DOWNLOADED while playing, and an untracked file falls back to the
		// given status.
		if (status == CacheStatus.NONE)
		{
			status = unresolvedStatus;
		}

		return status;
	}
	
	/**
	 * The view is cached after the first lookup; startBlinking only works once this lookup has set
	 * _currentTimeText.
	 */
	private void setCurrentTime(String timeString)
	{
		if (_currentTimeText == null)
		{
			_currentTimeText = (TextView)findViewById(R.id.time_current);
		}

		if (_currentTimeText != null)
		{
			_currentTimeText.setText(timeString);
		}
	}

	private void resetProgress()
	{
		if (_seekBar == null)
		{
			_seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (_seekBar != null)
		{    	  
			_seekBar.setProgress(0);    	  
		}

		setCurrentTime("0:00");
	}  
	
	/**
	 * Synchronizes the seek bar and time indicators with the AudioService when it is
	 * prepared on the displayed track; otherwise restores the cached position.
	 */
	private void syncProgressUi()
	{
		// The seek bar is always looked up again here, and the method does nothing unless both the
		// bar and the audio service are available.
		_seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (_seekBar != null)
		{
			if (_audioService != null)
			{
				boolean playlistMatches;

				int isCurrentTrackActiveInt = 0;
				if (_playlist != null)
				{
					playlistMatches = _playlist.isSamePlaylist(_audioService.getPlaylist());

					if (playlistMatches)
					{
						if (_audioService.currentTrackIndex == _trackIndex)
						{
							isCurrentTrackActiveInt = 1;
						}
					}
				}

				// Live values are used only when the service is prepared and on the displayed
				// track; any other combination falls back to the cached resume position.
				boolean sync = _audioService.isPrepared() && isCurrentTrackActiveInt == 1;
				if (sync)
				{
					_seekBar.setMax(_audioService.getDuration());    	  

					int currentPosition = _audioService.getPosition(); 
					if (currentPosition > 0)
					{
						// Initialize the progress bar
						_seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatMillis(currentPosition));
					}
					else
					{
						_seekBar.setProgress(0);
						// Update TextView for current track time indicator
						setCurrentTime("0:00");    		        	  
					}

					// The total time shown here is formatted from the service duration with
					// formatTime, while showTrack formats the item duration with formatDuration.
					int duration = _audioService.getDuration(); 
					if (duration > 0)
					{
						// Update TextView for total length
						setTotalTime(TimeFormatter.formatMillis(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Starts the one-second position loop only while playing; _positionUpdater
					// keeps rescheduling itself from then on.
					if (_audioService.isPlaying())
					{
						// Start the delayed UI update
						_seekBar.postDelayed(_positionUpdater, 1000);    		      
					}
				}
				else
				{
					AudioItem ai = null;
					if (_playlist != null)
					{
						ai = _playlist.getItem(_trackIndex);
					}

					// Restore the cached position
					if (_audioCache != null && ai != null)
					{
						// A cached position of 0 or less resets the bar and time to zero. Without
						// a cache or an item, only the bar is reset and the time text is left as
						// it was.
						int seekTo = _audioCache.getProgress(ai.uri);
						if (seekTo > 0)
						{
							// Initialize the progress bar
							_seekBar.setProgress(seekTo);
							// Update TextView for current track time indicator
							setCurrentTime(TimeFormatter.formatMillis(seekTo));
						}
						else
						{
							_seekBar.setProgress(0);
							// Update TextView for current track time indicator
							setCurrentTime("0:00");
						}
					}
					else
					{
						_seekBar.setProgress(0);
					}
				}

				// Let the user seek by moving the bar.
				_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch)
					{
						// Only user drags act. The service is told to seek only when it is on this
						// track, while the time text and cached progress update in either case,
						// but only when the service is bound.
						if (fromTouch)
						{
							boolean playlistMatches = false;
							boolean isCurrentTrackActive = false;

							if (_audioService != null)
							{
								if (_playlist != null)
								{
									playlistMatches = _playlist.isSamePlaylist(_audioService.getPlaylist());
									if (playlistMatches)
									{
										if (_audioService.currentTrackIndex == _trackIndex)
										{
											isCurrentTrackActive = true;
										}
									}
								}

								if (isCurrentTrackActive)
								{
									_audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormatter.formatMillis(progress));    	  

								if (_audioCache != null)
								{
									_audioCache.setProgress(getCurrentFile(), progress);
								}
							}    		    		 
						}
					}
				});

				// The play button is shown unless the service is playing the displayed track, so
				// playback of another track still shows Play here.
				boolean showPlay = true;

				if (_audioService.isPlaying() && isCurrentTrackActiveInt == 1)
				{
					showPlay = false;
				}

				updatePlayPauseButtons(!showPlay);
			}
		}
	}  
	
	private void setTotalTime(String totalTime)
	{
		if (_totalTimeText == null)
		{
			_totalTimeText = (TextView)findViewById(R.id.time_total);
		}

		if (_totalTimeText != null)
		{
			_totalTimeText.setText(totalTime);
		}
	}
	
	/**
	 * Lazily re-finds the bar after onStop cleared it; callers still check for null when the
	 * layout has no seek bar.
	 */
	private SeekBar getSeekBar()
	{
		if (_seekBar == null)
		{
			_seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return _seekBar;
	}  
	
	/**
	 * Gets the seek bar's progress reading.
	 * @return The bar's current position.
	 */
	private int getSeekPosition()
	{
		// Returns 0 when there is no seek bar, so playback then starts from the beginning.
		return getSeekBar() != null ? _seekBar.getProgress() : 0;
	}  
	
	/**
	 * Gets the uri of the track being displayed, or the empty string
	 * if there is no playlist.
	 * @return A string containing the track's uri.
	 */
	private String getCurrentFile()
	{
		// Every uri comparison in the receivers matches against this value, which is empty without
		// a playlist.
		AudioItem ai = _playlist != null ? _playlist.getItem(_trackIndex) : null;
		return ai != null ? ai.uri : "";
	}    

	/**
	 * Sets the seek bar to the file's cached position, if there is one.
	 * @param f A string containing the file's uri.
	 */
	private void restoreCachedProgress(String f)
	{
		if (_audioCache != null)
		{
			int seekTo = _audioCache.getProgress(f);
			// Only a positive cached position is applied. A position of 0 leaves the bar as it
			// was, unlike syncProgressUi, which resets it.
			if (seekTo > 0)
			{
				if (getSeekBar() != null)
				{
					_seekBar.setProgress(seekTo);
					setCurrentTime(TimeFormatter.formatMillis(seekTo));
				}
			}
		}
	}  
	
	/**
	 * Shows or hides the "Go to current track" item depending
	 * on application state. To prevent unnecessary invalidateOptionsMenu
	 * calls, existing item state is compared with calculated state, and
	 * a method call is made only when they differ.
	 */
	private void updateGotoItem()
	{
		// The visibility rule is the same as in onPrepareOptionsMenu, with the extra requirement
		// that _trackIndex is set. The menu is invalidated only when the computed visibility
		// differs from the current one.
		if (_gotoCurrentTrackItem != null)
		{
			boolean show = false;
			boolean visible = _gotoCurrentTrackItem.isVisible();

			if (_audioService != null && _trackIndex != -1)
			{
				boolean isDifferent = true;
				boolean playlistMatches = isPlaylistPlaying();

				if (playlistMatches)
				{
					// The service has this playlist. Check whether it's at the displayed index.
					if (_playlist != null)
					{
						int index = _playlist.getCurrentIndex();
						if (index == _trackIndex)
						{
							isDifferent = false;
						}
					}
				}

				if (playlistMatches && isDifferent)
				{
					show = true;
				}
			}

			if (visible != show)
			{
				_gotoCurrentTrackItem.setVisible(show);
				// Tell the system that the menu has changed.
				supportInvalidateOptionsMenu();
			}
		}
	}  	

	private void stopBlinking()
	{
		if (_statusBlinker != null)
		{
			_statusBlinker.stop();
		}

	}
	
	private void startBlinking()
	{
		// Blinking starts only after the time view has been found, and the view is made visible
		// immediately so the cycle begins from a shown state.
		if (_statusBlinker != null && _currentTimeText != null)
		{
			_statusBlinker.start();
			_currentTimeText.setVisibility(View.VISIBLE);
		}
	}  
	
	/**
	 * Shows the cache's status for the uri; with the cache unbound, the status text is left
	 * unchanged.
	 */
	private void updateStatusForFile(String f)
	{
		if (_audioCache != null)
		{
			CacheStatus status = _audioCache.getStatus(f);
			showStatus(status);
		}
	}
	
	/**
	 * Each item is compared with its current visibility and changed only when it differs. A single
	 * invalidate at the end rebuilds the menu, which runs onPrepareOptionsMenu with its own rules.
	 */
	private void updateCacheMenuItems()
	{
		boolean refresh = false;
		boolean visible;

		if (_audioCache != null && _playlist != null)
		{
			String currentFile = getCurrentFile();

			boolean isDownloadable = false;
			AudioItem ai = _playlist.getItem(_trackIndex);
			if (ai != null)
			{
				isDownloadable = ai.isRemote() && !_audioCache.isCached(currentFile);
			}

			boolean show = false;

			if (_downloadItem != null)
			{
				visible = _downloadItem.isVisible();
				show = isDownloadable && canDownload(currentFile);

				if (visible != show)
				{
					_downloadItem.setVisible(show);
					refresh = true;
				}	         	
			}

			if (_cancelDownloadItem != null)
			{
				visible = _cancelDownloadItem.isVisible();
				// Cancel is shown here only for DOWNLOADING, so a QUEUED file shows it after the
				// next onPrepareOptionsMenu pass but not from this method alone.
				show = isDownloadable && _audioCache != null && _audioCache.getStatus(currentFile) == CacheStatus.DOWNLOADING;

				if (visible != show)
				{
					_cancelDownloadItem.setVisible(show);
					refresh = true;
				}	         	
			}

			if (_deleteItem != null)
			{
				visible = _deleteItem.isVisible();
				show = _audioCache.isCached(currentFile);

				if (visible != show)
				{
					_deleteItem.setVisible(show);
					refresh = true;
				}	         	
			}
		}
		else
		{
			if (_downloadItem != null && _downloadItem.isVisible())
			{
				_downloadItem.setVisible(false);
				refresh = true;
			}

			if (_cancelDownloadItem != null && _cancelDownloadItem.isVisible())
			{
				_cancelDownloadItem.setVisible(false);
				refresh = true;
			}

			if (_deleteItem != null && _deleteItem.isVisible())
			{
				_deleteItem.setVisible(false);
				refresh = true;
			}
		}

		if (refresh)
		{
			supportInvalidateOptionsMenu();
		}
	}	
	
	/**
	 * Receives state, position, track and error broadcasts from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the broadcasts registered in onStart; every branch matches the broadcast against
		 * the displayed episode before changing the UI.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) 
			{
				// Audio service state (like playing or loading) changed
				String state = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");

				// Now determine if the state and parms match the state of the service we're displaying
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);				
				AudioItem ai = intent.getParcelableExtra("com.mivorio.dev245803.app672575.extra.CURRENT_ITEM");

				// Detect state changes for the podcast player on the displayed track.
				boolean match = false;

				// A state change applies to this screen only when the broadcast has player type 2,
				// the playlist's current index is the displayed one and the broadcast item is the
				// same as that current item.
				if (playerType == 2)
				{
					if (_playlist != null)
					{
						if (ai != null)
						{
							if (_playlist.getCurrentIndex() == _trackIndex)
							{
								if (ai.isSameTrack(_playlist.getCurrentItem()))
								{
									match = true;
								}
							}
						}
					}
				}

				if (match)
				{
					// The STATE extra must name a PlaybackState constant, because valueOf is used
					// to parse it.
					PlaybackState newState = PlaybackState.valueOf(state);
					updatePlayPauseButtons(newState == PlaybackState.Playing);
					if (newState == PlaybackState.Playing)
					{
						syncProgressUi();
						startBlinking();

						showStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
					}
					else if (newState == PlaybackState.Paused)
					{
						stopBlinking();

						showStatus(CacheStatus.PAUSED);
					}
					else if (newState == PlaybackState.Stopped)
					{
						resetProgress();
						startBlinking();

						showStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
					}
					else if (newState == PlaybackState.Preparing)
					{
						startBlinking();

						if (_playlist != null)
						{
							AudioItem trackItem = _playlist.getItem(_trackIndex);
							if (trackItem != null)
							{            			
								if (trackItem.isRemote() && (_audioCache == null || !_audioCache.isCached(trackItem.uri)))            			
								{
									String label = getString(R.string.buffering);
									setStatusText(label);
								}
							}
						}            		
					}

					// The go-to item is refreshed only on Playing, because that is when the
					// service's current index can move away from the displayed one.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						updateGotoItem();
					}        
				}
				else
				{
					// Reset the UI
					resetProgress();
					// A state change for any other track or player resets the bar, shows Play and
					// starts blinking on this screen.
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}    
			else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) 
			{
				// Audio service position changed
				String f = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");

				// A position for the displayed file moves the bar and also stores it as the cached
				// resume point, so leaving and returning restores it.
				if (isCurrentFile(f))
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						_seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));    	  
					}

					if (_audioCache != null)
					{
						_audioCache.setProgress(f, seekPosition);
					}
				}
			}    
			else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
			{
				// Now-playing text isn't shown in this activity.
			}    
			else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)) 
			{
				// Audio service track changed
				int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", -1);

				// showTrack is called only when the index changes, and it ignores an index with no
				// item, including the -1 default.
				if (trackIndex != _trackIndex)
				{
					showTrack(trackIndex);
				}
			}
			else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action))
			{
				// An audio error changes the status only while the service is bound to this
				// activity.
				if (_audioService != null)
				{
					showStatus(CacheStatus.ERROR);
				}
			}
		}
	}  	
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The reaction is limited to the cache file this activity loads and saves; other cache
			// files are ignored.
			if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) 
			{
				// Cache loaded into memory
				String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");

				if (filename != null && filename.equals("Podcast26307_cache.dat"))
				{
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING".equals(action)) 
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						updateCacheMenuItems();
					}
				}
			}

			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) 
			{
				// Download complete
				String toUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");

				// Both a finished download and an already cached file end here. The progress bar
				// is hidden and the menu refreshed before autoplay is considered.
				if (toUri != null && toUri.length() > 0)
				{
					if (toUri.equals(getCurrentFile()))
					{
						if (_downloadProgress == null)
						{
							_downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (_downloadProgress != null)
						{
							_downloadProgress.setVisibility(View.GONE);    	         
						}

						updateCacheMenuItems();

						// With AUTOPLAY, the file is marked PLAYING and a PLAY intent for the
						// displayed track is sent. The intent has no SEEK_TO, so the recorded
						// cache progress is the only resume hint.
						if (intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false))
						{
							Intent playIntent = new Intent(
								"com.mivorio.dev245803.app672575.audio.action.PLAY", 
								null, 
								getApplicationContext(), 
								AudioService.class);

							showStatus(CacheStatus.PLAYING);
							if (toUri != null && _audioCache != null && _playlist != null)
							{
								// -1 stands for no bound service. In that case only the status is
								// stored and the cached progress stays as it was; otherwise the
								// service's current position is stored along with the status.
								int seekPos = -1;
								if (_audioService != null)
								{
									seekPos = _audioService.getPosition();
								}

								if (seekPos != -1)
								{
									_audioCache.setStatusWithProgress(toUri, seekPos, CacheStatus.PLAYING);
								}
								else
								{
									_audioCache.setStatus(toUri, CacheStatus.PLAYING);
								}    			        	
							}    	        

							playIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", _trackIndex);
							playIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);

							startAudioService(playIntent);
						}
						else
						{                     
							showStatus(CacheStatus.DOWNLOADED);
							if (toUri != null && _audioCache != null && _playlist != null)
							{
								int seekPos = -1;
								if (_audioService != null)
								{
									seekPos = _audioService.getPosition();
								}

								if (seekPos != -1)
								{
									_audioCache.setStatusWithProgress(toUri, seekPos, CacheStatus.DOWNLOADED);
								}
								else
								{
									_audioCache.setStatus(toUri, CacheStatus.DOWNLOADED);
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
					if (fromUri.equals(getCurrentFile()))
					{
						// The deleted message stays for 4500 ms. After that, the status comes from
						// the service's playing or paused state if bound, falling back to the
						// cache status, and the menu is refreshed.
						setStatusText(context.getString(R.string.status_deleted));

						if (_handler != null)
						{
							_handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (_audioService != null)
									{
										if (_audioService.isPlaying())
										{
											showStatus(CacheStatus.PLAYING);
										}
										else if (_audioService.isPaused())
										{
											showStatus(CacheStatus.PAUSED);
										}
										else if (_audioCache != null)
										{
											showStatus(_audioCache.getStatus(getCurrentFile()));
										}
									}
									else if (_audioCache != null)
									{
										showStatus(_audioCache.getStatus(getCurrentFile()));
									}

									updateCacheMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast26307_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}        
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)) 
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						showStatus(CacheStatus.CANCELLED);    
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) 
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							String e = context.getString(R.string.error_message, errorMessage);
							setStatusText(e);     
						}
						else
						{       		
							showStatus(CacheStatus.ERROR);    
						}

						updateCacheMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)) 
			{
				String file = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILE");
				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFile()))
					{
						String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATUS");
						if (uri != null)
						{
							// The STATUS extra must name a CacheStatus constant, because valueOf
							// is used to parse it.
							CacheStatus status = CacheStatus.valueOf(uri);
							showStatus(status);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}  	
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Downloader broadcasts are matched by FROM_URI against the displayed episode, so progress
		 * for other downloads does not change this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Get the progress that was broadcast by the downloader
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						long progress = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev245803.app672575.extra.TOTAL_BYTES", 0);

						// With a known total, both the status text and the progress bar update.
						// With a total of 0 (unknown), only the downloaded byte count is shown and
						// the bar keeps its last state.
						if (total > 0)
						{
							// Total size known; show progress in bytes
							String size = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(size);        				        	

							// Show progress bar
							showProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
						}
						else
						{
							// Total size unknown; show only the downloaded bytes
							String size = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
							setStatusText(size);        				        	
						}

						updateCacheMenuItems();		        
					}
				}
			}
			else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// Cancellation and errors hide the progress bar, which otherwise stays
						// visible because its position never reached the total.
						showStatus(CacheStatus.CANCELLED);    		    

						if (_downloadProgress == null)
						{
							_downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (_downloadProgress != null)
						{
							_downloadProgress.setVisibility(View.GONE);    	         
						}

						updateCacheMenuItems();
					}
				}	    	  
			}
			else if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// A non-empty error message is shown through the error_message format
						// string; without one, the generic ERROR label is shown.
						String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							String e = context.getString(R.string.error_message, errorMessage);
							setStatusText(e);     
						}
						else
						{       		
							showStatus(CacheStatus.ERROR);    
						}

						if (_downloadProgress == null)
						{
							_downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (_downloadProgress != null)
						{
							_downloadProgress.setVisibility(View.GONE);    	         
						}

						updateCacheMenuItems();
					}
				}
			}		    
		}
	}   
}
