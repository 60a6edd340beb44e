package com.mivorio.dev245803.app672575;

import android.os.Handler;

public final class BlinkTimer {
	Runnable task;
	int intervalMs = 500;
	private boolean running;
	
	Handler handler;
	Runnable repeater;
	
	public BlinkTimer(Runnable task) {
		this.task = task;

        // nested runnable to avoid several timers. Start timer only once and then repeat on single simple timer.
        repeater = new Runnable() {
            @Override
            public void run() {
                if (BlinkTimer.this.task != null) {
                    BlinkTimer.this.task.run();
                    handler.postDelayed(repeater, intervalMs); // start it again
                }
            }
        };

        handler = new Handler();
	}
	
	public final void start() {
		if (!running) {
			 handler.postDelayed(repeater, intervalMs);
			 running = true;
		}
	}
	
	public final void stop() {
		handler.removeCallbacks(repeater);
		running = false;
	}
}
