/*
 * A single Runnable, tick, keeps itself going by posting itself again after each run.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main looper every TICK_MILLIS from start() until cancel(). The screens
 * use it to blink the elapsed time while no track is playing.
 */
public class BlinkTimer {
    static final long TICK_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    /**
     * The next tick is posted after the runnable returns, so each interval counts from the end of
     * a run. Because the handler uses the main looper, the runnable always runs on the main
     * thread.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Starts ticking; the first tick comes after TICK_MILLIS. Starting a running timer restarts
     * it instead of adding a second chain of ticks.
     */
    public void start() {
        // Removing tick first leaves only one tick pending.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MILLIS);
    }

    public void cancel() {
        handler.removeCallbacks(tick);
    }
}
