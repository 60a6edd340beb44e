/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast intent. Progress is kept in the status field and copied
 * into private SharedPreferences, so other components can poll it through readStatus and the
 * isLoading, isSaving and isExpanding helpers. The static currentPlaylist is shared state: a
 * successful load or expand sets it, and later expand and save requests read it, so a load or
 * setCurrentPlaylist must come first. A CANCEL intent is handled in onStartCommand on the main
 * thread, which flags and cancels whatever loader or builder is running.
 */
package com.mivorio.dev245803.app672575;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26303_PlaylistManager extends IntentService {

	static final String ACTION_LOAD 		= "com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.action.LOAD";
	static final String ACTION_CANCEL 		= "com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND 		= "com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE 		= "com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.action.SAVE";

	static final String EXTRA_FILENAME 						= "com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS 			= "com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID 					= "com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID 				= "com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID 			= "com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID 			= "com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING 			= "com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS 						= "com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID 					= "com.mivorio.dev245803.app672575.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Every broadcast sent by this class carries CATEGORY_DEFAULT, so receivers' filters must
	 * accept that category.
	 */
	static final String BROADCAST_PLAYLIST_SAVED 			= "com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED 		= "com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED 			= "com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED 		= "com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR 					= "com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.broadcast.ERROR";

	/**
	 * 1440 * 60 * 1000 = 86,400,000 ms. This fits in int arithmetic before being widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = (1440 * 60 * 1000) ;	// 24 hours
	private static final String PREFS_MANAGER = "com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile so that onDestroy and onStartCommand, on the main thread, see values written by the
	 * worker thread. The same value is mirrored to preferences by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand. Once set, every later LOAD handled by this instance ends as
	 * CANCELLED_LOADING and every later EXPAND with a current playlist ends as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any one service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the most recent loader, which is also used for saving, so that cancellation and
	 * onDestroy can reach it.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;

	private volatile Playlist.PlaylistBuilder expandTask;

	static Playlist getCurrentPlaylist() {
		return Podcast26303_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, fails, is cancelled or is stale. On cancel the status
	 * is left at LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {

		Playlist pl = null;

		playlistIo = new Playlist.PlaylistLoader();

		if (playlistIo != null) {
			try {
				// Taken before load so that age is measured from the start of the request.
				final long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				if (!playlistIo.isCancelled()) {

					if (!playlistIo.isFailed()) {
						final long age = now - playlistIo.timestamp;
						// A non-positive max age disables the check. Example: with the 86,400,000
						// ms default, a timestamp 90,000,000 ms old gives STALE. A future
						// timestamp gives a negative age and is also STALE.
						if (maxAgeMilliSecs > 0 && 
								(age < 0 || age > maxAgeMilliSecs)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							// The playlist is read only when it is fresh. A stale file is reported
							// without being parsed.
							pl = playlistIo.read(this);
							setStatus(PlaylistStatus.FRESH);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 

		return pl;
	}	

	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_MANAGER,
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String sStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sStatus);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Podcast26303_PlaylistManager.currentPlaylist = playlist;
	}

	public Podcast26303_PlaylistManager() {
		super("Podcast26303_PlaylistManager");
	}

	/**
	 * Any null or empty argument, or an IOException, falls through to ERROR_SAVING plus an error
	 * broadcast. Success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistLoader(pl);
			if (playlistIo != null) {
				try {
					playlistIo.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent msgIntent = new Intent();
					msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					msgIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(msgIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_MANAGER,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PREF_STATUS, newStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so setStatus must be called before this to report the right
	 * state.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}	

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so a caller polling either
	 * one waits through an expand.
	 */
	static boolean isLoading(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}	

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel unfinished file work unless a save is in progress
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Unlike the loader, the builder is cancelled whatever the status is.
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. Intents are processed strictly in arrival order, so a SAVE queued
	 * behind a LOAD sees the loaded playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist loaded = null; 
					loaded = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
					// even if a playlist was read.
					if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						if (loaded != null) {
							final Intent msgIntent = new Intent();
							msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast26303_PlaylistManager.currentPlaylist = loaded;
							msgIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(msgIntent);
						} 
					} else {
						// Carries the status set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING. It can also be LOADING if the loader stopped without
						// failing.
						final Intent msgIntent = new Intent();
						msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						msgIntent.putExtra(EXTRA_STATUS, status.name());
						msgIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(msgIntent);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// Snapshot of the shared playlist, so the rest of this request uses one consistent
				// value.
				final Playlist pl = currentPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String plId = pl != null ? pl.id : null;

				// All four ids should be supplied. A missing extra yields 0, and getStringArray
				// throws Resources.NotFoundException for that id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean save;

				// An empty filename turns saving off. A null filename still honours the extra, and
				// savePlaylist then rejects it with ERROR_SAVING.
				if ("".equals(saveFilename)) {
					save = false;
				} else {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else if (pl != null) {
					final Resources res = getResources();
					if (res != null) {
						// The new playlist keeps the id, title, folder, load mode, activity class
						// and repeat mode of the current one. Only the tracks come from the
						// resource arrays.
						expandTask = new Playlist.PlaylistBuilder(pl.id, pl.title);
						if (expandTask != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							final Playlist.PlaylistBuilder builder = expandTask;
							builder.path = pl.folder;
							builder.loadMode = pl.loadMode;
							builder.activityClassName = pl.activityClassName;
							builder.repeatMode = pl.repeatMode;
							expanded = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				} 
				// A builder cancelled mid-build wins over a result, even a non-null one.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expanded != null) {
						final Intent msgIntent = new Intent();
						msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before any save, so both the save below and any later SAVE
						// request write the expanded playlist.
						Podcast26303_PlaylistManager.currentPlaylist = expanded;
						msgIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						sendBroadcast(msgIntent);
					} 
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expanded, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
				}		
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are valid. Otherwise this
				// value is quickly replaced by ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		} 
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. The CANCEL intent is still passed on to the superclass and later
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistIo != null) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	} 
}
