/*
 * Loads, expands and saves the shared current playlist on the IntentService worker thread, driven
 * by LOAD, EXPAND, SAVE and CANCEL intent actions. Each step records its progress with setStatus,
 * which updates a volatile field and the "STATUS" preference, so the static readStatus and is…ing
 * helpers can query progress from other components without a service instance. Outcomes are sent
 * as broadcasts, and a loaded or expanded playlist is stored in the static currentPlaylist. EXPAND
 * and SAVE work on whatever currentPlaylist holds, so LOAD or setCurrentPlaylist must come first.
 * CANCEL is acted on in onStartCommand, and onHandleIntent checks the cancel flags after each
 * step.
 */
package com.mivorio.dev245803.app672575;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26304_PlaylistManager extends IntentService {
	/**
	 * Holds the last value passed to setStatus; broadcastError and onDestroy read it. It is
	 * volatile because the worker thread writes it while main-thread callbacks read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Hold the loader or builder currently at work, so onStartCommand and onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with getCurrentPlaylist
	 * and setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast26304_PlaylistManager() {
		super("Podcast26304_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is young
	 * enough. Otherwise it returns null, with the status left at ERROR_LOADING, STALE or NOT_FOUND
	 * to explain why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {					
				// The start time is taken before loading, so the age is measured from when the
				// load began.
				long startTime = System.currentTimeMillis();
				fileLoader.load(Podcast26304_PlaylistManager.this, filename);
				if (fileLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
					// Example: with the default maxAge of 86400000 ms and a timestamp 90000000 ms
					// before startTime, the age exceeds the maximum, so nothing is read and the
					// status is STALE. A negative age (a future timestamp) is also STALE, and a
					// maxAge of 0 or less disables the check.
					long playlistAge = startTime - fileLoader.timestamp;
					if (maxAgeInMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeInMillisecs)) {
						playlist = fileLoader.read(Podcast26304_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}								
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, returning UNKNOWN when no status has been written yet. A stored
	 * name that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.
				getSharedPreferences("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(statusName);
		}
		return readStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save entirely. An IOException from
	 * save also leaves saved false, so both cases end in the single ERROR_SAVING path below.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {			
					fileLoader.save(Podcast26304_PlaylistManager.this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);
					// The PLAYLIST_SAVED broadcast is sent only after save returns without an
					// exception.
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();					
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}	
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}

	/**
	 * Puts the current status name in the broadcast so receivers can tell which failure occurred,
	 * so setStatus must be called first. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels a pending or running loader unless a save is under way, so an interrupted service
	 * does not abort a save. A pending or running builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {				
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String FILENAME = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms (24 hours) when the intent carries no maximum age.
				long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (FILENAME != null && !"".equals(FILENAME)) {
					Playlist playlist = loadPlaylist(FILENAME, maxAgeInMillisecs);
					// Cancellation is checked first, so a load that completed but was cancelled is
					// reported as CANCELLED_LOADING rather than loaded.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(FILENAME, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is updated before the broadcast is sent, so
							// receivers that call getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", FILENAME);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING) so receivers can tell why nothing was loaded.
						broadcast.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", FILENAME);
						sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename fails immediately without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
				}
			} else if ("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;				
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					// The id is captured before expanding, so error broadcasts can name the
					// playlist that failed.
					String playlistId = playlistToExpand.id;
					// Resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find.
					int filesResId = intent.getIntExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String FILENAME = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME");
					// An empty filename disables the save. A null filename passes this test, after
					// which savePlaylist rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(FILENAME) && intent.getBooleanExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else if (playlistToExpand != null) {						
						Resources resources = getResources();
						if (resources != null) {							
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								// Folder, load mode, activity class and repeat mode are copied
								// from the original, so the expanded playlist keeps those
								// settings.
								expander.path = playlistToExpand.folder;
								expander.loadMode = playlistToExpand.loadMode;
								expander.activityClassName = playlistToExpand.activityClassName;
								expander.repeatMode = playlistToExpand.repeatMode;
								playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Cancellation is checked again after building, since CANCEL may arrive while
					// addTracks or build is running.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, FILENAME);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);					
					}
				} else {
					// With no current playlist to expand, the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and reports its own success or failure.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier intent. The intent is still passed to super and
	 * later reaches onHandleIntent, where CANCEL does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app672575.Podcast26304.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
