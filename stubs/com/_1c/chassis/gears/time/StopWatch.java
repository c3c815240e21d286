// Stand-in for the outside chassis framework's stop watch (can't be had here): measures elapsed wall-clock time.
package com._1c.chassis.gears.time;

import java.util.concurrent.TimeUnit;

/**
 * A stop watch that reports the elapsed time in the unit it was created for.
 */
public final class StopWatch {
    private final TimeUnit unit;
    private long startNanos;
    private boolean running;

    private StopWatch(TimeUnit unit) {
        this.unit = unit;
    }

    /**
     * Creates a stopped watch that measures in milliseconds.
     */
    public static StopWatch newMillisInstance() {
        return new StopWatch(TimeUnit.MILLISECONDS);
    }

    /**
     * Starts (or restarts) measuring and returns this watch.
     */
    public StopWatch start() {
        startNanos = System.nanoTime();
        running = true;
        return this;
    }

    /**
     * Stops measuring and returns the time elapsed since {@link #start()} in the watch's unit.
     */
    public long stop() {
        if (!running) {
            throw new IllegalStateException("Stop watch is not running");
        }
        running = false;
        return unit.convert(System.nanoTime() - startNanos, TimeUnit.NANOSECONDS);
    }
}
