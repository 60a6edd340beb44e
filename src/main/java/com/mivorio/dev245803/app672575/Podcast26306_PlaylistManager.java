package com.mivorio.dev245803.app672575;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 * 
 * Specific activities and methods are initiated via an intent with one of these actions:
 * {@link #LOAD_PLAYLIST}, {@link #EXPAND_PLAYLIST}, {@link #SAVE_PLAYLIST}.
 * 
 * {@link #EXPAND_PLAYLIST} expands the current playlist, using the resource-based ID's specified in the extras:
 * 
 * EXTRA_FILES_RES_ID: int resource id of String array of file names
 * EXTRA_TITLES_RES_ID: int resource id of String array of file titles
 * EXTRA_DESCRIPTIONS_RES_ID: int resource id of String array of file descriptions
 * EXTRA_TRACK_TYPES_RES_ID: int resource id of String array of track types
 * 
 * Results are delivered via broadcast intents, identified by an action:
 * 
 * {@link #PLAYLIST_SAVED}: Broadcast when a playlist has been saved.
 * 
 * {@link #PLAYLIST_LOADED}: Broadcast when a playlist has been loaded and read.
 * 
 * {@link #PLAYLIST_NOT_LOADED}: Broadcast when a playlist could not be loaded, e.g. when it was not found
 * or was too old.
 * 
 * {@link #PLAYLIST_EXPANDED}: Broadcast when a playlist has been expanded.
 * 
 * {@link #ERROR}: Broadcast when loading, expanding or saving fails or is cancelled.
 * 
 * CANCELLING:
 * 
 * Any current load or expand action can be cancelled by sending an intent with action = {@link #CANCEL}.
 */
public class Podcast26306_PlaylistManager extends IntentService  {
	
	// Actions
	/**
	 * An action to load a playlist from the file named in the intent
	 */
	static final String LOAD_PLAYLIST = "com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.action.LOAD";

	/**
	 * An action to expand an existing playlist into a more complete list of tracks, set in the intent
	 */
	static final String EXPAND_PLAYLIST = "com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.action.EXPAND";
	
	/**
	 * An action to save the current playlist, set in the intent
	 */
	static final String SAVE_PLAYLIST = "com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.action.SAVE";
	
	// An action to cancel downloading/loading data
	static final String CANCEL = "com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions
	 */
	
	// Broadcast when playlist is saved
	static final String PLAYLIST_SAVED = "com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Broadcast with a loaded playlist
	static final String PLAYLIST_LOADED = "com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Broadcast with a playlist not loaded
	static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Broadcast when a playlist has been expanded
	static final String PLAYLIST_EXPANDED = "com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Broadcast when loading, expanding or saving is cancelled, or an error occurs
	static final String ERROR = "com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager.broadcast.ERROR";

	/**
	 * Class members
	 */
	
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	
	// Set to true to stop loading or expanding a playlist
	private volatile boolean cancelled;
	
	/**
	 * Creates a new IntentService to manage playlist loading and expanding.
	 */
	public Podcast26306_PlaylistManager() {
		super("Podcast26306_PlaylistManager");
	}
	
	/**
	 * Get the current playlist, which may have been loaded or expanded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app672575.Podcast26306.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				
				editor.putString("STATUS", newStatus.name());
				
				editor.commit();
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist result = null;
		
		store = new Playlist.PlaylistLoader();
		if (store != null) {

			try {

				long curTime = System.currentTimeMillis();
				
				store.load(this, filename);
				if (store.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (store.isCancelled() || store.isFailed())
					return result;

				// a saved playlist older than maxAgeMilliSecs is stale; zero or less means no limit
				long age = curTime - store.timestamp;
				if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {

					result = store.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else
					setStatus(PlaylistStatus.STALE);
				
			} catch (FileNotFoundException fnf) {

				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				
				try {
					
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(Podcast26306_PlaylistManager.PLAYLIST_SAVED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);
			        sendBroadcast(broadcastIntent);
			        return;			        
				} catch (IOException e) {
					
					e.printStackTrace();
				}				
			}
		}
		
		// otherwise
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	private void broadcastError(String filename, String playlistId) {
		
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Podcast26306_PlaylistManager.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	broadcastIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	broadcastIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// cancel a running playlist load (unless saving) and expand
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	

	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Playlist playlist = null;
		Playlist.PlaylistBuilder builder = null;
		String action;
		if (intent != null) {
		
			action = intent.getAction();
			if (LOAD_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); //86,400,000 milliseconds in a day
				if (filename != null && !"".equals(filename)) {

					playlist = loadPlaylist(filename, maxAge);
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
				        broadcastError(filename, null);
					}
					else {
					
						if (playlist != null) {
					        
					        if (playlist != null) {
					
						        Intent broadcastIntent = new Intent();
						        broadcastIntent.setAction(Podcast26306_PlaylistManager.PLAYLIST_LOADED);
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        currentPlaylist = playlist;
						        broadcastIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);
						        sendBroadcast(broadcastIntent);
					        }
						}
						// Otherwise playlist not loaded, provide diagnostics
						else {
							
					        Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(Podcast26306_PlaylistManager.PLAYLIST_NOT_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        broadcastIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS", status.name());
					        broadcastIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);
					        sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
				}
			}
			else if (EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				// use the current playlist
				playlist = currentPlaylist;
				if (playlist != null) {
					
					String playlistId = playlist.id;
					
					int filesId = intent.getIntExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME");
					boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						playlist = null;
					}
					else if (playlist != null) {

						// Now load the arrays of track data
						Resources res = getResources();
						if (res != null) {
							
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								
								builder = expander;
								builder.path = playlist.folder;
								builder.loadMode = playlist.loadMode;
								builder.activityClassName = playlist.activityClassName;
								builder.repeatMode = playlist.repeatMode;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}

					if (cancelled || (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, playlistId);
					}
					else {
						
						if (playlist != null) {
							
							setStatus(PlaylistStatus.EXPANDED);

					        if (playlist != null) {
					
						        Intent broadcastIntent = new Intent();
						        broadcastIntent.setAction(Podcast26306_PlaylistManager.PLAYLIST_EXPANDED);
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        currentPlaylist = playlist;
						        broadcastIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						        sendBroadcast(broadcastIntent);
					        }
					        if (saveAfter)
					        	savePlaylist(playlist, filename);
						}
						else {
							
							setStatus(PlaylistStatus.ERROR_EXPANDING);
					        broadcastError(null, playlistId);
						}
					}
				}
				else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
				}
			}
			else if (SAVE_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if (CANCEL.equals(action)) {
				
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			String action = intent.getAction();
			if (Podcast26306_PlaylistManager.CANCEL.equals(action)) {
				
				cancelled = true;
				if (store != null)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				// Stops the service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
