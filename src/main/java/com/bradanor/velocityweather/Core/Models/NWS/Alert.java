package com.bradanor.velocityweather.Core.Models.NWS;

import com.bradanor.velocityweather.Core.Models.APIModel;

/**
 * A weather alert in force at a point.
 */
public class Alert extends APIModel {
}
