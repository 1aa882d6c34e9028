/*
 * Runs a task repeatedly on the main looper: start() posts the first run half a second later, each
 * run reposts itself after the task, and stop() drops the pending post.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started.
 */
class BlinkTimer
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
