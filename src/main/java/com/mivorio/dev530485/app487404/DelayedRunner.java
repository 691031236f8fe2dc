package com.mivorio.dev530485.app487404;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every delayMillis while running is set. The owner posts runnable
 * with the delay to start it, and removes it from handler to stop it.
 */
public class DelayedRunner {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public long delayMillis = 500;
    public boolean running;

    public DelayedRunner(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after the task, so the task can clear running to make this its last run.
                if (running) {
                    // Timed from the end of this run: a 100 ms task with the 500 ms delay repeats
                    // every 600 ms.
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
