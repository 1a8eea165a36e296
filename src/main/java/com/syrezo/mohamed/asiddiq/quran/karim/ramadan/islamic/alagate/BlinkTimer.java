package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.os.Handler;

/**
 * Runs a tick every delayMillis once started (the screen posts runnable and sets running), until
 * reset: the screen's paused time label blinks with it.
 */
final class BlinkTimer {
    /**
     * A Handler made with no Looper runs its posts on the thread that creates the timer, so that
     * thread must have a Looper.
     */
    final Handler handler = new Handler();
    final long delayMillis = 500L;
    boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // The tick runs before the repost, so a tick that calls reset() ends the loop.
                tick.run();
                if (running)
                    handler.postDelayed(this, delayMillis);
            }
        };
    }

    void reset() {
        // Removing the pending post and clearing running both matter: a tick already running sees
        // running false and does not repost.
        handler.removeCallbacks(runnable);
        running = false;
    }
}
