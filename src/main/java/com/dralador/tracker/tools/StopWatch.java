/*
 * Measures elapsed time in milliseconds by adding 100 on each tick of a Timer thread, so readings
 * move in steps of 100. tick runs on the timer thread, and the synchronized methods read and write
 * elapsed under the object lock.
 */
package com.dralador.tracker.tools;

import java.util.Timer;
import java.util.TimerTask;

public class StopWatch {
    private final static int INTERVAL_MS = 100;
    private TimerTask task;
    private double elapsed = 0.0f;
    private Timer timer = null;

    public StopWatch() {
        elapsed = 0f;
    }

    private synchronized void tick() {
        elapsed += INTERVAL_MS;
    }

    public void start() {
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        };
        // The first tick runs at once, so 250 ms after start getElapsed returns 300.
        timer.schedule(task, 0, INTERVAL_MS);
    }

    /**
     * Stops the ticking without clearing elapsed, so a later start keeps adding to the same total
     * until reset is called.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public synchronized void reset() {
        elapsed = 0f;
    }

    public synchronized double getElapsed() {
        return elapsed;
    }
}
