/*
 * Loads product legends through the VelocityWeatherAPI. One request is made per code, and the
 * answers are gathered by position in a Load. Once every request has answered or failed, the
 * callback gets the legends in code order. The request list is shared across calls, so each new
 * loadLegends first cancels and forgets the requests of the last one.
 */
package com.bradanor.velocityweather.UI.LegendsBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Fetches the legends of map products from the data API. Only the latest load is kept; a new
 * one cancels the one in flight.
 */
public class LegendsBarModel {
    /**
     * The callback type the legends bar's presenter implements.
     */
    interface LoadLegendsCallback {
        /** The legends that came, in the order of the codes asked for; on the main thread. */
        void onLegendsLoaded(@NonNull Set<LegendItem> legends);
    }

    /**
     * The requests of the current load. It is cleared by cancel, or once every answer has come.
     */
    private final List<TextProductRequest<Legend>> requests = new ArrayList<>();

    /**
     * Fetches each product's legend and calls back once all have come or failed. A product whose
     * legend fails is left out.
     */
    public void loadLegends(@NonNull List<String> codes, @NonNull LoadLegendsCallback callback) {
        // Done first, so the requests of an earlier load are cancelled before the new ones are
        // added.
        cancel();

        final Load load = new Load(codes, callback);
        if (codes.isEmpty()) {
            // With no codes, the callback runs at once, inside this call, with an empty set.
            load.finish();
            return;
        }

        for (int i = 0; i < codes.size(); i++) {
            // Captured per request, so each answer lands in its own slot whatever order the
            // answers come back in.
            final int index = i;
            TextProductRequest<Legend> request = VelocityWeatherAPI.legends().getLegend(codes.get(i));
            requests.add(request);
            // A UIThreadAPICallback, so Load's counter and arrays are only touched on the main
            // thread.
            request.executeAsync(new UIThreadAPICallback<Legend>() {
                @Override
                public void onResponse(@NonNull Legend response) {
                    load.received(index, response);
                }

                @Override
                public void onError(@NonNull Error error) {
                    // A failure fills its slot with null, but it still counts down pending so the
                    // load can end.
                    load.received(index, null);
                }
            });
        }
    }

    /** Stops the load in flight; its callback is not called. */
    public void cancel() {
        // Nothing in this method calls back; the load's callback only runs from Load.received.
        for (TextProductRequest<Legend> request : requests) {
            request.cancel();
        }
        requests.clear();
    }

    /** The legends of one load as they come in, on the main thread. */
    private final class Load {
        /**
         * Copied so the caller's list cannot change under the load.
         */
        private final List<String> codes;
        private final LoadLegendsCallback callback;
        /**
         * One slot per code, in the same order. An empty slot means that code's legend failed.
         */
        private final Legend[] legends;
        /**
         * Starts at the number of codes and counts down once per answer, success or failure.
         */
        private int pending;

        Load(List<String> codes, LoadLegendsCallback callback) {
            this.codes = new ArrayList<>(codes);
            this.callback = callback;
            this.legends = new Legend[codes.size()];
            this.pending = codes.size();
        }

        void received(int index, @Nullable Legend legend) {
            legends[index] = legend;
            pending--;
            // For example, with codes [A, B, C], answers coming as C, then A, then a failed B take
            // pending 3, 2, 1, 0; the callback then gets A and C in that order.
            if (pending == 0) {
                // Clears the requests first, since all of them are done and a later cancel has
                // nothing to stop.
                requests.clear();
                finish();
            }
        }

        void finish() {
            // The set keeps code order. If a code is asked for twice, its second item equals the
            // first and is dropped.
            Set<LegendItem> items = new LinkedHashSet<>();
            for (int i = 0; i < legends.length; i++) {
                if (legends[i] != null) {
                    items.add(new LegendItem(codes.get(i), legends[i]));
                }
            }
            callback.onLegendsLoaded(items);
        }
    }
}
