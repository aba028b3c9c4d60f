package com.bradanor.velocityweather.Core.Methods;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalHistoryArray;

import java.util.concurrent.CountDownLatch;

/**
 * Keeps the histories of a cyclone request, or its error, and counts the latch down either way.
 */
class HistoryCallback implements APICallback<TropicalHistoryArray> {
    private final APITropical.TropicalCycloneProductRequest.Results results;
    private final CountDownLatch latch;

    HistoryCallback(APITropical.TropicalCycloneProductRequest.Results results, CountDownLatch latch) {
        this.results = results;
        this.latch = latch;
    }

    @Override
    public void onResponse(@NonNull TropicalHistoryArray response) {
        results.histories = response;
        latch.countDown();
    }

    @Override
    public void onError(@NonNull Error error) {
        results.error = error;
        latch.countDown();
    }
}
