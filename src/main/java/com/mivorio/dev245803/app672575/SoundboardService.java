/*
 * AudioService for soundboard playback: onStartCommand maps each action string to a playback
 * method, and the get*Action methods return the same strings for play, pause, stop, skip and
 * rewind. When the player is prepared, it marks the state Playing and shows a notification with
 * the now-playing text. Most lifecycle hooks are left empty.
 */
package com.mivorio.dev245803.app672575;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder around this service.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unmatched action does nothing; START_NOT_STICKY keeps the system
		// from recreating the service with a null intent after it is killed.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app672575.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.mivorio.dev245803.app672575.soundboard.action.PAUSE".equals(action)) {
                pause(true);
			} else if ("com.mivorio.dev245803.app672575.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.mivorio.dev245803.app672575.soundboard.action.STOP".equals(action)) {
				stop();
			}  else if ("com.mivorio.dev245803.app672575.soundboard.action.REWIND".equals(action)) {
				rewind();
			}  else if ("com.mivorio.dev245803.app672575.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
			}  else if ("com.mivorio.dev245803.app672575.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			}  else if ("com.mivorio.dev245803.app672575.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev245803.app672575.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev245803.app672575.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction() {
		return "com.mivorio.dev245803.app672575.soundboard.action.STOP";
	}

	@Override
	public final String getNextAction() {
		return "com.mivorio.dev245803.app672575.soundboard.action.SKIP";
	}

	@Override
	public final String getPreviousAction() {
		return "com.mivorio.dev245803.app672575.soundboard.action.REWIND";
	}
	
	@Override
	protected final void onSourceChanged(String source) {
	}

	@Override
	protected final void onPreparing() {
	}

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

	@Override
	protected final void onTimeUpdate(String path, long time) {
	}

	@Override
	protected final void onCompleted() {
	}

	@Override
	protected final void onStopped() {
	}

	@Override
	protected final void onReset() {
	}

	@Override
	final void play(final Intent intent) {
		// Replaying while already playing first seeks the current player to 0, if it supports
		// seeking, and then hands the intent to AudioService.play.
		if (playbackState == PlaybackState.Playing) {
			if (player != null) {
				if (player.supports(PlayerControl.Action.SEEK_TO)) {
					player.seekTo(0);
				}
			}
		}

		super.play(intent);
	}

	@Override
	final int getStreamType() {
		return 1;
	}

	@Override
	final int getPlaybackType() {
		return 2;
	}
	
	@Override
	final void updateState() {
		// Promotes loadState to SEEKABLE once the source reports behavior 3 and never moves it
		// back; with no source, the state is left as it is.
		if ((loadState != LoadState.SEEKABLE) && (source != null)) {
			// switch to the seekable state once the source allows it
			if (source.hasBehavior(3)) {
				loadState = LoadState.SEEKABLE;
			}	
		}
	}
}
