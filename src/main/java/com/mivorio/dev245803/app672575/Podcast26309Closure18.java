package com.mivorio.dev245803.app672575;

import android.widget.Toast;

final class Podcast26309Closure18 implements Runnable {

	final Podcast26309 this$0;

	Podcast26309Closure18(Podcast26309 podcast26309) {
		this$0 = podcast26309;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
