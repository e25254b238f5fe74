/*
 * Repeats a callback by letting a Runnable repost itself through a Handler tied to the looper of
 * the thread that creates it.
 */
package net.talnevik.soundtrackofpes2015;

import android.os.Handler;

/**
 * Runs a runnable every interval milliseconds on the main thread while running is set.
 */
public class BlinkHandler {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable tick;

    public BlinkHandler(final Runnable runnable) {
        // tick runs the callback first, then reposts itself 500 ms later only while running is
        // true, so clearing running ends the loop after one more run.
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
