package com.mivorio.dev245803.app672575;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a playlist with a MediaPlayer: a remote URL, the file the audio cache holds for it, or a
 * bundled asset. Screens bind it, hand it their playlist and command it with the audio actions; it tells them
 * of state, position, track changes and errors by broadcast.
 */
public class AudioService extends Service {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	/** How far the current source is: nothing loaded, preparing, prepared, prepared and seekable. */
	public enum LoadState { NONE, LOADING, PREPARED, SEEKABLE }

	/** The source being played; its behaviours are the PlayerControl actions (by ordinal) it allows. */
	public static final class AudioSource {
		final String uri;
		final String file;
		final String asset;
		final boolean streaming;
		private final int behaviors;

		AudioSource(String uri, String file, String asset, boolean streaming, boolean live) {
			this.uri = uri;
			this.file = file;
			this.asset = asset;
			this.streaming = streaming;
			int all = (1 << PlayerControl.Action.values().length) - 1;
			this.behaviors = live ? all & ~(1 << PlayerControl.Action.SEEK_TO.ordinal()) : all;
		}

		public boolean hasBehavior(int behavior) {
			return (behaviors & (1 << behavior)) != 0;
		}
	}

	/** The MediaPlayer of the current source. */
	public static class PlayerControl implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener {
		public enum Action { PLAY, PAUSE, STOP, SEEK_TO }

		final MediaPlayer mediaPlayer = new MediaPlayer();
		private final AudioService service;
		private final int startAt;

		PlayerControl(AudioService service, int startAt) {
			this.service = service;
			this.startAt = startAt;
			mediaPlayer.setAudioStreamType(service.getStreamType());
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
		}

		public boolean supports(Action action) {
			return action == Action.SEEK_TO ? service.loadState == LoadState.SEEKABLE : service.isPrepared();
		}

		public void seekTo(int ms) {
			mediaPlayer.seekTo(ms);
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			service.loadState = LoadState.PREPARED;
			service.updateState();
			if (startAt > 0 && supports(Action.SEEK_TO)) {
				mp.seekTo(startAt);
			}
			mp.start();
			service.positionTimer.start();
			service.onPrepared(mp);
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			service.positionTimer.stop();
			service.onCompleted();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			service.error();
			return true;
		}
	}

	static final String ACTION_START = "com.mivorio.dev245803.app672575.audio.action.START";
	static final String EXTRA_TRACK_INDEX = "com.mivorio.dev245803.app672575.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev245803.app672575.extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_TO = "com.mivorio.dev245803.app672575.extra.SEEK_TO";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev245803.app672575.extra.FROM_URI";
	private static final String CACHE_BROADCAST = "com.mivorio.dev245803.app672575.AudioCache.broadcast.";
	private static final String CHANNEL_ID = "audio";
	private static final int NOTIFICATION_ID = 1;

	/** Who filled the queue: the screens set 2 (the podcast player). */
	int playerType;
	PlaybackState playbackState = PlaybackState.Stopped;
	/** Index in getPlaylist() of the track loaded, -1 when none. */
	int currentTrackIndex = -1;
	PlayerControl player;
	LoadState loadState = LoadState.NONE;
	AudioSource source;

	private Playlist playlist;
	private boolean autoPlay;
	private boolean pausedByUser;
	private String notificationText;
	BlinkTimer positionTimer;
	/** Remote uri → file of the audio cache, as the cache announces its downloads. */
	private final Map<String, String> cachedFiles = new HashMap<String, String>();

	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			if ((CACHE_BROADCAST + "DELETED").equals(intent.getAction())) {
				cachedFiles.remove(uri);
			} else {
				cachedFiles.put(uri, intent.getStringExtra("com.mivorio.dev245803.app672575.extra.TO_PATH"));
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		playerType = getPlaybackType();
		positionTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (source != null && playbackState == PlaybackState.Playing) {
					onTimeUpdate(source.uri, getPosition());
				}
			}
		});
		positionTimer.intervalMs = 1000;
		IntentFilter filter = new IntentFilter(CACHE_BROADCAST + "DOWNLOADED");
		filter.addAction(CACHE_BROADCAST + "ALREADY_IN_CACHE");
		filter.addAction(CACHE_BROADCAST + "DELETED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(cacheReceiver, filter, RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(cacheReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(cacheReceiver);
		positionTimer.stop();
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_START.equals(action)) {
				playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			} else if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getNextAction().equals(action)) {
				skip();
			} else if (getPreviousAction().equals(action)) {
				rewind();
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return "com.mivorio.dev245803.app672575.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev245803.app672575.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev245803.app672575.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.mivorio.dev245803.app672575.audio.action.SKIP";
	}

	public String getPreviousAction() {
		return "com.mivorio.dev245803.app672575.audio.action.REWIND";
	}

	/** Plays the track TRACK_INDEX (default: the loaded one) from SEEK_TO; resumes it when it is loaded already. */
	void play(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		if (isPrepared() && source.uri != null && source.uri.equals(item.uri)) {
			if (!player.mediaPlayer.isPlaying()) {
				pausedByUser = false;
				player.mediaPlayer.start();
				positionTimer.start();
				onPrepared(player.mediaPlayer);
			}
		} else {
			playTrack(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
		}
	}

	private void playTrack(int index, int startAt) {
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		currentTrackIndex = index;
		String file = item.isRemote() ? cachedFiles.get(item.uri) : null;
		String asset = item.isAsset() ? playlist.folder + "/" + item.uri : null;
		boolean live = item.trackType != null && item.trackType.isLiveStream();
		load(new AudioSource(item.uri, file, asset, file == null && item.isRemote(), live), startAt);
	}

	/** Plays the URL given as the intent's data, outside the playlist. */
	void loadUrl(Intent intent) {
		if (intent.getDataString() != null) {
			currentTrackIndex = -1;
			load(new AudioSource(intent.getDataString(), null, null, true, false), 0);
		}
	}

	private void load(AudioSource newSource, int startAt) {
		release();
		source = newSource;
		loadState = LoadState.LOADING;
		onSourceChanged(source.uri);
		player = new PlayerControl(this, startAt);
		try {
			if (source.file != null) {
				player.mediaPlayer.setDataSource(source.file);
			} else if (source.asset != null) {
				AssetFileDescriptor fd = getAssets().openFd(source.asset);
				player.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.mediaPlayer.setDataSource(source.uri);
			}
			player.mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			error();
			return;
		}
		onPreparing();
	}

	/** Pauses a playing track; userRequested tells a pause the user asked for from one playIfPaused may undo. */
	void pause(boolean userRequested) {
		if (playbackState == PlaybackState.Playing && isPrepared()) {
			pausedByUser = userRequested;
			player.mediaPlayer.pause();
			positionTimer.stop();
			stopForeground(true);
			setPlaybackState(PlaybackState.Paused);
		}
	}

	void pauseIfPlaying() {
		pause(false);
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused && !pausedByUser) {
			play(intent);
		}
	}

	void stop() {
		release();
		stopForeground(true);
		setPlaybackState(PlaybackState.Stopped);
		onStopped();
	}

	/** Next track of the playlist, by its shuffle and repeat modes. */
	void skip() {
		if (playlist != null) {
			playlist.advance(Playlist.TrackAdvance.MANUAL);
			moveTo(playlist.getCurrentIndex());
		}
	}

	/** Previous track of the playlist. */
	void rewind() {
		if (playlist != null) {
			playlist.previous();
			moveTo(playlist.getCurrentIndex());
		}
	}

	private void moveTo(int index) {
		if (index != currentTrackIndex && playlist.isValidIndex(index)) {
			playTrack(index, 0);
		}
	}

	private void release() {
		positionTimer.stop();
		if (player != null) {
			player.mediaPlayer.release();
			player = null;
			onReset();
		}
		source = null;
		loadState = LoadState.NONE;
	}

	void error() {
		stop();
		Intent intent = new Intent("com.mivorio.dev245803.app672575.broadcast.ERROR");
		intent.putExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play));
		send(intent);
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		Intent intent = new Intent("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
		intent.putExtra("com.mivorio.dev245803.app672575.extra.STATE", state.name());
		intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", playerType);
		intent.putExtra("com.mivorio.dev245803.app672575.extra.CURRENT_ITEM", getCurrentItem());
		send(intent);
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	void setNotificationText(String text) {
		notificationText = text;
	}

	/** The ongoing notification of a playing service. */
	void showNotification() {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_stat_audio)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(true)
				.build());
	}

	// Hooks of the playback steps; SoundboardService overrides them.

	protected void onSourceChanged(String source) {
		Intent intent = new Intent("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
		intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
		send(intent);
	}

	protected void onPreparing() {
		setPlaybackState(PlaybackState.Preparing);
	}

	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getNowPlayingText());
		showNotification();
	}

	protected void onTimeUpdate(String path, long time) {
		Intent intent = new Intent("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
		intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", (int) time);
		intent.putExtra("com.mivorio.dev245803.app672575.extra.FILE", path);
		send(intent);
	}

	/** A track ended: the next one by the playlist's modes when auto-play is on, else stop. */
	protected void onCompleted() {
		if (autoPlay && playlist != null) {
			playlist.advance(Playlist.TrackAdvance.AUTOMATIC);
			if (playlist.isValidIndex(playlist.getCurrentIndex())) {
				playTrack(playlist.getCurrentIndex(), 0);
				return;
			}
		}
		stop();
	}

	protected void onStopped() {
		stopSelf();
	}

	protected void onReset() {
		send(new Intent("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED"));
	}

	int getStreamType() {
		return AudioManager.STREAM_MUSIC;
	}

	/** The player type of a service nobody has given a queue yet. */
	int getPlaybackType() {
		return 0;
	}

	/** Marks the source seekable once prepared, if it allows seeking. */
	void updateState() {
		if (loadState == LoadState.PREPARED && source.hasBehavior(PlayerControl.Action.SEEK_TO.ordinal())) {
			loadState = LoadState.SEEKABLE;
		}
	}

	// What the screens read and set.

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** When set, a track that ends is followed by the next one of the playlist. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** The track loaded; AudioItem.empty() when none. */
	public AudioItem getCurrentItem() {
		AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
		return item != null ? item : AudioItem.empty();
	}

	public String getNowPlayingText() {
		String title = isActive() ? getCurrentItem().title : null;
		return title != null && title.length() > 0 ? title : getString(R.string.no_track);
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public int getPlayerType() {
		return playerType;
	}

	/** Milliseconds into the track, -1 when not prepared. */
	public int getPosition() {
		return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
	}

	/** Length of the track in milliseconds, -1 when not prepared. */
	public int getDuration() {
		return isPrepared() ? player.mediaPlayer.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (player != null && player.supports(PlayerControl.Action.SEEK_TO)) {
			player.seekTo(ms);
		}
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** A track is loaded, playing or paused. */
	public boolean isActive() {
		return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
	}

	public boolean isPrepared() {
		return player != null && (loadState == LoadState.PREPARED || loadState == LoadState.SEEKABLE);
	}

	/** The track plays from its remote URL. */
	public boolean isStreaming() {
		return source != null && source.streaming;
	}

	/** The track plays from the file the audio cache downloaded. */
	public boolean isPlayingCachedFile() {
		return source != null && source.file != null;
	}
}
