/*
 * Fills the cones slot of a shared cyclone result, leaving errors and the latch count to
 * LatchCallback.
 */
package com.bradanor.velocityweather.Core.Methods;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Tropical.TropicalConeForecastArray;

import java.util.concurrent.CountDownLatch;

/**
 * Keeps the cones of a cyclone request.
 */
class ConeCallback extends LatchCallback<TropicalConeForecastArray> {
    ConeCallback(APITropical.TropicalCycloneProductRequest.Results results, CountDownLatch latch) {
        super(results, latch);
    }

    @Override
    void keep(@NonNull TropicalConeForecastArray response) {
        // Replaces any earlier cones; the base class counts down after this returns.
        results.cones = response;
    }
}
