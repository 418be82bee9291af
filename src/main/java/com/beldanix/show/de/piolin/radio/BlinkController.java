package com.beldanix.show.de.piolin.radio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed period while started (the screens use it to blink
 * the current-time view while playback is paused).
 */
public class BlinkController {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean started;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The next tick is posted first, so a tick that calls stop() removes it.
            handler.postDelayed(this, PERIOD_MS);
            tick.run();
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; calling it again while started changes nothing.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.postDelayed(loop, PERIOD_MS);
    }

    /**
     * Removes the pending tick.
     */
    public void stop() {
        started = false;
        handler.removeCallbacks(loop);
    }
}
