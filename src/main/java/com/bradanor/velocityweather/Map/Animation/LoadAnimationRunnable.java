/*
 * Each run counts one animation, so the latch must start at the number of animations the task
 * waits for.
 */
package com.bradanor.velocityweather.Map.Animation;

import androidx.annotation.NonNull;

import java.util.concurrent.CountDownLatch;

/**
 * Runs on the main thread after the controller has started an animation's frames, which the
 * animation makes as it is asked to show them: counts the animation as loaded and lets the
 * loading task finish.
 */
public class LoadAnimationRunnable implements Runnable {
    private final AnimationController.LoadFramesTask task;
    private final CountDownLatch latch;

    public LoadAnimationRunnable(@NonNull AnimationController.LoadFramesTask task, @NonNull Animation animation,
                                 @NonNull CountDownLatch latch) {
        this.task = task;
        this.latch = latch;
    }

    @Override
    public void run() {
        // Incremented before the countdown, so whoever the latch releases reads the full count.
        task.loadedCount.incrementAndGet();
        latch.countDown();
    }
}
