/*
 * Repeats a task every 500 ms on the main looper until stop(); the first run comes one interval
 * after start().
 */
package com.mivorio.dev627090.app673933;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped; the screens blink their time
 * display with it while playback is paused.
 */
class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Removing the callback first means calling start() again restarts the timing rather than
        // adding a second chain.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
