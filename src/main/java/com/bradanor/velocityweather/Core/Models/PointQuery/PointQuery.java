/*
 * Base for one product's value at one point. The constructor fixes a product code, and each
 * subclass supplies getDescription for display.
 */
package com.bradanor.velocityweather.Core.Models.PointQuery;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;

/**
 * The value of one product at one point, described for display.
 */
public abstract class PointQuery extends APIModel {
    @NonNull
    public final String productCode;

    protected PointQuery(@NonNull String productCode) {
        // Stores what Preconditions.checkNotNull returns for productCode, with the given message.
        this.productCode = Preconditions.checkNotNull(productCode, "productCode cannot be null");
    }

    public abstract String getDescription();
}
