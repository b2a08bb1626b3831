/*
 * Repeats a caller's task every half second on the main looper: start() runs it at once, each run
 * posts the next one, and stop() drops the pending run.
 */
package com.mivorio.dev278432.app416902;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread twice a second from start() until stop(); the stations blink the
 * elapsed time with it while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    /**
     * Bound to the main looper, so the task runs on the UI thread whichever thread calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // A tick that is already posted is dropped first, so calling start() twice keeps one chain
        // at 500 ms rather than two.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
