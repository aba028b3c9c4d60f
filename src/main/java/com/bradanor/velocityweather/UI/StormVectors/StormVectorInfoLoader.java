/*
 * Looks up the cities that lie inside a storm vector's fan polygon and hands them to a callback.
 * The geocode API does the lookup, and its answer comes back through a UI-thread callback. One
 * instance keeps at most one request in its field at a time. Each new requestCities() first
 * cancels the previous request, and cancel() can be called by the owner at any time to drop
 * pending work.
 */
package com.bradanor.velocityweather.UI.StormVectors;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Utilities.CollectionUtils;
import com.bradanor.velocityweather.Utilities.Preconditions;

/**
 * Holds the single in-flight geocode request. It is not thread-safe, because the field is read and
 * written from the caller's thread and from the UI-thread response.
 */
public class StormVectorInfoLoader {
    //******************************************************************************************************************
    // INNER TYPES
    //******************************************************************************************************************
    interface LoadCitiesCallback {
        /**
         * Receives the geocoded places found inside the fan polygon, on the UI thread.
         */
        void onCitiesLoaded(@NonNull PlacemarkArray cities);

        /**
         * Called in two cases: synchronously when the vector has no fan or no polygon points, or
         * later when the geocode request reports an error.
         */
        void onDataNotAvailable();
    }

    //******************************************************************************************************************
    // PRIVATE FIELDS
    //******************************************************************************************************************
    private TextProductRequest<PlacemarkArray> request;

    //******************************************************************************************************************
    // PUBLIC METHODS
    //******************************************************************************************************************
    public void cancel() {
        // Nothing is pending, so there is nothing to cancel; this also makes repeated cancel()
        // calls harmless.
        if (request == null) {
            return;
        }

        request.cancel();
        // Clearing the field lets the next cancel() return early instead of cancelling a request
        // that has already been cancelled.
        request = null;
    }

    public void requestCities(@NonNull StormVector stormVector, @NonNull final LoadCitiesCallback callback) {
        // An earlier request still in flight is for another vector: it is cancelled, so it can
        // neither deliver its cities nor clear the reference to the request made below.
        cancel();

        // Without a fan or with an empty point list there is nothing to geocode. The callback
        // answers right away and no request is stored.
        if (stormVector.fan == null || CollectionUtils.isEmpty(stormVector.fan.polygonPoints)) {
            callback.onDataNotAvailable();
            return;
        }

        Preconditions.checkNotNull(callback, "LoadCitiesCallback cannot be null");

        // Kept in the field so that cancel() or a later requestCities() can stop it.
        request = VelocityWeatherAPI.geocode().getCities(stormVector.fan.polygonPoints);
        request.executeAsync(new UIThreadAPICallback<PlacemarkArray>() {
            @Override
            public void onResponse(@NonNull PlacemarkArray response) {
                callback.onCitiesLoaded(response);
                // Cleared only after the cities are delivered, so a cancel() made from inside
                // onCitiesLoaded still sees this request.
                request = null;
            }

            @Override
            public void onError(@NonNull Error error) {
                callback.onDataNotAvailable();
            }
        });
    }
}
