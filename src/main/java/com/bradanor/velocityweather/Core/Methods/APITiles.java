/*
 * Serves the map's tiled layers in two steps. getProductInstances lists the times of a product and
 * config, and getTileUrl builds the URL of one tile for one of those instances. The product code,
 * config and instance time all go into the path, not the query.
 */
package com.bradanor.velocityweather.Core.Methods;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Core.Parsers.ProductInstanceParser;
import com.bradanor.velocityweather.Core.Requests.APIProductRequest;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Utilities.Preconditions;

/**
 * Builds requests for the map's tile products: the times a product has images for, and the signed
 * URL of one tile's image.
 */
public class APITiles extends APIBase {
    /**
     * The instances of the product in the config, newest first: those of the last maxAge hours, at
     * most limit of them. A maxAge or limit of 0 is not sent, and the server's default applies.
     */
    public TextProductRequest<APIList<ProductInstance>> getProductInstances(@NonNull String productCode,
            @NonNull String config, int maxAge, int limit) {
        Preconditions.checkNotNull(productCode, "productCode cannot be null");
        Preconditions.checkNotNull(config, "config cannot be null");

        final APIParameters parameters = new APIParameters();
        // Both limits are sent only when positive, so 0 and negative values are both left out.
        if (maxAge > 0) {
            parameters.put("max_age", Integer.toString(maxAge));
        }
        if (limit > 0) {
            parameters.put("limit", Integer.toString(limit));
        }

        // Product "p" with config "c" requests "meta/tiles/product-instances/p/c.json".
        return new TextProductRequest<>("meta/tiles/product-instances/" + productCode + "/" + config + ".json",
                parameters, new ProductInstanceParser());
    }

    /**
     * The signed URL of the 256-pixel PNG tile x, y (counted from the north-west) at zoom of the
     * product's instance.
     */
    @NonNull
    public String getTileUrl(@NonNull String productCode, @NonNull String config, @NonNull ProductInstance instance,
            int x, int y, int zoom) {
        // Code, config and time are joined with "+", followed by zoom, x and y in that order: zoom
        // 3, x 2, y 5 ends in "/3/2/5.png".
        String path = "tms/1.0.0/" + productCode + "+" + config + "+" + instance.time + "/" + zoom + "/" + x + "/" + y + ".png";
        // An anonymous subclass with an empty onCancel gives a concrete request only to read its
        // URL; the instance is dropped afterwards.
        return new APIProductRequest(path, null) {
            @Override
            public void onCancel() {
            }
        }.getUrl();
    }
}
