package com.bradanor.velocityweather.Core.Methods;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalConeForecastArray;

import java.util.concurrent.CountDownLatch;

/**
 * Keeps the cones of a cyclone request, or its error, and counts the latch down either way.
 */
class ConeCallback implements APICallback<TropicalConeForecastArray> {
    private final APITropical.TropicalCycloneProductRequest.Results results;
    private final CountDownLatch latch;

    ConeCallback(APITropical.TropicalCycloneProductRequest.Results results, CountDownLatch latch) {
        this.results = results;
        this.latch = latch;
    }

    @Override
    public void onResponse(@NonNull TropicalConeForecastArray response) {
        results.cones = response;
        latch.countDown();
    }

    @Override
    public void onError(@NonNull Error error) {
        results.error = error;
        latch.countDown();
    }
}
