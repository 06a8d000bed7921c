/*
 * Repeats a task on the handler's thread every 500 milliseconds. Each run reposts itself only
 * while running is true, so clearing the flag or calling stop ends the chain.
 */
package com.lorrolia.djlaylaylay;

import android.os.Handler;

// Runs the given task every interval until stopped; the caller posts the first run and sets running
public class BlinkTimer {
    /**
     * Handler() binds to the Looper of the thread that constructs the timer, so the task always
     * runs on that thread.
     */
    final Handler handler = new Handler();
    final Runnable runnable;
    final long interval = 500;
    boolean running;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Checked on every run, so a post already queued when running turns false does
                // nothing and does not repost.
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
