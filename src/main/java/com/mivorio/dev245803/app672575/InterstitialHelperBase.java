/*
 * Base for interstitial ad helpers that decides when a caller's action runs relative to the ad.
 * show stores the action and runs it before the ad, after it, or straight away, depending on the
 * subclass's getState and canShowFor; onPaused and onStopped run it for the pause and stop states.
 * Every path notifies ActivityHelper. Separately, static state follows audio playback through a
 * receiver for STATE_CHANGED broadcasts, which registerStateReceiver and unregisterStateReceiver
 * add and remove.
 */
package com.mivorio.dev245803.app672575;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import com.mivorio.dev245803.app672575.MivorioActivity.ActivityHelper;

public abstract class InterstitialHelperBase {
	static Context appContext;
	static boolean pendingStateUpdate;
	static AudioItem currentItem;
	static boolean paused;
	boolean enabled = true;
	private Runnable pendingAction;

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				final String stateString = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
				// Enum.valueOf throws if the STATE extra is missing or names no constant.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Paused:
						// One-shot: only the first Paused broadcast after pendingStateUpdate is
						// set records the item.
						if (pendingStateUpdate) {
							currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app672575.extra.CURRENT_ITEM");
							pendingStateUpdate = false;
						}
						break;
				}
			}
		}
	}

	private static AudioServiceReceiver stateReceiver;

	static void registerStateReceiver(Context context) {
		// Keeps the receiver from being registered twice.
		if (stateReceiver == null) {
			final IntentFilter stateChanged = new IntentFilter("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
			stateChanged.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, stateChanged);
		}
	}

	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			}
			catch (java.lang.IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}

	private void runPendingAction() {
		// Clearing after the run makes each stored action execute at most once.
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	/**
	 * Show the interstitial ad if it is ready within some conditions
	 * @param activity The activity that the ad should be attached to
	 * @param action Action to run before, after or instead of the ad
	 * @return True if the ad is shown
	 */
	public final boolean show(Activity activity, Runnable action) {
		pendingAction = action;
		// Trace: in state BEFORE_SHOW with canShow true, the action runs here and the second check
		// skips it. In BEFORE_SHOW with canShow false, the second runPendingAction finds null and
		// only the state notification repeats.
		if (getState() == InterstitialState.BEFORE_SHOW) {
			runPendingAction();
			ActivityHelper.onInterstitialStateChanged();
		}
		final boolean canShow = canShowFor(activity);
		if (!canShow || getState() == InterstitialState.AFTER_SHOW) {
			runPendingAction();
			ActivityHelper.onInterstitialStateChanged();
		}
		return canShow;
	}

	protected abstract boolean canShowFor(Activity activity);
	protected abstract boolean isReady();
	protected abstract int getState();
	protected abstract boolean isActiveFor(Activity activity);
	protected void onHidden(Activity activity) { }
	protected final void onPaused() {
		// Pausing counts for both the pause-only state and the pause-or-stop state, so whichever
		// event comes first runs the action.
		if (getState() == InterstitialState.ON_PAUSED || getState() == InterstitialState.ON_PAUSED_OR_STOPPED) {
			runPendingAction();
		}
		ActivityHelper.onInterstitialStateChanged();
	}
	protected final void onStopped() {
		if (getState() ==InterstitialState.ON_PAUSED_OR_STOPPED) {
			runPendingAction();
		}
		ActivityHelper.onInterstitialStateChanged();
	}
}
