/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action, and reports each outcome with a broadcast that carries a
 * file name, playlist id or status name. A successful load or expand stores its result in a static
 * field that other code reads through the static getter. An expand works on whatever that field
 * holds, so a load has to come first. Each step writes a PlaylistStatus to a volatile field and to
 * shared preferences, where the static query helpers read it. A cancel request is handled in
 * onStartCommand on the main thread, which flags the running loader or builder.
 */
package com.mivorio.dev245803.app672575;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev245803.app672575.Playlist.PlaylistBuilder;
import com.mivorio.dev245803.app672575.Playlist.PlaylistLoader;
import com.mivorio.dev245803.app672575.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An IntentService that loads, expands and saves the playlist on a
 * separate handler thread and reports the results by broadcasts.</p>
 */
public class Podcast26308_PlaylistManager extends IntentService {

	/**
	 * Preference file and key under which setStatus stores the status name and readStatus reads it
	 * back.
	 */
	private static final String PREF_STATUS_NAME = "com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions, each sent with CATEGORY_DEFAULT; receivers tell the results apart by
	 * these actions and read the extras below.
	 */
	private static final String PLAYLIST_LOADED = "com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = "com.mivorio.dev245803.app672575.Podcast26308.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by incoming intents and outgoing broadcasts; the resource-id extras name
	 * the string arrays read in the expand branch.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app672575.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// This holds the current status of the PlaylistManager. 
	// Make it volatile so the value is not the cached one,
	// since other threads can potentially change. The status 
	// is read often, and the writes are relatively rare.
	private volatile PlaylistStatus status;

	// The current loader, kept so that it can be cancelled.
	private volatile PlaylistLoader loader;

	/**
	 * Builder for the expand step, kept in a field so that onStartCommand and onDestroy can cancel
	 * it from another thread.
	 */
	private volatile PlaylistBuilder expander;
	
	// the loaded playlist. Make static so that
	// all clients of the manager will always
	// have access to the playlist.
	private static Playlist loadedPlaylist;
	
	/**
	 * Set by a cancel request on the main thread and read on the worker thread after a load and
	 * around an expand.
	 */
	private volatile boolean cancelled;
	
	public Podcast26308_PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super("Podcast26308_PlaylistManager");

		// The field starts as UNKNOWN, while readStatus returns the stored preference value
		// instead.
		status = PlaylistStatus.UNKNOWN;
    }

    /**
     * <p>The IntentService calls this method from the default worker thread
     * with the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.</p>
     */
    @Override
	protected void onHandleIntent(Intent intent) {
    	if (intent == null) return;
    	
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
			// loadPlaylist treats zero or a negative value as no limit.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			// A null or empty file name fails at once with ERROR_LOADING and an error broadcast,
			// and nothing is read.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Cancellation takes priority over the result: any playlist just read is dropped and
			// CANCELLED_LOADING is reported.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						// write a broadcast intent
						Intent sendIntent = new Intent();
						sendIntent.setAction(PLAYLIST_LOADED);
				    	sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
			            // The playlist is stored in the static field before the broadcast, so
			            // receivers that call getLoadedPlaylist get the new one; the status stays
			            // FRESH as loadPlaylist set it.
			            loadedPlaylist = playlist;

						sendIntent.putExtra(EXTRA_FILENAME, filename);
			            sendBroadcast(sendIntent);
					}
				} else {
					// write a broadcast intent
					Intent sendIntent = new Intent();
					// Sent when loadPlaylist returns null without a cancel; the status it set,
					// such as STALE or NOT_FOUND, goes into the extra so receivers can tell why.
					sendIntent.setAction(PLAYLIST_NOT_LOADED);
			    	sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

					sendIntent.putExtra(EXTRA_STATUS, status.name());
					sendIntent.putExtra(EXTRA_FILENAME, filename);
		            sendBroadcast(sendIntent);
				}
			}
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	// The static field is read once, so the whole expand works on a single playlist even
        	// if setLoadedPlaylist replaces it meanwhile.
        	Playlist playlistToExpand = loadedPlaylist;
        	String playlistId;
        	if (playlistToExpand != null) {
        		playlistId = playlistToExpand.id;
        		
				// Missing ids default to 0, and getStringArray throws Resources.NotFoundException
				// for 0, so every array id has to be supplied.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// A save is done only when the boolean extra asks for it; an empty file name turns
	        	// it off here, and savePlaylist rejects a null name with ERROR_SAVING.
	        	boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	
	        	Playlist playlist;
				if (cancelled) {
					playlist = null;
				} else if (playlistToExpand != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder goes into the field before use so that a cancel arriving
						// during the build can reach it. It copies the id, title, folder, load
						// mode, activity class and repeat mode of the loaded playlist, so only the
						// tracks come from the resource arrays.
						expander = new PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
						if (expander != null) {
				       		String[] filesArr = res.getStringArray(filesResId);
				            String[] titlesArr = res.getStringArray(titlesResId);
				            String[] descriptionsArr = res.getStringArray(descriptionsResId);
				            String[] trackTypesArr = res.getStringArray(trackTypesResId);

				            expander.path = playlistToExpand.folder;
				            expander.loadMode = playlistToExpand.loadMode;
				            expander.activityClassName = playlistToExpand.activityClassName;
				            expander.repeatMode = playlistToExpand.repeatMode;
				            
				            // The four arrays are passed together to addTracks, and
				            // PlaylistBuilder decides how their entries are paired.
				            playlist = expander.addTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
		            playlist = null;		            
				}

				// The cancel check comes after the build, so even a finished playlist is discarded
				// and CANCELLED_EXPANDING is broadcast with the old playlist id.
				if (cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (playlist != null) {
						// write a broadcast intent
						Intent sendIntent = new Intent();
						sendIntent.setAction(PLAYLIST_EXPANDED);
				    	sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
			            loadedPlaylist = playlist;

						sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            sendBroadcast(sendIntent);
		        	}
						
					// The save runs after the EXPANDED broadcast, so the status then moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
        	} else {
				// Nothing has been loaded yet, so there is no playlist id to report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);        		
        	}
        } else if (ACTION_SAVE.equals(action)) {
        	// no playlist can necessarily be found. This will happen if the
        	// playlist has not been loaded yet.
        	setStatus(PlaylistStatus.SAVING);
        	// Saves whatever the static field holds; if it holds no playlist or there is no file
        	// name, savePlaylist reports ERROR_SAVING.
        	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand()
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request rather than waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	String action = intent.getAction();
	    	
	    	// If the action is cancel IMMEDIATELY cancel the loading process.
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		
	    		if (loader != null) {
	    			// The loader's state is set directly; PlaylistLoader decides how a load in
	    			// progress notices it.
	    			loader.state = LoaderState.CANCELLED;
	    		}
	    		
	    		if (expander != null) {
	    			expander.cancel();
	    		}

	    		// stopSelf ends the service, which leads to onDestroy below.
	    		stopSelf();
	    	}
    	}
    	
    	// Every intent, a cancel included, is still passed on to IntentService, which queues it
    	// for onHandleIntent, where the cancel action does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
	public void onCreate() {
    	super.onCreate();
    }
    
    /**
     * Cancel any loads that are going on
     */
    @Override
	public void onDestroy() {
    	// don't cancel saving. That needs to always finish.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		// A load still pending or running is flagged as cancelled unless the status is SAVING,
    		// so a save in progress is left to finish.
    		loader.state = LoaderState.CANCELLED;
    	}

    	// The builder is cancelled whatever the status is.
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * Loads the playlist from the given file unless it is older than maxAgeMS.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
	    Playlist playlist = null;
	    // Each call replaces the field so that onStartCommand and onDestroy cancel the current
	    // loader.
	    loader = new PlaylistLoader();

    	if (loader != null) {
	    	try {
		        // The time is taken before loading, so the age is measured from when the request
		        // began.
		        long now = System.currentTimeMillis();
		        loader.load(this, filename);
		        if (!loader.isCancelled() && !loader.isFailed()) {
			        // check the age
			        long age = now - loader.timestamp;
			        // With maxAgeMS 86,400,000 and a timestamp 90,000,000 ms old, the playlist is
			        // STALE and is not read. A timestamp in the future, which gives a negative
			        // age, also counts as stale, and a maxAgeMS of 0 or less skips the check.
			        boolean isTooOld = maxAgeMS > 0 && (age < 0 || age > maxAgeMS);
			        if (isTooOld) {
						setStatus(PlaylistStatus.STALE);
			        } else {
						// The playlist is read only when the timestamp check passes, and FRESH is
						// set after the read.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
			        }
		        } else if (loader.isFailed()) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
	    	} catch (FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Other I/O failures are logged and reported as ERROR_LOADING, and the caller gets
				// null either way.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

	    return playlist;
    }

    /**
     * Reads the last status stored in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// UNKNOWN is returned when no status has been stored yet.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
    	SharedPreferences prefs = context.getSharedPreferences(PREF_STATUS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(KEY_STATUS)) {
    		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
    		// name.
    		result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return result;
    }

    /**
     * Stores the status in this service and in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
    	// The field is set first so that broadcasts built right afterwards carry the new status;
    	// commit writes synchronously, so readStatus sees the value once this returns.
    	this.status = status;
   		SharedPreferences prefs = getSharedPreferences(PREF_STATUS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
    	}
    }
    
    static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
    
    static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
    
    /**
     * Reads the stored status rather than the field, so any context can ask without an instance of
     * the service.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		// EXPANDING counts here as well, as it does in isLoading.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    	}

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The status name is always attached so that receivers learn which step failed; the file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // write a broadcast intent
        Intent sendIntent = new Intent();
        sendIntent.setAction(PLAYLIST_ERROR);
    	sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	sendIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		sendIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        sendBroadcast(sendIntent);
    }
    	
    /**
     * Writes the playlist through a new PlaylistLoader, which also replaces the loader field;
     * onDestroy skips cancelling it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
    	
    	// make sure there is a playlist and a file name to save it to
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		loader = new PlaylistLoader(playlist);
    		if (loader == null) return;
    		
    		try {
    			loader.save(this, filename);
        		this.setStatus(PlaylistStatus.SAVED);
        		saved = true;

    			Intent sendIntent = new Intent();
    			sendIntent.setAction(PLAYLIST_SAVED);
		    	sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

		    	sendIntent.putExtra(EXTRA_FILENAME, filename);
    	        sendBroadcast(sendIntent);
			} catch (IOException e) {
				// A failed write leaves saved false, so the block below reports ERROR_SAVING.
				e.printStackTrace();
			}
		}

    	// Reached for a null playlist, a null or empty file name, or an I/O failure during the
    	// write.
    	if (!saved) {
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
}
