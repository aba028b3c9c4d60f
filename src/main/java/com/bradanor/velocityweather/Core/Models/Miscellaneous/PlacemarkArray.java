package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.APIModel;

/**
 * Places the geocoder found, in the order it gave them.
 */
public class PlacemarkArray extends APIList<APIModel> {
    public PlacemarkArray(APIList list) {
        super(list);
    }
}
