/*
 * Fills the histories slot of a shared cyclone result; errors and the latch count are left to
 * LatchCallback.
 */
package com.bradanor.velocityweather.Core.Methods;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Tropical.TropicalHistoryArray;

import java.util.concurrent.CountDownLatch;

/**
 * Keeps the histories of a cyclone request.
 */
class HistoryCallback extends LatchCallback<TropicalHistoryArray> {
    HistoryCallback(APITropical.TropicalCycloneProductRequest.Results results, CountDownLatch latch) {
        super(results, latch);
    }

    @Override
    void keep(@NonNull TropicalHistoryArray response) {
        // Runs before the base class counts down, so a waiter finds it set.
        results.histories = response;
    }
}
