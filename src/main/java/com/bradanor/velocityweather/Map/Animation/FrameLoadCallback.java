/*
 * One instance is shared by all the animations of one load. The list is locked while times are
 * added, and duplicate times are kept as they come. The latch must start at the number of
 * animations.
 */
package com.bradanor.velocityweather.Map.Animation;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Gathers the frame times of every animation into one list and counts down once per animation,
 * whether its times came or it failed.
 */
public class FrameLoadCallback {
    private final List<Date> times;
    private final CountDownLatch latch;

    public FrameLoadCallback(@NonNull List<Date> times, @NonNull CountDownLatch latch) {
        this.times = times;
        this.latch = latch;
    }

    public void onFramesLoaded(@NonNull List<Date> frameTimes) {
        synchronized (times) {
            times.addAll(frameTimes);
        }
        // Counted down only after the times are added, so a waiter released by the latch sees
        // them.
        latch.countDown();
    }

    public void onFramesFailed() {
        latch.countDown();
    }
}
