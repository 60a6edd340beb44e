/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. onHandleIntent dispatches on the intent action. LOAD reads a
 * file through a PlaylistLoader and rejects it if too old. EXPAND builds a new playlist from four
 * string-array resources plus the settings of the current playlist, then may save it. SAVE writes
 * the current playlist. Every step records a PlaylistStatus in a field and in SharedPreferences,
 * where the static helpers read it; the static currentPlaylist carries the result between jobs,
 * and CANCEL is acted on in onStartCommand on the main thread.
 */
package com.mivorio.dev245803.app672575;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26305_PlaylistManager extends IntentService 
{
	private static final String ACTION_LOAD="com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND="com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE="com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL="com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.action.CANCEL";

	private static final String INTENT_PLAYLIST_LOADED="com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String INTENT_PLAYLIST_NOT_LOADED="com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_PLAYLIST_EXPANDED="com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_PLAYLIST_SAVED="com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String INTENT_ERROR="com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME="com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS="com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS="com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID="com.mivorio.dev245803.app672575.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID="com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID="com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID="com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID="com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 h × 3,600,000 ms = 86,400,000 ms, the default age limit for a loaded playlist.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS=86400000L;

	/**
	 * Preferences file that holds the last status name under the STATUS key, so other components
	 * can read it without binding to the service.
	 */
	private static final String STATUS_PREFS="com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager";
	private static final String STATUS="STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile so the main thread (onStartCommand, onDestroy) sees the job object that the worker
	 * thread created and can cancel it; savePlaylist also replaces this field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never reset, so once set it affects later LOAD and EXPAND
	 * jobs handled by this instance.
	 */
	private volatile boolean cancelled;
	
	public Podcast26305_PlaylistManager() 
	{
		super("Podcast26305_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action=intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				// A maxage of zero or less turns the age check off inside loadPlaylist.
				long maxage=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else 
				{
					Playlist playlist=loadPlaylist(filename, maxage);
					// Cancellation is checked after loading, so a playlist read before the cancel
					// arrived is discarded rather than published.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else 
					{
						if (playlist != null) 
						{
							// playlist was loaded
							Intent completed=new Intent();
							completed.setAction(INTENT_PLAYLIST_LOADED);
							completed.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers can fetch it at once with
							// getCurrentPlaylist.
							currentPlaylist=playlist;
							completed.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(completed);
						}
						else 
						{
							// playlist could not be loaded
							Intent completed=new Intent();
							completed.setAction(INTENT_PLAYLIST_NOT_LOADED);
							completed.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers why nothing was loaded, for example
							// STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING as set by
							// loadPlaylist.
							completed.putExtra(EXTRA_STATUS, status.name());
							completed.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(completed);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist=null; // this will be null unless expanded
				Playlist original=currentPlaylist;
				String playlistId=null;
				if (original != null) 
				{
					playlistId=original.id;
					// Absent extras default to 0, so callers must supply all four array resource
					// ids for the lookups below.
					int filesId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename=intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the first test, so the flag alone decides;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding=(!("".equals(filename))) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any resource work; the early return skips both the result
					// broadcast and the save.
					if (cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else if (original == null) 
					{
						playlist=null;
					}
					else 
					{
						Resources res=getResources();
						if (res == null) 
						{
							playlist=null;
						}
						else 
						{
							expander=new Playlist.PlaylistBuilder(original.id, original.title);
							if (expander == null) 
							{
								playlist=null;
							}
							else 
							{
								String[] files=res.getStringArray(filesId);
								String[] titles=res.getStringArray(titlesId);
								String[] descriptions=res.getStringArray(descriptionsId);
								String[] trackTypes=res.getStringArray(trackTypesId);
								// Copying folder, load mode, activity class and repeat mode makes
								// the expanded playlist keep the original's settings; only id and
								// title go through the constructor.
								expander.path=original.folder;
								expander.loadMode=original.loadMode;
								expander.activityClassName=original.activityClassName;
								expander.repeatMode=original.repeatMode;
								playlist=expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived during building wins over any result, even a built
					// playlist.
					if (expander != null && expander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null) 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else 
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) 
						{
							// expanded playlist was created
							Intent completed=new Intent();
							completed.setAction(INTENT_PLAYLIST_EXPANDED);
							completed.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the original before both the
							// broadcast and the optional save.
							currentPlaylist=playlist;
							completed.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(completed);
						}
						if (saveAfterExpanding) 
						{
							// Runs after the EXPANDED broadcast, so status moves on to SAVING and
							// then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is neither a filename nor an id to report.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Status is set to SAVING even when savePlaylist then rejects a null playlist or
				// empty filename.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
	 * job already running in onHandleIntent. The cancel intent is still passed to super and
	 * queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			final String action=intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled=true;
				if (loader != null) 
				{
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) 
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		// While status is SAVING the loader is the save loader, and it is not marked cancelled
		// here; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) 
		{
			if (loader != null && (loader.isPending() || loader.isRunning())) 
			{
				loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) 
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(final String filename, final long maxage) 
	{
		Playlist playlist=null;
		loader=new Playlist.PlaylistLoader();
		if (loader != null) 
		{
			try 
			{
				// Taken before load, so time spent reading is not counted as age.
				long x=System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) 
				{
					// nothing usable was loaded
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
				else 
				{
					// Age is now minus the stored timestamp: with the default limit, a file
					// written 90,000,000 ms ago gives d = 90,000,000 > 86,400,000 and is STALE. A
					// timestamp in the future gives d < 0 and is STALE too.
					long d=x-loader.timestamp;
					if (maxage > 0L && (d < 0L || d > maxage)) 
					{
						setStatus(PlaylistStatus.STALE);
					}
					else 
					{
						// Only a fresh file is actually read into a Playlist; stale, cancelled and
						// failed loads return null.
						playlist=loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) 
			{
				// Caught before IOException, which it extends, so a missing file gets its own
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename) 
	{
		// A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onStartCommand and onDestroy see the save job,
			// though onDestroy skips it while status is SAVING.
			loader=new Playlist.PlaylistLoader(playlist);
			if (loader == null) 
			{
				return;
			}
			else 
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent completed=new Intent();
					completed.setAction(INTENT_PLAYLIST_SAVED);
					completed.addCategory(Intent.CATEGORY_DEFAULT);
					completed.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(completed);
				}
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) 
	{
		Intent completed=new Intent();
		completed.setAction(INTENT_ERROR);
		completed.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name is the only signal of which step failed, as all failures share
		// this one action.
		completed.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when known, so receivers must handle either
		// being absent.
		if (filename != null) 
		{
			completed.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) 
		{
			completed.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(completed);
	}

	private void setStatus(PlaylistStatus status) 
	{
		this.status=status;
		// commit writes synchronously, so once it returns, readStatus in another component sees
		// the new value; this runs on the worker thread for the job steps.
		SharedPreferences statusPrefs=getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (statusPrefs != null) 
		{
			SharedPreferences.Editor ed=statusPrefs.edit();
			if (ed != null) 
			{
				ed.putString(STATUS, status.name());
				ed.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() 
	{
		return(currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist=playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs=context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains(STATUS)) 
		{
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status=PlaylistStatus.valueOf(statusPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Based on the last persisted status, not on whether the service is alive, so a status written
	 * before the process ended still counts.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status=readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) 
	{
		PlaylistStatus status=readStatus(context);
		return(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status=readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
