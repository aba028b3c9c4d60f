/*
 * Lets the parts of one cyclone request share one results object and one latch, so a waiter
 * resumes once every part has answered.
 */
package com.bradanor.velocityweather.Core.Methods;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.APICallback;

import java.util.concurrent.CountDownLatch;

/**
 * Keeps one part of a cyclone request in its results, or its error, and counts the latch down
 * either way.
 */
abstract class LatchCallback<T> implements APICallback<T> {
    final APITropical.TropicalCycloneProductRequest.Results results;
    private final CountDownLatch latch;

    LatchCallback(APITropical.TropicalCycloneProductRequest.Results results, CountDownLatch latch) {
        this.results = results;
        this.latch = latch;
    }

    abstract void keep(@NonNull T response);

    @Override
    public void onResponse(@NonNull T response) {
        keep(response);
        // Comes after keep, so the value is stored before an awaiting thread is released.
        latch.countDown();
    }

    @Override
    public void onError(@NonNull Error error) {
        // All parts share this field, so with several errors the last one written stays.
        results.error = error;
        latch.countDown();
    }
}
