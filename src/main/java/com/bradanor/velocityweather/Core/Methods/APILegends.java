/*
 * Builds the legend request for one map product, whose code becomes part of the path rather than a
 * query parameter.
 */
package com.bradanor.velocityweather.Core.Methods;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;
import com.bradanor.velocityweather.Core.Parsers.Miscellaneous.LegendParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Utilities.Preconditions;

/**
 * Builds requests for the legends of map products.
 */
public class APILegends extends APIBase {
    /**
     * The legend of the map product with the code.
     */
    public TextProductRequest<Legend> getLegend(@NonNull String productCode) {
        Preconditions.checkNotNull(productCode, "productCode cannot be null");

        // No query parameters are sent; a code "abc" requests "meta/legends/abc.json", with the
        // code inserted as given.
        return new TextProductRequest<>("meta/legends/" + productCode + ".json", null, new LegendParser());
    }
}
