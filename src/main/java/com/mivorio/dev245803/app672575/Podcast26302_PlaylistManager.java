/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, reports each outcome by broadcast, and records a status name in private shared
 * preferences so other components can poll it through the static readers. The loaded or expanded
 * playlist is held in a static field shared across the process. A CANCEL intent is caught in
 * onStartCommand, which sets a flag, cancels whichever loader or builder is active and stops the
 * service. Expanding builds a new playlist from string-array resources, copies the current
 * playlist's id, title, folder and modes into it, and may save it afterwards.
 */
package com.mivorio.dev245803.app672575;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26302_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker. Status mirrors the last value passed to setStatus, and
	 * once cancelled is set it stays true for this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Static, so it outlives a single service instance. The loaded and expanded broadcasts and
	 * setCurrentPlaylist set it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Podcast26302_PlaylistManager() {
		super("Podcast26302_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored name matches no enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs != null && prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, playlistLoader holds the save loader, so it is left alone
		// here and a write under way is not marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null
				&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			if ("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {

					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after the load returns, and any of the three signals
					// wins, even over a playlist that was read successfully.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// The status sent here is whatever loadPlaylist left, for example
							// STALE for an old file or NOT_FOUND for a missing one.
							Intent i = new Intent();
							i.setAction("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS",
									status.name());
							i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					}
				} else {
					// A null or empty filename fails at once without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist source = currentPlaylist;
				String playlistId;
				if (source != null) {
					playlistId = source.id;

					// Each resource id defaults to 0. Resources.getStringArray throws
					// NotFoundException for an id that does not exist.
					int filesId = intent.getIntExtra(
							"com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra(
							"com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra(
							"com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra(
							"com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty-string test. If saving was requested,
					// savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					Playlist target = null;

					// Only a cancel that arrived before building is caught here. A cancel during
					// the build is caught through the builder's own state below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources r = getResources();
						if (r != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(
									source.id, source.title);
							if (playlistBuilder != null) {
								String[] files = r.getStringArray(filesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r
										.getStringArray(descriptionsId);
								String[] trackTypes = r
										.getStringArray(trackTypesId);

								// These settings are copied so the expanded playlist keeps the
								// source's folder, load mode, activity class and repeat mode.
								playlistBuilder.path = source.folder;
								playlistBuilder.loadMode = source.loadMode;
								playlistBuilder.activityClassName = source.activityClassName;
								playlistBuilder.repeatMode = source.repeatMode;
								target = playlistBuilder.addTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					// Cancellation is tested before target, so a cancelled build reports
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (target != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastPlaylistExpanded(target);

						// The save runs after the EXPANDED broadcast, by which point
						// currentPlaylist already points at target.
						if (save) {
							savePlaylist(target, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else { // source == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent
						.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME");

				// Saves whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if ("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while another intent is still being handled. The intent is still passed to super
		// and later reaches onHandleIntent, which ignores it.
		if (intent != null
				&& "com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistBuilder != null)
				playlistBuilder.cancel();

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					// A maxAge of zero or less disables the check. With the default 86400000 and a
					// timestamp two hours old, age is 7200000, which is within maxAge, so the
					// playlist is FRESH. A timestamp in the future gives a negative age and counts
					// as STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist target, String filename) {
		if (target == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistLoader means a CANCEL from onStartCommand now targets this save
		// loader.
		playlistLoader = new Playlist.PlaylistLoader(target);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is updated first because the broadcasts read it. commit() writes synchronously, so
	 * a readStatus call afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS",
						status.name());
				editor.commit();
			}
		}
	}

	/*
	 * BROADCASTS
	 */

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
		// this playlist. A null playlist sends nothing.
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;

			i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);

			sendBroadcast(i);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);

		sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the static playlist is updated before the broadcast; receivers get
			// only the id.
			currentPlaylist = playlist;

			i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			sendBroadcast(i);
		}
	}

	/**
	 * The STATUS extra is taken from the field when the broadcast is sent, so callers set the
	 * error status first. Filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev245803.app672575.Podcast26302.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(i);
	}
}
