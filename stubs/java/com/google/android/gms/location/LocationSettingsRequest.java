/*
 * Stand-in for Google Play services location's LocationSettingsRequest (not on the class path here:
 * its host is the Google Play services app). Only the members this project calls.
 */
package com.google.android.gms.location;

import androidx.annotation.NonNull;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        /**
         * The settings check asks only whether a location provider is enabled, which every
         * request needs, so the request itself is not kept.
         */
        @NonNull
        public Builder addLocationRequest(@NonNull LocationRequest request) {
            return this;
        }

        @NonNull
        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
