/*
 * Repeats a task every 500 ms on a Handler bound to the thread that creates the Blinker. The task
 * is posted again only while running is true, so clearing running ends the chain after the current
 * run.
 */
package com.solrelia.anachid.al3afasi;

import android.os.Handler;

/** Runs a task every intervalMillis while running. */
final class Blinker {
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable runnable;

    Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
